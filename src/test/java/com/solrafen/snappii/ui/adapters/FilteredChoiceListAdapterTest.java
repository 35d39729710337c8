/*
 * Checks FilteredChoiceListAdapter with plain strings, where each item is its own label and key.
 * One test narrows a multi-choice adapter with a search, checks an item in the filtered view and
 * then clears the search. The other gives a single-choice adapter two checks in a row. Each
 * adapter is built straight from the application context, and no activity is started.
 */
package com.solrafen.snappii.ui.adapters;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FilteredChoiceListAdapterTest {

    /**
     * Identity transformer: the label and key of each item are the string itself, so checked keys
     * and filter queries can be written as the item names.
     */
    private static final FilteredChoiceListAdapter.ChooseItemTransformer<String> SAME = new FilteredChoiceListAdapter.ChooseItemTransformer<String>() {
        public String getLabel(String item) { return item; }
        public String getKey(String item) { return item; }
        public List<String> getLabels(List<String> items) { return items; }
        public List<String> getKeys(List<String> items) { return items; }
    };

    @Test
    public void searchNarrowsOptionsAndKeepsCheckedOnes() {
        FilteredChoiceListAdapter<String> adapter = new FilteredChoiceListAdapter<String>(RuntimeEnvironment.getApplication(),
                true, Arrays.asList("Sofosbuvir", "Ribavirin", "Velpatasvir"), null, SAME);
        adapter.setCheckedKeys(Arrays.asList("Ribavirin"));
        // The upper-case query PAT matches Velpatasvir, so the filter ignores case. The checked
        // Ribavirin is only hidden here, not unchecked.
        adapter.filter("PAT");
        assertEquals(1, adapter.getCount());
        assertEquals("Velpatasvir", adapter.getItem(0));
        // Filtered position 0 is first mapped to its unfiltered position, so Velpatasvir is
        // checked and not Sofosbuvir, which is at unfiltered position 0.
        adapter.setNonFilteredItemCheck(adapter.getNotFilteredPosition(0), true);
        adapter.clearFilter();
        assertEquals(3, adapter.getCount());
        // Checked items come back in list order, and the check made before filtering is kept.
        assertEquals(Arrays.asList("Ribavirin", "Velpatasvir"), adapter.getCheckedItems());
    }

    @Test
    public void singleChoiceKeepsOneOption() {
        FilteredChoiceListAdapter<String> adapter = new FilteredChoiceListAdapter<String>(RuntimeEnvironment.getApplication(),
                false, Arrays.asList("1a", "1b", "2"), null, SAME);
        adapter.setNonFilteredItemCheck(0, true);
        // With the multi-choice flag false, checking position 2 drops the earlier check of
        // position 0.
        adapter.setNonFilteredItemCheck(2, true);
        assertEquals(Arrays.asList("2"), adapter.getCheckedItems());
    }
}
