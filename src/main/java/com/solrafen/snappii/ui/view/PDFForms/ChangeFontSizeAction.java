/*
 * run shows a single-choice list of the fixed sizes, with the field's current fontSize checked.
 * Tapping a size closes the list and passes the field and that size to the listener. Cancel closes
 * it without a call.
 */
package com.solrafen.snappii.ui.view.PDFForms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.solrafen.snappii.utils.Utils;

/**
 * Lets the user pick the font size of a field of theirs.
 */
public class ChangeFontSizeAction extends ItemMenuAction {

    public interface FontChangedListener {
        void fontChanged(PdfField field, int size);
    }

    /**
     * The list shows the sizes in this order. A list position is an index into this array, so the
     * chosen index maps straight back to a size.
     */
    static final int[] SIZES = {6, 8, 10, 12, 14, 16, 18, 20, 24, 28, 32, 36};

    private final Context context;
    private final FontChangedListener listener;

    public ChangeFontSizeAction(Context context, String title, PdfField field, FontChangedListener listener) {
        super(title, field);
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getIcon() {
        return 0;
    }

    @Override
    public void run() {
        super.run();
        String[] titles = new String[SIZES.length];
        // The value -1 leaves no item checked when the field's fontSize is not in SIZES, for
        // example 11.
        int checked = -1;
        for (int i = 0; i < SIZES.length; i++) {
            titles[i] = String.valueOf(SIZES[i]);
            if (SIZES[i] == getField().fontSize) checked = i;
        }
        new AlertDialog.Builder(context)
                .setTitle(getTitle())
                .setSingleChoiceItems(titles, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // which is the tapped position, so SIZES[4] gives 14. With no listener, a
                        // tap only closes the list.
                        if (listener != null) listener.fontChanged(getField(), SIZES[which]);
                    }
                })
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), null)
                .show();
    }
}
