/*
 * Two plain JUnit tests, with no Android runner, build values directly. One reads the send text of
 * text, list, location and image values. The other adds, replaces, clones and serializes a form
 * value.
 */
package com.solrafen.snappii.values;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

/**
 * The rules submit, data-source writes and drafts rest on: the text a value sends, and how a form
 * value looks up, replaces and copies its values.
 */
public class FormValueRulesTest {

    @Test
    public void submitTextOfValues() {
        SValue text = new SValue("name");
        text.setTextValue("Ann");
        assertEquals("Ann", text.toString());
        // Once setEmpty(true) is called, toString gives an empty string even though the text Ann
        // is still set.
        text.setEmpty(true);
        assertEquals("", text.toString());

        SListValue list = new SListValue("colors", "; ");
        list.setData(Arrays.asList("red", "blue"));
        assertEquals("red; blue", list.getTextValue());
        // The separator "; " only shapes getTextValue; toString joins the items with a bare comma.
        assertEquals("red,blue", list.toString());

        SLocationValue location = new SLocationValue(12.5, -3.25, "Main St");
        // toString holds latitude and longitude only; the address Main St is left out.
        assertEquals("12.5,-3.25", location.toString());
        assertEquals("", SLocationValue.createEmpty().toString());

        SImageValue image = new SImageValue("photo");
        image.setPath("http://host/p.jpg");
        assertEquals("http://host/p.jpg", image.toString());
    }

    @Test
    public void formValueLookupReplaceAndCopy() throws Exception {
        SFormValue form = new SFormValue("form");
        SValue first = new SValue("a");
        first.setTextValue("1");
        form.addControlValue(first);
        form.addControlValue(new SValue("b"));
        SValue replacement = new SValue("a");
        replacement.setTextValue("2");
        // A value whose control id is already present replaces the old one in its place, so the
        // form still holds two values, with the replacement first.
        form.addControlValue(replacement);

        assertEquals(2, form.getValues().size());
        assertSame(replacement, form.getValues().get(0));
        assertNull(form.getValueByControlId("missing"));

        // clone copies the values under the new control id and a new key, so editing the copy's
        // "a" leaves the original at 2.
        SFormValue copy = form.clone("row");
        copy.getValueByControlId("a").setTextValue("3");
        assertEquals("row", copy.getControlId());
        assertEquals("2", form.getValueByControlId("a").getTextValue());
        assertNotEquals(form.getKey(), copy.getKey());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Java serialization keeps both the values and the key, so a restored draft is the same
        // form.
        new ObjectOutputStream(bytes).writeObject(form);
        SFormValue restored = (SFormValue) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("2", restored.getValueByControlId("a").toString());
        assertEquals(form.getKey(), restored.getKey());
    }

}
