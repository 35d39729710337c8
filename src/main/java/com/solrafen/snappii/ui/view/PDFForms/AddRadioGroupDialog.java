/*
 * Builds a vertical form with two fields: a group field that suggests the known groups, and a
 * multi-line values field. The form sits in an AlertDialog, and OK stays disabled until the group
 * is not blank and at least one value line is not blank. OK closes the dialog, then passes the
 * trimmed group name and the values() of the text to the listener. Cancel only closes it. Call
 * setGroups before show: the suggestion adapter is built from the list held at that moment.
 */
package com.solrafen.snappii.ui.view.PDFForms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the group of new radio buttons (a new name or one of the page's groups) and their
 * values, one per line; OK gives the group and the non-blank values to the listener.
 */
public class AddRadioGroupDialog {

    public interface OnEditCompleteListener {
        void complete(String groupName, List<String> values);
    }

    private final Context context;
    /**
     * This is never null, because setGroups replaces null with an empty list, so the adapter
     * always gets a list.
     */
    private List<String> groups = new ArrayList<String>();
    private OnEditCompleteListener editCompleteListener;

    public AddRadioGroupDialog(Context context) {
        this.context = context;
    }

    public void setGroups(List<String> groups) {
        this.groups = groups != null ? groups : new ArrayList<String>();
    }

    public void setEditCompleteListener(OnEditCompleteListener editCompleteListener) {
        this.editCompleteListener = editCompleteListener;
    }

    /** The non-blank lines of the text, trimmed. */
    static List<String> values(String text) {
        List<String> values = new ArrayList<String>();
        // For example, "  a \n\n b" splits into "  a ", "" and " b". The blank line is dropped and
        // the others are trimmed, which gives [a, b]. Null text gives an empty list.
        for (String line : StringUtils.defaultString(text).split("\n")) {
            if (StringUtils.isNotBlank(line)) values.add(line.trim());
        }
        return values;
    }

    public AlertDialog show() {
        // Converts 16 dp to pixels with the screen density; at density 2.0 the padding is 32 px.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, 0);
        TextView groupTitle = new TextView(context);
        groupTitle.setText(Utils.getLocalString("pdfRadioButtonGroup", "Radio Button Group"));
        layout.addView(groupTitle);
        final AutoCompleteTextView groupName = new AutoCompleteTextView(context);
        groupName.setSingleLine(true);
        groupName.setThreshold(0);
        groupName.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, groups));
        layout.addView(groupName);
        TextView valuesTitle = new TextView(context);
        valuesTitle.setText(Utils.getLocalString("pdfRadioValues", "Values (one per line)"));
        layout.addView(valuesTitle);
        final EditText valuesText = new EditText(context);
        valuesText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        valuesText.setMinLines(3);
        layout.addView(valuesText);

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(layout)
                .setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The dialog is closed first. With no listener set, OK only closes it.
                        dialogInterface.dismiss();
                        if (editCompleteListener != null) {
                            // The values are parsed again at this point, so they match the check
                            // that enabled the button.
                            editCompleteListener.complete(groupName.getText().toString().trim(), values(valuesText.getText().toString()));
                        }
                    }
                })
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), null)
                .create();
        // One watcher serves both fields, so editing either one checks the whole form again.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // getButton returns null before the dialog is shown, hence the null check.
                Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (ok != null) {
                    ok.setEnabled(StringUtils.isNotBlank(groupName.getText()) && !values(valuesText.getText().toString()).isEmpty());
                }
            }
        };
        groupName.addTextChangedListener(watcher);
        valuesText.addTextChangedListener(watcher);
        dialog.show();
        // This must come after show, because the button does not exist before then. It starts
        // disabled because both fields start empty, and the watcher turns it on once the form is
        // valid.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        return dialog;
    }
}
