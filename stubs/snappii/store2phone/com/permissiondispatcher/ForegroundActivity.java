/*
 * Part of the stand-in for the maker's permission library (snappii.store2phone.com.
 * permissiondispatcher, not served): follows which of the app's activities is in front, so that a
 * request made with the application context can still be asked through an Activity, and tells
 * listeners when an activity comes back after another screen (e.g. the system settings).
 */
package snappii.store2phone.com.permissiondispatcher;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

final class ForegroundActivity implements Application.ActivityLifecycleCallbacks {
    interface ReturnListener {
        void onReturned(Activity activity);
    }

    private static ForegroundActivity instance;

    private WeakReference<Activity> resumed = new WeakReference<Activity>(null);
    private final List<ReturnListener> returnListeners = new ArrayList<ReturnListener>();
    private boolean pausedSinceListen;

    private ForegroundActivity() {
    }

    static synchronized ForegroundActivity register(Context context) {
        if (instance == null) {
            instance = new ForegroundActivity();
            Context app = context.getApplicationContext();
            if (app instanceof Application) {
                ((Application) app).registerActivityLifecycleCallbacks(instance);
            }
        }
        if (context instanceof Activity) {
            instance.resumed = new WeakReference<Activity>((Activity) context);
        }
        return instance;
    }

    Activity get() {
        return resumed.get();
    }

    /** Tells the listener, once, when an activity is resumed after an activity was paused. */
    synchronized void listenForReturn(ReturnListener listener) {
        pausedSinceListen = false;
        returnListeners.add(listener);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumed = new WeakReference<Activity>(activity);
        List<ReturnListener> due;
        synchronized (this) {
            if (!pausedSinceListen || returnListeners.isEmpty()) {
                return;
            }
            due = new ArrayList<ReturnListener>(returnListeners);
            returnListeners.clear();
        }
        for (ReturnListener listener : due) {
            listener.onReturned(activity);
        }
    }

    @Override
    public synchronized void onActivityPaused(Activity activity) {
        pausedSinceListen = true;
        if (resumed.get() == activity) {
            resumed = new WeakReference<Activity>(null);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
