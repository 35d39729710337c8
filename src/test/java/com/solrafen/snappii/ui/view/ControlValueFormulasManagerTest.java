/*
 * Builds a price text input and three calculated fields, one of which chains on another and one of
 * which has a broken formula. It gives ControlValueFormulasManager a form value holding all four
 * values. A listener collects each recalculated value in a map, and a single update of the price
 * must drive the whole chain.
 */
package com.solrafen.snappii.ui.view;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ControlValueFormulasManagerTest {

    private static CalculatedField calculated(String id, String formula) {
        CalculatedField field = new CalculatedField(id);
        // The name is set equal to the id because formulas refer to controls by name inside angle
        // brackets.
        field.setName(id);
        field.setFormula(formula);
        return field;
    }

    private static SValue value(String id, String text) {
        SValue value = new SValue(id);
        value.setTextValue(text);
        // The empty flag follows the text, so values built from "" start out empty.
        value.setEmpty(text.isEmpty());
        return value;
    }

    @Test
    public void recalculatesFieldsThatReferToAChangedControl() {
        SnappiiButton base = new SnappiiButton();
        base.setControlId("price");
        // Formulas refer to this input by its name, Price, not by its control id "price".
        base.setName("Price");
        TextInput price = new TextInput(base);
        // Listed before the field it reads, so the order comes from the references.
        Control grand = calculated("grand", "<total> + 1");
        // With price 5, total is 5 * 2 = 10, and grand is then 10 + 1 = 11.
        Control total = calculated("total", "<Price> * 2");
        Control broken = calculated("broken", "<Price> *");

        SFormValue form = new SFormValue("form");
        SValue priceValue = value("price", "5");
        // The broken field starts as "x" and not empty, so the check at the end shows that the
        // manager cleared it.
        form.addControlValues(Arrays.asList(priceValue, value("total", ""), value("grand", ""), value("broken", "x")));

        // If a control is reported more than once, the last value reported wins in the map.
        final Map<String, String> results = new LinkedHashMap<>();
        ControlValueFormulasManager manager = new ControlValueFormulasManager(Arrays.asList(price, grand, total, broken), form);
        manager.setValueRecalculatedListener(new ControlValueFormulasManager.OnValueRecalculatedListener() {
            @Override
            public void valueRecalculated(String controlId, String value) {
                results.put(controlId, value);
            }
        });

        // One update of the price must recalculate total first and grand after it, even though
        // grand is listed first.
        manager.onValueUpdated(priceValue);

        assertEquals("10", results.get("total"));
        assertEquals("11", results.get("grand"));
        // The recalculated value is also written into the form value, not only passed to the
        // listener.
        assertEquals("11", form.getValueByControlId("grand").getTextValue());
        // A formula with an error gives an empty value.
        assertEquals("", results.get("broken"));
        assertEquals(true, form.getValueByControlId("broken").isEmpty());
    }
}
