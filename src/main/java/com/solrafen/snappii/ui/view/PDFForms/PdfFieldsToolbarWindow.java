/*
 * A pop-up holding a horizontally scrolling row of buttons, one per action, rebuilt on each
 * setActions call. Tapping a button dismisses the window and then runs the action, which tells the
 * action's listener. The window sizes itself to its content; callers show it with the PopupWindow
 * methods.
 */
package com.solrafen.snappii.ui.view.PDFForms;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.util.List;

/**
 * A pop-up row of actions (the kinds of field the user can add where they tapped). Tapping one
 * closes the window and runs it.
 */
public class PdfFieldsToolbarWindow extends PopupWindow {

    private final Context context;
    private final LinearLayout actionsLayout;

    public PdfFieldsToolbarWindow(Context context) {
        super(context);
        this.context = context;
        HorizontalScrollView scrollView = new HorizontalScrollView(context);
        actionsLayout = new LinearLayout(context);
        actionsLayout.setOrientation(LinearLayout.HORIZONTAL);
        scrollView.addView(actionsLayout);
        setContentView(scrollView);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setActions(List<MenuAction> actions) {
        // Old buttons are removed, so each call replaces the row instead of adding to it.
        actionsLayout.removeAllViews();
        for (final MenuAction action : actions) {
            Button button = new Button(context);
            button.setText(action.getTitle());
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            button.setGravity(Gravity.CENTER);
            // An icon of 0 means none; any other icon is drawn above the title.
            if (action.getIcon() != 0) {
                button.setCompoundDrawablesWithIntrinsicBounds(0, action.getIcon(), 0, 0);
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The window is gone before the action runs, so the action can open a dialog
                    // or another window.
                    dismiss();
                    action.run();
                }
            });
            actionsLayout.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
