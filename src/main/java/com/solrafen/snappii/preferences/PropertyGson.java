package com.solrafen.snappii.preferences;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Locale;

/**
 * The properties' Gson: the one given, plus a Locale adapter (Address holds a Locale, whose
 * fields Gson can't reach by reflection on newer Java runtimes).
 */
final class PropertyGson {

    private PropertyGson() {
    }

    /**
     * Returns a new Gson built from the given one's builder, with the same settings plus the
     * Locale adapter.
     */
    static Gson adapt(final Gson gson) {
        return gson.newBuilder().registerTypeAdapter(Locale.class, new TypeAdapter<Locale>() {
            @Override
            public void write(final JsonWriter out, final Locale value) throws IOException {
                if (value == null) {
                    out.nullValue();
                } else {
                    // Written as a language tag such as "en-US" and read back with forLanguageTag.
                    out.value(value.toLanguageTag());
                }
            }

            @Override
            public Locale read(final JsonReader in) throws IOException {
                // A JSON null has to be consumed with nextNull(), or the reader would stay on that
                // token.
                if (in.peek() == JsonToken.NULL) {
                    in.nextNull();
                    return null;
                }
                return Locale.forLanguageTag(in.nextString());
            }
        }).create();
    }
}
