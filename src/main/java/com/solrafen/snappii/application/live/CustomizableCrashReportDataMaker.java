/*
 * Writes custom key/value data into ACRA's error reporter, so later crash reports carry the app
 * id, parent app id, customized flag, load request, user id and, when known, the config version.
 */
package com.solrafen.snappii.application.live;

import com.solrafen.snappii.application.BranchedAppLoadRequest;
import com.solrafen.snappii.application.CrashReportDataMaker;

import org.acra.ACRA;
import org.acra.ErrorReporter;

/**
 * Puts the customizable app's ids, branch, user and app info into the crash reports.
 */
public class CustomizableCrashReportDataMaker implements CrashReportDataMaker {
    private final CustomizedAppModule appModule;
    private final BranchedAppLoadRequest request;
    private final AppInfo appInfo;

    public CustomizableCrashReportDataMaker(CustomizedAppModule appModule, BranchedAppLoadRequest request, AppInfo appInfo) {
        this.appModule = appModule;
        this.request = request;
        this.appInfo = appInfo;
    }

    @Override
    public void make() {
        // Before ACRA is initialised nothing is recorded; make has to run again after setup to add
        // the data.
        if (!ACRA.isInitialised()) {
            return;
        }
        ErrorReporter reporter = ACRA.getErrorReporter();
        reporter.putCustomData("appDbId", String.valueOf(appModule.getAppId()));
        reporter.putCustomData("parentAppDbId", String.valueOf(appModule.getParentAppId()));
        reporter.putCustomData("customizedApp", String.valueOf(appModule.isCustomizedApp()));
        // String.valueOf writes "null" for a missing load request.
        reporter.putCustomData("loadRequest", String.valueOf(request));
        // The id comes from the credentials provider's user, which is the empty user when nobody
        // is logged in.
        reporter.putCustomData("userId", String.valueOf(appModule.getUserCredentialsProvider().getUserInfo().getID()));
        if (appInfo != null && appInfo.getConfigVersion() != null) {
            reporter.putCustomData("appInfoVersion", appInfo.getConfigVersion().toString());
        }
    }
}
