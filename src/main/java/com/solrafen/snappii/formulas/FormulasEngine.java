/*
 * Parses formula text into a tree of Node objects with a recursive-descent Parser and evaluates
 * that tree against a ValueResolver that supplies the text of each angle-bracket reference. Every
 * public method except clearCache goes through parse, which looks the text up in the shared CACHE,
 * parses on a miss and stores only trees that parsed without error. Evaluation yields BigDecimal,
 * Boolean or String values, and toText, toBoolean, toNumberOrNull and compare convert between
 * them, treating blank text as 0 in arithmetic. collect walks a tree to gather its references and
 * function names, which getReferences, usesFunctions and isFormula use without evaluating
 * anything.
 */
package com.solrafen.snappii.formulas;

import android.location.Address;
import android.location.Location;

import com.solrafen.snappii.application.location.LocationProvider;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.utils.DateTimeUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Evaluates the formulas that controls carry (calculated fields, default values, enabling and
 * viewing formulas).
 * <p>
 * A formula is an expression of
 * <ul>
 * <li>references in angle brackets: {@code <Price>} (a control, by id or name) or
 * {@code <current.StripeId>} (a field of the form's data source item); a {@link ValueResolver}
 * gives their text;</li>
 * <li>numbers ({@code 12}, {@code 0.5}), texts in double or single quotes, {@code TRUE}/{@code FALSE};</li>
 * <li>arithmetic {@code + - * / %}, text joining {@code &}, comparison
 * {@code = == != <> < <= > >=}, logic {@code AND OR NOT && || !}, brackets;</li>
 * <li>functions, e.g. {@code IS_EMPTY(<current.StripeId>)}, {@code IF(<a> > 2, "big", "small")}
 * (see {@link #FUNCTIONS}).</li>
 * </ul>
 * {@code +} adds when both sides are numbers (an empty value counts as 0) and joins texts
 * otherwise. Parsed formulas are cached by their text; {@link #clearCache()} empties the cache.
 */
public final class FormulasEngine {

    /**
     * Gives the text of a reference (the part between the angle brackets), or null when the
     * reference names nothing.
     */
    public interface ValueResolver {
        String resolve(String reference);
    }

    /** A formula that cannot be parsed or evaluated. */
    public static class FormulaException extends Exception {
        public FormulaException(String message) {
            super(message);
        }
    }

    /** Functions that read the device location. */
    public static final Set<String> LOCATION_FUNCTIONS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "CURRENT_LATITUDE", "CURRENT_LONGITUDE", "CURRENT_ADDRESS")));

    /** Every function the engine knows. */
    public static final Set<String> FUNCTIONS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "IS_EMPTY", "ISEMPTY", "IS_NOT_EMPTY", "IF", "AND", "OR", "NOT",
            "CONCAT", "CONCATENATE", "LEN", "LENGTH", "UPPER", "LOWER", "TRIM", "LEFT", "RIGHT", "MID",
            "SUBSTRING", "CONTAINS", "REPLACE",
            "ROUND", "FLOOR", "CEILING", "CEIL", "ABS", "INT", "MIN", "MAX", "SUM", "AVG", "AVERAGE",
            "POWER", "POW", "SQRT", "NUMBER", "VALUE", "TEXT",
            "NOW", "TODAY", "DATEADD", "CURRENT_LATITUDE", "CURRENT_LONGITUDE", "CURRENT_ADDRESS")));

    /**
     * DECIMAL64 keeps 16 significant digits with half-even rounding, so 1 / 3 gives
     * 0.3333333333333333.
     */
    private static final MathContext DIVISION = MathContext.DECIMAL64;
    /**
     * Parsed trees keyed by the exact formula text, shared by all threads and guarded by locking
     * on the map itself.
     */
    private static final Map<String, Node> CACHE = new HashMap<>();

    private FormulasEngine() {
    }

    /** Drops every parsed formula (called when memory runs low). */
    public static void clearCache() {
        synchronized (CACHE) {
            CACHE.clear();
        }
    }

    /**
     * @return the result as text: numbers without trailing zeros, "true"/"false", or the text
     */
    public static String evaluate(String formula, ValueResolver resolver) throws FormulaException {
        return toText(parse(formula).eval(resolver));
    }

    /**
     * @return the result as a condition: true, a non-zero number, or the texts "true", "yes", "1"
     */
    public static boolean evaluateBoolean(String formula, ValueResolver resolver) throws FormulaException {
        return toBoolean(parse(formula).eval(resolver));
    }

    /** The references of a formula in the order they first appear, without angle brackets. */
    public static List<String> getReferences(String formula) throws FormulaException {
        // A LinkedHashSet drops repeated references while keeping the order of first appearance;
        // collect is given no function set, so only references are gathered.
        Set<String> result = new LinkedHashSet<>();
        parse(formula).collect(result, null);
        return new ArrayList<>(result);
    }

    /** Whether the formula calls one of the named functions. */
    public static boolean usesFunctions(String formula, Set<String> functionNames) throws FormulaException {
        Set<String> functions = new HashSet<>();
        parse(formula).collect(null, functions);
        // Parsed function names are upper case, so only upper-case names in functionNames can
        // match.
        functions.retainAll(functionNames);
        return !functions.isEmpty();
    }

    /**
     * Whether the text is a formula rather than a plain text: it parses and holds a reference or a
     * function call ("555-1234" is a text, "<a> - 1" and "TODAY()" are formulas).
     */
    public static boolean isFormula(String text) {
        // Plain words such as "hello" fail to parse and so count as text as well; "TRUE" parses
        // but holds neither references nor calls, so it is text too.
        if (text == null || text.trim().isEmpty()) {
            return false;
        }
        try {
            Set<String> references = new HashSet<>();
            Set<String> functions = new HashSet<>();
            parse(text).collect(references, functions);
            return !references.isEmpty() || !functions.isEmpty();
        } catch (FormulaException e) {
            return false;
        }
    }

    static Node parse(String formula) throws FormulaException {
        if (formula == null) {
            throw new FormulaException("No formula");
        }
        // The lock is held only for the lookup and the store, not while parsing; two threads
        // missing at once both parse and the later store wins. Trees only hold final fields and
        // are not changed after parsing, so one cached tree serves every evaluation.
        synchronized (CACHE) {
            Node node = CACHE.get(formula);
            if (node != null) {
                return node;
            }
        }
        // A formula that fails to parse throws here and is never cached, so it is parsed again on
        // each call.
        Node node = new Parser(formula).parseFormula();
        synchronized (CACHE) {
            CACHE.put(formula, node);
        }
        return node;
    }

    // ---- values ------------------------------------------------------------------------------

    static String toText(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof BigDecimal) {
            // stripTrailingZeros then plain form: 2.50 gives "2.5"; 100 becomes 1E+2 with scale
            // -2, which setScale(0) turns back into "100".
            BigDecimal number = ((BigDecimal) value).stripTrailingZeros();
            return number.scale() < 0 ? number.setScale(0).toPlainString() : number.toPlainString();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? "true" : "false";
        }
        return value.toString();
    }

    static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).signum() != 0;
        }
        // Texts are trimmed; empty is false, a number text is true when non-zero ("0.0" false,
        // "-2" true), and otherwise only "true" and "yes" in any case count.
        String text = toText(value).trim();
        if (text.isEmpty()) {
            return false;
        }
        BigDecimal number = parseNumber(text);
        if (number != null) {
            return number.signum() != 0;
        }
        return "true".equalsIgnoreCase(text) || "yes".equalsIgnoreCase(text);
    }

    /** A number from text; thousands separators are dropped. Null when the text is no number. */
    static BigDecimal parseNumber(String text) {
        // Commas are dropped before parsing, so "1,234.5" gives 1234.5 and "1,2" gives 12;
        // BigDecimal also accepts forms such as "1e3".
        String trimmed = text.trim().replace(",", "");
        if (trimmed.isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(trimmed);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The value as a number, empty counting as 0; null when it is a text that is no number. */
    static BigDecimal toNumberOrNull(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String text = toText(value);
        // Blank means zero, so an empty field adds and compares as 0.
        if (text.trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return parseNumber(text);
    }

    static BigDecimal toNumber(Object value) throws FormulaException {
        BigDecimal number = toNumberOrNull(value);
        if (number == null) {
            throw new FormulaException("Not a number: " + toText(value));
        }
        return number;
    }

    static int compare(Object left, Object right) {
        // Numbers compare as numbers when both sides parse and are both blank or both non-blank
        // ("10" > "9"); a blank against a real number value also compares numerically, so an empty
        // <a> equals the literal 0. Otherwise texts compare ignoring case: references giving ""
        // and "0" are unequal, as both are texts and only one is blank.
        BigDecimal l = toNumberOrNull(left);
        BigDecimal r = toNumberOrNull(right);
        boolean leftBlank = toText(left).trim().isEmpty();
        boolean rightBlank = toText(right).trim().isEmpty();
        if (l != null && r != null && !(leftBlank ^ rightBlank)) {
            return l.compareTo(r);
        }
        if (l != null && r != null && (left instanceof BigDecimal || right instanceof BigDecimal)) {
            return l.compareTo(r);
        }
        return toText(left).compareToIgnoreCase(toText(right));
    }

    // ---- syntax tree -------------------------------------------------------------------------

    abstract static class Node {
        /**
         * Returns a BigDecimal, Boolean or String; the default collect adds nothing, which fits
         * literals.
         */
        abstract Object eval(ValueResolver resolver) throws FormulaException;

        void collect(Set<String> references, Set<String> functions) {
        }
    }

    static final class Literal extends Node {
        /**
         * A BigDecimal, Boolean or String as the parser built it.
         */
        final Object value;

        Literal(Object value) {
            this.value = value;
        }

        @Override
        Object eval(ValueResolver resolver) {
            return value;
        }
    }

    static final class Reference extends Node {
        final String name;

        Reference(String name) {
            this.name = name;
        }

        @Override
        Object eval(ValueResolver resolver) {
            // Without a resolver, or for a name it does not know, a reference is the empty text.
            String value = resolver != null ? resolver.resolve(name) : null;
            return value != null ? value : "";
        }

        @Override
        void collect(Set<String> references, Set<String> functions) {
            if (references != null) {
                references.add(name);
            }
        }
    }

    static final class Unary extends Node {
        final String operator;
        final Node operand;

        Unary(String operator, Node operand) {
            this.operator = operator;
            this.operand = operand;
        }

        @Override
        Object eval(ValueResolver resolver) throws FormulaException {
            Object value = operand.eval(resolver);
            // Unary minus and plus require a number, so "-<a>" with a blank <a> gives 0; any other
            // operator is the "!" the parser builds for both ! and NOT.
            if ("-".equals(operator)) {
                return toNumber(value).negate();
            }
            if ("+".equals(operator)) {
                return toNumber(value);
            }
            return !toBoolean(value);
        }

        @Override
        void collect(Set<String> references, Set<String> functions) {
            operand.collect(references, functions);
        }
    }

    static final class Binary extends Node {
        final String operator;
        final Node left;
        final Node right;

        Binary(String operator, Node left, Node right) {
            this.operator = operator;
            this.left = left;
            this.right = right;
        }

        @Override
        Object eval(ValueResolver resolver) throws FormulaException {
            // AND and OR evaluate the right side only when the left does not decide, so an error
            // there, such as a division by zero, is skipped when it need not run.
            if ("AND".equals(operator)) {
                return toBoolean(left.eval(resolver)) && toBoolean(right.eval(resolver));
            }
            if ("OR".equals(operator)) {
                return toBoolean(left.eval(resolver)) || toBoolean(right.eval(resolver));
            }
            Object l = left.eval(resolver);
            Object r = right.eval(resolver);
            switch (operator) {
                case "&":
                    return toText(l) + toText(r);
                // "+" adds when both sides convert ("" + 3 gives 3, TRUE + 1 gives 2) and joins
                // texts otherwise ("2" + "x" gives "2x").
                case "+": {
                    BigDecimal a = toNumberOrNull(l);
                    BigDecimal b = toNumberOrNull(r);
                    if (a != null && b != null) {
                        return a.add(b);
                    }
                    return toText(l) + toText(r);
                }
                case "-":
                    // The other arithmetic operators require numbers and throw FormulaException
                    // for a text that is none.
                    return toNumber(l).subtract(toNumber(r));
                case "*":
                    return toNumber(l).multiply(toNumber(r));
                case "/": {
                    BigDecimal divisor = toNumber(r);
                    if (divisor.signum() == 0) {
                        throw new FormulaException("Division by zero");
                    }
                    return toNumber(l).divide(divisor, DIVISION);
                }
                case "%": {
                    BigDecimal divisor = toNumber(r);
                    if (divisor.signum() == 0) {
                        throw new FormulaException("Division by zero");
                    }
                    // remainder keeps the dividend's sign: -7 % 3 gives -1.
                    return toNumber(l).remainder(divisor);
                }
                // "=" also stands for "==", and "!=" for "<>", as the parser maps them.
                case "=":
                    return compare(l, r) == 0;
                case "!=":
                    return compare(l, r) != 0;
                case "<":
                    return compare(l, r) < 0;
                case "<=":
                    return compare(l, r) <= 0;
                case ">":
                    return compare(l, r) > 0;
                case ">=":
                    return compare(l, r) >= 0;
                default:
                    throw new FormulaException("Unknown operator " + operator);
            }
        }

        @Override
        void collect(Set<String> references, Set<String> functions) {
            left.collect(references, functions);
            right.collect(references, functions);
        }
    }

    static final class Call extends Node {
        /**
         * Always upper case, as parsePrimary stores it.
         */
        final String name;
        final List<Node> args;

        Call(String name, List<Node> args) {
            this.name = name;
            this.args = args;
        }

        @Override
        void collect(Set<String> references, Set<String> functions) {
            if (functions != null) {
                functions.add(name);
            }
            for (Node arg : args) {
                arg.collect(references, functions);
            }
        }

        /**
         * Arguments are evaluated on demand, so a function evaluates only the arguments it uses.
         */
        private Object arg(int index, ValueResolver resolver) throws FormulaException {
            return args.get(index).eval(resolver);
        }

        private String text(int index, ValueResolver resolver) throws FormulaException {
            return toText(arg(index, resolver));
        }

        private BigDecimal number(int index, ValueResolver resolver) throws FormulaException {
            return toNumber(arg(index, resolver));
        }

        /**
         * Checks the argument count before any argument is evaluated; the message gives a range
         * like "2..3" or a single number.
         */
        private void count(int min, int max) throws FormulaException {
            if (args.size() < min || args.size() > max) {
                throw new FormulaException(name + " takes " + (min == max ? String.valueOf(min) : min + ".." + max)
                        + " arguments, not " + args.size());
            }
        }

        @Override
        Object eval(ValueResolver resolver) throws FormulaException {
            switch (name) {
                case "IS_EMPTY":
                case "ISEMPTY":
                    count(1, 1);
                    return text(0, resolver).trim().isEmpty();
                case "IS_NOT_EMPTY":
                    count(1, 1);
                    return !text(0, resolver).trim().isEmpty();
                case "IF":
                    // IF evaluates only the chosen branch; with no third argument a false
                    // condition gives "".
                    count(2, 3);
                    if (toBoolean(arg(0, resolver))) {
                        return arg(1, resolver);
                    }
                    return args.size() > 2 ? arg(2, resolver) : "";
                // AND and OR accept any number of arguments and stop at the first that decides;
                // with none, AND gives true and OR false.
                case "AND":
                    for (Node arg : args) {
                        if (!toBoolean(arg.eval(resolver))) {
                            return false;
                        }
                    }
                    return true;
                case "OR":
                    for (Node arg : args) {
                        if (toBoolean(arg.eval(resolver))) {
                            return true;
                        }
                    }
                    return false;
                case "NOT":
                    count(1, 1);
                    return !toBoolean(arg(0, resolver));
                case "CONCAT":
                case "CONCATENATE": {
                    StringBuilder builder = new StringBuilder();
                    for (Node arg : args) {
                        builder.append(toText(arg.eval(resolver)));
                    }
                    return builder.toString();
                }
                case "LEN":
                case "LENGTH":
                    count(1, 1);
                    // LEN counts UTF-16 chars of the text form, so LEN(12.50) is 4, the length of
                    // "12.5".
                    return BigDecimal.valueOf(text(0, resolver).length());
                case "UPPER":
                    count(1, 1);
                    return text(0, resolver).toUpperCase(Locale.getDefault());
                case "LOWER":
                    count(1, 1);
                    return text(0, resolver).toLowerCase(Locale.getDefault());
                case "TRIM":
                    count(1, 1);
                    return text(0, resolver).trim();
                case "LEFT": {
                    count(2, 2);
                    String text = text(0, resolver);
                    // Counts are clamped to 0..length: LEFT("abc", 5) gives "abc", LEFT("abc", -1)
                    // gives "".
                    return text.substring(0, clamp(number(1, resolver).intValue(), text.length()));
                }
                case "RIGHT": {
                    count(2, 2);
                    String text = text(0, resolver);
                    // RIGHT("abcd", 2) takes from index 4 - 2 = 2, giving "cd".
                    return text.substring(text.length() - clamp(number(1, resolver).intValue(), text.length()));
                }
                case "MID":
                case "SUBSTRING": {
                    count(2, 3);
                    String text = text(0, resolver);
                    // Positions count from 1, as in spreadsheets.
                    int start = clamp(number(1, resolver).intValue() - 1, text.length());
                    // MID("abcdef", 2, 3): start = 1, end = clamp(1 + 3, 6) = 4, giving "bcd"; a
                    // negative length puts end before start, and the max then gives "".
                    int end = args.size() > 2 ? clamp(start + number(2, resolver).intValue(), text.length()) : text.length();
                    return text.substring(start, Math.max(start, end));
                }
                case "CONTAINS":
                    count(2, 2);
                    // Case is ignored on both sides, so CONTAINS("Hello", "ELL") is true.
                    return text(0, resolver).toLowerCase(Locale.getDefault())
                            .contains(text(1, resolver).toLowerCase(Locale.getDefault()));
                case "REPLACE":
                    count(3, 3);
                    // Replaces every occurrence of the literal text, not a pattern.
                    return text(0, resolver).replace(text(1, resolver), text(2, resolver));
                case "ROUND":
                    count(1, 2);
                    // HALF_UP rounding: ROUND(2.5) is 3 and ROUND(-2.5) is -3; a negative place
                    // count rounds to tens, hundreds and so on, ROUND(1234, -2) giving 1200.
                    return number(0, resolver).setScale(args.size() > 1 ? number(1, resolver).intValue() : 0, RoundingMode.HALF_UP);
                case "FLOOR":
                    count(1, 1);
                    return number(0, resolver).setScale(0, RoundingMode.FLOOR);
                case "CEILING":
                case "CEIL":
                    count(1, 1);
                    return number(0, resolver).setScale(0, RoundingMode.CEILING);
                case "INT":
                    count(1, 1);
                    // INT cuts toward zero while FLOOR goes down: INT(-2.7) is -2, FLOOR(-2.7) is
                    // -3.
                    return number(0, resolver).setScale(0, RoundingMode.DOWN);
                case "ABS":
                    count(1, 1);
                    return number(0, resolver).abs();
                case "MIN":
                case "MAX": {
                    // At least one argument is required, so result is set before it is returned.
                    count(1, Integer.MAX_VALUE);
                    BigDecimal result = null;
                    for (int i = 0; i < args.size(); i++) {
                        BigDecimal value = number(i, resolver);
                        if (result == null || ("MIN".equals(name) ? value.compareTo(result) < 0 : value.compareTo(result) > 0)) {
                            result = value;
                        }
                    }
                    return result;
                }
                case "SUM":
                case "AVG":
                case "AVERAGE": {
                    BigDecimal sum = BigDecimal.ZERO;
                    for (int i = 0; i < args.size(); i++) {
                        sum = sum.add(number(i, resolver));
                    }
                    if ("SUM".equals(name)) {
                        return sum;
                    }
                    // SUM of no arguments is 0, but AVG needs at least one to divide by.
                    if (args.isEmpty()) {
                        throw new FormulaException(name + " needs arguments");
                    }
                    return sum.divide(BigDecimal.valueOf(args.size()), DIVISION);
                }
                case "POWER":
                case "POW":
                    count(2, 2);
                    // Computed in double and then limited to 16 significant digits, so results
                    // carry only double precision.
                    return new BigDecimal(Math.pow(number(0, resolver).doubleValue(), number(1, resolver).doubleValue()), DIVISION);
                case "SQRT": {
                    count(1, 1);
                    BigDecimal value = number(0, resolver);
                    if (value.signum() < 0) {
                        throw new FormulaException("Square root of a negative number");
                    }
                    return new BigDecimal(Math.sqrt(value.doubleValue()), DIVISION);
                }
                case "NUMBER":
                case "VALUE":
                    count(1, 1);
                    return number(0, resolver);
                case "TEXT":
                    count(1, 1);
                    return text(0, resolver);
                case "NOW":
                    count(0, 0);
                    // NOW and TODAY give text formatted by DateTimeUtils for a datetime or a date,
                    // not a number.
                    return DateTimeUtils.formatDateToLocalString(new Date(), DataType.DATETIME);
                case "TODAY":
                    count(0, 0);
                    return DateTimeUtils.formatDateToLocalString(new Date(), DataType.DATE);
                case "DATEADD": {
                    // A local date or datetime (as NOW and TODAY give them) plus whole days, in the same form.
                    count(2, 2);
                    String date = text(0, resolver).trim();
                    if (date.isEmpty()) {
                        return "";
                    }
                    // Days are truncated to a whole number (1.9 adds one day); negative counts go
                    // back.
                    int days = number(1, resolver).intValue();
                    // The datetime pattern is tried before the date pattern; parsing is strict and
                    // must use up the whole text, so anything left over falls through to the next
                    // pattern or to the error.
                    for (String pattern : new String[]{DateTimeUtils.LOCAL_DATETIME_FORMAT, DateTimeUtils.LOCAL_DATE_FORMAT}) {
                        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                        format.setLenient(false);
                        ParsePosition position = new ParsePosition(0);
                        Date parsed = format.parse(date, position);
                        if (parsed != null && position.getIndex() == date.length()) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(parsed);
                            calendar.add(Calendar.DAY_OF_MONTH, days);
                            // The result is written back in the pattern that matched.
                            return format.format(calendar.getTime());
                        }
                    }
                    throw new FormulaException("Not a date: " + date);
                }
                case "CURRENT_LATITUDE":
                case "CURRENT_LONGITUDE": {
                    count(0, 0);
                    Location location = LocationProvider.getStrategy().getLocation();
                    // Without a known location the result is empty text rather than an error.
                    if (location == null) {
                        return "";
                    }
                    return BigDecimal.valueOf("CURRENT_LATITUDE".equals(name) ? location.getLatitude() : location.getLongitude());
                }
                case "CURRENT_ADDRESS": {
                    count(0, 0);
                    Address address = LocationProvider.getStrategy().getAddress();
                    if (address == null) {
                        return "";
                    }
                    StringBuilder builder = new StringBuilder();
                    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                        if (builder.length() > 0) {
                            builder.append(", ");
                        }
                        builder.append(address.getAddressLine(i));
                    }
                    return builder.toString();
                }
                default:
                    throw new FormulaException("Unknown function " + name);
            }
        }

        /**
         * Keeps substring positions within 0..max.
         */
        private static int clamp(int value, int max) {
            return Math.max(0, Math.min(value, max));
        }
    }

    // ---- parser ------------------------------------------------------------------------------

    static final class Parser {
        private final String text;
        /**
         * Index of the next unread character; every parse method advances it past what it
         * consumed.
         */
        private int pos;

        Parser(String text) {
            this.text = text;
        }

        /**
         * Binding runs from loosest to tightest through parseOr, parseAnd, parseComparison,
         * parseAdditive, parseMultiplicative, parseUnary and parsePrimary, each level calling the
         * next for its operands, so "<a> + 2 * 3 > 7 AND TRUE" groups as ((<a> + (2 * 3)) > 7) AND
         * TRUE.
         */
        Node parseFormula() throws FormulaException {
            String body = text.trim();
            // A leading "=" as in spreadsheets is allowed.
            if (body.startsWith("=") && !body.startsWith("==")) {
                // After trimming, the first '=' in the raw text is the leading one, so parsing
                // resumes right after it; "== 1" is kept whole and fails.
                pos = text.indexOf('=') + 1;
            }
            skipSpaces();
            if (pos >= text.length()) {
                throw error("Empty formula");
            }
            Node node = parseOr();
            skipSpaces();
            // Anything left after a complete expression is an error, so "1 2" fails at the 2.
            if (pos < text.length()) {
                throw error("Unexpected '" + text.charAt(pos) + "'");
            }
            return node;
        }

        private FormulaException error(String message) {
            // pos is the index reached when the error was found.
            return new FormulaException(message + " at " + pos + " in formula: " + text);
        }

        private void skipSpaces() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        /**
         * Skips spaces, then consumes the token only on an exact match at pos.
         */
        private boolean eat(String token) {
            skipSpaces();
            if (text.startsWith(token, pos)) {
                pos += token.length();
                return true;
            }
            return false;
        }

        /** A word operator such as AND, only when not followed by more word characters. */
        private boolean eatWord(String word) {
            skipSpaces();
            int end = pos + word.length();
            // Matching ignores case, so "and" and "Or" work; a word that runs on ("ANDROID") or is
            // followed by '(' after spaces is left unread, so "NOT(<a>)" is parsed as the NOT
            // function rather than the operator.
            if (text.regionMatches(true, pos, word, 0, word.length())
                    && (end >= text.length() || !isWordChar(text.charAt(end)))
                    && !(end < text.length() && text.charAt(nextNonSpace(end)) == '(')) {
                pos = end;
                return true;
            }
            return false;
        }

        private int nextNonSpace(int from) {
            int i = from;
            // Stops at the last index at most, so the caller's charAt stays within the text.
            while (i < text.length() - 1 && Character.isWhitespace(text.charAt(i))) {
                i++;
            }
            return i;
        }

        private static boolean isWordChar(char c) {
            return Character.isLetterOrDigit(c) || c == '_';
        }

        private Node parseOr() throws FormulaException {
            Node node = parseAnd();
            // Left-associative: "a OR b OR c" builds OR(OR(a, b), c).
            while (eat("||") || eatWord("OR")) {
                node = new Binary("OR", node, parseAnd());
            }
            return node;
        }

        private Node parseAnd() throws FormulaException {
            Node node = parseComparison();
            while (eat("&&") || eatWord("AND")) {
                node = new Binary("AND", node, parseComparison());
            }
            return node;
        }

        private Node parseComparison() throws FormulaException {
            Node node = parseAdditive();
            while (true) {
                String operator;
                // Longer operators are tried first ("==" before "=", "<>" and "<=" before "<"), so
                // a two-character operator is not split. After an operand '<' and '>' are
                // comparisons, while parsePrimary reads '<' in operand position as a reference, so
                // "<a> < <b>" compares two references.
                if (eat("==") || eat("=")) {
                    operator = "=";
                } else if (eat("!=") || eat("<>")) {
                    operator = "!=";
                } else if (eat("<=")) {
                    operator = "<=";
                } else if (eat(">=")) {
                    operator = ">=";
                } else if (eat("<")) {
                    operator = "<";
                } else if (eat(">")) {
                    operator = ">";
                } else {
                    return node;
                }
                node = new Binary(operator, node, parseAdditive());
            }
        }

        private Node parseAdditive() throws FormulaException {
            Node node = parseMultiplicative();
            while (true) {
                skipSpaces();
                // A single '&' joins texts; "&&" is left for parseAnd, so "a && b" is not read as
                // a join.
                if (pos < text.length() && text.charAt(pos) == '&' && !text.startsWith("&&", pos)) {
                    pos++;
                    node = new Binary("&", node, parseMultiplicative());
                } else if (eat("+")) {
                    // + and - share one level with &, looser than * / %, so "1 + 2 & 3" is 3
                    // joined with 3, giving "33".
                    node = new Binary("+", node, parseMultiplicative());
                } else if (eat("-")) {
                    node = new Binary("-", node, parseMultiplicative());
                } else {
                    return node;
                }
            }
        }

        private Node parseMultiplicative() throws FormulaException {
            Node node = parseUnary();
            while (true) {
                if (eat("*")) {
                    node = new Binary("*", node, parseUnary());
                } else if (eat("/")) {
                    node = new Binary("/", node, parseUnary());
                } else if (eat("%")) {
                    node = new Binary("%", node, parseUnary());
                } else {
                    return node;
                }
            }
        }

        private Node parseUnary() throws FormulaException {
            skipSpaces();
            // "!=" in operand position is reported as such instead of being read as "!" followed
            // by a stray "=".
            if (text.startsWith("!=", pos)) {
                throw error("Unexpected '!='");
            }
            if (eat("!") || eatWord("NOT")) {
                // Unary operators nest right to left, so "- -3" is 3 and "NOT !TRUE" is true.
                return new Unary("!", parseUnary());
            }
            if (eat("-")) {
                return new Unary("-", parseUnary());
            }
            if (eat("+")) {
                return new Unary("+", parseUnary());
            }
            return parsePrimary();
        }

        private Node parsePrimary() throws FormulaException {
            skipSpaces();
            if (pos >= text.length()) {
                throw error("Unexpected end");
            }
            char c = text.charAt(pos);
            if (c == '(') {
                pos++;
                Node node = parseOr();
                if (!eat(")")) {
                    throw error("Missing ')'");
                }
                return node;
            }
            if (c == '<') {
                // In operand position '<' opens a reference.
                int end = text.indexOf('>', pos + 1);
                if (end < 0) {
                    throw error("Missing '>'");
                }
                String name = text.substring(pos + 1, end).trim();
                if (name.isEmpty() || name.indexOf('<') >= 0) {
                    throw error("Bad reference");
                }
                pos = end + 1;
                return new Reference(name);
            }
            if (c == '"' || c == '\'') {
                StringBuilder builder = new StringBuilder();
                pos++;
                while (true) {
                    if (pos >= text.length()) {
                        throw error("Missing closing quote");
                    }
                    char ch = text.charAt(pos++);
                    // Either quote kind works and only the same kind ends the text; inside, a
                    // backslash takes the next character as it is, so 'it''s' and 'it\'s' both
                    // give it's.
                    if (ch == c) {
                        // A doubled quote stands for the quote itself.
                        if (pos < text.length() && text.charAt(pos) == c) {
                            builder.append(c);
                            pos++;
                            continue;
                        }
                        break;
                    }
                    if (ch == '\\' && pos < text.length()) {
                        ch = text.charAt(pos++);
                    }
                    builder.append(ch);
                }
                return new Literal(builder.toString());
            }
            // A number starts with a digit or with '.' before a digit (".5") and runs over digits
            // and dots, so "1.2.3" is refused as a bad number and no sign or exponent belongs to
            // it.
            if (Character.isDigit(c) || (c == '.' && pos + 1 < text.length() && Character.isDigit(text.charAt(pos + 1)))) {
                int start = pos;
                while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                    pos++;
                }
                try {
                    return new Literal(new BigDecimal(text.substring(start, pos)));
                } catch (NumberFormatException e) {
                    throw error("Bad number");
                }
            }
            if (Character.isLetter(c) || c == '_') {
                int start = pos;
                while (pos < text.length() && isWordChar(text.charAt(pos))) {
                    pos++;
                }
                // Names are upper-cased, so functions and TRUE/FALSE match in any case.
                String word = text.substring(start, pos).toUpperCase(Locale.US);
                skipSpaces();
                if (pos < text.length() && text.charAt(pos) == '(') {
                    pos++;
                    List<Node> args = new ArrayList<>();
                    // Arguments are full expressions separated by commas, and "F()" has none; the
                    // name is checked against FUNCTIONS only after the arguments are read, so
                    // errors inside them are reported first.
                    if (!eat(")")) {
                        do {
                            args.add(parseOr());
                        } while (eat(","));
                        if (!eat(")")) {
                            throw error("Missing ')' after arguments of " + word);
                        }
                    }
                    if (!FUNCTIONS.contains(word)) {
                        throw error("Unknown function " + word);
                    }
                    return new Call(word, args);
                }
                if ("TRUE".equals(word)) {
                    return new Literal(Boolean.TRUE);
                }
                if ("FALSE".equals(word)) {
                    return new Literal(Boolean.FALSE);
                }
                // Any other bare word is an error; control values must be referenced in angle
                // brackets.
                throw error("Unknown name " + word);
            }
            throw error("Unexpected '" + c + "'");
        }
    }
}
