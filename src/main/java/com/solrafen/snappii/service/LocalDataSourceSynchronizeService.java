/*
 * Copies backend rows into the device's local data sources on the IntentService worker thread.
 * onHandleIntent reads the ids already copied from AppPrefs and asks DataSourceUtils which data
 * sources still need a copy. It pages through each one with NewSnappiiRequestor and replaces its
 * local rows through DataSourceManager. Only then does it record the id, so a failed or
 * interrupted copy is tried again on a later start. A lost connection ends the whole run, and any
 * other failure skips just that data source.
 */
package com.solrafen.snappii.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.preferences.AppPrefs;
import com.solrafen.snappii.preferences.PreferenceManager;
import com.solrafen.snappii.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Started after the app loads: copies once, from the backend to the device, the rows of each
 * local data source marked "copyDataAtLocal", and records in AppPrefs the data sources done.
 */
public class LocalDataSourceSynchronizeService extends IntentService {

    private static final String TAG = LocalDataSourceSynchronizeService.class.getSimpleName();
    /**
     * Rows asked for per request. For example, if each page returns 1000 rows and the reported
     * total is 2,500, the loop stops after the third page, with 2,500 rows gathered.
     */
    private static final int PAGE_SIZE = 1000;

    public LocalDataSourceSynchronizeService() {
        super(TAG);
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, LocalDataSourceSynchronizeService.class);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AppPrefs prefs = PreferenceManager.getAppPrefs();
        if (prefs == null) {
            return;
        }
        // This is a mutable copy because each finished id is appended and the whole list is saved
        // back.
        List<Long> synchronizedIds = new ArrayList<>(prefs.getSynchronizedLocalDataSources());
        NewSnappiiRequestor requestor = new NewSnappiiRequestor();
        for (DataSource dataSource : DataSourceUtils.getLocalDataSourcesNeededToSync(synchronizedIds)) {
            // The connection is checked before each data source. On a lost connection the
            // remaining ones wait for a later start, since their ids were never recorded.
            if (!Utils.isConnected()) {
                return;
            }
            try {
                List<DatasourceItem> rows = new ArrayList<>();
                SelectDataQuery query = new SelectDataQuery();
                query.setDataSourceId(dataSource.getId());
                query.setPageSize(PAGE_SIZE);
                for (int page = 0; ; page++) {
                    query.setStart(page);
                    DataSourceSelectResult result = requestor.dataSourceSelect(query, null);
                    // A missing or failed answer aborts this data source before anything local is
                    // replaced, so the rows gathered so far are dropped.
                    if (result == null || !result.isSuccess()) {
                        throw new IllegalStateException("select failed");
                    }
                    rows.addAll(result.getItems());
                    // The loop stops on an empty page as well as on reaching the reported total,
                    // so a total larger than the rows the backend actually returns cannot loop
                    // forever.
                    if (result.getItems().isEmpty() || rows.size() >= result.getTotal()) {
                        break;
                    }
                }
                DataSourceManager.getInstance().replaceLocalRows(dataSource.getId(), rows);
                // The id is saved right after each copy, so the data sources finished earlier in
                // the run stay recorded if a later one fails or the connection drops.
                synchronizedIds.add((long) dataSource.getId());
                prefs.setSynchronizedLocalDataSources(synchronizedIds);
            } catch (Exception e) {
                Log.e(TAG, "cannot copy data source " + dataSource.getId(), e);
            }
        }
    }
}
