/*
 * Opens choice lists on the form screen and picks options through the Android list dialog that
 * each tap shows. options reads the label of every row from the latest dialog's list adapter. pick
 * reads those labels, clicks the row whose label matches, and confirms with the positive button.
 * It then runs the looper so the choice reaches the form value, which each test reads back by
 * control id.
 */
package com.solrafen.snappii.ui.view;

import android.content.DialogInterface;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solrafen.snappii.AppLauncher;
import com.solrafen.snappii.ui.view.form.FormScreen;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** A tap on a choice list offers its options (fixed, or a data source's records) and keeps the pick. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ChoiceListTest {

    @BeforeClass
    public static void startStandIns() throws Exception {
        AppLauncher.startStandIns();
    }

    @AfterClass
    public static void stopStandIns() {
        AppLauncher.stopStandIns();
    }

    @Test
    public void staticAndDataSourceOptionsArePicked() throws Exception {
        // The drugs are seeded in one order, and the assertion further down expects them offered
        // in alphabetical order instead.
        AppLauncher.backend.getProcessor().seed("{\"dataSources\":{\"11\":[{\"drug\":\"Sofosbuvir\"},{\"drug\":\"Ledipasvir\"}]}}");
        FormScreen screen = FormScreen.start();

        screen.tap("mcl_genotype");
        // The fixed options of the genotype list are expected in this exact order.
        assertEquals(Arrays.asList("1a", "1b", "2", "3", "4"), pick(screen, "3"));
        assertEquals("3", screen.form().getValue().getValueByControlId("mcl_genotype").toString());

        screen.showTab("form_records");
        screen.tap("mcl_drug");
        // Data source options arrive after the dialog opens, so the test polls until the adapter
        // holds both records.
        screen.runUntil(() -> options().size() == 2, 30000);
        assertEquals(Arrays.asList("Ledipasvir", "Sofosbuvir"), pick(screen, "Sofosbuvir"));
        assertEquals("Sofosbuvir", screen.form().getValue().getValueByControlId("mcl_drug").toString());
    }

    /**
     * Each row is built with getView and no recycled view, and the row's TextView gives the label.
     */
    private static List<String> options() {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        ListAdapter adapter = list.getAdapter();
        List<String> labels = new ArrayList<>();
        // While the dialog's list has no adapter yet, the result is an empty list, so a polling
        // condition simply stays false.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            labels.add(FormScreen.find(adapter.getView(i, null, list), TextView.class, null).getText().toString());
        }
        return labels;
    }

    /** Checks the option and confirms the dialog; returns the options it offered. */
    private static List<String> pick(FormScreen screen, String label) throws InterruptedException {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> labels = options();
        ListView list = dialog.getListView();
        // The row is found by the label's position in the labels that were read just before.
        View row = list.getAdapter().getView(labels.indexOf(label), null, list);
        row.performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the looper for 1500 ms lets the confirmed pick reach the form value before the
        // caller reads it.
        screen.run(1500);
        return labels;
    }
}
