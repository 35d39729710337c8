/*
 * Stand-in for snappii.store2phone.com.permissiondispatcher.PermissionDispatcher (the maker's own
 * runtime permission library, not served). It checks each permission against the manifest and
 * the granted set, asks the user for the missing ones through the Activity in front (a headless
 * fragment receives the answer), and emits the outcome; granted and denied both reach the caller.
 */
package snappii.store2phone.com.permissiondispatcher;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

public class PermissionDispatcher {
    private static final String FRAGMENT_TAG = PermissionDispatcher.class.getName();

    /** Waiting requests by request code, until their fragment gets the answer. */
    private static final SparseArray<PendingRequest> pending = new SparseArray<PendingRequest>();
    private static int nextRequestCode = 1;

    private final Context context;
    private final ForegroundActivity foreground;

    private PermissionDispatcher(Context context) {
        this.context = context;
        this.foreground = ForegroundActivity.register(context);
    }

    public static PermissionDispatcher getInstance(Context context) {
        return new PermissionDispatcher(context);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.shouldShowRequestPermissionRationale(permission);
    }

    /** Emits true when every permission is granted (after asking for the missing ones). */
    public Observable<Boolean> request(String... permissions) {
        return requestReport(permissions).map(new Func1<PermissionsReport, Boolean>() {
            @Override
            public Boolean call(PermissionsReport report) {
                return report.isAllPermissionsGranted();
            }
        });
    }

    /** Emits one result for each permission, in the order given. */
    public Observable<PermissionResult> requestEach(String... permissions) {
        return results(permissions).flatMap(new Func1<List<PermissionResult>, Observable<PermissionResult>>() {
            @Override
            public Observable<PermissionResult> call(List<PermissionResult> results) {
                return Observable.from(results);
            }
        });
    }

    /** Emits one report over all the permissions. */
    public Observable<PermissionsReport> requestReport(String... permissions) {
        return results(permissions).map(new Func1<List<PermissionResult>, PermissionsReport>() {
            @Override
            public PermissionsReport call(List<PermissionResult> results) {
                return new PermissionsReport(results);
            }
        });
    }

    private Observable<List<PermissionResult>> results(final String... permissions) {
        return Observable.create(new Observable.OnSubscribe<List<PermissionResult>>() {
            @Override
            public void call(final Subscriber<? super List<PermissionResult>> subscriber) {
                final Set<String> declared = declaredPermissions();
                final List<String> toAsk = new ArrayList<String>();
                for (String permission : permissions) {
                    if (declared.contains(permission) && !isGranted(permission)) {
                        toAsk.add(permission);
                    }
                }
                final Activity activity = context instanceof Activity ? (Activity) context : foreground.get();
                if (toAsk.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M || activity == null || activity.isFinishing()) {
                    deliver(subscriber, permissions, declared, Collections.<String>emptySet());
                    return;
                }
                final PendingRequest request = new PendingRequest() {
                    @Override
                    void answered(Set<String> grantedNow) {
                        deliver(subscriber, permissions, declared, grantedNow);
                    }
                };
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        ask(activity, toAsk.toArray(new String[toAsk.size()]), request);
                    }
                });
            }
        });
    }

    private void deliver(Subscriber<? super List<PermissionResult>> subscriber, String[] permissions,
                         Set<String> declared, Set<String> grantedNow) {
        if (subscriber.isUnsubscribed()) {
            return;
        }
        List<PermissionResult> results = new ArrayList<PermissionResult>();
        for (String permission : permissions) {
            boolean inManifest = declared.contains(permission);
            boolean granted = inManifest && (grantedNow.contains(permission) || isGranted(permission));
            results.add(new PermissionResult(permission, granted, inManifest));
        }
        subscriber.onNext(results);
        subscriber.onCompleted();
    }

    private boolean isGranted(String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    private Set<String> declaredPermissions() {
        Set<String> declared = new HashSet<String>();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                declared.addAll(Arrays.asList(info.requestedPermissions));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // no package info: nothing is declared
        }
        return declared;
    }

    private static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    private static void ask(Activity activity, String[] permissions, PendingRequest request) {
        int requestCode;
        synchronized (pending) {
            requestCode = nextRequestCode;
            nextRequestCode = nextRequestCode % 0xff + 1;
            pending.put(requestCode, request);
        }
        Bundle arguments = new Bundle();
        arguments.putStringArray(RequestFragment.ARG_PERMISSIONS, permissions);
        arguments.putInt(RequestFragment.ARG_REQUEST_CODE, requestCode);
        RequestFragment fragment = new RequestFragment();
        fragment.setArguments(arguments);
        FragmentManager fragmentManager = activity.getFragmentManager();
        fragmentManager.beginTransaction().add(fragment, FRAGMENT_TAG + requestCode).commitAllowingStateLoss();
    }

    private abstract static class PendingRequest {
        abstract void answered(Set<String> grantedNow);
    }

    /** Headless fragment that asks for the permissions and hands the answer to its request. */
    public static class RequestFragment extends Fragment {
        static final String ARG_PERMISSIONS = "permissions";
        static final String ARG_REQUEST_CODE = "requestCode";

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            int requestCode = getArguments().getInt(ARG_REQUEST_CODE);
            if (savedInstanceState == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(getArguments().getStringArray(ARG_PERMISSIONS), requestCode);
            } else {
                // Recreated after its request's process state was lost: nobody waits for it.
                finish(requestCode, Collections.<String>emptySet());
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            Set<String> granted = new HashSet<String>();
            for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    granted.add(permissions[i]);
                }
            }
            finish(requestCode, granted);
        }

        private void finish(int requestCode, Set<String> granted) {
            PendingRequest request;
            synchronized (pending) {
                request = pending.get(requestCode);
                pending.remove(requestCode);
            }
            if (getFragmentManager() != null) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
            if (request != null) {
                request.answered(granted);
            }
        }
    }
}
