/*
 * Turns the app's JSON config text into an object graph of settings, data sources and controls,
 * and holds it for the rest of the app to read. parse() is the only way to get an instance, and
 * its order matters. Canvas settings come first so the scale factors exist. Then the app-wide
 * settings, data sources and theme, and last the control tree, so control parsing can look up data
 * sources and call back into this instance. getButtonFromObj recurses through parseBase and
 * parseControls, and each control it builds is registered in controlMap. Address and card list
 * wrappers go into a second map and are built on lookup by getControlById.
 */
package com.solrafen.snappii.config;

import android.graphics.Rect;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.config.controls.AddToFavoritesButton;
import com.solrafen.snappii.config.controls.AddressInput;
import com.solrafen.snappii.config.controls.AdSettings;
import com.solrafen.snappii.config.controls.AdvancedControlBase;
import com.solrafen.snappii.config.controls.AdvancedGalleryControl;
import com.solrafen.snappii.config.controls.AdvancedList;
import com.solrafen.snappii.config.controls.AdvancedMapControl;
import com.solrafen.snappii.config.controls.AudioInput;
import com.solrafen.snappii.config.controls.AutoFillSettings;
import com.solrafen.snappii.config.controls.BooleanInput;
import com.solrafen.snappii.config.controls.BrowserButton;
import com.solrafen.snappii.config.controls.CalculateButton;
import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.CalendarButton;
import com.solrafen.snappii.config.controls.CardInput;
import com.solrafen.snappii.config.controls.CodeInput;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.CountInput;
import com.solrafen.snappii.config.controls.DSCalculatedField;
import com.solrafen.snappii.config.controls.DataPreloadButton;
import com.solrafen.snappii.config.controls.DatetimeInput;
import com.solrafen.snappii.config.controls.DocumentUploadInput;
import com.solrafen.snappii.config.controls.DrawingButton;
import com.solrafen.snappii.config.controls.DrawingInput;
import com.solrafen.snappii.config.controls.FileUploadInput;
import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.config.controls.FormReportList;
import com.solrafen.snappii.config.controls.Formula;
import com.solrafen.snappii.config.controls.Image;
import com.solrafen.snappii.config.controls.Label;
import com.solrafen.snappii.config.controls.LocationInput;
import com.solrafen.snappii.config.controls.LoginButton;
import com.solrafen.snappii.config.controls.LoginControl;
import com.solrafen.snappii.config.controls.MultilineEntryInput;
import com.solrafen.snappii.config.controls.MultipleChoiceList;
import com.solrafen.snappii.config.controls.NavigationButton;
import com.solrafen.snappii.config.controls.PaymentControl;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.RadioInput;
import com.solrafen.snappii.config.controls.ReviewListControl;
import com.solrafen.snappii.config.controls.SelectButton;
import com.solrafen.snappii.config.controls.ShareButton;
import com.solrafen.snappii.config.controls.ShoppingCart;
import com.solrafen.snappii.config.controls.SignUpControl;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.controls.StopTrackingButton;
import com.solrafen.snappii.config.controls.TableInput;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.config.controls.TrackingButton;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.config.controls.UniversalFormControl;
import com.solrafen.snappii.config.controls.VideoInput;
import com.solrafen.snappii.config.controls.VideoPlayer;
import com.solrafen.snappii.config.controls.dynamic.AdvancedAddressListWrapper;
import com.solrafen.snappii.config.controls.dynamic.AdvancedCardListWrapper;
import com.solrafen.snappii.config.controls.dynamic.DynamicControl;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.iap.InterstitialAdSettings;
import com.solrafen.snappii.iap.PurchaseConfig;
import com.solrafen.snappii.network.amazon.AmazonConfiguration;
import com.solrafen.snappii.payments.PaymentSettings;
import com.solrafen.snappii.payments.paypal.PaypalSettings;
import com.solrafen.snappii.utils.ParsingUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The parsed app config: theme, canvas, navigation, tabs with their control tree, data sources and
 * the app-wide settings. Built by parse() from the JSON text; controls are found by id through
 * getControlById.
 *
 * Top-level keys: "theme" (required, see AppTheme), "canvasSettings" (required, see
 * CanvasSettings), "navigationSettings", "tabs" (required array of controls), "controls" (further
 * controls reachable only by id), "backButtonFunction" ("Close the app" or "None"), "dataSources",
 * "amazonConfiguration" ({"bucketLabel", "bucketName", "authenticatedRoleARN"}),
 * "purchaseConfig", "interstitialAdSettings", "popupMessageSettings", "paypalSettings", "fonts",
 * "appId", "appDbId", "appState", "autoUpdateFormId", "defaultLoginFormId", "registrationTypes", "showLoginButtonOnFirstTab" and
 * "showSettingsButtonOnFirstTab" (1/0), "defaultControlsForMimeTypes" ({mime type: control id}),
 * "errorLogsEmail", "initTextSize" (designer units, default 17).
 *
 * Every control is an object with "controlType" (required, see getButtonFromObj) and the common
 * keys "id", "frame" ({"x", "y", "width", "height"}), "title", "label", "name", "imageUrl",
 * "fontName", "viewType" (button, frame, fullScreen, invisible), "buttonTheme",
 * "viewingFormula", "enablingFormula", "allowedUserTypes", "adSettings", "isSharingEnabled",
 * "autoMoveIfHidden", "linkedControlId", "tableInputId"; containers hold "pages"
 * ([{"title", "controls": [...]}]) or "controls" (one page).
 */
public class Config {

    /**
     * Asset names (under assets/config) of the bundled config per device type
     * (Utils.getDeviceType(): 0 phone, 1 tablet); tablets fall back to the phone config.
     */
    public static final List<String> configFiles = Collections.singletonList("app_config");

    /**
     * Used when the root has no "initTextSize". With a scale of 2.0 this becomes 34 pixels.
     */
    private static final double DEFAULT_INIT_TEXT_SIZE = 17d;

    /**
     * Holds every control getButtonFromObj builds, keyed by control id: tabs, the top-level
     * "controls" array and all nested pages alike. Being a ConcurrentHashMap it accepts no null
     * key, so putting a control whose getControlId() is null throws NullPointerException.
     */
    private final Map<String, Control> controlMap = new ConcurrentHashMap<>();
    /**
     * Holds the list wrappers made for AddressInput and CardInput, keyed by the id each wrapper
     * reports. getControlById reads it only when controlMap has no entry for the id.
     */
    private final Map<String, DynamicControl> dynamicControls = new ConcurrentHashMap<>();

    private AppTheme appTheme;
    private CanvasSettings canvasSettings;
    /**
     * Stays an empty list until parse() assigns the finished tab list as its very last step.
     */
    private List<Control> tabs = new ArrayList<>();
    /**
     * Replaced wholesale by parseDataSources, which always assigns a list, empty when the root has
     * no "dataSources".
     */
    private List<DataSource> dataSources = new ArrayList<>();
    /**
     * Kept as "None" unless the root carries a non-null "backButtonFunction".
     */
    private String backButtonFunction = "None";
    private AmazonConfiguration amazonConfiguration;
    private PurchaseConfig purchaseConfig;
    private InterstitialAdSettings interstitialAdSettings;
    private JsonObject popupMessageSettings;
    private PaypalSettings paypalSettings;
    /**
     * Starts as whatever PaymentSettings.fromJson gives for null. getPaymentSettings returns that
     * value, not the Java default null, when the root has no "paymentSettings" object.
     */
    private PaymentSettings paymentSettings = PaymentSettings.fromJson(null);
    private List<String> fonts = new ArrayList<>();
    private String appId;
    /**
     * Boxed so that an absent or null "appDbId" stays null and is not confused with an id of 0.
     */
    private Integer appDbId;
    private String appState = "";
    private String autoUpdateFormId;
    private String defaultLoginFormId = "";
    /**
     * An empty array rather than null when the root has no "registrationTypes", so callers can
     * loop over it without a null check.
     */
    private String[] registrationTypes = new String[0];
    private boolean showLoginButtonOnFirstTab;
    private boolean showSettingsButtonOnFirstTab;
    private final Map<String, String> defaultControlsForMimeTypes = new HashMap<>();
    private String errorLogsEmail = "";
    private double initTextSize = DEFAULT_INIT_TEXT_SIZE;

    /**
     * Screen size and scale stay at 0 and 1.0 when parse() gets no window rect or the canvas width
     * is not positive.
     */
    private int screenWidth;
    private int screenHeight;
    private double scaleX = 1d;
    private double scaleY = 1d;

    /**
     * Private, so parse() is the only place an instance is created and filled.
     */
    private Config() {
    }

    /**
     * Parses the config text for a window of the given size. Throws a runtime exception
     * (JsonParseException, IllegalStateException, IllegalArgumentException, NullPointerException)
     * when the text is not a valid config: not JSON, a required key missing, an unknown control
     * type.
     */
    public static Config parse(Rect windowRect, String json) {
        // Malformed text makes Gson throw a JsonParseException subclass here, before any field is
        // touched.
        JsonElement rootElement = JsonParser.parseString(json);
        // A well-formed array or primitive at the top level is rejected here with a clear message
        // instead of failing later inside getAsJsonObject.
        if (!rootElement.isJsonObject()) {
            throw new IllegalArgumentException("The app config is not a JSON object");
        }
        JsonObject root = rootElement.getAsJsonObject();
        Config config = new Config();

        // required() rejects a missing or null key. A present value that is not an object, such as
        // a string, makes getAsJsonObject throw IllegalStateException.
        JsonObject canvasJson = required(root, "canvasSettings").getAsJsonObject();
        config.canvasSettings = CanvasSettings.parse(canvasJson);
        // Navigation settings are read from the root object, not from the canvas object, and
        // stored on the canvas settings.
        config.canvasSettings.setNavigationSettings(NavigationSettings.fromJson(root));
        // Must follow the canvas parse because initScale reads canvasSettings.getWidth().
        config.initScale(windowRect);
        if (root.has("initTextSize")) {
            // getAsDouble accepts a JSON number or a numeric string such as "18".
            config.initTextSize = root.get("initTextSize").getAsDouble();
        }

        // Reads only the root object and writes only settings fields, so it does not depend on
        // data sources, theme or controls.
        config.parseSettings(root);
        // Data sources come before controls: choice lists and lists read them while parsing.
        config.parseDataSources(root);

        // The theme gets this instance while settings and data sources are filled in but no
        // control is registered yet.
        config.appTheme = new AppTheme();
        config.appTheme.parseFromJson(root, config);

        // The returned controls are not kept in any list. They stay reachable only by id through
        // controlMap, and their ids are already registered before the first tab is built.
        if (root.has("controls")) {
            for (JsonElement control : root.get("controls").getAsJsonArray()) {
                config.getButtonFromObj(control.getAsJsonObject());
            }
        }
        // Tabs are collected in a local list; their order in the "tabs" array is the order
        // getTabs() returns.
        List<Control> tabs = new ArrayList<>();
        for (JsonElement tab : required(root, "tabs").getAsJsonArray()) {
            tabs.add(config.getButtonFromObj(tab.getAsJsonObject()));
        }
        config.tabs = tabs;
        return config;
    }

    /**
     * A missing key and an explicit JSON null both count as absent. A present value of the wrong
     * type passes here and fails at the caller's getAs… call.
     */
    private static JsonElement required(JsonObject json, String key) {
        JsonElement element = json.get(key);
        if (element == null || element.isJsonNull()) {
            throw new IllegalArgumentException("The app config has no \"" + key + "\"");
        }
        return element;
    }

    /**
     * Scale factors map designer units to pixels: the window width over the canvas width, used for
     * both axes so shapes keep their proportions.
     */
    private void initScale(Rect windowRect) {
        // A null rect leaves width and height at 0, which the check below turns into an unchanged
        // scale of 1.0.
        if (windowRect != null) {
            screenWidth = windowRect.width();
            screenHeight = windowRect.height();
        }
        double canvasWidth = canvasSettings.getWidth();
        // canvasWidth is a double, so this is floating-point division. For example, a 1080-pixel
        // window over a 320-unit canvas gives scaleX = scaleY = 3.375.
        if (screenWidth > 0 && canvasWidth > 0) {
            scaleX = screenWidth / canvasWidth;
            scaleY = scaleX;
        }
    }

    /**
     * Every key here is optional. Object-valued settings are taken only when the value really is a
     * JSON object, and other types are silently skipped. Array keys ("fonts", "registrationTypes")
     * go through getAsJsonArray and throw when the value has another type.
     */
    private void parseSettings(JsonObject root) {
        if (root.has("backButtonFunction") && !root.get("backButtonFunction").isJsonNull()) {
            backButtonFunction = root.get("backButtonFunction").getAsString();
        }
        // One Gson instance serves both reflective mappings below, into PurchaseConfig and
        // InterstitialAdSettings.
        Gson gson = new Gson();
        if (root.has("amazonConfiguration") && root.get("amazonConfiguration").isJsonObject()) {
            JsonObject aws = root.get("amazonConfiguration").getAsJsonObject();
            // Each of the three sub-keys that is missing or null becomes an empty string, so the
            // constructor never receives null from here.
            amazonConfiguration = new AmazonConfiguration(string(aws, "bucketLabel", ""),
                    string(aws, "bucketName", ""), string(aws, "authenticatedRoleARN", ""));
        }
        if (root.has("purchaseConfig") && root.get("purchaseConfig").isJsonObject()) {
            purchaseConfig = gson.fromJson(root.get("purchaseConfig"), PurchaseConfig.class);
        }
        if (root.has("interstitialAdSettings") && root.get("interstitialAdSettings").isJsonObject()) {
            interstitialAdSettings = gson.fromJson(root.get("interstitialAdSettings"), InterstitialAdSettings.class);
        }
        if (root.has("popupMessageSettings") && root.get("popupMessageSettings").isJsonObject()) {
            popupMessageSettings = root.get("popupMessageSettings").getAsJsonObject();
        }
        if (root.has("paypalSettings") && root.get("paypalSettings").isJsonObject()) {
            paypalSettings = PaypalSettings.fromJson(root.get("paypalSettings").getAsJsonObject());
        }
        if (root.has("paymentSettings") && root.get("paymentSettings").isJsonObject()) {
            paymentSettings = PaymentSettings.fromJson(root.get("paymentSettings").getAsJsonObject());
        }
        // Each element is appended to the list the field already holds, in array order. A
        // non-array "fonts" value throws from getAsJsonArray.
        if (root.has("fonts")) {
            for (JsonElement font : root.get("fonts").getAsJsonArray()) {
                fonts.add(font.getAsString());
            }
        }
        // Unlike appState and defaultLoginFormId, which keep their empty-string defaults, appId
        // and autoUpdateFormId become null when absent.
        appId = string(root, "appId", null);
        if (root.has("appDbId") && !root.get("appDbId").isJsonNull()) {
            appDbId = root.get("appDbId").getAsInt();
        }
        // Passing the field's current value as the default keeps the initializer's value when the
        // key is missing or null.
        appState = string(root, "appState", appState);
        autoUpdateFormId = string(root, "autoUpdateFormId", null);
        defaultLoginFormId = string(root, "defaultLoginFormId", defaultLoginFormId);
        if (root.has("registrationTypes")) {
            JsonArray types = root.get("registrationTypes").getAsJsonArray();
            // The array is sized to the JSON array exactly and replaces the empty default, keeping
            // element order.
            registrationTypes = new String[types.size()];
            for (int i = 0; i < types.size(); i++) {
                registrationTypes[i] = types.get(i).getAsString();
            }
        }
        showLoginButtonOnFirstTab = flag(root, "showLoginButtonOnFirstTab");
        showSettingsButtonOnFirstTab = flag(root, "showSettingsButtonOnFirstTab");
        // Values go through getAsString, so a numeric control id such as 12 is stored as the
        // string "12".
        if (root.has("defaultControlsForMimeTypes")) {
            for (Map.Entry<String, JsonElement> entry : root.get("defaultControlsForMimeTypes").getAsJsonObject().entrySet()) {
                defaultControlsForMimeTypes.put(entry.getKey(), entry.getValue().getAsString());
            }
        }
        errorLogsEmail = string(root, "errorLogsEmail", errorLogsEmail);
    }

    /**
     * Builds a fresh list and assigns it at the end, so the field is replaced, not appended to.
     */
    private void parseDataSources(JsonObject root) {
        List<DataSource> result = new ArrayList<>();
        if (root.has("dataSources")) {
            for (JsonElement dataSource : root.get("dataSources").getAsJsonArray()) {
                result.add(DataSource.fromJson(dataSource.getAsJsonObject()));
            }
        }
        dataSources = result;
    }

    /**
     * A missing key and a JSON null both give defaultValue. A number primitive comes back as its
     * text, e.g. 5 gives "5".
     */
    private static String string(JsonObject json, String key, String defaultValue) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : defaultValue;
    }

    /**
     * Integer flags: only 1 is true.
     */
    private static boolean flag(JsonObject json, String key) {
        // getAsInt parses string primitives and truncates decimals. So "1" and 1.0 count as true,
        // while 0, 2 and a missing or null key give false.
        return json.has(key) && !json.get(key).isJsonNull() && json.get(key).getAsInt() == 1;
    }

    /**
     * Builds the control an object describes, with its children, and registers it (and them) for
     * getControlById. The "controlType" picks the class:
     * Form, LoginForm, SignUpForm, PdfForm, PaymentForm, RemindersForm (forms with pages);
     * Label, Image, TextInput, CountInput, DatetimeInput, MultipleChoiceList,
     * NumberCalculatedField, DatetimeCalculatedField, TextCalculatedField,
     * DataSourceCalculatedField, BooleanInput, RadioInput, LocationInput, AddressInput, CardInput,
     * TableInput, MultilineEntryInput, AudioInput, VideoInput, CodeInput, DrawingInput,
     * DocumentUploadInput, FileUploadInput (inputs);
     * Button (a plain button that opens its own pages), NavigationButton, BrowserButton,
     * PDFButton (a BrowserButton whose "url" is a PDF, shown by SPDFButtonView),
     * CalculateButton, SelectButton, ShareButton, DataPreloadButton, DrawingButton, LoginButton,
     * AddToFavoritesButton, TrackingButton, StopTrackingButton, VideoPlayer, ReviewList (buttons);
     * AdvancedList, Gallery, Map, Calendar, FormReportList, ShoppingCart, TableSelection (data
     * source views).
     *
     * @throws IllegalArgumentException for a missing or unknown "controlType"
     */
    public Control getButtonFromObj(JsonObject json) {
        // parseBase builds and registers all children (pages or controls) before this parent is
        // created, so children enter controlMap first.
        SnappiiButton base = parseBase(json);
        String type = base.getControlTypeConfig();
        Control control;
        // The match is case-sensitive, so "form" instead of "Form" reaches the default branch and
        // throws.
        switch (type) {
            // Both type names produce the same class. The original string stays in the base's
            // controlTypeConfig, as set by parseBase.
            case "Form":
            case "RemindersForm":
                // Each form is constructed from the base button and then receives the
                // form-specific keys in parseForm.
                control = parseForm(new UniversalFormControl(base), json);
                break;
            case "LoginForm":
                control = parseForm(new LoginControl(base), json);
                break;
            case "SignUpForm":
                control = parseForm(new SignUpControl(base), json);
                break;
            case "PdfForm":
                control = parseForm(new PdfFormControl(base, json), json);
                break;
            case "PaymentForm": {
                PaymentControl payment = new PaymentControl(base, json);
                // An absent "defaultForm" gives false; any value other than 1 also gives false.
                payment.setDefaultForm(json.has("defaultForm") && json.get("defaultForm").getAsInt() == 1);
                control = parseForm(payment, json);
                break;
            }
            // A plain button is the base itself, already carrying the pages or controls parseBase
            // read.
            case "Button":
                control = base;
                break;
            case "Label": {
                Label label = new Label(base);
                label.parseFromJson(json, this);
                control = label;
                break;
            }
            case "Image": {
                Image image = new Image(base);
                image.parseFromJson(json);
                control = image;
                break;
            }
            case "TextInput": {
                TextInput input = new TextInput(base, json);
                // An absent or null "placeHolder" becomes an empty string. The field id is read
                // separately from the control's own id.
                input.setPlaceHolder(string(json, "placeHolder", ""));
                input.setFieldId(FieldId.parseFromJson(json, "fieldId"));
                input.setScrollable(flag(json, "scrollable"));
                control = input;
                break;
            }
            case "CountInput": {
                CountInput input = new CountInput(base, json);
                input.setPlaceHolder(string(json, "placeHolder", ""));
                input.setFieldId(FieldId.parseFromJson(json, "fieldId"));
                control = input;
                break;
            }
            case "DatetimeInput": {
                DatetimeInput input = new DatetimeInput(base, json);
                input.setPlaceHolder(string(json, "placeHolder", ""));
                input.setFieldId(FieldId.parseFromJson(json, "fieldId"));
                control = input;
                break;
            }
            case "MultipleChoiceList": {
                MultipleChoiceList input = new MultipleChoiceList(base, json, this);
                input.setPlaceHolder(string(json, "placeHolder", ""));
                input.setFieldId(FieldId.parseFromJson(json, "fieldId"));
                control = input;
                break;
            }
            // The three calculated kinds share one class, which receives the whole object and this
            // config.
            case "NumberCalculatedField":
            case "DatetimeCalculatedField":
            case "TextCalculatedField":
                control = new CalculatedField(base, json, this);
                break;
            case "DataSourceCalculatedField":
                control = new DSCalculatedField(base, json, this);
                break;
            case "BooleanInput":
                control = parseFormInput(new BooleanInput(base), json);
                break;
            case "RadioInput":
                control = parseFormInput(new RadioInput(base), json);
                break;
            case "LocationInput":
                control = parseLocationInput(new LocationInput(base), json);
                break;
            // The wrapper goes into dynamicControls under the id it reports, not into controlMap.
            // The input itself is registered below like any other control, so both ids resolve
            // through getControlById.
            case "AddressInput": {
                AddressInput input = new AddressInput(base);
                input.parseFromJson(json, this);
                input.setFieldId(FieldId.parseFromJson(json, "fieldId"));
                AdvancedAddressListWrapper list = new AdvancedAddressListWrapper(input, json);
                addDynamicControl(list.getControlId(), list);
                control = input;
                break;
            }
            // Same pattern as AddressInput: the card list wrapper is kept only in dynamicControls,
            // keyed by its own id.
            case "CardInput": {
                CardInput input = new CardInput(base);
                input.parseFromJson(json, this);
                AdvancedCardListWrapper list = new AdvancedCardListWrapper(input, json);
                addDynamicControl(list.getControlId(), list);
                control = input;
                break;
            }
            case "TableInput":
                control = parseFormInput(new TableInput(base), json);
                break;
            case "MultilineEntryInput":
                control = parseFormInput(new MultilineEntryInput(base), json);
                break;
            case "AudioInput":
                control = parseFormInput(new AudioInput(base), json);
                break;
            case "VideoInput":
                control = parseFormInput(new VideoInput(base), json);
                break;
            case "CodeInput":
                control = parseFormInput(new CodeInput(base), json);
                break;
            case "DrawingInput":
                control = parseFormInput(new DrawingInput(base), json);
                break;
            case "DocumentUploadInput":
                control = parseFormInput(new DocumentUploadInput(base), json);
                break;
            case "FileUploadInput":
                control = parseFormInput(new FileUploadInput(base), json);
                break;
            case "NavigationButton":
                control = new NavigationButton(base, json);
                break;
            case "BrowserButton":
            // Both names yield a BrowserButton built from the same object.
            case "PDFButton":
                control = new BrowserButton(base, json);
                break;
            case "CalculateButton":
                control = new CalculateButton(base, json);
                break;
            case "SelectButton":
                control = new SelectButton(base, json);
                break;
            case "ShareButton":
                control = new ShareButton(base, json);
                break;
            case "DataPreloadButton":
                control = new DataPreloadButton(base, json);
                break;
            case "DrawingButton":
                control = new DrawingButton(base);
                break;
            case "LoginButton": {
                LoginButton button = new LoginButton(base);
                // When "generalMode" is absent the setter is never called, so the value
                // LoginButton itself starts with stays in place.
                if (json.has("generalMode")) {
                    button.setGeneralMode(json.get("generalMode").getAsInt() == 1);
                }
                button.setConsumerId(string(json, "consumerId", null));
                button.setOperationName(string(json, "operationName", null));
                control = button;
                break;
            }
            case "AddToFavoritesButton":
                control = new AddToFavoritesButton(base, json);
                break;
            case "TrackingButton":
                control = new TrackingButton(base, json);
                break;
            case "StopTrackingButton":
                control = new StopTrackingButton(base);
                break;
            case "VideoPlayer":
                control = new VideoPlayer(base, json);
                break;
            case "ReviewList":
                control = new ReviewListControl(base, json);
                break;
            case "AdvancedList":
                control = parseAdvanced(new AdvancedList(base), json);
                break;
            case "Gallery":
                control = parseAdvanced(new AdvancedGalleryControl(base), json);
                break;
            case "Map": {
                AdvancedMapControl map = new AdvancedMapControl(base);
                // The list representation id is set before parseAdvanced, so it is already on the
                // map control when fromJson runs.
                map.setListRepresentationControlId(string(json, "listRepresentationControlId", null));
                control = parseAdvanced(map, json);
                break;
            }
            case "Calendar":
                control = parseAdvanced(new CalendarButton(base), json);
                break;
            case "FormReportList":
                control = parseAdvanced(new FormReportList(base), json);
                break;
            case "ShoppingCart": {
                ShoppingCart cart = new ShoppingCart(base);
                // The cart's flag and payment form id are set before parseAdvanced calls fromJson.
                cart.setShowPayButton(flag(json, "showPayButton"));
                cart.setPaymentFormCtrlId(string(json, "paymentFormCtrlId", ""));
                control = parseAdvanced(cart, json);
                break;
            }
            case "TableSelection":
                control = parseAdvanced(new TableSelectionControl(base), json);
                break;
            // One unknown type anywhere in the tree aborts the whole parse, since nothing here
            // catches the exception.
            default:
                throw new IllegalArgumentException("Unknown control type \"" + type + "\"");
        }
        // Registering after the switch means a parent replaces any child that has the same id. Of
        // two controls with equal ids, the one built last wins.
        addControlToControlMap(control);
        return control;
    }

    /**
     * The keys every control has; children ("pages" or "controls") are built here too, so a plain
     * button or a form gets its pages.
     */
    private SnappiiButton parseBase(JsonObject json) {
        // The type-specific classes above are all constructed from this base, which carries the
        // keys shared by every control.
        SnappiiButton button = new SnappiiButton();
        button.setControlTypeConfig(required(json, "controlType").getAsString());
        // The raw element is passed on, so an absent "id" arrives as null and the setter decides
        // what that means.
        button.setControlIdFromJson(json.get("id"));
        if (json.has("frame") && json.get("frame").isJsonObject()) {
            button.setFrame(SnappiiFrame.fromJson(json.get("frame").getAsJsonObject()));
        }
        button.setTitle(string(json, "title", ""));
        button.setLabel(string(json, "label", ""));
        button.setName(string(json, "name", ""));
        button.setImageUrl(string(json, "imageUrl", ""));
        button.setCustomFontName(string(json, "fontName", null));
        button.setTableInputId(string(json, "tableInputId", null));
        button.setLinkedControlId(string(json, "linkedControlId", null));
        button.setSharingEnabled(flag(json, "isSharingEnabled"));
        button.setAutoMoveIfHidden(flag(json, "autoMoveIfHidden"));
        ControlType viewType = ControlType.fromValue(string(json, "viewType", null));
        // When fromValue returns null, as for an absent "viewType", the control is treated as
        // FRAME.
        button.setControlType(viewType != null ? viewType : ControlType.FRAME);
        // The button theme is parsed with this instance, so it can read the app theme set earlier
        // in parse().
        button.setTheme(ButtonTheme.parseFromJson(json, this));
        // The formula text goes through formula(), which flags whether it needs in-app purchase
        // data.
        if (json.has("viewingFormula")) {
            button.setViewingFormula(formula(json.get("viewingFormula").getAsString()));
        }
        if (json.has("enablingFormula")) {
            button.setEnablingFormula(formula(json.get("enablingFormula").getAsString()));
        }
        if (json.has("allowedUserTypes") && json.get("allowedUserTypes").isJsonArray()) {
            button.setAllowedUserTypes(UserTypeSettings.fromJson(json.get("allowedUserTypes").getAsJsonArray()));
        }
        if (json.has("adSettings") && json.get("adSettings").isJsonObject()) {
            button.setAdSettings(AdSettings.fromJson(json.get("adSettings").getAsJsonObject()));
        }
        // "pages" wins over "controls": when both are present, the top-level "controls" array of
        // this object is ignored.
        if (json.has("pages")) {
            List<List<Control>> pages = new ArrayList<>();
            List<String> pageTitles = new ArrayList<>();
            for (JsonElement pageElement : json.get("pages").getAsJsonArray()) {
                JsonObject page = pageElement.getAsJsonObject();
                pageTitles.add(string(page, "title", ""));
                // A page without "controls" yields an empty list, so page titles and page lists
                // always stay the same length.
                pages.add(parseControls(page.get("controls")));
            }
            button.setPages(pages);
            button.setPageTitles(pageTitles);
        } else if (json.has("controls")) {
            button.setControls(parseControls(json.get("controls")));
        }
        return button;
    }

    /**
     * Accepts three shapes: absent or null gives an empty list, a single object gives a
     * one-element list, and an array gives one control per element in order.
     */
    private List<Control> parseControls(JsonElement controls) {
        List<Control> result = new ArrayList<>();
        if (controls == null || controls.isJsonNull()) {
            return result;
        }
        if (controls.isJsonObject()) {
            result.add(getButtonFromObj(controls.getAsJsonObject()));
        } else {
            for (JsonElement control : controls.getAsJsonArray()) {
                result.add(getButtonFromObj(control.getAsJsonObject()));
            }
        }
        return result;
    }

    /**
     * A formula needs in-app purchase data when it refers to an <iap.…> value.
     */
    private static Formula formula(String text) {
        // For example, "<iap.gold> > 0" is flagged true while "<price> * 2" is flagged false. The
        // check is a plain substring search.
        return new Formula(text, text.contains("<iap."));
    }

    private Control parseFormInput(FormInput input, JsonObject json) {
        input.parseFromJson(json, this);
        return input;
    }

    private Control parseLocationInput(LocationInput input, JsonObject json) {
        input.parseFromJson(json, this);
        input.setLocationFieldId(FieldId.parseFromJson(json, "locationFieldId"));
        input.setAddressFieldId(FieldId.parseFromJson(json, "addressFieldId"));
        input.setMapImageFieldId(FieldId.parseFromJson(json, "mapImageFieldId"));
        input.setLatitudeParameterName(string(json, "latitudeParameterName", ""));
        input.setLongitudeParameterName(string(json, "longitudeParameterName", ""));
        input.setAddressParameterName(string(json, "addressParameterName", ""));
        input.setMapImageParameterName(string(json, "mapImageParameterName", ""));
        input.setIncludeMapImage(flag(json, "includeMapImage"));
        // The location input's default value comes from the "default" key, read with the same
        // 1-only flag rule.
        input.setDefaultValue(flag(json, "default"));
        return input;
    }

    private Control parseAdvanced(AdvancedControlBase control, JsonObject json) {
        control.fromJson(json, this);
        return control;
    }

    /**
     * Form keys: "showSubmitButton", "showClearButton", "showResetButton",
     * "showMessages", "submitButtonOnEachPage", "useInvisibleFormMode", "isPercent",
     * "enableFormReportSharing", "allowUserChooseFormat" (1/0), "submitButtonLabel",
     * "successfulSubmitMessage", "submitStartedMessage", "reportDialogText",
     * "booleanInputForChoiceId", "frameType" (button, framed, fullscreen),
     * "formReportSharingMode", "actionAfterSubmit" (Close, Reset, Clear), "actions" (see
     * FormAction), "updateActionSearchOptions" and "updateActionSortOptions" (conditions of the
     * record an update action edits), "autoFill" (see AutoFillSettings).
     */
    private Control parseForm(UniversalFormControl form, JsonObject json) {
        // Only set when present, so the form's own default survives a missing key. showClearButton
        // and the flags below are overwritten with false when absent.
        if (json.has("showSubmitButton")) {
            form.setShowSubmitButton(flag(json, "showSubmitButton"));
        }
        form.setShowClearButton(flag(json, "showClearButton"));
        form.setShowResetButton(flag(json, "showResetButton"));
        form.setShowMessages(flag(json, "showMessages"));
        // Present-only, like showSubmitButton, so the form's own default applies when the key is
        // missing.
        if (json.has("submitButtonOnEachPage")) {
            form.setSubmitButtonOnEachPage(flag(json, "submitButtonOnEachPage"));
        }
        form.setUseInvisibleFormMode(flag(json, "useInvisibleFormMode"));
        form.setPercent(flag(json, "isPercent"));
        form.setEnableFormReportSharing(flag(json, "enableFormReportSharing"));
        form.setAllowUserChooseFormat(flag(json, "allowUserChooseFormat"));
        form.setSubmitButtonLabel(string(json, "submitButtonLabel", ""));
        form.setSuccessfulSubmitMessage(string(json, "successfulSubmitMessage", ""));
        form.setSubmitStartedMessage(string(json, "submitStartedMessage", ""));
        form.setReportDialogText(string(json, "reportDialogText", ""));
        form.setBooleanInputForChoiceId(string(json, "booleanInputForChoiceId", ""));
        String frameType = string(json, "frameType", "");
        // Compared case-insensitively. "button", an empty string or any other value leaves the
        // frame type at the form's default.
        if ("framed".equalsIgnoreCase(frameType)) {
            form.setFrameType(UniversalForm.FrameType.FRAMED_VIEW);
        } else if ("fullscreen".equalsIgnoreCase(frameType)) {
            form.setFrameType(UniversalForm.FrameType.FULLSCREEN_VIEW);
        }
        // A missing key passes null to each fromValue, which then picks its own default.
        form.setFormReportSharingMode(UniversalForm.FormReportSharingMode.fromValue(string(json, "formReportSharingMode", null)));
        form.setActionAfterSubmit(UniversalForm.ActionAfterSubmit.fromValue(string(json, "actionAfterSubmit", null)));
        List<FormAction> actions = new ArrayList<>();
        if (json.has("actions")) {
            for (JsonElement action : json.get("actions").getAsJsonArray()) {
                actions.add(FormAction.getFromJsonObject(action.getAsJsonObject()));
            }
        }
        // Actions must be set before getDataSourceAction on the next line, which reads them to
        // find the data source action.
        form.setActions(actions);
        FormAction dataSourceAction = form.getDataSourceAction();
        // With no data source action, or an unknown data source id, null is passed on to the
        // condition parsers below.
        DataSource updatedDataSource = dataSourceAction != null ? getDataSourceById(dataSourceAction.getDataSourceId()) : null;
        if (json.has("updateActionSearchOptions") && json.get("updateActionSearchOptions").isJsonObject()) {
            JsonObject searchOptions = json.get("updateActionSearchOptions").getAsJsonObject();
            form.setServerSearchCondition(ParsingUtils.parseServerConditions(searchOptions, updatedDataSource));
            // requestParams is assigned directly on the filter object the form returns, so the
            // form must already hold that filter.
            form.getUpdateActionServerFilter().requestParams = ParsingUtils.parseRequestParams(searchOptions, updatedDataSource);
        }
        // The value is passed through whatever its JSON type; ParsingUtils decides how to read it.
        if (json.has("updateActionSortOptions")) {
            form.setServerSortOptions(ParsingUtils.parseServerSortConditions(json.get("updateActionSortOptions")));
        }
        if (json.has("autoFill") && json.get("autoFill").isJsonObject()) {
            form.setAutoFillSettings(AutoFillSettings.fromJson(json.get("autoFill").getAsJsonObject(), this));
        }
        return form;
    }

    /**
     * Registers the control under its id, replacing one of the same id.
     */
    public void addControlToControlMap(Control control) {
        // A null control is ignored, so callers can pass a lookup result unchecked.
        if (control == null) {
            return;
        }
        // put replaces any earlier control with the same id without warning.
        controlMap.put(control.getControlId(), control);
    }

    /**
     * Registers a control that is built only when first looked up.
     */
    public void addDynamicControl(String controlId, DynamicControl control) {
        // A later wrapper with the same id replaces the earlier one.
        dynamicControls.put(controlId, control);
    }

    /**
     * The control with the id, building a dynamic control on first use; null when no control has
     * the id.
     */
    public Control getControlById(String controlId) {
        // This guard is needed because ConcurrentHashMap.get throws NullPointerException for a
        // null key.
        if (controlId == null) {
            return null;
        }
        // A control in controlMap takes precedence over a dynamic control with the same id.
        Control control = controlMap.get(controlId);
        if (control == null) {
            DynamicControl dynamicControl = dynamicControls.get(controlId);
            if (dynamicControl != null) {
                // The built control is returned as is. Nothing here stores it in controlMap, so
                // each lookup of that id asks the wrapper again.
                control = dynamicControl.getControl(this);
            }
        }
        return control;
    }

    public List<DataSource> getDataSources() {
        return dataSources;
    }

    /**
     * Null when no data source has the id.
     */
    public DataSource getDataSourceById(int id) {
        // A linear scan in list order. When two data sources share an id, the first one is
        // returned.
        for (DataSource dataSource : dataSources) {
            if (dataSource.getId() == id) {
                return dataSource;
            }
        }
        return null;
    }

    /**
     * Reads a colour object {"red": 0-255, "green": 0-255, "blue": 0-255, "alpha": 0.0-1.0} as an
     * ARGB int; without "alpha" the colour is opaque.
     */
    public static int jsonToColor(JsonObject json) {
        // The colour object is mapped reflectively onto SColor, whose getIntColor packs the
        // components.
        SColor color = new Gson().fromJson(json, SColor.class);
        int argb = color.getIntColor();
        // The OR forces the top byte to 0xFF whatever getIntColor put there, so a colour without
        // "alpha" is always fully opaque.
        return json.has("alpha") ? argb : argb | 0xFF000000;
    }

    /**
     * Returns the list itself, not a copy, so changes made through it show in this config.
     */
    public List<Control> getTabs() {
        return tabs;
    }

    public AppTheme getAppTheme() {
        return appTheme;
    }

    public CanvasSettings getCanvasSettings() {
        return canvasSettings;
    }

    public String getBackButtonFunction() {
        return backButtonFunction;
    }

    public AmazonConfiguration getAmazonConfiguration() {
        return amazonConfiguration;
    }

    /**
     * Null when the app sells nothing.
     */
    public PurchaseConfig getPurchaseConfig() {
        return purchaseConfig;
    }

    public InterstitialAdSettings getInterstitialAdSettings() {
        return interstitialAdSettings;
    }

    /**
     * The "popupMessageSettings" object as given, or null.
     */
    public JsonObject getPopupMessageSettings() {
        return popupMessageSettings;
    }

    public PaypalSettings getPaypalSettings() {
        return paypalSettings;
    }

    public PaymentSettings getPaymentSettings() {
        return paymentSettings;
    }

    /**
     * Names (or URLs) of the custom fonts the app uses.
     */
    public List<String> getFonts() {
        // Returns the live list that parseSettings filled.
        return fonts;
    }

    public String getAppId() {
        return appId;
    }

    public Integer getAppDbId() {
        return appDbId;
    }

    public String getAppState() {
        return appState;
    }

    public String getAutoUpdateFormId() {
        return autoUpdateFormId;
    }

    public String getDefaultLoginFormId() {
        return defaultLoginFormId;
    }

    /**
     * Returns the array itself; it is empty, never null, when the config lists no types.
     */
    public String[] getRegistrationTypes() {
        return registrationTypes;
    }

    public boolean isShowLoginButtonOnFirstTab() {
        return showLoginButtonOnFirstTab;
    }

    public boolean isShowSettingsButtonOnFirstTab() {
        return showSettingsButtonOnFirstTab;
    }

    /**
     * The id of the control that opens files of the MIME type, or null.
     */
    public String getDefaultControlForMimeType(String mimeType) {
        return mimeType != null ? defaultControlsForMimeTypes.get(mimeType) : null;
    }

    public String getErrorLogsEmail() {
        return errorLogsEmail;
    }

    /**
     * The base text size in designer units; multiplied by getScaleX() it gives pixels.
     */
    public double getInitTextSize() {
        return initTextSize;
    }

    /**
     * Equals getScaleY(): both are the window width over the canvas width, or 1.0 when either is
     * unknown.
     */
    public double getScaleX() {
        return scaleX;
    }

    public double getScaleY() {
        return scaleY;
    }

    /**
     * 0 when parse() received no window rect.
     */
    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }
}
