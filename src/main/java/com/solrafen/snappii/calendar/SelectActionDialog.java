/*
 * Shows Edit and Delete buttons for a calendar item and reports the choice to an
 * OnActionSelectListener. The Builder carries the button texts and availability flags into
 * create(), which inflates the layout and wires both buttons. A button appears only when it is
 * both available (set by the Builder) and visible (set on the dialog). show() displays the dialog
 * only when both buttons would appear; otherwise it calls the listener at once. The listener must
 * be set through addSelectActionEvent before show() or a click.
 */
package com.solrafen.snappii.calendar;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;

public class SelectActionDialog extends AlertDialog implements View.OnClickListener{
    /**
     * Availability can be set only through the Builder at create time, while visibility can be
     * changed later; both must be true.
     */
    private boolean isEditAvailable = true;
    private boolean isDeleteAvailable = true;
    private boolean isEditVisible = true;
    private boolean isDeleteVisible = true;

    private String editText;
    private String deleteText;

    private CalendarListeners.OnActionSelectListener onActionSelectListener;

    private SelectActionDialog(Context context){
        super(context);
    }

    /**
     * Runs once from create(), after the texts and flags are copied, so later setEditVisible or
     * setDeleteVisible calls change only show()'s decision, not these buttons.
     */
    private void init(){
        View view = getLayoutInflater().inflate(R.layout.select_action_dialog, null, false);
        setView(view);
        Button editButton = (Button)view.findViewById(R.id.edit_action_button);
        editButton.setText(editText);
        editButton.setOnClickListener(this);
        editButton.setVisibility(getEditVisible() ? View.VISIBLE:View.GONE);
        Button deleteButton = (Button)view.findViewById(R.id.delete_action_button);
        deleteButton.setText(deleteText);
        deleteButton.setOnClickListener(this);
        deleteButton.setVisibility(getDeleteVisible() ? View.VISIBLE:View.GONE);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The dialog is dismissed before the callback runs.
        cancel();
        if(id == R.id.edit_action_button){
            onActionSelectListener.onEditSelected();
        }else{
            onActionSelectListener.onDeleteSelected();
        }
    }

    public void addSelectActionEvent(CalendarListeners.OnActionSelectListener listener){
        onActionSelectListener = listener;
    }

    private void setEditAvailable(boolean isEditAvailable) {
        this.isEditAvailable = isEditAvailable;
    }

    private void setDeleteAvailable(boolean isDeleteAvailable) {
        this.isDeleteAvailable = isDeleteAvailable;
    }

    public void setEditVisible(boolean isEditVisible) {
        this.isEditVisible = isEditVisible;
    }

    public void setDeleteVisible(boolean isDeleteVisible) {
        this.isDeleteVisible = isDeleteVisible;
    }

    private boolean getEditVisible() {
        return isEditVisible && isEditAvailable;
    }

    private boolean getDeleteVisible() {
        return isDeleteVisible && isDeleteAvailable;
    }

    @Override
    public void show() {
        // For example, with edit unavailable, getEditVisible() is false and show() calls
        // onDeleteSelected without opening the dialog. With both hidden, the first else-if also
        // picks delete.
        if(getEditVisible() && getDeleteVisible()){
            super.show();
        }else if(!getEditVisible()){
            onActionSelectListener.onDeleteSelected();
        }else if(!getDeleteVisible()){
            onActionSelectListener.onEditSelected();
        }
    }

    public static class Builder extends AlertDialog.Builder {
        /**
         * These defaults apply until setEditText or setDeleteText is called.
         */
        private String editText = "Edit";
        private String deleteText = "Delete";
        private boolean isEditAvailable = true;
        private boolean isDeleteAvailable = true;

        public Builder(Context context){
            super(context);
        }

        public Builder setEditText(String editText) {
            this.editText = editText;
            return this;
        }

        public String getEditText() {
            return editText;
        }

        public Builder setDeleteText(String deleteText) {
            this.deleteText = deleteText;
            return this;
        }

        public String getDeleteText() {
            return deleteText;
        }

        public Builder setEditAvailable(boolean editAvailable) {
            isEditAvailable = editAvailable;
            return this;
        }

        public boolean getEditAvailable() {
            return isEditAvailable;
        }

        public Builder setDeleteAvailable(boolean deleteAvailable) {
            isDeleteAvailable = deleteAvailable;
            return this;
        }

        public boolean getDeleteAvailable() {
            return isDeleteAvailable;
        }

        @Override
        public SelectActionDialog create() {
            // Only the two texts and the two availability flags are copied; the dialog's view is
            // set in init.
            SelectActionDialog dialog = new SelectActionDialog(getContext());
            dialog.editText = getEditText();
            dialog.deleteText = getDeleteText();
            // The back key closes the dialog without calling the listener.
            dialog.setCancelable(true);
            dialog.setEditAvailable(getEditAvailable());
            dialog.setDeleteAvailable(getDeleteAvailable());
            dialog.init();
            return dialog;
        }
    }
}
