package com.solrafen.snappii.ui.applayouts;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;

/**
 * The parts of the main layout (R.layout.app_activity_layout): its toolbar and the container
 * (R.id.main_content) the screens are shown in. A layout without a toolbar gets one above it.
 */
public class RootViewHolderImpl {
    private final View rootView;
    private final Toolbar toolbar;
    private final ViewGroup contentView;

    public RootViewHolderImpl(View view) {
        contentView = findContent(view);
        Toolbar found = findToolbar(view);
        if (found == null && view.getParent() != null) {
            found = findToolbar(view.getRootView());
        }
        if (found != null) {
            toolbar = found;
            rootView = view;
        } else {
            toolbar = new Toolbar(view.getContext());
            rootView = addToolbar(view, toolbar);
        }
    }

    /**
     * The view to show: the given one, or the one that puts a created toolbar above it.
     */
    public View getRootView() {
        return rootView;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public ViewGroup getContentView() {
        return contentView;
    }

    private static ViewGroup findContent(View view) {
        if (view.getId() == R.id.main_content && view instanceof ViewGroup) {
            return (ViewGroup) view;
        }
        View content = view.findViewById(R.id.main_content);
        if (content instanceof ViewGroup) {
            return (ViewGroup) content;
        }
        if (view instanceof ViewGroup) {
            if (view.getId() == View.NO_ID) {
                view.setId(R.id.main_content);
            }
            return (ViewGroup) view;
        }
        throw new IllegalArgumentException("The main layout has no container for the screens");
    }

    private static Toolbar findToolbar(View view) {
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Toolbar toolbar = findToolbar(group.getChildAt(i));
                if (toolbar != null) {
                    return toolbar;
                }
            }
        }
        return null;
    }

    /**
     * Puts the toolbar above the view in a vertical layout, which takes the view's place when the
     * view is already shown.
     */
    private static View addToolbar(View view, Toolbar toolbar) {
        LinearLayout column = new LinearLayout(view.getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        ViewGroup parent = (ViewGroup) view.getParent();
        ViewGroup.LayoutParams params = view.getLayoutParams();
        int index = -1;
        if (parent != null) {
            index = parent.indexOfChild(view);
            parent.removeView(view);
        }
        column.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        column.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        if (parent != null) {
            parent.addView(column, index, params != null ? params
                    : new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return column;
    }
}
