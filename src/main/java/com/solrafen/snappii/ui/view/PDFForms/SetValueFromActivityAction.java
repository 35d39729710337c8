package com.solrafen.snappii.ui.view.PDFForms;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

/**
 * A field action that gets its value from an activity (camera, drawing, scanner, map...). The
 * activity is started through an ActivityStarter (by default the activity of the context); the
 * result comes back to {@link #setExternalValue(Object)}.
 */
public abstract class SetValueFromActivityAction extends SetItemValueAction {

    public interface ActivityStarter {
        void startActivityForResult(Intent intent, int requestCode);
    }

    private final Context context;
    private final String parentControlId;
    private ActivityStarter activityStarter;

    public SetValueFromActivityAction(Context context, String title, PdfField field, String parentControlId) {
        super(title, field);
        this.context = context;
        this.parentControlId = parentControlId;
    }

    public static ActivityStarter activityStarter(final Activity activity) {
        return new ActivityStarter() {
            @Override
            public void startActivityForResult(Intent intent, int requestCode) {
                activity.startActivityForResult(intent, requestCode);
            }
        };
    }

    /** Starts activities from the fragment, so that the fragment gets their results. */
    public static ActivityStarter activityStarter(final Fragment fragment) {
        return new ActivityStarter() {
            @Override
            public void startActivityForResult(Intent intent, int requestCode) {
                fragment.startActivityForResult(intent, requestCode);
            }
        };
    }

    /** Takes the activity's result and sets the field from it. */
    public abstract void setExternalValue(Object value);

    /**
     * A starter set here takes the place of the one found from the context.
     */
    public void setActivityStarter(ActivityStarter activityStarter) {
        this.activityStarter = activityStarter;
    }

    public ActivityStarter getActivityStarter() {
        // The context may be wrapped (a theme wrapper, say), so base contexts are unwrapped until
        // an activity turns up. A found starter is kept; if none is found this returns null and
        // the lookup is tried again on the next call.
        if (activityStarter == null) {
            Context c = context;
            while (!(c instanceof Activity) && c instanceof ContextWrapper) {
                c = ((ContextWrapper) c).getBaseContext();
            }
            if (c instanceof Activity) {
                activityStarter = activityStarter((Activity) c);
            }
        }
        return activityStarter;
    }

    public Context getContext() {
        return context;
    }

    public String getParentControlId() {
        return parentControlId;
    }
}
