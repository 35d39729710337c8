/*
 * Seeds data source 10 on the backend with 1003 records, presses the records form's preload button
 * and waits for the success toast. It then clears the active network and reads the source
 * synchronously through DataSourceManager. The read uses a page size of 2000, and every seeded
 * record must come back from the local copy.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.solrafen.snappii.AppLauncher;
import com.solrafen.snappii.SystemDriver;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.query.SelectDataQuery;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The preload button copies the records (more than a page of them) for offline use. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class DataPreloadClickListenerTest {

    @BeforeClass
    public static void startStandIns() throws Exception {
        AppLauncher.startStandIns();
        StringBuilder rows = new StringBuilder();
        // Builds 1003 rows as one JSON array, with a comma before every row but the first. For
        // example, i = 0 gives {"name": "Patient 0"} and i = 1 appends ,{"name": "Patient 1"}.
        for (int i = 0; i < 1003; i++) {
            rows.append(i == 0 ? "" : ",").append("{\"name\": \"Patient ").append(i).append("\"}");
        }
        AppLauncher.backend.getProcessor().seed("{\"dataSources\": {\"10\": [" + rows + "]}}");
    }

    @AfterClass
    public static void stopStandIns() {
        AppLauncher.stopStandIns();
    }

    @Test
    public void preloadedRecordsAreThereOffline() throws Exception {
        final SystemDriver system = new SystemDriver(AppLauncher.startApp(new Intent(Intent.ACTION_MAIN), 90000));
        system.openTab("form_records");
        system.view("btn_preload").performClick();
        // The button must be disabled while the preload runs and enabled again once the success
        // toast has appeared.
        assertTrue(!system.view("btn_preload").isEnabled());
        assertTrue(system.runUntil(() -> "Data loading has been successfully finished.".equals(
                ShadowToast.getTextOfLatestToast()), 60000));
        assertTrue(system.view("btn_preload").isEnabled());

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline, so the select that follows has to
        // be answered from the preloaded data.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(10);
        // A page size of 2000 exceeds the 1003 seeded rows, so one page can hold all of them and
        // the count shows that nothing was dropped.
        query.setPageSize(2000);
        assertEquals(1003, DataSourceManager.getInstance().selectSync(query).getItems().size());
    }
}
