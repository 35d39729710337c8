/*
 * Edits a list of dropdown options in a plain Dialog. The user types a value, adds it as an Option
 * whose title and value are both that text, deletes rows with the button on each row, and confirms
 * with OK. An ArrayAdapter is built on the list passed in, and because ArrayAdapter works on the
 * list it is given, every add and delete changes that list directly. A DataSetObserver on the
 * adapter keeps OK enabled only while at least one option remains, and OK hands a copy of the
 * adapter's items to the OnEditCompleteListener before dismissing.
 */
package com.solrafen.snappii.ui.view.PDFForms;

import android.app.Dialog;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

class EditDropdownOptionsDialog extends Dialog {

    /**
     * Backs the adapter from onCreate on, so it holds the current rows.
     */
    private List<Option> initialOptions;

    private ListView optionsList;
    private TextView valueTitle;
    private EditText valueEdit;
    private Button addButton;
    private Button okButton;
    private Button cancelButton;

    /**
     * Optional; when it is null, OK only dismisses.
     */
    private OnEditCompleteListener editCompleteListener;

    public EditDropdownOptionsDialog(Context context, List<Option> initialOptions) {
        super(context);
        this.initialOptions = initialOptions;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dropdown_options_dialog);

        optionsList = (ListView) findViewById(R.id.options_list);

        valueTitle = (TextView) findViewById(R.id.value_text);
        valueEdit = (EditText) findViewById(R.id.value_edit);

        addButton = (Button) findViewById(R.id.add_option_button);

        okButton = (Button) findViewById(R.id.ok_button);
        cancelButton = (Button) findViewById(R.id.cancel_button);

        // The typed text becomes both title and value, and the field is cleared and refocused for
        // the next entry.
        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ArrayAdapter<Option> optionsListAdapter = (ArrayAdapter<Option>) optionsList.getAdapter();
                optionsListAdapter.add(new Option(valueEdit.getText().toString(), valueEdit.getText().toString()));
                valueEdit.setText("");
                valueEdit.requestFocus();
            }
        });

        valueEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Add is enabled only for non-blank text, so "  " disables it.
                addButton.setEnabled(StringUtils.isNotBlank(s));
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The listener receives a new list taken from the adapter, not the adapter's own
                // list.
                if (editCompleteListener != null) {
                    final List<Option> options = getOptions();
                    editCompleteListener.complete(options);
                }

                EditDropdownOptionsDialog.this.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel closes the dialog without reporting any options.
                EditDropdownOptionsDialog.this.cancel();
            }
        });

        final ArrayAdapter<Option> adapter = new OptionsListArrayAdapter(getContext(), initialOptions);
        // Both callbacks run the same check; an add from the Add button reaches onChanged, and a
        // row delete reaches onInvalidated.
        adapter.registerDataSetObserver(new DataSetObserver() {

            @Override
            public void onInvalidated() {
                super.onInvalidated();
                // Deleting the last row leaves a count of 0, which disables OK until a new option
                // is added.
                okButton.setEnabled(adapter.getCount() > 0);
            }

            @Override
            public void onChanged() {
                super.onInvalidated();
                okButton.setEnabled(adapter.getCount() > 0);
            }
        });
        optionsList.setAdapter(adapter);

        // Runs after every view has been found, because it sets the text of the title and all
        // three buttons.
        localize();
    }

    private void localize() {
        valueTitle.setText(Utils.getLocalString("valueTitle", "Value"));
        addButton.setText(Utils.getLocalString("addButton", "Add"));
        okButton.setText(Utils.getLocalString("okButton", "OK"));
        cancelButton.setText(Utils.getLocalString("cancelButton", "Cancel"));
    }

    /**
     * Copies the items in display order, so later adapter changes don't affect a list that has
     * already been returned.
     */
    private List<Option> getOptions() {
        final ArrayList<Option> result = new ArrayList<Option>();
        final ArrayAdapter<Option> optionsListAdapter = (ArrayAdapter<Option>) optionsList.getAdapter();
        for (int i = 0; i < optionsListAdapter.getCount(); ++i) {
            result.add(optionsListAdapter.getItem(i));
        }
        return result;
    }

    public void setEditCompleteListener(OnEditCompleteListener editCompleteListener) {
        this.editCompleteListener = editCompleteListener;
    }

    private static class OptionsListArrayAdapter extends ArrayAdapter<Option> {
        public OptionsListArrayAdapter(Context context, List<Option> options) {
            super(context, R.layout.dropdown_options_list_item, options);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, and a row is inflated only when there is none to reuse.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.dropdown_options_list_item, null);
            }
            final Option option = getItem(position);
            final TextView name = (TextView) convertView.findViewById(R.id.text1);
            final ImageButton deleteButton = (ImageButton) convertView.findViewById(R.id.delete_option);
            name.setText(option.title);
            // The delete listener is set again on every bind, because a recycled row may now show
            // a different option.
            deleteButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    remove(option);
                    // Invalidating after the removal runs the observer's onInvalidated, which
                    // checks the OK button's state again.
                    notifyDataSetInvalidated();
                }
            });
            return convertView;
        }
    }

    /**
     * Called once, from OK, with the final options in display order.
     */
    public interface OnEditCompleteListener {
        void complete(List<Option> options);
    }
}
