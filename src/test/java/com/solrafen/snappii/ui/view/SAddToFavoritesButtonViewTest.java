package com.solrafen.snappii.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.solrafen.snappii.AppLauncher;
import com.solrafen.snappii.AppSteps;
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

/** J41: the Account tab's "Add to favorites" button adds to the favourites data source (14, local) for the user. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SAddToFavoritesButtonViewTest {

    @BeforeClass
    public static void startStandIns() throws Exception {
        AppLauncher.startStandIns();
    }

    @AfterClass
    public static void stopStandIns() {
        AppLauncher.stopStandIns();
    }

    @Test
    public void addsToTheUsersFavouritesOnlyWhenLoggedIn() throws Exception {
        AppSteps.serve(AppSteps.bundledConfig());
        final SystemDriver system = new SystemDriver(AppLauncher.startApp(new Intent(Intent.ACTION_MAIN), 600000));
        system.openTab("form_account");
        SAddToFavoritesButtonView button = (SAddToFavoritesButtonView) system.view("btn_favorite");

        // logged out: nothing is added
        button.getChildAt(0).performClick();
        assertTrue(system.runUntil(() -> "Please log in first.".equals(ShadowToast.getTextOfLatestToast()), 5000));

        UserLoginInfo user = new UserLoginInfo();
        user.setId(5);
        user.setEmail("bo@example.com");
        SnappiiApplication.getInstance().setUserInfo(user);
        button.getChildAt(0).performClick();
        assertTrue(system.runUntil(() -> "Added to favourites.".equals(ShadowToast.getTextOfLatestToast()), 20000));
        // the favourites data source (14) is local: the row is in the device store, owned by the user
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(14);
        List<DatasourceItem> rows = DataSourceManager.getInstance().selectSync(query).getItems();
        assertEquals(1, rows.size());
        assertEquals("5", rows.get(0).getRawValues().get("snappii_userid"));
    }
}
