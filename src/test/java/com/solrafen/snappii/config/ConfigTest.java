/*
 * Reads the first bundled config file from the source tree, parses it for a 640 by 1136 window,
 * and checks values in the theme, data sources, tabs and controls. A depth-first walk starts from
 * the tabs and from three forms that are reached only by id. It gathers every control type string,
 * and that set must cover each name in TYPES. A second test swaps one control type for an unknown
 * name and expects parsing to throw with that name in the message.
 */
package com.solrafen.snappii.config;

import android.graphics.Rect;

import com.solrafen.snappii.config.controls.AdvancedList;
import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.Label;
import com.solrafen.snappii.config.controls.LoginControl;
import com.solrafen.snappii.config.controls.MultipleChoiceList;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.config.controls.UniversalFormControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The bundled app config parses into what the start screen and the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class ConfigTest {

    /** Every control type the factory knows; the bundled config must reach each of them. */
    private static final List<String> TYPES = Arrays.asList("Form", "LoginForm", "SignUpForm", "PdfForm",
            "PaymentForm", "Label", "Image", "TextInput", "CountInput", "DatetimeInput", "MultipleChoiceList",
            "NumberCalculatedField", "DatetimeCalculatedField", "TextCalculatedField", "DataSourceCalculatedField",
            "BooleanInput", "RadioInput", "LocationInput", "AddressInput", "CardInput", "TableInput",
            "MultilineEntryInput", "AudioInput", "VideoInput", "CodeInput", "DrawingInput", "DocumentUploadInput",
            "FileUploadInput", "NavigationButton", "BrowserButton", "CalculateButton", "SelectButton",
            "ShareButton", "DataPreloadButton", "DrawingButton", "LoginButton", "AddToFavoritesButton",
            "TrackingButton", "StopTrackingButton", "VideoPlayer", "ReviewList", "AdvancedList", "Gallery", "Map",
            "Calendar", "FormReportList", "ShoppingCart", "TableSelection");

    /**
     * The path is relative to the working directory, so the test must run from the module
     * directory. It takes the first entry of Config.configFiles, so that list must not be empty.
     */
    private static String bundled() throws Exception {
        return new String(Files.readAllBytes(new File("src/main/config/" + Config.configFiles.get(0) + ".json").toPath()),
                StandardCharsets.UTF_8);
    }

    @Test
    public void bundledConfig() throws Exception {
        // a 640 px wide window over the 320 wide canvas scales by 2
        Config config = Config.parse(new Rect(0, 0, 640, 1136), bundled());
        // Scale is the window width over the canvas width: 640 / 320 = 2.0, compared within 1e-9.
        assertEquals(2.0, config.getScaleX(), 1e-9);
        assertEquals("Close the app", config.getBackButtonFunction());
        assertEquals(0, config.getCanvasSettings().getNavigationSettings().getNavigationType());
        // 0xFF005AA0 has the alpha byte set, so as a Java int literal it is negative and matches
        // the opaque ARGB int the theme holds. The navigation header must carry the same color.
        assertEquals(0xFF005AA0, config.getAppTheme().getNavBarColor());
        assertEquals(0xFF005AA0, config.getAppTheme().getNavigationTheme().getHeaderColor());
        assertNotNull(config.getAppTheme().getButtonTheme());
        assertNotNull(config.getAmazonConfiguration().getBucketName());
        // Both a positive and a negative data source id must resolve, and source 10 must know the
        // field "name".
        assertNotNull(config.getDataSourceById(10).getFieldById("name"));
        assertNotNull(config.getDataSourceById(-5));

        List<Control> tabs = config.getTabs();
        assertEquals(3, tabs.size());
        assertEquals(2, tabs.get(0).getPages().size());
        // The id the config names as the default login form must map to a LoginControl subclass.
        assertTrue(config.getControlById(config.getDefaultLoginFormId()) instanceof LoginControl);

        // A config that maps any of these ids to another class fails with ClassCastException
        // rather than an assertion message.
        TextInput name = (TextInput) config.getControlById("txt_name");
        assertEquals("Your name", name.getPlaceHolder());
        assertTrue(name.isRequired());
        // getFieldId maps a data source id to that source's field id; for source 10 it gives the
        // same "name" field checked above.
        assertEquals("name", name.getFieldId().getId(10));
        assertEquals(DataType.NUMBER, ((CalculatedField) config.getControlById("calc_weeks")).getFieldType());
        assertEquals(36f, ((Label) config.getControlById("lbl_welcome")).getFontSize(), 1e-3);
        assertEquals(5, ((MultipleChoiceList) config.getControlById("mcl_genotype")).getOptions().size());
        AdvancedList list = (AdvancedList) config.getControlById("list_notes");
        // The list reports FRAME as its control type even though its config type is AdvancedList.
        assertEquals(ControlType.FRAME, list.getControlType());
        assertEquals(100, list.getCellViewHeight());
        assertEquals(2, list.getCellControls().size());
        assertEquals(1, ((UniversalFormControl) config.getControlById("form_note_detail")).getActions().size());

        Set<String> found = new HashSet<>();
        for (Control tab : tabs) {
            collectTypes(tab, found);
        }
        // These forms are not children of any tab, so without these calls the types found only
        // inside them would be missing.
        collectTypes(config.getControlById("form_login"), found);
        collectTypes(config.getControlById("form_signup"), found);
        collectTypes(config.getControlById("form_note_detail"), found);
        for (String type : TYPES) {
            assertTrue("no " + type + " in the bundled config", found.contains(type));
        }
    }

    /**
     * Adds the raw config type string of each control and recurses into its children; repeated
     * types collapse in the set.
     */
    private static void collectTypes(Control control, Set<String> found) {
        found.add(control.getControlTypeConfig());
        for (Control child : control.getControls()) {
            collectTypes(child, found);
        }
    }

    @Test
    public void unknownControlTypeFails() throws Exception {
        // The replacement matches only the exact text with one space after the colon. If the
        // file's formatting differs, nothing changes, the parse succeeds and fail() reports it.
        String broken = bundled().replace("\"controlType\": \"CountInput\"", "\"controlType\": \"NoSuchInput\"");
        try {
            Config.parse(new Rect(0, 0, 640, 1136), broken);
            fail("an unknown control type must not parse");
        } catch (IllegalArgumentException expected) {
            // The exception message must name the unknown type, not just signal a failure.
            assertTrue(expected.getMessage().contains("NoSuchInput"));
        }
    }
}
