/*
 * Gson adapter that reads a config flag as a boolean: JSON null gives false, a JSON boolean gives
 * itself, and any other token is read as text and trimmed. Writing outputs the boolean as it is.
 */
package com.solrafen.snappii.iap;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Reads a yes/no flag of the app config written as true/false, 1/0 or "true"/"1" (null is no).
 */
class FlagAdapter extends TypeAdapter<Boolean> {

    @Override
    public void write(JsonWriter out, Boolean value) throws IOException {
        out.value(value);
    }

    @Override
    public Boolean read(JsonReader in) throws IOException {
        JsonToken token = in.peek();
        if (token == JsonToken.NULL) {
            in.nextNull();
            return false;
        }
        if (token == JsonToken.BOOLEAN) {
            return in.nextBoolean();
        }
        // nextString also takes a number token as its literal text, so 1 gives "1" and is true,
        // while 1.0 gives "1.0" and is false.
        String text = in.nextString().trim();
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }
}
