package com.solrafen.snappii.database.query;

import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.SortOption;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Turns queries into the text of the listOperation parameters, and evaluates that grammar on the
 * device (LocalImplementation). The backend stand-in parses and evaluates the same grammar.
 *
 * <h3>whereClause</h3>
 * Sent only when there are conditions (no whereClause = every row, for select, update and delete):
 * <pre>
 *   {"where": [ITEM, ITEM, ...]}
 *   ITEM = {"fieldId": "&lt;field id&gt;", "condition": "&lt;CONDITION&gt;", "value": "&lt;text&gt;", "operator": "AND" | "OR"}
 *   bracket ITEM = {"condition": "LEFT_BRACKET" | "RIGHT_BRACKET", "operator": "AND" | "OR"}
 * </pre>
 * "fieldId" is left out when the item has no field; a null value is sent as "". CONDITION is one of EQUALS, NOT_EQUALS, CONTAINS,
 * NOT_CONTAINS, STARTS_WITH, ENDS_WITH, GREATER, GREATER_OR_EQUALS, LESS, LESS_OR_EQUALS,
 * IS_NULL, IS_NOT_NULL, LEFT_BRACKET, RIGHT_BRACKET.
 * <p>Reading: the items form an infix expression. Each item's "operator" joins it (a condition or
 * a whole bracket group, whose operator is the LEFT_BRACKET's) to what comes before it; the
 * operator of the first item of the clause and of the first item after a LEFT_BRACKET is ignored,
 * and so is a RIGHT_BRACKET's. AND binds tighter than OR, as in SQL. Example:
 * [formId EQUALS X AND, ( AND, appDbId EQUALS 5 OR, appDbId IS_NULL OR, ) AND] means
 * formId = X AND (appDbId = 5 OR appDbId IS NULL). A missing RIGHT_BRACKET closes at the end; an
 * extra one is ignored; an empty group is true.
 * <p>A condition looks at the row's text value of fieldId (the system columns are
 * snappii_primary_key, snappii_userid, snappii_last_update, snappii_is_deleted):
 * <ul>
 * <li>IS_NULL: the row has no value or an empty one; IS_NOT_NULL: the opposite.</li>
 * <li>With no value in the row, NOT_EQUALS and NOT_CONTAINS are true, every other condition false.</li>
 * <li>EQUALS, NOT_EQUALS, GREATER, GREATER_OR_EQUALS, LESS, LESS_OR_EQUALS compare as decimal
 * numbers when both texts are numbers, else as text ignoring case.</li>
 * <li>CONTAINS, NOT_CONTAINS, STARTS_WITH, ENDS_WITH compare text ignoring case.</li>
 * </ul>
 *
 * <h3>setClause</h3>
 * {"&lt;field id&gt;": "&lt;text&gt;", ...}: the new values of add and update, all as strings.
 *
 * <h3>orderBy</h3>
 * {"orderBy": [{"fieldId": "&lt;field id&gt;", "sortType": "ASC" | "DESC"}, ...]}: the checked sort
 * options, the first the main key. Values compare as numbers when both are numbers, else as text
 * ignoring case; rows without a value come first in ASC order.
 *
 * <h3>Other parameters</h3>
 * start is the page index and pageSize the page length (rows start*pageSize .. +pageSize-1 in
 * 64-bit arithmetic; pageSize may be 2147483647); list.total is the number of matching rows.
 * An aggregate sends operation=aggregate and function=AggregateFunction.toString() (see
 * AggregateFunction), and its reply is {"result":{"value":"&lt;v&gt;"}}.
 * A packageRequest command (DataQueryBase.toJson) holds the same keys as these parameters, with
 * the same text values: operation, datasourceId, whereClause, setClause, orderBy, requestParams,
 * function, start, pageSize (numbers as JSON numbers), plus "id" and "cmd".
 */
public final class DataQueryFormatter {

    /**
     * Field id of the record key in where items and rows.
     */
    public static final String PRIMARY_KEY_FIELD = "snappii_primary_key";

    private DataQueryFormatter() {
    }

    public static JSONArray formatWhereClauses(List<WhereItem> whereItems) throws JSONException {
        JSONArray array = new JSONArray();
        if (whereItems != null) {
            for (WhereItem item : whereItems) {
                JSONObject json = new JSONObject();
                // A missing condition is sent as EQUALS, the same reading test gives it.
                AdvancedSearchCondition condition = item.getCondition() != null ? item.getCondition() : AdvancedSearchCondition.EQUALS;
                // Brackets never carry fieldId or value; a condition without a field leaves
                // fieldId out, and test then finds no value in the row.
                if (!condition.isBracket() && item.getFieldId() != null) {
                    json.put("fieldId", item.getFieldId());
                }
                json.put("condition", condition.name());
                if (!condition.isBracket()) {
                    // Null becomes "", so the value key is always present.
                    json.put("value", item.getValue() != null ? item.getValue() : "");
                }
                // Anything but OR in any case, null included, is sent as AND.
                json.put("operator", "OR".equalsIgnoreCase(item.getOperator()) ? "OR" : "AND");
                array.put(json);
            }
        }
        return array;
    }

    /** The whole whereClause text, {"where": [...]}. */
    public static String formatWhereClause(List<WhereItem> whereItems) throws JSONException {
        // An empty list gives {"where":[]}; DataQueryWithWhere leaves the clause out in that case.
        return new JSONObject().put("where", formatWhereClauses(whereItems)).toString();
    }

    /** The "orderBy" array: the query's checked sort options. */
    public static JSONArray formatSortClause(SelectDataQuery query) throws JSONException {
        JSONArray array = new JSONArray();
        if (query.getSortOptions() != null) {
            for (SortOption option : query.getSortOptions()) {
                if (option != null && option.isChecked() && option.getFieldId() != null) {
                    array.put(new JSONObject().put("fieldId", option.getFieldId())
                            .put("sortType", option.isDescending() ? SortOption.DESC : SortOption.ASC));
                }
            }
        }
        return array;
    }

    public static String formatSetClause(Map<String, String> values) {
        // Values go as JSON strings, for example {"qty":"3"}.
        return new JSONObject(values).toString();
    }

    // ---- evaluation of the grammar on a row (field id -> text) ----

    /** Whether the row matches the where items, read as the class comment says. */
    public static boolean matches(List<WhereItem> whereItems, Map<String, String> row) {
        // No items: every row matches.
        if (whereItems == null || whereItems.isEmpty()) {
            return true;
        }
        // Top level: a stray RIGHT_BRACKET is skipped instead of ending the read.
        return new Evaluator(whereItems, row).group(false);
    }

    private static final class Evaluator {
        private final List<WhereItem> items;
        private final Map<String, String> row;
        /**
         * Index of the next item, shared by nested groups, so reading resumes after the
         * RIGHT_BRACKET that closed a group.
         */
        private int pos;

        Evaluator(List<WhereItem> items, Map<String, String> row) {
            this.items = items;
            this.row = row;
        }

        /** Reads items up to the closing bracket (or the end): OR of AND-terms. */
        boolean group(boolean nested) {
            // result is the OR of the finished AND-terms; term is the AND-term being built.
            boolean result = false;
            boolean term = true;
            boolean first = true;
            while (pos < items.size()) {
                WhereItem item = items.get(pos);
                if (item.getCondition() == AdvancedSearchCondition.RIGHT_BRACKET) {
                    pos++;
                    if (nested) {
                        // An empty group, with first still true, is true.
                        return first || result || term;
                    }
                    continue;
                }
                // The first item's operator is ignored, and so is the first one after a
                // LEFT_BRACKET, since the nested group starts with first = true.
                boolean or = !first && "OR".equalsIgnoreCase(item.getOperator());
                boolean value;
                // Advance before recursing so the nested group starts after the LEFT_BRACKET.
                pos++;
                if (item.getCondition() == AdvancedSearchCondition.LEFT_BRACKET) {
                    value = group(true);
                } else {
                    value = test(item, row);
                }
                if (first) {
                    term = value;
                    first = false;
                } else if (or) {
                    result = result || term;
                    term = value;
                } else {
                    term = term && value;
                }
            }
            // Reaching the end also closes any group still open.
            return first || result || term;
        }
    }

    static boolean test(WhereItem item, Map<String, String> row) {
        // A null condition reads as EQUALS, matching how it is sent.
        AdvancedSearchCondition condition = item.getCondition() != null ? item.getCondition() : AdvancedSearchCondition.EQUALS;
        String actual = item.getFieldId() != null ? row.get(item.getFieldId()) : null;
        String expected = item.getValue() != null ? item.getValue() : "";
        // Empty text counts as no value only for IS_NULL and IS_NOT_NULL; the other conditions
        // test "" as a value.
        boolean empty = actual == null || actual.isEmpty();
        switch (condition) {
            case IS_NULL:
                return empty;
            case IS_NOT_NULL:
                return !empty;
            default:
                break;
        }
        if (actual == null) {
            // Missing field or value: only the negative conditions pass.
            return condition == AdvancedSearchCondition.NOT_EQUALS || condition == AdvancedSearchCondition.NOT_CONTAINS;
        }
        // Locale.ROOT keeps case folding independent of the device locale, for example the Turkish
        // dotless i.
        String a = actual.toLowerCase(Locale.ROOT);
        String e = expected.toLowerCase(Locale.ROOT);
        switch (condition) {
            case EQUALS:
                return compare(actual, expected) == 0;
            case NOT_EQUALS:
                return compare(actual, expected) != 0;
            case CONTAINS:
                return a.contains(e);
            case NOT_CONTAINS:
                return !a.contains(e);
            case STARTS_WITH:
                return a.startsWith(e);
            case ENDS_WITH:
                return a.endsWith(e);
            case GREATER:
                return compare(actual, expected) > 0;
            case GREATER_OR_EQUALS:
                return compare(actual, expected) >= 0;
            case LESS:
                return compare(actual, expected) < 0;
            case LESS_OR_EQUALS:
                return compare(actual, expected) <= 0;
            default:
                // The Evaluator never passes brackets here; a bracket passed directly counts as
                // true.
                return true;
        }
    }

    /** Numbers compare as numbers, anything else as text ignoring case; null comes first. */
    public static int compare(String a, String b) {
        if (a == null || b == null) {
            // Null sorts before any text: compare(null, "a") is -1, and two nulls are equal.
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        BigDecimal na = toNumber(a);
        BigDecimal nb = toNumber(b);
        if (na != null && nb != null) {
            // compareTo ignores scale, so "1.0" equals "1"; and "10" > "9", where text order would
            // put "10" first.
            return na.compareTo(nb);
        }
        return a.compareToIgnoreCase(b);
    }

    public static BigDecimal toNumber(String text) {
        try {
            // Trimmed first, so " 5 " is 5 and "1e3" is 1000; "", "abc" and null give null.
            return text == null ? null : new BigDecimal(text.trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /** Sorts rows by the checked sort options (see orderBy). */
    public static int compareRows(Collection<SortOption> sortOptions, Map<String, String> r1, Map<String, String> r2) {
        if (sortOptions != null) {
            for (SortOption option : sortOptions) {
                if (option == null || !option.isChecked() || option.getFieldId() == null) {
                    continue;
                }
                int c = compare(r1.get(option.getFieldId()), r2.get(option.getFieldId()));
                if (c != 0) {
                    // Descending flips only this key's result, so rows without a value then come
                    // last.
                    return option.isDescending() ? -c : c;
                }
            }
        }
        // 0 when every key ties or no option is checked.
        return 0;
    }
}
