package com.solrafen.snappii.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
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
import com.solrafen.snappii.values.SBusinessValue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** J47 nearby businesses (requestor) feeding J42: the Account tab's review list and a new review. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ReviewListViewTest {
    private static final String REVIEW = "{\"date\":\"2026-01-01\",\"rating\":\"%d\",\"text\":\"t\",\"user\":"
            + "{\"email\":\"x@example.com\",\"id\":\"9\",\"locationName\":\"\",\"name\":\"X\"}}";

    @BeforeClass
    public static void startStandIns() throws Exception {
        AppLauncher.startStandIns();
    }

    @AfterClass
    public static void stopStandIns() {
        AppLauncher.stopStandIns();
    }

    @Test
    public void nearbyBusinessShowsItsReviewsAndTakesANewOne() throws Exception {
        AppLauncher.backend.getProcessor().seed("{\"categories\":[{\"name\":\"Pharmacy\",\"icon\":\"p.png\"}],"
                + "\"businesses\":[{\"name\":\"City Pharmacy\",\"address\":[{\"text\":\"Main St 1\",\"latitude\":\"52.5\","
                + "\"longitude\":\"13.4\"}]}],\"reviews\":{\"City Pharmacy\":[" + String.format(REVIEW, 4) + ","
                + String.format(REVIEW, 2) + "]}}");
        AppSteps.serve(AppSteps.bundledConfig());
        final SystemDriver system = new SystemDriver(AppLauncher.startApp(new Intent(Intent.ACTION_MAIN), 600000));
        system.openTab("form_account");
        final ReviewListView view = (ReviewListView) system.view("review-list");
        final ListView list = (ListView) view.findViewById(R.id.review_list);

        // J47: the backend's categories and nearby businesses
        final AtomicReference<List<Category>> categories = new AtomicReference<>();
        final AtomicReference<List<Business>> businesses = new AtomicReference<>();
        NewSnappiiRequestor requestor = NewSnappiiRequestor.getSharedInstance();
        requestor.getNearbyCategories("review-list", 1001, handler(categories));
        requestor.getNearbyList("review-list", handler(businesses));
        assertTrue(system.runUntil(() -> categories.get() != null && businesses.get() != null, 20000));
        assertEquals("Pharmacy", categories.get().get(0).getName());
        Business business = businesses.get().get(0);
        assertEquals(52.5, business.getAddresses().get(0).getLatitude(), 1e-9);

        // a business without an address has no reviews to load: the list stays empty
        view.setValue(new SBusinessValue("review-list", new Business()));
        assertEquals(0, list.getAdapter().getCount());

        // J42: the business's reviews and their average
        view.setValue(new SBusinessValue("review-list", business));
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(3f, ((RatingBar) view.findViewById(R.id.review_avg_rating)).getRating(), 0.01f);

        // a logged-in user adds a review; the list then shows it
        UserLoginInfo user = new UserLoginInfo();
        user.setId(1);
        user.setEmail("bo@example.com");
        SnappiiApplication.getInstance().setUserInfo(user);
        view.findViewById(R.id.btn_add_review).performClick();
        assertTrue(system.runUntil(() -> dialog(system) != null, 10000));
        ViewGroup form = (ViewGroup) dialog(system).getView();
        ((RatingBar) form.getChildAt(0)).setRating(5f);
        ((EditText) form.getChildAt(1)).setText("Friendly staff");
        form.getChildAt(2).performClick();
        assertTrue(system.runUntil(() -> list.getAdapter().getCount() == 3, 20000));
        assertEquals(11f / 3, ((RatingBar) view.findViewById(R.id.review_avg_rating)).getRating(), 0.5f);
    }

    private static DialogFragment dialog(SystemDriver system) {
        return (DialogFragment) system.front.getFragmentManager().findFragmentByTag("add_review_fragment");
    }

    private static <T> BaseAsyncHandler<T> handler(final AtomicReference<T> into) {
        return new BaseAsyncHandler<T>() {
            @Override
            public void onSuccess(T result) {
                into.set(result);
            }
        };
    }
}
