package com.solrafen.snappii.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.AppLauncher;
import com.solrafen.snappii.AppSteps;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.SystemDriver;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.config.controls.Category;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.transferobjects.Review;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Business reviews: the Account tab's review list of the bundled config's pharmacy; nearby businesses. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ReviewListViewTest {

    @BeforeClass
    public static void startStandIns() throws Exception {
        AppLauncher.startStandIns();
    }

    @AfterClass
    public static void stopStandIns() {
        AppLauncher.stopStandIns();
    }

    @Test
    public void pharmacyShowsItsReviewsAndTakesANewOne() throws Exception {
        // The seed file is read from a path relative to the working directory the tests run in.
        AppLauncher.backend.getProcessor().seed(new String(Files.readAllBytes(
                Paths.get("stubs/com/solrafen/backend/seed.json")), StandardCharsets.UTF_8));
        // The bundled config is served so that the started app uses it and shows its pharmacy's
        // review list.
        AppSteps.serve(AppSteps.bundledConfig());
        final SystemDriver system = new SystemDriver(AppLauncher.startApp(new Intent(Intent.ACTION_MAIN), 600000));
        system.openTab("form_account");
        final ReviewListView view = (ReviewListView) system.view("review-list");
        final ListView list = (ListView) view.findViewById(R.id.review_list);
        RatingBar average = (RatingBar) view.findViewById(R.id.review_avg_rating);

        // the seeded reviews of the config's pharmacy and their average (5, 3, 4)
        assertTrue(system.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3, 20000));
        // The average of the three seeded ratings is (5 + 3 + 4) / 3 = 4.
        assertEquals(4f, average.getRating(), 0.01f);

        // logged out: the add button only asks to log in
        view.findViewById(R.id.btn_add_review).performClick();
        // getMessage returns a CharSequence, so contentEquals compares it with the expected text.
        assertTrue(system.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Please log in first.".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()), 5000));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        UserLoginInfo user = new UserLoginInfo();
        user.setId(1);
        user.setEmail("bo@example.com");
        // Setting user info on the application is what lets the add button open the review form on
        // the next tap.
        SnappiiApplication.getInstance().setUserInfo(user);
        view.findViewById(R.id.btn_add_review).performClick();
        assertTrue(system.runUntil(() -> dialog(system) != null && dialog(system).getView() != null, 10000));
        // The form's children are used by position: 0 is the rating bar, 1 the text box and 2 the
        // submit button.
        ViewGroup form = (ViewGroup) dialog(system).getView();
        ((RatingBar) form.getChildAt(0)).setRating(2f);
        // With a rating of 2 and no text, the submit is refused with the toast checked below.
        form.getChildAt(2).performClick();
        assertTrue(system.runUntil(() -> "Please rate and write your review.".equals(ShadowToast.getTextOfLatestToast()), 5000));

        ((EditText) form.getChildAt(1)).setText("Slow service today");
        form.getChildAt(2).performClick();
        // The list grows from 3 to 4 reviews, and the new review comes first.
        assertTrue(system.runUntil(() -> list.getAdapter().getCount() == 4, 20000));
        assertEquals("Slow service today", ((Review) list.getAdapter().getItem(0)).getText());
        assertTrue(((Review) list.getAdapter().getItem(0)).getDate().matches("\\d{4}-\\d{2}-\\d{2}")); // dated as the others
        // Adding the rating of 2 gives (5 + 3 + 4 + 2) / 4 = 3.5.
        assertEquals(3.5f, average.getRating(), 0.01f);

        // the backend's categories and nearby businesses include the pharmacy
        final AtomicReference<List<Category>> categories = new AtomicReference<>();
        final AtomicReference<List<Business>> businesses = new AtomicReference<>();
        NewSnappiiRequestor requestor = NewSnappiiRequestor.getSharedInstance();
        requestor.getNearbyCategories("review-list", 1001, handler(categories));
        requestor.getNearbyList("review-list", handler(businesses));
        // Both requests run at the same time, and the wait ends only once both handlers have
        // stored a result.
        assertTrue(system.runUntil(() -> categories.get() != null && businesses.get() != null, 20000));
        assertEquals("Pharmacy", categories.get().get(0).getName());
        // The latitude is a double, so it is compared within a small tolerance instead of exactly.
        assertTrue(businesses.get().stream().anyMatch(b -> "Central Pharmacy".equals(b.getName())
                && Math.abs(b.getAddresses().get(0).getLatitude() - 40.7128) < 1e-9));
    }

    private static DialogFragment dialog(SystemDriver system) {
        // The result is null until the add-review fragment has been added under this tag, which
        // the polling conditions rely on.
        return (DialogFragment) system.front.getFragmentManager().findFragmentByTag("add_review_fragment");
    }

    /**
     * Only success stores a value, so if a request never succeeds its reference stays null and the
     * wait for both results fails.
     */
    private static <T> BaseAsyncHandler<T> handler(final AtomicReference<T> into) {
        return new BaseAsyncHandler<T>() {
            @Override
            public void onSuccess(T result) {
                into.set(result);
            }
        };
    }
}
