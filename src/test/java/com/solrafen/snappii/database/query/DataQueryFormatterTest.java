/*
 * Builds select, update and remove queries and checks the JSON text they format to for where
 * clauses, set clauses and sort order. It also checks that DataQueryFormatter.matches applies
 * where items, brackets included, to a row of string values.
 */
package com.solrafen.snappii.database.query;

import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.SortOption;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The whereClause/setClause/orderBy text that the backend stand-in parses. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DataQueryFormatterTest {

    private static DataField field(String id) {
        DataField field = new DataField();
        field.setId(id);
        return field;
    }

    @Test
    public void selectUpdateRemoveText() throws Exception {
        // formId = F AND (appDbId = 5 OR appDbId IS NULL), newest first
        SelectDataQuery select = new SelectDataQuery();
        select.setDataSourceId(-1);
        // Bracket items have no field and format with only condition and operator. IS_NULL keeps
        // its empty value as "value":"".
        select.setWhereItems(Arrays.asList(
                new WhereItem(field("formId"), AdvancedSearchCondition.EQUALS, "F", "AND"),
                new WhereItem(null, AdvancedSearchCondition.LEFT_BRACKET, "", "AND"),
                new WhereItem(field("appDbId"), AdvancedSearchCondition.EQUALS, "5", "OR"),
                new WhereItem(field("appDbId"), AdvancedSearchCondition.IS_NULL, "", "OR"),
                new WhereItem(null, AdvancedSearchCondition.RIGHT_BRACKET, "", "AND")));
        // Only the option built with true reaches the sort clause, so name is left out of the
        // expected text.
        select.setSortOptions(Arrays.asList(new SortOption("date", "DESC", true), new SortOption("name", "ASC", false)));
        assertEquals("[{\"fieldId\":\"formId\",\"condition\":\"EQUALS\",\"value\":\"F\",\"operator\":\"AND\"},"
                        + "{\"condition\":\"LEFT_BRACKET\",\"operator\":\"AND\"},"
                        + "{\"fieldId\":\"appDbId\",\"condition\":\"EQUALS\",\"value\":\"5\",\"operator\":\"OR\"},"
                        + "{\"fieldId\":\"appDbId\",\"condition\":\"IS_NULL\",\"value\":\"\",\"operator\":\"OR\"},"
                        + "{\"condition\":\"RIGHT_BRACKET\",\"operator\":\"AND\"}]",
                select.formatWhereClauses().toString());
        assertEquals("[{\"fieldId\":\"date\",\"sortType\":\"DESC\"}]", DataQueryFormatter.formatSortClause(select).toString());

        Map<String, String> row = new HashMap<>();
        row.put("formId", "F");
        // A row without appDbId matches through the IS_NULL branch. A value of 6 fails both
        // branches, and "5.0" passes EQUALS 5, so the comparison is numeric when both sides parse
        // as numbers.
        assertTrue(DataQueryFormatter.matches(select.getWhereItems(), row));
        row.put("appDbId", "6");
        assertFalse(DataQueryFormatter.matches(select.getWhereItems(), row));
        row.put("appDbId", "5.0");
        assertTrue(DataQueryFormatter.matches(select.getWhereItems(), row));

        // The update targets key 42 on source 7. Its whereClause wraps the list in an object under
        // "where", unlike the bare array from formatWhereClauses.
        JSONObject update = UpdateDataQuery.create(7, "42", Collections.singletonMap("title", "x")).toJson();
        assertEquals("update", update.getString("operation"));
        assertEquals("{\"title\":\"x\"}", update.getString("setClause"));
        assertEquals("{\"where\":[{\"fieldId\":\"snappii_primary_key\",\"condition\":\"EQUALS\",\"value\":\"42\",\"operator\":\"AND\"}]}",
                update.getString("whereClause"));

        // createForChildren removes the rows of source 8 whose orderId equals the parent key 42.
        JSONObject remove = RemoveDataQuery.createForChildren(8, "orderId", "42").toJson();
        assertEquals("delete", remove.getString("operation"));
        assertEquals(8, remove.getInt("datasourceId"));
        assertEquals("{\"where\":[{\"fieldId\":\"orderId\",\"condition\":\"EQUALS\",\"value\":\"42\",\"operator\":\"AND\"}]}",
                remove.getString("whereClause"));
        RemoveDataQuery removeAll = new RemoveDataQuery();
        removeAll.setDataSourceId(-5);
        // A remove with no where items formats to an empty array.
        assertEquals(0, removeAll.formatWhereClauses().length());
    }
}
