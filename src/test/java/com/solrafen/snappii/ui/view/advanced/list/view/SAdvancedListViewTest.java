/*
 * Drives the Records tab's SAdvancedListView against seeded backend rows. The tests cover browsing
 * with the search field, opening a record's detail, deleting and editing records through the cell
 * buttons shown in edit mode, and opening the calendar. openRecords seeds two records, launches
 * the app, switches to form_records and waits for the second name before returning the first list
 * in the tree. The root field holds the activity's decor view, so searches can reach forms pushed
 * over the list.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.AppLauncher;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static com.solrafen.snappii.RecordsJobsDriver.findAll;
import static com.solrafen.snappii.RecordsJobsDriver.findByText;
import static com.solrafen.snappii.RecordsJobsDriver.latestDialog;
import static com.solrafen.snappii.RecordsJobsDriver.runUntil;
import static com.solrafen.snappii.RecordsJobsDriver.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Browse and edit/delete data-source records, from the Records tab's list (data source 10). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SAdvancedListViewTest {
    /**
     * Set by openRecords or by the calendar test, and only valid after one of them has run.
     */
    private View root;

    /**
     * Started before each test and stopped after it, so each test sees only the rows it seeds.
     */
    @Before
    public void up() throws Exception {
        AppLauncher.startStandIns();
    }

    @After
    public void down() {
        AppLauncher.stopStandIns();
    }

    private SAdvancedListView openRecords() throws Exception {
        AppLauncher.backend.getProcessor().seed("{\"dataSources\":{\"10\":[{\"name\":\"Ann\",\"genotype\":\"1a\"},"
                + "{\"name\":\"Bob\",\"genotype\":\"3\"}]}}");
        Activity main = AppLauncher.startApp(new Intent(Intent.ACTION_MAIN), 60000);
        ((TabBottomAppActivity) main).onTabChanged("form_records");
        root = main.getWindow().getDecorView();
        // Waiting for the second seeded name means the list has loaded both rows.
        runUntil(() -> findByText(root, "Bob") != null, 20000);
        // Takes the first SAdvancedListView found in the window as the tab's list.
        return findAll(root, SAdvancedListView.class).get(0);
    }

    /** The list shows the server's rows, a search narrows them, a tap opens the detail form. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as on a device
    public void browseSearchAndOpenDetail() throws Exception {
        SAdvancedListView list = openRecords();
        EditText search = findAll(list, EditText.class).get(0);
        assertEquals("Search", search.getHint().toString()); // the whole hint fits beside the buttons
        // The field has to be at least as wide as the measured hint plus its padding, otherwise
        // the hint would be cut.
        assertTrue(search.getWidth() >= search.getPaint().measureText("Search") + search.getTotalPaddingLeft() + search.getTotalPaddingRight());
        search.setText("Bo");
        // The first image button runs the search for "Bo", after which only the matching record
        // should stay.
        findAll(list, ImageButton.class).get(0).performClick();
        // Exactly one matching TextView is required, so a stale duplicate row also fails the wait.
        runUntil(() -> findByText(list, "Ann") == null && findAll(list, android.widget.TextView.class).stream()
                .filter(t -> "Bob".contentEquals(t.getText())).count() == 1, 20000, root);
        com.solrafen.snappii.AppSteps.runUntil(() -> false, 500); // the list lays out its rows before a tap reaches one
        tapRow(findByText(list, "Bob"));
        // The "Record" text marks the detail form, and its editors then have to show the tapped
        // name.
        runUntil(() -> findByText(root, "Record") != null, 20000, root);
        runUntil(() -> findAll(root, EditText.class).stream()
                .anyMatch(e -> "Bob".contentEquals(e.getText())), 20000, root);
    }

    /** The calendar opened from its button fills its screen and lists every event. */
    @Test
    public void calendarShowsAllEvents() throws Exception {
        // Three events on three days of one month, so a calendar showing only one day's events
        // would fail the count of three.
        AppLauncher.backend.getProcessor().seed("{\"dataSources\":{\"10\":[{\"name\":\"Dose 1\",\"startDate\":\"2026-12-01\"},"
                + "{\"name\":\"Dose 2\",\"startDate\":\"2026-12-02\"},{\"name\":\"Dose 3\",\"startDate\":\"2026-12-03\"}]}}");
        Activity main = AppLauncher.startApp(new Intent(Intent.ACTION_MAIN), 60000);
        ((TabBottomAppActivity) main).onTabChanged("form_records");
        root = main.getWindow().getDecorView();
        runUntil(() -> findByText(root, "Dose calendar") != null, 20000);
        com.solrafen.snappii.RecordsJobsDriver.tap(root, "Dose calendar");
        // Each event text has to read "Dose n" followed by a line break and more text, and have a
        // nonzero height, so the count of three means that every event was laid out.
        runUntil(() -> findAll(root, android.widget.TextView.class).stream()
                .filter(t -> t.getText().toString().matches("Dose \\d\\n.*") && t.getHeight() > 0).count() == 3, 20000, root);
    }

    /** In edit mode a cell's Delete removes the record and its Edit opens the update form that saves it. */
    @Test
    public void deleteAndEditRecord() throws Exception {
        SAdvancedListView list = openRecords();
        findByText(list, "Edit").performClick();
        // Edit mode is on once any delete_button exists in the list.
        runUntil(() -> findAll(list, View.class).stream().anyMatch(v -> v.getId() == R.id.delete_button), 5000);
        cellButton(list, "Ann", R.id.delete_button).performClick();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the dialog is confirmed, the backend's count dropping from 2 to 1 shows the delete
        // reached the server; only then is the refreshed list checked.
        runUntil(() -> AppLauncher.backend.getProcessor().getRows("10").size() == 1, 20000);
        runUntil(() -> findByText(list, "Ann") == null && findByText(list, "Bob") != null, 20000);

        cellButton(list, "Bob", R.id.edit_button).performClick();
        runUntil(() -> findByText(root, "Update") != null, 20000, root);
        runUntil(() -> findAll(root, EditText.class).stream().anyMatch(e -> "3".contentEquals(e.getText())), 20000, root);
        // The genotype field is found by the value "3" seeded for the second record.
        EditText genotype = findAll(root, EditText.class).stream().filter(e -> "3".contentEquals(e.getText())).findFirst().get();
        genotype.setText("4");
        findByText(root, "Update").performClick();
        // With the first record deleted, the edited one is at index 0 of the backend's rows; its
        // unchanged name confirms the right record was updated.
        runUntil(() -> "4".equals(AppLauncher.backend.getProcessor().getRows("10").get(0).get("genotype").getAsString()), 20000);
        assertEquals("Bob", AppLauncher.backend.getProcessor().getRows("10").get(0).get("name").getAsString());
    }

    /**
     * Climbs from the text's view to the nearest ancestor that contains a view with that id, which
     * is the cell holding both, and returns that button. Stopping at the nearest one keeps another
     * cell's button from being picked.
     */
    private static View cellButton(View list, String text, int id) {
        View cell = findByText(list, text);
        while (cell.findViewById(id) == null) {
            cell = (View) cell.getParent();
        }
        return cell.findViewById(id);
    }
}
