/*
 * Runs a LocalImplementation over the Robolectric application on data source -901. It adds rows,
 * filters them by formId, sums amount, updates one row by key and removes it. Locally added rows
 * get negative string keys counting down from -101. The last step checks that a row stored with
 * positive key 5 on source 10 does not shift the next key added there.
 */
package com.solrafen.snappii.database;

import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.RemoveDataQuery;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.utils.AggregateFunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A local data source round trip: add, select with where, update, remove. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LocalImplementationTest {

    /**
     * Values are strings on both fields; the SUM below still adds the amount texts as numbers.
     */
    private static Map<String, String> row(String form, String amount) {
        Map<String, String> values = new HashMap<>();
        values.put("formId", form);
        values.put("amount", amount);
        return values;
    }

    /**
     * Selects rows of -901 whose formId equals the given value, through a single EQUALS where
     * item.
     */
    private static SelectDataQuery selectForm(String form) {
        DataField formId = new DataField();
        formId.setId("formId");
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(-901);
        query.setWhereItems(Collections.singletonList(new WhereItem(formId, AdvancedSearchCondition.EQUALS, form, "AND")));
        return query;
    }

    @Test
    public void addSelectUpdateRemove() throws Exception {
        LocalImplementation local = new LocalImplementation(RuntimeEnvironment.getApplication());
        String first = local.add(-901, row("A", "2")).getSnappiiPrimaryKey();
        // Keys count down by one per add on the same source, so the first is -101 and the second
        // -102.
        assertEquals("-101", first);
        assertEquals("-102", local.add(-901, row("A", "3")).getSnappiiPrimaryKey());
        local.add(-901, row("B", "10"));

        DataSourceSelectResult selected = local.selectSync(selectForm("A"));
        assertEquals(2, selected.getTotal());
        assertEquals("2", selected.getItems().get(0).getRawValues().get("amount"));

        SelectDataQuery sum = selectForm("A");
        sum.setAggregateFunction(AggregateFunction.fromString("SUM(amount)"));
        // Form A holds amounts 2 and 3, so SUM gives 5, read from the single result row's "result"
        // value.
        assertEquals("5", local.selectSync(sum).getItems().get(0).getValues().get("result").getTextValue());

        // update reports the keys it touched, here only the key it was given.
        assertEquals(Collections.singletonList(first),
                local.update(-901, first, Collections.singletonMap("amount", "7")).getAffectedPrimaryKeys());
        // After the update form A sums to 7 + 3 = 10.
        assertEquals("10", local.selectSync(sum).getItems().get(0).getValues().get("result").getTextValue());

        assertTrue(local.remove(RemoveDataQuery.create(-901, first), null).isSuccess());
        selected = local.selectSync(selectForm("A"));
        assertEquals(1, selected.getTotal());
        // The row left in form A is the second one added.
        assertEquals("-102", selected.getItems().get(0).getPrimaryKey());
        assertEquals(1, local.selectSync(selectForm("B")).getTotal());

        // a row added offline to a data source whose synced rows have positive keys keeps out of their keys
        local.updateOrCreateLocal(10, 5, row("C", "1"));
        // Source 10 starts at -101 even though -901 already used -101 to -103, so keys count per
        // source. The positive key 5 stored just before does not shift the count.
        assertEquals("-101", local.add(10, row("C", "2")).getSnappiiPrimaryKey());
    }
}
