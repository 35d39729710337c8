/*
 * Creates a PdfPageView for page index 2 on the Robolectric application, adds a barcode-image user
 * field, and sets its value from a JSON string. It then checks the JSON that the field serializes
 * to.
 */
package com.solrafen.snappii.ui.view.PDFForms;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PdfPageViewTest {

    /** A scanned code set into an added code field is sent on submit as an image of the code's kind. */
    @Test
    public void codeValueGivesImageFieldOfItsKind() {
        PdfPageView page = new PdfPageView(RuntimeEnvironment.getApplication(), "file:///android_asset/pdfviewer/index.html", 2);
        // The added field gets empty JSON as its initial data and is the first entry in getFields.
        page.addUserField(FieldType.BARCODE_IMAGE, "{}");
        PdfField field = page.getFields().get(0);

        // The value JSON carries both the image file and the kind of code that was scanned.
        page.setFieldValue(field, "{\"value\": \"file:///data/code.png\", \"subtype\": \"qrcode\"}");

        List<PdfField> fields = page.getFields();
        // Setting the value must change the existing field and must not add a second one.
        assertEquals(1, fields.size());
        JsonObject json = fields.get(0).toJson();
        assertEquals("image", json.get("type").getAsString());
        assertEquals("qrcode", json.get("subtype").getAsString());
        assertEquals("file:///data/code.png", json.get("value").getAsString());
        // The page index given to the constructor comes back as the field's page.
        assertEquals(2, json.get("page").getAsInt());
    }
}
