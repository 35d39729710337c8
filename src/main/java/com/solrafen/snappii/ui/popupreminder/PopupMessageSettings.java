package com.solrafen.snappii.ui.popupreminder;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The messages the app pops up when it starts (the "messages" of the config's
 * "popupMessageSettings"): each with an "id", a "title", a "message" and how often it comes:
 * "frequency" 0 shows it once, N every N-th start.
 */
public class PopupMessageSettings {

    public static class PopupMessage {
        private final String id;
        private final String title;
        private final String message;
        private final int frequency;

        public PopupMessage(String id, String title, String message, int frequency) {
            this.id = id;
            this.title = title;
            this.message = message;
            this.frequency = frequency;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getMessage() {
            return message;
        }

        public int getFrequency() {
            return frequency;
        }
    }

    private final List<PopupMessage> messages;

    public PopupMessageSettings(List<PopupMessage> messages) {
        // Copied, so later changes to the caller's list do not reach these settings.
        this.messages = new ArrayList<>(messages);
    }

    /**
     * The settings of the app config's "popupMessageSettings" object; no messages when there is
     * none.
     */
    public static PopupMessageSettings fromJson(JsonObject settings) {
        List<PopupMessage> messages = new ArrayList<>();
        JsonElement element = settings != null ? settings.get("messages") : null;
        // A null settings object, or a missing or non-array "messages", gives no messages rather
        // than an error.
        if (element == null || !element.isJsonArray()) {
            return new PopupMessageSettings(messages);
        }
        JsonArray array = element.getAsJsonArray();
        for (int i = 0; i < array.size(); i++) {
            // Every entry must be a JSON object. Gson's getAsJsonObject throws on anything else.
            JsonObject item = array.get(i).getAsJsonObject();
            // Without an "id" the position stands in, e.g. the third message gets "2". Reordering
            // the config then moves its shown flag to another message.
            String id = string(item, "id", String.valueOf(i));
            messages.add(new PopupMessage(id, string(item, "title", ""), string(item, "message", ""),
                    item.has("frequency") ? item.get("frequency").getAsInt() : 0));
        }
        return new PopupMessageSettings(messages);
    }

    private static String string(JsonObject item, String name, String defaultValue) {
        JsonElement value = item.get(name);
        // A JSON null counts as absent and takes the default.
        return value != null && !value.isJsonNull() ? value.getAsString() : defaultValue;
    }

    public List<PopupMessage> getMessages() {
        // Read-only view; callers cannot change the message list.
        return Collections.unmodifiableList(messages);
    }
}
