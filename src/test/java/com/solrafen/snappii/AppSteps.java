package com.solrafen.snappii;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.ui.view.SView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Steps the job tests share: serve a changed app config, find views, run the system until something holds. */
public final class AppSteps {

    private AppSteps() {
    }

    /** The bundled app config as JSON, to be changed by a test and served with {@link #serve}. */
    public static JsonObject bundledConfig() throws Exception {
        // Relative to the working directory, so the tests must run from the module root for this
        // file to be found.
        File file = new File("src/main/config/app_config.json");
        // Read as UTF-8 whatever the platform default is; this throws if the top level is not a
        // JSON object.
        return new JsonParser().parse(new String(Files.readAllBytes(file.toPath()), "UTF-8")).getAsJsonObject();
    }

    /** Serves the config as a forced update, so the starting app takes it. */
    public static void serve(JsonObject config) {
        AppLauncher.backend.getProcessor().setAppConfig(config.toString());
        // A version far above the bundled one, so the served config counts as newer and, with the
        // flag set, is taken as a forced update.
        AppLauncher.backend.getProcessor().setAppVersion(Long.MAX_VALUE / 2, true);
    }

    /** The object with this "id" anywhere in the JSON, or null. */
    public static JsonObject byId(JsonElement json, String id) {
        if (json.isJsonObject()) {
            JsonObject o = json.getAsJsonObject();
            // Only a primitive "id" is compared, as a string, so the number 7 matches "7". An
            // object-valued "id" never matches, but it is still searched below.
            if (o.has("id") && o.get("id").isJsonPrimitive() && id.equals(o.get("id").getAsString())) {
                return o;
            }
            // Depth first in member order. The first match wins, and an outer object is checked
            // before its children.
            for (java.util.Map.Entry<String, JsonElement> e : o.entrySet()) {
                JsonObject found = byId(e.getValue(), id);
                if (found != null) {
                    return found;
                }
            }
        } else if (json.isJsonArray()) {
            for (JsonElement e : (JsonArray) json) {
                JsonObject found = byId(e, id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first visible view with this text, or the SView of this control id. */
    public static View find(View view, String textOrControlId) {
        // A hidden view ends the search of its whole subtree, visible children included.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The match is exact and case-sensitive. One string can match either a view's text or a
        // control id.
        if ((view instanceof TextView && textOrControlId.equals(((TextView) view).getText().toString()))
                || (view instanceof SView && textOrControlId.equals(((SView) view).getControlId()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), textOrControlId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first EditText inside the view. */
    public static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Runs the main looper with its clock moving and starts the services the app asks for, until the
     * condition holds or the time is out; returns whether it held.
     */
    @SuppressWarnings("unchecked")
    public static boolean runUntil(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        ShadowApplication system = shadowOf(RuntimeEnvironment.getApplication());
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // Moves the looper clock 20 ms per round, so delayed posts come due while little real
            // time passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent service;
            // Drains every service start queued so far. Implicit intents without a component are
            // taken off the queue and dropped.
            while ((service = system.getNextStartedService()) != null) {
                if (service.getComponent() != null) {
                    Class<? extends Service> c = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
                    // Builds a new service instance for every start, each with start id 1.
                    ServiceController<? extends Service> controller = Robolectric.buildService(c, service).create();
                    controller.startCommand(0, 1);
                }
            }
            if (condition.call()) {
                return true;
            }
            // Checked after the condition, so a condition that already holds returns true even
            // with a timeout of 0.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }
}
