package com.solrafen.snappii.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.HashSet;
import java.util.Set;

/**
 * The user types ("anonymous", "user", "admin", ...) a control is shown to.
 */
public class UserTypeSettings {

    private final Set<String> allowedTypes = new HashSet<>();

    /**
     * Reads an array of type names, e.g. ["anonymous", "user"].
     */
    public static UserTypeSettings fromJson(JsonArray json) {
        UserTypeSettings settings = new UserTypeSettings();
        for (JsonElement type : json) {
            // Duplicate names collapse in the set; an object or array element makes getAsString
            // throw.
            settings.allowedTypes.add(type.getAsString());
        }
        return settings;
    }

    public boolean isTypeAllowed(String userType) {
        // Matching is case-sensitive, and a null type is never allowed.
        return userType != null && allowedTypes.contains(userType);
    }
}
