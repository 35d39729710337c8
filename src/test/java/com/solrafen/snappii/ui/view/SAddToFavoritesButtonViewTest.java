/*
 * Drives the whole app to a record's detail form and checks the favourite star from end to end. A
 * tap with no user set only raises a login toast. A tap after a user is set writes one favourites
 * row and flips the label. A further tap deletes that row and flips the label back. The favourites
 * are read from the local store with the cache disallowed, so each count reflects what the button
 * wrote rather than an earlier query's result.
 */
package com.solrafen.snappii.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.solrafen.snappii.AppLauncher;
import com.solrafen.snappii.AppSteps;
import com.solrafen.snappii.RecordsJobsDriver;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.SystemDriver;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.SelectDataQuery;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The star on a listed record's detail form adds a reference to that record to the user's
 * favourites (data source 14, local) and, tapped again, removes it; logged out it adds nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SAddToFavoritesButtonViewTest {

    /**
     * The backend and app helpers are started once for the class, since the single test uses them
     * for seeding and for launching.
     */
    @BeforeClass
    public static void startStandIns() throws Exception {
        AppLauncher.startStandIns();
    }

    @AfterClass
    public static void stopStandIns() {
        AppLauncher.stopStandIns();
    }

    @Test
    public void theStarOnARecordsDetailAddsAndRemovesItForTheLoggedInUser() throws Exception {
        // Serving the bundled config before launch gives the app the forms this test opens,
        // form_records and its detail form with btn_favorite.
        AppSteps.serve(AppSteps.bundledConfig());
        // Seeding before startApp means the list's first load already holds the row; the backend
        // gives it the snappii_primary_key that is compared further down.
        AppLauncher.backend.getProcessor().seed("{\"dataSources\":{\"10\":[{\"name\":\"Ann\",\"genotype\":\"1a\"}]}}");
        final SystemDriver system = new SystemDriver(AppLauncher.startApp(new Intent(Intent.ACTION_MAIN), 600000));
        system.openTab("form_records");
        // The row arrives from the backend asynchronously, so the test polls for it rather than
        // looking once.
        assertTrue(system.runUntil(() -> system.view("Ann") != null, 20000));
        system.runUntil(() -> false, 500); // the list lays out its rows before a tap reaches one
        RecordsJobsDriver.tapRow(system.view("Ann"));
        assertTrue(system.runUntil(() -> system.view("btn_favorite") != null, 20000));
        // The clicks below go to the first child of this view, not to the container itself.
        SAddToFavoritesButtonView button = (SAddToFavoritesButtonView) system.view("btn_favorite");

        // logged out: nothing is added
        button.getChildAt(0).performClick();
        // No favourites are counted here, but the later count of exactly 1 after a single
        // logged-in tap shows that this tap added nothing.
        assertTrue(system.runUntil(() -> "Please log in first.".equals(ShadowToast.getTextOfLatestToast()), 5000));

        UserLoginInfo user = new UserLoginInfo();
        user.setId(5);
        user.setEmail("bo@example.com");
        // The id set on this user is the one the saved favourite carries: id 5 comes back below as
        // the raw string "5".
        SnappiiApplication.getInstance().setUserInfo(user);
        button.getChildAt(0).performClick();
        // Waiting for the label to flip gives the write time to land before the synchronous query
        // right after reads the store.
        assertTrue(system.runUntil(() -> "Remove from favorites".equals(button.getValue().getTextValue()), 20000));
        List<DatasourceItem> rows = favourites();
        assertEquals(1, rows.size());
        assertEquals("5", rows.get(0).getRawValues().get("snappii_userid"));
        // The favourite points at the record by its data source id and by the primary key the
        // backend gave the seeded row, not by its shown name.
        assertEquals("10", rows.get(0).getRawValues().get("itemDataSourceId"));
        assertEquals(AppLauncher.backend.getProcessor().getRows("10").get(0).get("snappii_primary_key").getAsString(),
                rows.get(0).getRawValues().get("itemPrimaryKey"));

        // The same control toggles, so a second click on a favourite removes it.
        button.getChildAt(0).performClick();
        assertTrue(system.runUntil(() -> "Add to favorites".equals(button.getValue().getTextValue()), 20000));
        // A count of zero, rather than a row marked removed, shows that removal deletes the
        // favourite row.
        assertEquals(0, favourites().size());
    }

    /**
     * Reads data source 14 synchronously with the cache disallowed, so each call returns the rows
     * stored at that moment.
     */
    private static List<DatasourceItem> favourites() throws Exception {
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(14);
        query.setAllowSelectFromCache(false);
        return DataSourceManager.getInstance().selectSync(query).getItems();
    }
}
