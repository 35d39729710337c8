/*
 * A gallery variant of the advanced control. It reads the gallery mode, an optional column count,
 * an optional cell width scaled to the screen, and a flag for showing detail on scroll.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;

public class AdvancedGalleryControl extends AdvancedControlBase {

    public AdvancedGalleryControl(Control button) {
        super(button);
    }

    /**
     * Both values stay 0 until parsed; columnsCount keeps 0 whenever the JSON omits it.
     */
    private int galleryMode = 0;
    private int columnsCount = 0;

    @Override
    public void fromJson(JsonObject json, Config config) {
        super.fromJson(json, config);
        // galleryMode is required: when it is missing, get returns null and the call throws.
        galleryMode = json.get("galleryMode").getAsInt();
        if (json.get("columnsCount") != null) {
            columnsCount = json.get("columnsCount").getAsInt();
        }
        // An explicit JSON null for "listCellView" is treated the same as a missing key.
        if (json.get("listCellView") != null && !json.get("listCellView").isJsonNull()) {
            JsonObject cellViewObj = json.get("listCellView").getAsJsonObject();
            if(cellViewObj.get("cellWidth") != null) {
                // The width is multiplied by the horizontal scale and truncated, so a cellWidth of
                // 101 with scaleX 1.5 gives 151.5, which becomes 151.
                setCellViewWidth((int)(cellViewObj.get("cellWidth").getAsInt() * config.getScaleX()));
            }
        }
        JsonElement showDetailOnScrollElement = json.get("showDetailOnScroll");
        if (showDetailOnScrollElement != null) {
            // Compares against the string "1", so both the string "1" and the number 1 turn the
            // flag on, while 1.0 reads as "1.0" and does not.
            setShowDetailOnScroll("1".equals(showDetailOnScrollElement.getAsString()));
        }
    }

    public int getGalleryMode() {
        return galleryMode;
    }

    public int getColumnsCount() {
        return columnsCount;
    }

}
