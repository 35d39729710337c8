/*
 * Plugs a NavigationTheme adapter into Gson: create answers only for NavigationTheme and its
 * subtypes, returning null otherwise so Gson tries other factories. The adapter writes each of the
 * six colours as a nested object and reads them back through Config.jsonToColor, substituting a
 * fixed colour for any key that is missing or not an object.
 */
package com.solrafen.snappii.config.typeadapters;

import android.graphics.Color;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.NavigationTheme;

import java.io.IOException;

/**
 * Binds NavigationTheme from colour objects ({"red", "green", "blue", "alpha"}) under
 * "backgroundColor", "foregroundColor", "selectBackgroundColor", "selectForegroundColor",
 * "dividerColor" and "headerColor"; absent colours keep the default navigation theme's.
 */
public class NavigationThemeTypeAdapterFactory implements TypeAdapterFactory {

    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        if (!NavigationTheme.class.isAssignableFrom(type.getRawType())) {
            return null;
        }
        return (TypeAdapter<T>) new NavigationThemeAdapter();
    }

    private static class NavigationThemeAdapter extends TypeAdapter<NavigationTheme> {

        @Override
        public void write(JsonWriter out, NavigationTheme value) throws IOException {
            if (value == null) {
                out.nullValue();
                return;
            }
            out.beginObject();
            writeColor(out, "backgroundColor", value.getBackgroundColor());
            writeColor(out, "foregroundColor", value.getForegroundColor());
            writeColor(out, "selectBackgroundColor", value.getSelectBackgroundColor());
            writeColor(out, "selectForegroundColor", value.getSelectForegroundColor());
            writeColor(out, "dividerColor", value.getDividerColor());
            writeColor(out, "headerColor", value.getHeaderColor());
            out.endObject();
        }

        /**
         * Channels come from the packed int: red, green and blue as 0 to 255, alpha scaled to a
         * fraction, so an alpha of 255 is written as 1.0 and 51 as 0.2.
         */
        private static void writeColor(JsonWriter out, String name, int color) throws IOException {
            out.name(name).beginObject()
                    .name("red").value(Color.red(color))
                    .name("green").value(Color.green(color))
                    .name("blue").value(Color.blue(color))
                    .name("alpha").value(Color.alpha(color) / 255.0)
                    .endObject();
        }

        @Override
        public NavigationTheme read(JsonReader in) throws IOException {
            // Parsing the whole element into a tree consumes it from the reader even when it is
            // then rejected.
            JsonElement element = JsonParser.parseReader(in);
            // Any non-object value, including JSON null, reads as null instead of a theme.
            if (element == null || !element.isJsonObject()) {
                return null;
            }
            JsonObject json = element.getAsJsonObject();
            NavigationTheme theme = new NavigationTheme();
            // Defaults when a colour is absent: black background, divider and header, gray
            // foreground, white selected background and selected foreground.
            theme.setBackgroundColor(color(json, "backgroundColor", Color.BLACK));
            theme.setForegroundColor(color(json, "foregroundColor", Color.GRAY));
            theme.setSelectBackgroundColor(color(json, "selectBackgroundColor", Color.WHITE));
            theme.setSelectForegroundColor(color(json, "selectForegroundColor", Color.WHITE));
            theme.setDividerColor(color(json, "dividerColor", Color.BLACK));
            theme.setHeaderColor(color(json, "headerColor", Color.BLACK));
            return theme;
        }

        /**
         * A key that holds a string or number instead of an object is treated like an absent one
         * and gets the default, e.g. "headerColor": "#fff" gives black.
         */
        private static int color(JsonObject json, String key, int defaultColor) {
            return json.has(key) && json.get(key).isJsonObject()
                    ? Config.jsonToColor(json.get(key).getAsJsonObject())
                    : defaultColor;
        }
    }
}
