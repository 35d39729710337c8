/*
 * Downloads a shared report into app report storage, then carries out the requested post actions:
 * recording it as a row in the data source, opening it in a viewer, or both. The constructor
 * rewrites the report name before the destination file is made, so the file name carries the
 * creation time. One cached calendar instant feeds the file name, the stored timestamp and the
 * stored date. Viewing lists the activities that can show the report's MIME type, leaving out this
 * app's splash screen, and offers them in a chooser. A failed download skips all post actions.
 */
package com.solrafen.snappii.asynctask;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Toast;

import com.google.common.io.Files;
import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.ui.activities.BaseSplashScreen;
import com.solrafen.snappii.ui.view.SharedReport;
import com.solrafen.snappii.ui.view.SharedReport.Action;
import com.solrafen.snappii.utils.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

public class SharedReportDownloadTask extends FileDownloadTask {
    private static final String TAG = SharedReportDownloadTask.class.getName();
    /**
     * replaceTags changes its name in place, so the caller's report object sees the new name too.
     */
    SharedReport report;
    Set<Action> postActions;
    /**
     * Set lazily on first use and then reused, so every stamp this task writes comes from the same
     * moment.
     */
    private Calendar timeStamp = null;

    public SharedReportDownloadTask(final Context context, SharedReport report, Set<Action> postActions, final boolean showDlg) {
        super(context, report.url, showDlg);
        this.report = report;
        // Must run before the destination file is made, because the file is named from the
        // rewritten name.
        replaceTags();
        final File dst = InternalStorageProvider.getInstance().getAppStorage().reports().newFile(this.report.name, 1);
        setDst(dst);
        this.postActions = postActions;
    }

    @Override
    protected void onPostExecute(File result) {
        super.onPostExecute(result);
        // A failed download leaves no report to store or open.
        if (isHasErrors()) {
            return;
        }
        // SAVE runs before VIEW when both actions are present.
        if (postActions.contains(Action.SAVE)) {
            saveReportToDataSource(result);
        }
        if (postActions.contains(Action.VIEW)) {
            viewReport(result);
        }
    }

    private void replaceTags() {
        // Every literal "TIMESTAMP" in the name becomes local time in yyyy-MM-dd HH-mm form, with
        // a hyphen rather than a colon between hour and minute, for example 14-05.
        report.name = report.name.replaceAll("TIMESTAMP", getReportPrettyTimeStamp());
    }

    private void saveReportToDataSource(File file) {
        String timeStamp = getReportSystemTimeStamp();
        String date = getReportDate();

        Config config = SnappiiApplication.getConfig();
        // The form name is the title of the config control whose id is the report's form id.
        String formName = config.getControlById(report.formId).getTitle();

        Map<String, String> values = new HashMap<String, String>();

        int resId = -1;
        switch (report.type) {
            case PDF:
                resId = R.drawable.document_pdf;
                break;
            case XLS:
                resId = R.drawable.document_xls;
                break;
            case INVALID:
                resId = 0;
                break;
        }

        String iconUri = "drawable://" + resId;

        String filename = Files.getNameWithoutExtension(file.getPath());
        String extension = Files.getFileExtension(file.getPath());
        // The dot and extension are added back only when an extension exists, so a file without
        // one is stored under its bare name.
        String ext = StringUtils.isNotEmpty(extension) ? "." + extension : "";

        String reportName = filename + ext;

        values.put("formId", report.formId);
        values.put("reportName", reportName);
        values.put("reportContentType", report.type.getValue());
        values.put("reportContentTypeEnum", report.type.getTitle());
        values.put("formName", formName);
        values.put("timestamp", timeStamp);
        values.put("date", date);
        values.put("icon", iconUri);
        values.put("reportUrl", report.url);
        values.put("localPath", file.getPath());
        values.put("isComplete", String.valueOf(report.isComplete));
        values.put("reportId", String.valueOf(report.reportId));
        // Every value is stored as a string, so flags and ids are converted first.
        values.put("appDbId", Integer.toString(config.getAppDbId().intValue()));


        try {
            // Storage failures are logged and reported with a toast, and the downloaded file stays
            // on disk.
            DataSourceManager.getInstance().add(-1, values);
        } catch (Exception e) {
            Log.e(TAG, "on saveReportToDataSource", e);
            Toast.makeText(context, "The report could not be saved.", Toast.LENGTH_LONG).show();
        }
    }

    private Calendar getReportTimeStamp() {
        if (timeStamp == null) {
            timeStamp = Calendar.getInstance();
        }
        return timeStamp;
    }

    private String getReportPrettyTimeStamp() {
        SimpleDateFormat outFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm", Locale.US);
        outFormat.setTimeZone(TimeZone.getDefault());
        return outFormat.format(getReportTimeStamp().getTime());
    }

    private String getReportSystemTimeStamp() {
        // Seconds are fixed at 00, and the fraction and the Z are literal text; formatting uses
        // the first zone ID whose raw offset is zero.
        SimpleDateFormat outFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:00.0000000Z", Locale.US);
        outFormat.setTimeZone(TimeZone.getTimeZone(TimeZone.getAvailableIDs(0)[0]));
        return outFormat.format(getReportTimeStamp().getTime());
    }

    private String getReportDate() {
        // Uses the same zone as the timestamp, but the time part is literal midnight, so only the
        // calendar day varies.
        SimpleDateFormat outFormat = new SimpleDateFormat("yyyy-MM-dd'T'00:00:00.0000000Z", Locale.US);
        outFormat.setTimeZone(TimeZone.getTimeZone(TimeZone.getAvailableIDs(0)[0]));
        return outFormat.format(getReportTimeStamp().getTime());
    }

    private void viewReport(File file) {
        if (!filterAppAndShowChooser(Intent.ACTION_VIEW, report.type.getValue(), file)) {
            Log.e(TAG, "No viewers");
            Toast.makeText(context, "No viewers", Toast.LENGTH_LONG).show();
        }
    }

    private boolean filterAppAndShowChooser(String action, String mimeType, File file) {
        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        boolean result;

        Intent intent = new Intent(action);

        Uri uri = FileUtils.convertUriForFileProvider(context, file);

        intent.setDataAndType(uri, mimeType);

        // Necessary to allow open local files from "this program" using FileProvider
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The query uses the same data, type and grant flag as the intents that will be sent.
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(intent, 0);
        if (!resInfo.isEmpty()) {
            for (ResolveInfo resolveInfo : resInfo) {
                String activityName = resolveInfo.activityInfo.name;
                // Activities named as this app's splash screen are left out, so the report does
                // not reopen the app itself.
                if (!activityName.equals(BaseSplashScreen.class.getName())) {
                    // Each kept target gets its own intent pinned to its package, with a fresh URI
                    // and read grant.
                    Intent targetedShareIntent = new Intent(action);
                    Uri targetUri = FileUtils.convertUriForFileProvider(context, file);

                    targetedShareIntent.setDataAndType(targetUri, mimeType);

                    // Necessary to allow open local files from "this program" using FileProvider
                    targetedShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    targetedShareIntent.setPackage(resolveInfo.activityInfo.packageName);
                    targetedShareIntents.add(targetedShareIntent);

                }
            }

            // False when nothing can view the type, or when the splash screen is the only match.
            if (targetedShareIntents.isEmpty()) {
                result = false;
            } else {
                // The first target becomes the chooser's main intent and the rest go in as initial
                // intents, so each kept target appears once.
                Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[targetedShareIntents.size()]));

                context.startActivity(chooserIntent);
                result = true;
            }

        } else {
            result = false;
        }

        return result;
    }

}
