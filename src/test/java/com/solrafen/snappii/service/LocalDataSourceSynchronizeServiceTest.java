/*
 * Seeds data source 11 on the local backend with three drug rows, launches the app, and waits
 * until the app preferences list 11 among the synchronized local data sources. That set must hold
 * exactly one id. A local select on source 11 must then return the three seeded names, which are
 * sorted before comparison because the query's row order is not part of the check.
 */
package com.solrafen.snappii.service;

import android.content.Intent;

import com.solrafen.snappii.AppLauncher;
import com.solrafen.snappii.SystemDriver;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.preferences.PreferenceManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** After the app loads, the "copy data at local" data source is copied to the device once. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class LocalDataSourceSynchronizeServiceTest {

    @BeforeClass
    public static void startStandIns() throws Exception {
        AppLauncher.startStandIns();
        // Seeding happens in BeforeClass, before startApp, so the rows exist when the app first
        // copies the source.
        AppLauncher.backend.getProcessor().seed("{\"dataSources\": {\"11\": ["
                + "{\"drug\": \"Sofosbuvir\"}, {\"drug\": \"Ledipasvir\"}, {\"drug\": \"Ribavirin\"}]}}");
    }

    @AfterClass
    public static void stopStandIns() {
        AppLauncher.stopStandIns();
    }

    @Test
    public void copiesTheMedicationsToTheDeviceAfterTheAppLoads() throws Exception {
        SystemDriver system = new SystemDriver(AppLauncher.startApp(new Intent(Intent.ACTION_MAIN), 90000));
        assertTrue(system.runUntil(() -> PreferenceManager.getAppPrefs().getSynchronizedLocalDataSources().contains(11L),
                20000));
        assertEquals(1, PreferenceManager.getAppPrefs().getSynchronizedLocalDataSources().size());

        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(11);
        // A page size of 100 is well above three rows, so one page returns them all.
        query.setPageSize(100);
        List<String> drugs = new ArrayList<>();
        for (DatasourceItem item : DataSourceManager.getInstance().selectSync(query).getItems()) {
            drugs.add(item.getRawValues().get("drug"));
        }
        // A null comparator sorts in natural string order, which makes the expected text
        // independent of row order.
        drugs.sort(null);
        assertEquals("[Ledipasvir, Ribavirin, Sofosbuvir]", drugs.toString());
    }
}
