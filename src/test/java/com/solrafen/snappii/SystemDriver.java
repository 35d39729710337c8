/*
 * Carries on the Android system's part after AppLauncher.startApp returns its first activity.
 * runUntil advances the main looper's clock in 20 ms steps. After each step it starts every
 * service and activity the app has requested since the last pass, then checks the caller's
 * condition. Service controllers are kept per class name across calls, and front follows the
 * newest activity, so view, type and openTab always act on the screen most recently started. The
 * static bundledConfig and serve helpers prepare a served config before the app starts.
 */
package com.solrafen.snappii;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.ui.view.SView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Iterator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;

import static org.robolectric.Shadows.shadowOf;

/**
 * Goes on doing the Android system's part after AppLauncher.startApp: runs the main looper with its
 * clock moving and starts the app's own services and activities that it asks for.
 */
public class SystemDriver {
    /**
     * Keyed by service class name. The first start request builds and creates the service, and
     * later requests reuse that controller, so onCreate runs once per class and each further
     * request only gets a new start command.
     */
    public final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    public Activity front;
    /**
     * Pre-incremented before each start command, so the first command gets 1001 and every later
     * one gets a larger id than the one before.
     */
    private int startId = 1000;

    public SystemDriver(Activity front) {
        // The activity that view searches; runUntil replaces it whenever the app starts an
        // activity with an explicit component.
        this.front = front;
    }

    /** Runs the system until the condition holds or the time runs out; returns the condition. */
    @SuppressWarnings("unchecked")
    public boolean runUntil(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        // Each pass advances the looper 20 ms, drains the queued service starts, then the activity
        // starts, and only then checks the condition. A condition that is already true at entry
        // still costs one pass. Any exception the condition throws propagates to the caller.
        ShadowApplication system = shadowOf(RuntimeEnvironment.getApplication());
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent intent;
            // getNextStartedService removes each intent it returns. Intents without a component
            // are still consumed here, so they are never seen again.
            while ((intent = system.getNextStartedService()) != null) {
                if (intent.getComponent() == null) {
                    continue;
                }
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> controller = services.get(name);
                if (controller == null) {
                    // Only reached the first time a class name appears. The raw cast relies on the
                    // intent naming a Service subclass that is on the classpath.
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    services.put(name, controller);
                }
                controller.withIntent(intent).startCommand(0, ++startId);
            }
            while ((intent = system.getNextStartedActivity()) != null) {
                if (intent.getComponent() != null) {
                    // setup() takes the new activity through to resumed. If several activities
                    // were queued in one pass, only the last one stays in front.
                    front = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(
                            intent.getComponent().getClassName()), intent).setup().get();
                }
            }
            if (condition.call()) {
                return true;
            }
            // The timeout is measured on the real clock, not the looper's, so a slow machine gets
            // fewer passes within the same timeoutMillis.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // The real sleep gives background threads time to post their results to the main
            // looper before the next idle.
            Thread.sleep(20);
        }
    }

    /** The bundled app config, without the reviews list of the Account tab (it is not in these jobs). */
    public static JsonObject bundledConfig() throws Exception {
        JsonObject config = new JsonParser().parse(new String(Files.readAllBytes(
                new File("src/main/config/app_config.json").toPath()), "UTF-8")).getAsJsonObject();
        // Assumes the config's third tab has a first page with a controls array; any other shape
        // throws. Every control there must carry a controlType, or getAsString fails on null.
        Iterator<JsonElement> controls = config.getAsJsonArray("tabs").get(2).getAsJsonObject().getAsJsonArray("pages")
                .get(0).getAsJsonObject().getAsJsonArray("controls").iterator();
        while (controls.hasNext()) {
            if ("ReviewList".equals(controls.next().getAsJsonObject().get("controlType").getAsString())) {
                // Removing through the iterator deletes every ReviewList control while the array
                // is being walked, without a concurrent-modification error.
                controls.remove();
            }
        }
        return config;
    }

    /** Serves the config, newer than the bundled one. */
    public static void serve(JsonObject config) {
        AppLauncher.backend.getProcessor().setAppConfig(config.toString());
        AppLauncher.backend.getProcessor().setAppVersion(Long.MAX_VALUE / 2, true);
    }

    public void openTab(String tabId) throws Exception {
        EventBus.getDefault().post(new BusMessages.ChangeTab(tabId));
        // The condition never holds, so this always waits the full 1.5 s and ignores the false
        // result, giving the tab change time to show.
        runUntil(() -> false, 1500);
    }

    /** Types the text into the control's edit text. */
    public void type(String controlId, String text) {
        // If no shown view matches, or it holds no EditText, editText returns null and setText
        // throws a NullPointerException.
        editText(view(controlId)).setText(text);
    }

    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // Depth-first in child order. Unlike find, this ignores visibility.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The shown view of the control, or the shown text view with this text, or null. */
    public View view(String controlId) {
        // Reads front at call time, so after runUntil switches activities it searches the new one.
        return find(front.getWindow().getDecorView(), controlId);
    }

    private static View find(View view, String controlId) {
        // isShown also requires every ancestor to be visible, so nothing under a hidden group can
        // match. An SView's control id is tried before a TextView's text, and the first hit in
        // pre-order wins.
        if (view.isShown() && (view instanceof SView && controlId.equals(((SView) view).getControlId())
                || view instanceof TextView && controlId.equals(((TextView) view).getText().toString()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), controlId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
