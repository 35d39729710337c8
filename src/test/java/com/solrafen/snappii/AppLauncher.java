package com.solrafen.snappii;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrafen.awsstub.AwsStandIn;
import com.solrafen.backend.BackendServer;
import com.solrafen.snappii.ui.activities.SplashScreen;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric from its launcher activity, the splash screen, the way the
 * Android system would: it starts each activity and service that the app asks for and runs the
 * loopers, until the main screen shows. It starts the backend and AWS stand-ins on free local
 * ports and points the app at them. It then prints what the screen shows and writes a PNG of
 * the window to target/app-start.png.
 *
 * Not part of the test run; the README says how to start it. -Dsnappii.config=FILE serves another
 * app config (plain JSON) from the backend stand-in instead of the bundled one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppLauncher {
    private static final long STEP_MILLIS = 20;
    /** The stand-ins the app is pointed at (tests read and seed their state). */
    public static BackendServer backend;
    public static AwsStandIn aws;

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(AppLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @BeforeClass
    public static void startStandIns() throws Exception {
        backend = BackendServer.start(0);
        String config = System.getProperty("snappii.config");
        if (config != null && !config.isEmpty()) {
            backend.getProcessor().setAppConfig(new String(Files.readAllBytes(new File(config).toPath()), "UTF-8"));
            // newer than the bundled config, so the app takes the served one
            backend.getProcessor().setAppVersion(Long.MAX_VALUE / 2, true);
        }
        aws = AwsStandIn.start(0);
        System.setProperty("snappii.processorUrl", backend.getProcessorUrl());
        System.setProperty("snappii.awsEndpoint", aws.getEndpoint());
    }

    @AfterClass
    public static void stopStandIns() {
        backend.stop();
        aws.stop();
    }

    @Test
    public void launch() throws Exception {
        Activity screen = startApp(new Intent(Intent.ACTION_MAIN), 60000);
        PrintStream out = System.out;
        out.println("Screen: " + screen.getClass().getName());
        printViews(screen.getWindow().getDecorView(), out);
        File png = new File("target/app-start.png");
        writePng(screen.getWindow().getDecorView(), png);
        out.println("PNG: " + png.getAbsolutePath());
    }

    /**
     * Launches the splash screen and does the system's part until the main screen (an activity
     * that is not the splash) shows, or the time runs out; returns the activity in front.
     */
    public static Activity startApp(Intent launchIntent, long timeoutMillis) throws InterruptedException {
        return startApp(launchIntent, timeoutMillis, new Predicate<Activity>() {
            @Override
            public boolean test(Activity front) {
                return !(front instanceof SplashScreen);
            }
        });
    }

    /** The same, until the activity in front passes the test. */
    public static Activity startApp(Intent launchIntent, long timeoutMillis, Predicate<Activity> done)
            throws InterruptedException {
        ShadowApplication system = shadowOf(RuntimeEnvironment.getApplication());
        Map<String, ServiceController<? extends Service>> services = new HashMap<>();
        Activity front = Robolectric.buildActivity(SplashScreen.class, launchIntent).setup().get();
        int startId = 0;
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            // the main looper's clock moves with real time, so delayed messages come due
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS));
            Intent service;
            while ((service = system.getNextStartedService()) != null) {
                String name = componentOf(service, false);
                if (name == null) {
                    continue;
                }
                ServiceController<? extends Service> controller = services.get(name);
                if (controller == null) {
                    controller = Robolectric.buildService(serviceClass(name), service).create();
                    services.put(name, controller);
                }
                controller.withIntent(service).startCommand(0, ++startId);
            }
            Intent activity;
            while ((activity = system.getNextStartedActivity()) != null) {
                String name = componentOf(activity, true);
                if (name != null) {
                    front = Robolectric.buildActivity(activityClass(name), activity).setup().get();
                }
            }
            if (done.test(front)) {
                shadowOf(Looper.getMainLooper()).idle();
                return front;
            }
            Thread.sleep(STEP_MILLIS);
        }
        return front;
    }

    /** The app's class that the intent starts, or null when it is meant for another app. */
    private static String componentOf(Intent intent, boolean activity) {
        if (intent.getComponent() != null) {
            return intent.getComponent().getClassName();
        }
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        ResolveInfo info = activity ? packages.resolveActivity(intent, 0) : packages.resolveService(intent, 0);
        if (info == null) {
            System.out.println("(for another app, not started: " + intent + ")");
            return null;
        }
        return activity ? info.activityInfo.name : info.serviceInfo.name;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("The app started a service it does not have: " + name, e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(String name) {
        try {
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("The app started an activity it does not have: " + name, e);
        }
    }

    /** Each visible view: its class, id and text, one per line, indented by depth. */
    public static void printViews(View view, PrintStream out) {
        printViews(view, out, "");
    }

    private static void printViews(View view, PrintStream out, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                line.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printViews(group.getChildAt(i), out, indent + "  ");
            }
        }
    }

    static void writePng(View view, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
