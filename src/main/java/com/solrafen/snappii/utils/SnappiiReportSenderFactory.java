package com.solrafen.snappii.utils;

import android.content.Context;

import org.acra.config.ACRAConfiguration;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderFactory;

/**
 * ACRA's sender factory named in SnappiiApplication's annotation: crash reports go to
 * SnappiiEmailIntentSender, which mails them as a zipped log.
 */
public class SnappiiReportSenderFactory implements ReportSenderFactory {

    @Override
    public ReportSender create(final Context context, final ACRAConfiguration config) {
        // A new sender per call. It gets the ACRA config but not the context.
        return new SnappiiEmailIntentSender(config);
    }
}
