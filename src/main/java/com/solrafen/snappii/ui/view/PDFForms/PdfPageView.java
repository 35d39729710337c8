/*
 * Shows one page of a form in a WebView loaded from the url plus "#page=" and the page number, and
 * keeps the page's fields in an insertion-ordered map by id that is the model. Each change goes
 * into the map and is then sent to the page as a JavaScript call, but calls are dropped until
 * load() has made the interface and the state has reached LOADED; onPageLoaded then sends the
 * whole map, so nothing set earlier is lost. The package-private methods starting with "on" apply
 * page events to the map and tell the WebAppListener; state and scale changes go to the
 * PageListener.
 */
package com.solrafen.snappii.ui.view.PDFForms;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.interfaces.AsyncHandler;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One page of a PDF form: a WebView showing the page (pdfviewer/index.html) with the fields drawn
 * over it. The page view holds the fields of its page; every change is made here and then drawn
 * by the page, so the fields are right even before the page has been drawn.
 */
public class PdfPageView extends FrameLayout implements SetItemValueAction.FieldValueListener {

    /** In the order a page goes through them. */
    public enum PageState {
        /**
         * States are compared with compareTo, so this order matters: ">= LOADED" covers LOADED and
         * STATE_RESTORED, and reordering the constants would change which calls reach the page.
         */
        CREATED,
        LOADING,
        LOADED,
        STATE_RESTORED
    }

    public interface PageListener {
        void pageStateChanged(PdfPageView pagePdfView);

        void pageScaleChanged(PdfPageView pagePdfView);
    }

    static final float MIN_SCALE = 1f;
    static final float MAX_SCALE = 4f;
    /**
     * zoomIn from 1 goes 1.5, 2.25, 3.375 and then stops at MAX_SCALE 4.
     */
    private static final float SCALE_STEP = 1.5f;
    /** User field ids are pageNumber * ID_PAGE_FACTOR + USER_ID_BASE + n; page fields get smaller n. */
    private static final int ID_PAGE_FACTOR = 10000;
    /**
     * With these, the first user field of page 2 gets id 25000, unless an id on the page is
     * already 25000 or more.
     */
    private static final int USER_ID_BASE = 5000;

    private final String url;
    private final int pageNumber;
    private final WebView pdfView;
    private WebAppInterface jsInterface;
    private WebAppInterface.WebAppListener webAppListener;
    private PageListener pageListener;
    private final Map<Integer, PdfField> fields = new LinkedHashMap<Integer, PdfField>();
    private PageState pageState = PageState.CREATED;
    private boolean needRestoreState = false;
    private float pageScale = MIN_SCALE;
    /**
     * Page size in PDF points and CSS pixels per point, kept until onPageLoaded reports positive
     * values; placeField uses them to convert, center and clamp new user fields.
     */
    private float pageWidth = 612f;
    private float pageHeight = 792f;
    private float cssPerPoint = 1f;
    /**
     * The last new-field request in CSS pixels and in page points; MIN_VALUE means no request yet.
     * placeField uses the point values when its params give exactly these pixels.
     */
    private int lastRequestX = Integer.MIN_VALUE;
    private int lastRequestY = Integer.MIN_VALUE;
    private float lastRequestPointX;
    private float lastRequestPointY;

    public PdfPageView(Context context, String url, int pageNumber) {
        super(context);
        this.url = url;
        this.pageNumber = pageNumber;
        pdfView = new WebView(context);
        addView(pdfView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public WebView getPdfView() {
        return pdfView;
    }

    public WebAppInterface getJsInterface() {
        return jsInterface;
    }

    public void setWebAppListener(WebAppInterface.WebAppListener webAppListener) {
        this.webAppListener = webAppListener;
    }

    WebAppInterface.WebAppListener getWebAppListener() {
        return webAppListener;
    }

    public void setPageListener(PageListener pageListener) {
        this.pageListener = pageListener;
    }

    public PageState getPageState() {
        return pageState;
    }

    public boolean isNeedRestoreState() {
        return needRestoreState;
    }

    public float getPageScale() {
        return pageScale;
    }

    public float getMinScale() {
        return MIN_SCALE;
    }

    public float getMaxScale() {
        return MAX_SCALE;
    }

    /** Starts drawing the page. */
    @SuppressLint("SetJavaScriptEnabled")
    public void load() {
        WebSettings settings = pdfView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        pdfView.setWebChromeClient(new WebChromeClient());
        pdfView.setWebViewClient(new WebViewClient());
        // The interface is made once, so calling load() again keeps it and only reloads the page.
        if (jsInterface == null) {
            jsInterface = new WebAppInterface(this, pdfView);
        }
        // LOADING still lies below LOADED, so JavaScript calls stay dropped until onPageLoaded.
        setPageState(PageState.LOADING);
        pdfView.loadUrl(url + "#page=" + pageNumber);
    }

    public void destroy() {
        // Removed by name before the WebView is destroyed; the page view is not usable after this.
        pdfView.removeJavascriptInterface(WebAppInterface.NAME);
        pdfView.destroy();
    }

    /** Marks this page as the one shown. */
    public void setSelected() {
        pdfView.requestFocus();
        // Dropped like any call when the page has not loaded yet.
        callJavascript("pageSelected();");
    }

    /** The fields of the page (the live objects). */
    public List<PdfField> getFields() {
        // The list is new but holds the map's own objects: a change made through it changes the
        // model, yet reaches the page only with the next push.
        return new ArrayList<PdfField>(fields.values());
    }

    /** Gives the page the fields saved for it; they replace the page's fields with the same id. */
    public void restoreState(Collection<PdfField> savedFields) {
        // Set even when the page is not loaded, so onPageLoaded finishes the restore and moves to
        // STATE_RESTORED then.
        needRestoreState = true;
        for (PdfField field : savedFields) {
            fields.put(field.fieldId, field);
        }
        // Already loaded: the merged map is sent now, so the page shows the saved fields without
        // waiting for another load.
        if (pageState.compareTo(PageState.LOADED) >= 0) {
            pushAllFields();
            setPageState(PageState.STATE_RESTORED);
            if (webAppListener != null) webAppListener.stateRestored();
        }
    }

    void onPageLoaded(String fieldsJson, float pageWidth, float pageHeight, float cssPerPoint) {
        // A width or height of zero or less keeps the previous size, at first the defaults.
        if (pageWidth > 0 && pageHeight > 0) {
            this.pageWidth = pageWidth;
            this.pageHeight = pageHeight;
        }
        if (cssPerPoint > 0) this.cssPerPoint = cssPerPoint;
        // A blank report keeps the map as it is; otherwise each document field is added, or, when
        // a saved field has its id, only the saved field's place and size change.
        if (StringUtils.isNotBlank(fieldsJson)) {
            for (JsonElement element : new JsonParser().parse(fieldsJson).getAsJsonArray()) {
                PdfField documentField = PdfField.fromJson(element.getAsJsonObject());
                // The page number comes from this view, whatever the report says.
                documentField.page = pageNumber;
                PdfField saved = fields.get(documentField.fieldId);
                if (saved == null) {
                    fields.put(documentField.fieldId, documentField);
                } else {
                    // a saved value of a document field: the place is the document's
                    saved.x = documentField.x;
                    saved.y = documentField.y;
                    saved.width = documentField.width;
                    saved.height = documentField.height;
                }
            }
        }
        // LOADED must be set before pushAllFields, as callJavascript drops every call below
        // LOADED.
        setPageState(PageState.LOADED);
        pushAllFields();
        // The PageListener sees LOADED before STATE_RESTORED, and the WebAppListener hears
        // stateRestored before onDocumentLoaded.
        if (needRestoreState) {
            setPageState(PageState.STATE_RESTORED);
            if (webAppListener != null) webAppListener.stateRestored();
        }
        if (webAppListener != null) webAppListener.onDocumentLoaded();
    }

    void onFieldTapped(int fieldId) {
        // Taps on ids that are not in the map are ignored.
        PdfField field = fields.get(fieldId);
        if (field != null && webAppListener != null) {
            webAppListener.setCurrentField(field);
            webAppListener.requestValue(field);
        }
    }

    void onNewFieldRequest(int x, int y, float pointX, float pointY) {
        // Both coordinate pairs are kept so an addUserField with the same pixel x and y can use
        // the page's exact point values instead of converting back through cssPerPoint and the
        // scale.
        lastRequestX = x;
        lastRequestY = y;
        lastRequestPointX = pointX;
        lastRequestPointY = pointY;
        if (webAppListener != null) webAppListener.newFieldRequest(x, y);
    }

    void onFieldChangedOnPage(JsonObject json) {
        if (!json.has("id")) return;
        PdfField field = fields.get(json.get("id").getAsInt());
        if (field == null) return;
        // Only members present in the JSON change; the change came from the page, so it is
        // reported but not pushed back.
        field.update(json);
        field.page = pageNumber;
        if (webAppListener != null) webAppListener.reportFieldChanged(false, field);
    }

    void onScaleChangedOnPage(float oldScale, float newScale) {
        // Clamped to 1..4, so a reported 5 is kept as 4.
        pageScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, newScale));
        // An old scale of 0 would divide by zero, so it is not reported; from 1.5 to 3 the ratio
        // passed is 2.
        if (webAppListener != null && oldScale != 0) webAppListener.scaleChanged(newScale / oldScale, oldScale, newScale);
        if (pageListener != null) pageListener.pageScaleChanged(this);
    }

    @Override
    public void setFieldValue(PdfField given, String value) {
        // Changes go to the map's object when it has this id, else to the given one.
        PdfField field = modelField(given);
        field.applyValue(value);
        // A caller holding a separate copy gets the applied value, type and additional values,
        // which applyValue may have taken from JSON.
        if (field != given) {
            given.value = field.value;
            given.itemType = field.itemType;
            given.additionalValues = field.additionalValues;
        }
        // Turning a radio button on clears every other radio button with the same name that is not
        // already at its off value, and pushes each.
        if (field.itemType == FieldType.RADIO && StringUtils.equals(field.value, field.enableValue)) {
            // one button of a group is on at a time
            for (PdfField other : fields.values()) {
                if (other != field && other.itemType == FieldType.RADIO && StringUtils.equals(other.name, field.name)
                        && !StringUtils.equals(other.value, other.disableValue)) {
                    other.clear();
                    pushField(other);
                }
            }
        }
        // Sent after the others, so the page ends with this button on.
        pushField(field);
        if (webAppListener != null) webAppListener.reportFieldChanged(false, field);
    }

    public void clearField(PdfField given) {
        PdfField field = modelField(given);
        field.clear();
        pushField(field);
        if (webAppListener != null) webAppListener.reportFieldChanged(false, field);
    }

    public void removeField(PdfField given) {
        // Removed by id; the listener gets null since the field is gone.
        fields.remove(given.fieldId);
        callJavascript("removeField(" + given.fieldId + ");");
        if (webAppListener != null) webAppListener.reportFieldChanged(false, null);
    }

    /** Empties every field of the page. */
    public void clear() {
        // One setFields call for the page instead of one updateField per field.
        for (PdfField field : fields.values()) field.clear();
        pushAllFields();
        if (webAppListener != null) webAppListener.reportFieldChanged(false, null);
    }

    /** Gives every field of the page its default value. */
    public void reset() {
        for (PdfField field : fields.values()) field.reset();
        pushAllFields();
        if (webAppListener != null) webAppListener.reportFieldChanged(false, null);
    }

    /**
     * Options of a field: a JSON array of {title, value} gives a dropdown its options, a JSON
     * object {groupName, value} puts a radio button into a group with that on value.
     */
    public void setFieldOptions(PdfField given, String optionsJson) {
        PdfField field = modelField(given);
        // JSON that is neither an array nor an object changes nothing, but the field is still
        // pushed and reported.
        JsonElement options = new JsonParser().parse(optionsJson);
        if (options.isJsonArray()) {
            List<Option> list = new ArrayList<Option>();
            for (JsonElement element : options.getAsJsonArray()) {
                JsonObject o = element.getAsJsonObject();
                // Each entry needs both title and value; a missing one throws.
                list.add(new Option(o.get("title").getAsString(), o.get("value").getAsString()));
            }
            field.options = list;
            boolean valueKept = false;
            // The value stays only when some option has it: value "B" with options "A" and "C"
            // becomes "".
            for (Option option : list) valueKept |= option.value.equals(field.value);
            if (!valueKept) field.value = "";
        } else if (options.isJsonObject()) {
            JsonObject o = options.getAsJsonObject();
            // Read before enableValue changes, so a button that was on stays on under the new
            // value: value "Yes" with enableValue "Yes" and a new value "1" becomes "1".
            boolean wasOn = StringUtils.equals(field.value, field.enableValue);
            if (o.has("groupName")) field.name = o.get("groupName").getAsString();
            if (o.has("value")) field.enableValue = o.get("value").getAsString();
            if (wasOn) field.value = field.enableValue;
        }
        // A caller's separate copy gets the same options, name, on value and value.
        if (field != given) {
            given.options = field.options;
            given.name = field.name;
            given.enableValue = field.enableValue;
            given.value = field.value;
        }
        pushField(field);
        if (webAppListener != null) webAppListener.reportFieldChanged(false, field);
    }

    public void setFontSize(PdfField given, int size) {
        PdfField field = modelField(given);
        field.fontSize = size;
        // Set on both because given may be a separate copy of the map's object.
        given.fontSize = size;
        pushField(field);
        if (webAppListener != null) webAppListener.reportFieldChanged(false, field);
    }

    public void setMultiline(PdfField given, boolean isMultiline) {
        PdfField field = modelField(given);
        field.isMultiline = isMultiline;
        given.isMultiline = isMultiline;
        pushField(field);
    }

    /** The field's type changed (a document text field typed by the data mapping). */
    public void updateFieldSubtype(PdfField given) {
        PdfField field = modelField(given);
        // The type is taken from given, so the caller must set it there first.
        field.itemType = given.itemType;
        pushField(field);
    }

    /** The names of the radio button groups on the page, as a JSON array of strings. */
    public void getRadioGroups(AsyncHandler<String> handler) {
        // The LinkedHashSet drops repeated names and keeps the order of first appearance; radio
        // buttons with an empty name are left out.
        Set<String> groups = new LinkedHashSet<String>();
        for (PdfField field : fields.values()) {
            if (field.itemType == FieldType.RADIO && StringUtils.isNotEmpty(field.name)) groups.add(field.name);
        }
        JsonArray array = new JsonArray();
        for (String group : groups) array.add(group);
        // The handler is called at once, on the caller's thread.
        handler.onSuccess(array.toString());
    }

    /**
     * Adds a field of the user's at the place the params give ({"x","y"} in CSS pixels of the
     * page's view, as newFieldRequest reported them), else in the middle of the page.
     */
    public void addUserField(FieldType type, String paramsJson) {
        // Blank params count as {}, which places the field in the middle of the page.
        JsonObject params = new JsonParser().parse(StringUtils.defaultIfBlank(paramsJson, "{}")).getAsJsonObject();
        PdfField field = newUserField(type, params);
        placeField(field, params);
        fields.put(field.fieldId, field);
        pushField(field);
        if (webAppListener != null) webAppListener.fieldAdded(field);
    }

    /**
     * Adds several fields of the user's at once, one per entry of the params' "controls" (each
     * with its own enableValue and groupName), stacked vertically or side by side ("alignment").
     */
    public void addMultipleUserFields(FieldType type, String paramsJson) {
        JsonObject params = new JsonParser().parse(StringUtils.defaultIfBlank(paramsJson, "{}")).getAsJsonObject();
        // Vertical unless "alignment" is given and is something other than "vertical".
        boolean vertical = !params.has("alignment") || "vertical".equals(params.get("alignment").getAsString());
        JsonArray controls = params.has("controls") ? params.getAsJsonArray("controls") : new JsonArray();
        float offset = 0;
        for (JsonElement element : controls) {
            JsonObject control = element.getAsJsonObject();
            // Each field is put into the map before the next is made, so nextUserFieldId gives
            // each one a new id.
            PdfField field = newUserField(type, params);
            placeField(field, params);
            if (control.has("enableValue")) field.enableValue = control.get("enableValue").getAsString();
            if (control.has("groupName")) field.name = control.get("groupName").getAsString();
            // Each field moves by 1.5 times the size of each field before it: three 15-point radio
            // buttons get offsets 0, 22.5 and 45. This shift comes after placeField's clamping.
            if (vertical) field.y += offset; else field.x += offset;
            offset += (vertical ? field.height : field.width) * 1.5f;
            fields.put(field.fieldId, field);
            pushField(field);
            if (webAppListener != null) webAppListener.fieldAdded(field);
        }
    }

    public void zoomIn() {
        // Clamped: from 3.375 the next step is 4, not 5.0625.
        setScale(Math.min(MAX_SCALE, pageScale * SCALE_STEP));
    }

    public void zoomOut() {
        // From 1.5 this gives 1; at 1 it stays 1, and setScale then tells only the PageListener.
        setScale(Math.max(MIN_SCALE, pageScale / SCALE_STEP));
    }

    private void setScale(float scale) {
        float old = pageScale;
        pageScale = scale;
        callJavascript("setScale(" + scale + ");");
        // The WebAppListener hears only a real change, with the ratio of new to old; the
        // PageListener hears every call.
        if (webAppListener != null && old != scale) webAppListener.scaleChanged(scale / old, old, scale);
        if (pageListener != null) pageListener.pageScaleChanged(this);
    }

    private PdfField newUserField(FieldType type, JsonObject params) {
        // The params' subtype is used only when the given type has a subtype of its own.
        if (params.has("subtype") && type.subtype != null) {
            type = FieldType.from(type.type, params.get("subtype").getAsString());
        }
        PdfField field = new PdfField();
        field.fieldId = nextUserFieldId();
        field.itemType = type;
        field.page = pageNumber;
        field.isUserField = true;
        field.canEditPositionAndSize = true;
        field.fontSize = 12;
        // The first checkbox added on page 1 gets the name "user_checkbox_15000".
        field.name = "user_" + type.name().toLowerCase() + "_" + field.fieldId;
        // Default sizes are in PDF points; placeField clamps the position with them.
        switch (type) {
            case TEXT:
            case STATIC_TEXT:
                field.isMultiline = Boolean.FALSE;
                field.width = 150;
                field.height = 20;
                break;
            case CHECKBOX:
            case RADIO:
                field.width = 15;
                field.height = 15;
                // Checkboxes and radio buttons start off, with "Yes" as their on value.
                field.enableValue = "Yes";
                field.disableValue = "Off";
                field.value = "Off";
                field.defaultValue = "Off";
                break;
            case DROPDOWN:
                field.width = 120;
                field.height = 20;
                field.options = new ArrayList<Option>();
                break;
            case SIGNATURE:
                field.width = 150;
                field.height = 50;
                break;
            case QR_CODE_IMAGE:
                field.width = 100;
                field.height = 100;
                break;
            default:
                field.width = 150;
                field.height = 100;
        }
        return field;
    }

    private void placeField(PdfField field, JsonObject params) {
        if (params.has("x") && params.has("y")) {
            int x = params.get("x").getAsInt();
            int y = params.get("y").getAsInt();
            // The exact pixels of the last newFieldRequest reuse the point values reported with
            // it.
            if (x == lastRequestX && y == lastRequestY) {
                field.x = lastRequestPointX;
                field.y = lastRequestPointY;
            } else {
                // CSS pixels to points: x 300 at cssPerPoint 1.5 and scale 2 gives 100.
                field.x = x / (cssPerPoint * pageScale);
                field.y = y / (cssPerPoint * pageScale);
            }
        } else {
            // Centered: a 150-point field on a 612-point page gets x 231.
            field.x = (pageWidth - field.width) / 2;
            field.y = (pageHeight - field.height) / 2;
        }
        // Keeps the field on the page; a field wider or taller than the page ends at 0.
        field.x = Math.max(0, Math.min(field.x, pageWidth - field.width));
        field.y = Math.max(0, Math.min(field.y, pageHeight - field.height));
    }

    private int nextUserFieldId() {
        // The result is the larger of the base and one more than the largest id in the map: on
        // page 3 with ids 12, 35000 and 35002 it is 35003.
        int id = pageNumber * ID_PAGE_FACTOR + USER_ID_BASE;
        for (Integer existing : fields.keySet()) {
            if (existing >= id) id = existing + 1;
        }
        return id;
    }

    private PdfField modelField(PdfField given) {
        // A field that is not in the map is changed in place but stays out of the model.
        PdfField field = fields.get(given.fieldId);
        return field != null ? field : given;
    }

    private void pushField(PdfField field) {
        // The field's JSON is written into the script as an object literal.
        callJavascript("updateField(" + field.toJson() + ");");
    }

    private void pushAllFields() {
        JsonArray array = new JsonArray();
        for (PdfField field : fields.values()) array.add(field.toJson());
        callJavascript("setFields(" + array + ");");
    }

    private void callJavascript(String script) {
        // Dropped silently before load() or below LOADED; onPageLoaded later sends all fields, but
        // other calls such as setScale or pageSelected are not repeated.
        if (jsInterface != null && pageState.compareTo(PageState.LOADED) >= 0) {
            jsInterface.callJavascript(script);
        }
    }

    private void setPageState(PageState state) {
        pageState = state;
        // The listener is told on every call, even when the state does not change.
        if (pageListener != null) pageListener.pageStateChanged(this);
    }
}
