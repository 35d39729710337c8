/*
 * Builds Validation checks for text inputs: three fixed patterns, a caller's regex, a numeric
 * maximum and a length limit. Each check reads its input through textOf, which gives "" for a null
 * or empty SValue. Pattern checks trim the text and then need the whole text to match. The number
 * check trims before parsing. Each failure returns ValidationResult.error with a fixed English
 * message.
 */
package com.solrafen.snappii.ui.validation;

import com.solrafen.snappii.values.SValue;

import java.math.BigDecimal;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * The checks a text input's data type and settings ask for. An empty value passes all of them;
 * whether a value is needed at all is the required check of FormValidator.
 */
public final class ValidationsFactory {
    static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+'-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
    /**
     * An optional leading plus, then digits, brackets, hyphens, dots and spaces, with at least one
     * digit: "+44 (0) 12 34" matches, "( )" fails.
     */
    static final Pattern PHONE = Pattern.compile("^\\+?[0-9()\\-. ]*[0-9][0-9()\\-. ]*$");
    static final Pattern WEB_ADDRESS = Pattern.compile(
            "^((https?|ftp)://)?([A-Za-z0-9-]+\\.)+[A-Za-z]{2,}(:[0-9]{1,5})?([/?#]\\S*)?$", Pattern.CASE_INSENSITIVE);

    private ValidationsFactory() {
    }

    public static Validation email() {
        return pattern(EMAIL, "Please enter a valid email address");
    }

    public static Validation phone() {
        return pattern(PHONE, "Please enter a valid phone number");
    }

    public static Validation webAddress() {
        return pattern(WEB_ADDRESS, "Please enter a valid web address");
    }

    public static Validation customRegex(String regex) {
        // The regex is compiled when the check is built, so an invalid pattern throws
        // PatternSyntaxException here and not during validation.
        return pattern(Pattern.compile(regex), "The value does not have the required format");
    }

    public static Validation maxNumber(final BigDecimal max) {
        return new Validation() {
            @Override
            public ValidationResult validate(SValue value) {
                String text = textOf(value);
                if (text.isEmpty()) {
                    return ValidationResult.OK;
                }
                BigDecimal number;
                try {
                    // Trimming lets " 12.5 " parse; BigDecimal also accepts exponent forms such as
                    // "1e3", which is 1000.
                    number = new BigDecimal(text.trim());
                } catch (NumberFormatException e) {
                    return ValidationResult.error("Please enter a number");
                }
                // compareTo ignores scale, so "10.0" against a max of 10 passes.
                return number.compareTo(max) <= 0 ? ValidationResult.OK
                        : ValidationResult.error("The value must not be greater than " + max.toPlainString());
            }
        };
    }

    public static Validation maxChars(final int max) {
        return new Validation() {
            @Override
            public ValidationResult validate(SValue value) {
                // Counts the untrimmed text, so surrounding spaces count toward the limit, while
                // an empty value has length 0.
                return textOf(value).length() <= max ? ValidationResult.OK
                        : ValidationResult.error("The value must not be longer than " + max + " characters");
            }
        };
    }

    private static Validation pattern(final Pattern pattern, final String message) {
        return new Validation() {
            @Override
            public ValidationResult validate(SValue value) {
                String text = textOf(value).trim();
                // matches() needs the whole trimmed text to fit the pattern, not just part of it.
                if (text.isEmpty() || pattern.matcher(text).matches()) {
                    return ValidationResult.OK;
                }
                return ValidationResult.error(message);
            }
        };
    }

    static String textOf(SValue value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        // defaultString turns a null text into "", so no check ever has to handle null.
        return StringUtils.defaultString(value.getTextValue());
    }
}
