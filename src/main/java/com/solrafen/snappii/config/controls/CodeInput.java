/*
 * Reads a code scanner's configuration: FormInput's common flags first, then the QR and
 * front-camera flags, then the two FieldIds that receive the code's image and its decoded data.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FieldId;

/**
 * Scans a barcode or QR code. JSON keys: "qrCode" (1 for QR codes), "useFrontCamera" (1),
 * "codeImageFieldId", "codeDataFieldId".
 */
public class CodeInput extends FormInput {

    private boolean qrCode;
    private boolean useFrontCamera;
    private FieldId codeImageFieldId = FieldId.EMPTY;
    private FieldId codeDataFieldId = FieldId.EMPTY;

    public CodeInput(SnappiiButton button) {
        super(button);
    }

    @Override
    public void parseFromJson(JsonObject json, Config config) {
        super.parseFromJson(json, config);
        if (json.has("qrCode")) {
            // Only the integer 1 sets the flag, and any other number leaves it false. An absent
            // key keeps the current value.
            qrCode = json.get("qrCode").getAsInt() == 1;
        }
        if (json.has("useFrontCamera")) {
            useFrontCamera = json.get("useFrontCamera").getAsInt() == 1;
        }
        // Both ids are reassigned whether or not their keys exist, so the FieldId.EMPTY
        // initializers are replaced by whatever FieldId.parseFromJson returns.
        codeImageFieldId = FieldId.parseFromJson(json, "codeImageFieldId");
        codeDataFieldId = FieldId.parseFromJson(json, "codeDataFieldId");
    }

    public boolean isQRCode() {
        return qrCode;
    }

    public boolean isUseFrontCamera() {
        return useFrontCamera;
    }

    public FieldId getCodeImageFieldId() {
        return codeImageFieldId;
    }

    public FieldId getCodeDataFieldId() {
        return codeDataFieldId;
    }
}
