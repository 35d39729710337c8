/*
 * An ACRA report sender that turns a crash report into an email the user can send. It writes every
 * report field into an HTML file in the cache's bug_reports folder, zips that file into logs.zip
 * and deletes the HTML. It then opens an ACTION_SEND chooser with the zip attached through
 * FileProvider. The recipient is ACRA's mailTo, replaced by the app config's error-log email when
 * that is non-blank. If writing the report fails, no intent is started.
 */
package com.solrafen.snappii.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.config.ACRAConfiguration;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

public class SnappiiEmailIntentSender implements ReportSender {
    private static final String TAG = SnappiiEmailIntentSender.class.getName();

    /**
     * Used here only for the default recipient address.
     */
    private final ACRAConfiguration config;

    public SnappiiEmailIntentSender(ACRAConfiguration config) {
        this.config = config;
    }

    @Override
    public void send(Context context, CrashReportData errorContent) throws ReportSenderException {
        // A null file means writing failed, and send returns quietly without throwing.
        File logFile = createLogFile(context, errorContent);
        if (logFile != null) {
            // A content URI is used instead of a file path. Together with
            // FLAG_GRANT_READ_URI_PERMISSION, it lets the receiving mail app read a file that sits
            // in the private cache.
            Uri file = FileProvider.getUriForFile(context, FileUtils.FILE_PROVIDER_AUTHORITY, logFile);

            String packageName = context.getPackageName();
            String email = config.mailTo();
            final Config appConfig = SnappiiApplication.getConfig();
            if (appConfig != null) {
                String errorLogsEmail = appConfig.getErrorLogsEmail();
                if (org.apache.commons.lang3.StringUtils.isNotBlank(errorLogsEmail)) {
                    email = errorLogsEmail;
                }
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            // Needed because the context may not be an Activity, and starting an activity from a
            // non-Activity context requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, "Bug report. App: " + Utils.getApplicationName(context, packageName));
            intent.putExtra(Intent.EXTRA_TEXT, "Device: " + Build.MODEL + "\nBug description: ");
            // EXTRA_EMAIL expects a String array, even for a single recipient.
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            intent.putExtra(Intent.EXTRA_STREAM, file);

            context.startActivity(intent);
        }
    }

    private File createLogFile(Context context, CrashReportData errorContent) {
        // The folder is emptied before each report, so it only ever holds files from the latest
        // report.
        File reportsDir = new File(context.getCacheDir(), "bug_reports");
        if (!reportsDir.exists()) {
            reportsDir.mkdirs();
        } else {
            DirUtils.clearDirectory(reportsDir);
        }

        File logFile = saveLogsToFile(reportsDir, errorContent);

        File resultFile = null;
        // Zipping happens only if the HTML file was written. Otherwise null is returned and
        // nothing is sent.
        if (logFile != null && logFile.exists()) {
            resultFile = new File(reportsDir, "logs.zip");
            Compress logZip = new Compress(new String[] {
                    logFile.getPath(),
            }, resultFile.getPath());
            logZip.zip();
            // Deleting the HTML leaves only logs.zip in the folder.
            boolean deleted = logFile.delete();
            if (deleted) {
                Log.d(TAG, "File deleted: " + logFile.getPath());
            }
        }
        return resultFile;
    }

    /**
     * Writes the crash report data into an HTML file in the given directory.
     */
    private File saveLogsToFile(File reportsDir, CrashReportData errorContent) {
        File logFile = null;
        BufferedWriter bw = null;

        try {
            logFile = new File(reportsDir, "logs.html");
            if (logFile.exists()) {
                boolean deleted = logFile.delete();
                Log.d(TAG, "Log file deleted: " + deleted);
            }

            bw = new BufferedWriter(new FileWriter(logFile));

            final String htmlHead = "<!doctype html>" +
                    "<html>" +
                    "<head>" +
                    "    <meta charset=\"UTF-8\">" +
                    "    <style>" +
                    "        .groupTitle {" +
                    "            font-weight: bold;" +
                    "            font-size : 16px;" +
                    "        }" +
                    "        .groupBody {" +
                    "            font-size: 12px;" +
                    "        }" +
                    "    </style>" +
                    "</head>" +
                    "<body>" +
                    "<h1>Bug report:</h1>";
            bw.append(htmlHead);

            // Each ReportField becomes a heading with its enum name and a paragraph with its
            // value.
            for (Map.Entry<ReportField, ?> value : errorContent.entrySet()) {
                bw.append("<h2 class='groupTitle'>");
                bw.append(value.getKey().name());
                bw.append("</h2>");

                bw.append("<p class='groupBody'>");
                // The value is HTML-escaped before newlines become <br/>. This keeps stack-trace
                // line breaks while stopping markup characters from breaking the page. Doing it
                // the other way round would escape the <br/> tags.
                bw.append(TextUtils.htmlEncode(String.valueOf(value.getValue())).replaceAll("\n", "<br/>"));
                bw.append("</p>");
                bw.flush();
            }

            final String htmlTail = "</body>" +
                    "</html>";
            bw.append(htmlTail);
            bw.flush();
        } catch (Exception e) {
            logFile = null;
            Log.e(TAG, "On get system log", e);
        } finally {
            // The writer is closed in finally whether or not writing succeeded.
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    Log.e(TAG, "Can't close log writer", e);
                }
            }
        }
        return logFile;
    }
}
