/*
 * Shows the given actions as a list dialog, each row showing the action's toString text and its
 * icon on the left. Tapping a row dismisses the dialog and hands that action to the listener;
 * Cancel only dismisses. The listener is read at tap time, so it may be set after show().
 */
package com.solrafen.snappii.ui.view.PDFForms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solrafen.snappii.utils.Utils;

import java.util.List;

/**
 * A list of actions to pick one from; the picked action goes to the listener.
 */
public class MenuDialog<T extends MenuAction> {

    public interface ActionSelectedListener<T> {
        void onActionSelected(T menuAction);
    }

    private final Context context;
    private final List<T> actions;
    private ActionSelectedListener<T> actionSelectListener;

    public MenuDialog(Context context, List<T> actions) {
        this.context = context;
        this.actions = actions;
    }

    public void setActionSelectListener(ActionSelectedListener<T> actionSelectListener) {
        this.actionSelectListener = actionSelectListener;
    }

    public AlertDialog show() {
        // ArrayAdapter fills text1 with each item's toString, which for a MenuAction is its title.
        final ArrayAdapter<T> adapter = new ArrayAdapter<T>(context, android.R.layout.select_dialog_item, android.R.id.text1, actions) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView text = (TextView) view.findViewById(android.R.id.text1);
                // Set on every call, even when the icon is 0 (no drawable), because a reused
                // convertView may still carry another row's icon.
                int icon = getItem(position).getIcon();
                text.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
                // 8 dp in pixels: at density 2.0 this is 16 px.
                text.setCompoundDrawablePadding((int) (8 * context.getResources().getDisplayMetrics().density));
                return view;
            }
        };
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismissed before the listener runs, so the listener can open another
                        // dialog at once.
                        dialog.dismiss();
                        if (actionSelectListener != null) {
                            // which is the adapter position, so getItem gives the tapped action.
                            actionSelectListener.onActionSelected(adapter.getItem(which));
                        }
                    }
                })
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        dialog.show();
        // Returned already shown, so the caller can dismiss it.
        return dialog;
    }
}
