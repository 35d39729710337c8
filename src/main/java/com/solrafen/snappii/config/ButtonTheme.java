/*
 * Turns a buttonTheme JSON object into button background drawables. parseFromJson builds the
 * instance, then sets the rounded-corner and shadow flags and parses the gradient and border, all
 * before the first getBackgroundDrawable call. That call lazily builds and caches a
 * StateListDrawable that shows a solid press color when pressed and otherwise a gradient or solid
 * fill. Both the gradient and the solid shapes receive the same corner, border and shadow
 * settings, and each caller gets a fresh drawable from the cached one's constant state, so views
 * don't share a single instance.
 */
package com.solrafen.snappii.config;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solrafen.snappii.ui.drawable.SGradientDrawable;

public class ButtonTheme extends ControlTheme {

    // Defaults
    private boolean hasBackgroundGradient = false;
    /**
     * Stays null for radial gradients, and for linear ones whose direction is missing or
     * unrecognized.
     */
    private GradientDrawable.Orientation gradientOrientation = null;
    /**
     * -1 means no usable gradient type; otherwise it holds GradientDrawable's LINEAR_GRADIENT or
     * RADIAL_GRADIENT.
     */
    private int gradientType = -1;
    private int[] gradientColors = null;
    private boolean hasRoundedCorners = false;
    private boolean hasShadow = false;
    private boolean hasBorder = false;
    private int borderColor = 0;
    private int borderWidth = 0;
    private String fontStyle = "";

    private Drawable backgroundDrawable = null;
    private final int defaultCornerRadius;
    private final int defaultShadow;
    private final int defaultPadding;

    public ButtonTheme(JsonObject jsonConfig, Config config) {
        super();

        // Base sizes are multiplied by the config's vertical scale and truncated: with getScaleY
        // 1.5 the radius is 15, the shadow 4 and the padding 7.
        defaultCornerRadius = (int) (10.0 * config.getScaleY());
        defaultShadow = (int) (3.0 * config.getScaleY());
        defaultPadding = (int) (5.0 * config.getScaleY());

        parseFromJsonConfig(jsonConfig, config);
    }

    /**
     * Returns null when the JSON has no buttonTheme object. roundedCorners and shadow count as on
     * only when their integer value is exactly 1, and any other number leaves them off. The
     * gradient and border are parsed after the constructor returns; all of these settings must be
     * in place before getBackgroundDrawable first caches its result.
     */
    public static ButtonTheme parseFromJson(JsonObject jsonConfig, Config config) {

        ButtonTheme buttonTheme = null;
        boolean hasButtonTheme = jsonConfig.has("buttonTheme") && jsonConfig.get("buttonTheme").isJsonObject();

        if (hasButtonTheme) {

            JsonObject buttonThemeJson = jsonConfig.get("buttonTheme").getAsJsonObject();

            buttonTheme = new ButtonTheme(buttonThemeJson, config);

            if (buttonThemeJson.has("roundedCorners")) {
                buttonTheme.hasRoundedCorners = buttonThemeJson.get("roundedCorners").getAsInt() == 1;
            }

            if (buttonThemeJson.has("shadow")) {
                buttonTheme.hasShadow = buttonThemeJson.get("shadow").getAsInt() == 1;
            }

            buttonTheme.parseGradientFromJson(buttonThemeJson);
            buttonTheme.parseBorderFromJson(buttonThemeJson, config);

        }

        return buttonTheme;
    }

    private void parseGradientFromJson(JsonObject jsonConfig) {

        if (jsonConfig.has("backgroundGradient") && jsonConfig.get("backgroundGradient").isJsonObject()) {

            JsonObject gradientJson = jsonConfig.get("backgroundGradient").getAsJsonObject();

            if (gradientJson.has("type")) {
                String type = gradientJson.get("type").getAsString();
                gradientType = getType(type);
            }

            // An unknown or missing type leaves -1, so no gradient is used and the normal state
            // falls back to a solid fill.
            if (gradientType != -1) {

                if (gradientType == GradientDrawable.LINEAR_GRADIENT) {
                    if (gradientJson.has("direction")) {
                        String direction = gradientJson.get("direction").getAsString();
                        gradientOrientation = getOrientation(direction);
                    }

                    // Returning here leaves hasBackgroundGradient false, so a linear gradient with
                    // a bad direction renders as a solid fill; radial gradients skip this
                    // direction check.
                    if (gradientOrientation == null) {
                        // Return if linear gradient is selected but orientation is wrong
                        return;
                    }
                }

                if (gradientJson.has("colors") && gradientJson.get("colors").isJsonArray()) {

                    JsonArray colorsJson = gradientJson.get("colors").getAsJsonArray();
                    gradientColors = new int[colorsJson.size()];
                    for (int i = 0; i < colorsJson.size(); i++) {
                        JsonObject colorJson = colorsJson.get(i).getAsJsonObject();
                        gradientColors[i] = Config.jsonToColor(colorJson);
                    }

                    // Fewer than two colors still fills gradientColors but keeps the gradient off;
                    // for example, a one-entry array yields a solid background.
                    hasBackgroundGradient = colorsJson.size() >= 2;

                }
            }
        }
    }

    private void parseBorderFromJson(JsonObject jsonConfig, Config config) {

        if (jsonConfig.has("border") && jsonConfig.get("border").isJsonObject()) {

            JsonObject borderJson = jsonConfig.get("border").getAsJsonObject();

            // A border needs both color and width. With color alone, borderColor is stored but
            // hasBorder stays false and borderWidth stays 0; a width without a color is ignored. A
            // width of 1.5 at scale 2.0 gives a stroke of 3.
            if (borderJson.has("color")) {
                JsonObject colorJson = borderJson.get("color").getAsJsonObject();
                borderColor = Config.jsonToColor(colorJson);

                if (borderJson.has("width")) {
                    double width = borderJson.get("width").getAsDouble();
                    borderWidth = (int) (width * config.getScaleY());

                    hasBorder = true;
                }

            }
        }
    }

    /**
     * Maps a "to_<side>" direction, which names where the gradient ends, to the Orientation named
     * from start to end; for example, "to_top_right" runs bottom-left to top-right. Any other
     * string returns null.
     */
    private GradientDrawable.Orientation getOrientation(String direction){

        GradientDrawable.Orientation orientation = null;

        switch (direction) {
            case "to_top":
                orientation = GradientDrawable.Orientation.BOTTOM_TOP;
                break;

            case "to_top_right":
                orientation = GradientDrawable.Orientation.BL_TR;
                break;

            case "to_right":
                orientation = GradientDrawable.Orientation.LEFT_RIGHT;
                break;

            case "to_bottom_right":
                orientation = GradientDrawable.Orientation.TL_BR;
                break;

            case "to_bottom":
                orientation = GradientDrawable.Orientation.TOP_BOTTOM;
                break;

            case "to_bottom_left":
                orientation = GradientDrawable.Orientation.TR_BL;
                break;

            case "to_left":
                orientation = GradientDrawable.Orientation.RIGHT_LEFT;
                break;

            case "to_top_left":
                orientation = GradientDrawable.Orientation.BR_TL;
                break;
        }
        return orientation;
    }

    /**
     * Only "linear" and "radial" are recognized; anything else yields -1.
     */
    private int getType(String type) {

        int gradientType = -1;

        switch (type){
            case "linear":
                gradientType = GradientDrawable.LINEAR_GRADIENT;
                break;

            case "radial":
                gradientType = GradientDrawable.RADIAL_GRADIENT;
                break;
        }

        return gradientType;
    }


    private Drawable makeStateListDrawable() {

        StateListDrawable stateListDrawable = new StateListDrawable();

        // The pressed entry must be added before the wildcard, because StateListDrawable uses the
        // first matching state and the wildcard matches every state, pressed included.
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, makeBackgroundDrawablePressed());
        stateListDrawable.addState(StateSet.WILD_CARD, makeBackgroundDrawableNormal());

        return stateListDrawable;
    }

    private Drawable makeBackgroundDrawableNormal() {
        return hasBackgroundGradient ? makeGradientDrawable() : makeSolidDrawable(getBackgroundColor());
    }

    /**
     * Pressed is always a solid fill in the press color, even when the normal state is a gradient.
     */
    private Drawable makeBackgroundDrawablePressed() {
        return makeSolidDrawable(getPressColor());
    }

    private Drawable makeGradientDrawable() {

        SGradientDrawable gradientDrawable = new SGradientDrawable(gradientOrientation, gradientColors);

        if (gradientType == GradientDrawable.RADIAL_GRADIENT) {
            gradientDrawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
            gradientDrawable.setGradientRadius(.5f);
        }
        if (hasRoundedCorners) {
            gradientDrawable.setCornerRadius(defaultCornerRadius);
        }
        if (hasBorder) {
            gradientDrawable.setStroke(borderWidth, borderColor);
        }
        if (hasShadow) {
            gradientDrawable.setShadow(defaultShadow);
        }

        return gradientDrawable;
    }

    private Drawable makeSolidDrawable(int color) {

        SGradientDrawable solidDrawable = new SGradientDrawable();

        solidDrawable.setColor(color);
        if (hasRoundedCorners) {
            solidDrawable.setCornerRadius(defaultCornerRadius);
        }
        if (hasBorder) {
            solidDrawable.setStroke(borderWidth, borderColor);
        }
        if (hasShadow) {
            solidDrawable.setShadow(defaultShadow);
        }


        return solidDrawable;
    }

    /**
     * Builds the state list once and caches it; each call returns a new drawable that shares its
     * constant state.
     */
    public Drawable getBackgroundDrawable() {
        if (backgroundDrawable == null) {
            backgroundDrawable = makeStateListDrawable();
        }
        return backgroundDrawable.getConstantState().newDrawable();
    }

    /**
     * Adds the border width to the scaled padding so text clears the stroke: at scale 2.0 with a
     * width-1.5 border this is 10 + 3 = 13. Without a border it is just the padding, and the
     * vertical padding is 0.
     */
    public int getTextPaddingHorizontal(){
        return defaultPadding + borderWidth;
    }

    public int getTextPaddingVertical(){
        return borderWidth;
    }
}
