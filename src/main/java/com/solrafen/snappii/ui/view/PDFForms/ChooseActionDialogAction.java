/*
 * After super.run(), running this action shows a MenuDialog built from the given actions. The
 * dialog hands the user's choice to the given listener. This action has no icon of its own (0).
 */
package com.solrafen.snappii.ui.view.PDFForms;

import android.content.Context;

import java.util.List;

/**
 * An action that offers a choice of other actions in a MenuDialog.
 */
public class ChooseActionDialogAction extends MenuAction {

    private final Context context;
    private final List<MenuAction> actions;
    private final MenuDialog.ActionSelectedListener<MenuAction> listener;

    public ChooseActionDialogAction(Context context, String title, List<MenuAction> actions,
                                    MenuDialog.ActionSelectedListener<MenuAction> listener) {
        super(title);
        this.context = context;
        this.actions = actions;
        this.listener = listener;
    }

    @Override
    public int getIcon() {
        return 0;
    }

    @Override
    public void run() {
        super.run();
        MenuDialog<MenuAction> dialog = new MenuDialog<MenuAction>(context, actions);
        dialog.setActionSelectListener(listener);
        dialog.show();
    }
}
