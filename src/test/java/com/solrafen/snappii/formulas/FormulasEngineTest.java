/*
 * Evaluates formulas whose angle-bracket references are looked up in a map. It checks arithmetic,
 * IF, IS_EMPTY and DATEADD results, and checks that malformed formulas throw FormulaException.
 */
package com.solrafen.snappii.formulas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class FormulasEngineTest {

    private static FormulasEngine.ValueResolver values(final Map<String, String> values) {
        return new FormulasEngine.ValueResolver() {
            @Override
            public String resolve(String reference) {
                // A missing key resolves to null, as <End> does below.
                return values.get(reference);
            }
        };
    }

    @Test
    public void calculatesWithReferencesAndFunctions() throws Exception {
        Map<String, String> form = new HashMap<>();
        form.put("Price", "12.50");
        form.put("Quantity", "3");
        form.put("current.StripeId", "");
        FormulasEngine.ValueResolver resolver = values(form);

        // 12.50 * 3 + 4 = 41.5, printed without a trailing zero.
        assertEquals("41.5", FormulasEngine.evaluate("<Price> * <Quantity> + 4", resolver));
        // 12.50 * 3 = 37.5 is above 30, so IF picks "big".
        assertEquals("big", FormulasEngine.evaluate("IF(<Price> * <Quantity> > 30, \"big\", \"small\")", resolver));
        assertEquals("true", FormulasEngine.evaluate("IS_EMPTY(<current.StripeId>)", resolver));
        form.put("current.StripeId", "card_1");
        assertEquals(false, FormulasEngine.evaluateBoolean("IS_EMPTY(<current.StripeId>)", resolver));

        form.put("Start", "12/25/2026");
        // Quantity 3 gives (3 - 1) * 7 = 14 days, which carries the date across a year end while
        // keeping the month/day/year format.
        assertEquals("01/08/2027", FormulasEngine.evaluate("DATEADD(<Start>, (<Quantity> - 1) * 7)", resolver));
        // A negative count moves the date back a day, and the time part is kept in the same
        // format.
        assertEquals("12/24/2026 09:30 PM", FormulasEngine.evaluate("DATEADD(\"12/25/2026 09:30 PM\", -1)", resolver));
        // An unresolved reference gives an empty result instead of an error.
        assertEquals("", FormulasEngine.evaluate("DATEADD(<End>, 7)", resolver));
    }

    @Test
    public void reportsErrorsInFormulas() {
        // The cases are a trailing operator, an unknown function, an unclosed bracket, division by
        // zero and an unparseable date string.
        for (String broken : new String[]{"<Price> *", "NO_SUCH_FUNCTION(1)", "(1 + 2", "1 / 0", "DATEADD(\"soon\", 1)"}) {
            try {
                FormulasEngine.evaluate(broken, values(new HashMap<String, String>()));
                fail("No error for " + broken);
            } catch (FormulasEngine.FormulaException expected) {
                // expected
            }
        }
    }
}
