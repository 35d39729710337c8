/*
 * Edits the text of a PDF form field in an AlertDialog that holds an EditText, a single-line
 * checkbox and, for text fields only, a row of quick-insert action buttons. onCreateDialog either
 * restores its state from the Bundle that onSaveInstanceState writes, or seeds the text and
 * checkbox from the field. It then applies the length limit and line mode and builds the actions.
 * An action records its index in currentActionIndex when it runs, so onActivityResult can pass a
 * returned Intent to the matching PdfViewer handler; values that actions produce reach the shared
 * FieldValueListener, which inserts them at the caret. On OK the text and the multiline flag go to
 * the TextFinishedListener and, when the host is a TabBottomAppActivity, also go to that activity
 * as an activity result carrying the stored request code.
 */
package com.solrafen.snappii.ui.view.PDFForms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Dialog that edits the text of a PDF form field and offers quick-insert actions for text fields.
 * setField must be called before the first show, because onCreateDialog reads the field
 * unguarded when there is no saved state.
 */
public class CustomTextDialog extends DialogFragment {
    /**
     * The edited text; OK reads it, and values from the actions are inserted into it.
     */
    private EditText textView;
    private CheckBox isSingleLineCheckBox;
    private ViewGroup actionsLayout;
    /**
     * Supplies the initial value, type, length limit and multiline flag; it is also written to the
     * Bundle so a recreated dialog can read it back.
     */
    private PdfField field;
    private String parentControlId;
    private TextFinishedListener textFinishedListener;
    /**
     * Stays null unless the field is TEXT or STATIC_TEXT; the list order sets both the button
     * order and the indices kept in currentActionIndex.
     */
    private List<SetItemValueAction> actions = null;
    /**
     * -1 means no action has run yet; it is saved and restored so that a result arriving after
     * recreation still finds its action.
     */
    private int currentActionIndex = -1;
    /**
     * Passed as the request code when OK forwards the result to the host activity.
     */
    private int requestCodeForActivityResult;
    /**
     * When false the checkbox row is hidden; after recreation the value comes back from the
     * Bundle.
     */
    private boolean canChangeMultiline = true;

    /**
     * The multilineFlag argument is the inverse of the single-line checkbox.
     */
    public interface TextFinishedListener {
        void onTextFinished(String text, boolean multilineFlag);
    }

    /**
     * The checkbox listener is attached before either setChecked call below, so those calls run it
     * too, though CompoundButton only fires on a real change, which here means the box becoming
     * checked.
     */
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View rootView = inflater.inflate(R.layout.custom_text_dialog, null);
        textView = (EditText) rootView.findViewById(R.id.custom_text_dialog_text);
        actionsLayout = (ViewGroup) rootView.findViewById(R.id.custom_text_dialog_actions);
        isSingleLineCheckBox = (CheckBox) rootView.findViewById(R.id.multiline_checkbox);

        // Retaining the instance keeps the listener, actions and request code across rotation;
        // only the field and the view state also travel through the Bundle.
        setRetainInstance(true);

        isSingleLineCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking the box drops every newline, so "a\nb" becomes "ab"; unchecking it
                // leaves the text unchanged.
                if (isChecked) {
                    // current text is single-lined, remove all LFs
                    String textWithoutLFs = textView.getText().toString();
                    textWithoutLFs = textWithoutLFs.replace("\n", "");
                    textView.setText(textWithoutLFs);

                }

                // Workaround to keep the text selection
                int selectionStart = textView.getSelectionStart();
                int selectionEnd = textView.getSelectionEnd();
                applySingleLine();
                textView.setSelection(selectionStart, selectionEnd);

            }
        });

        // Restores from the keys that onSaveInstanceState wrote; field must be read first because
        // every later step reads it.
        if (savedInstanceState != null) {
            field = (PdfField) savedInstanceState.getSerializable("item-option");
            parentControlId = savedInstanceState.getString("parent-control-id", "");
            currentActionIndex = savedInstanceState.getInt("current-action-index", -1);
            String text = savedInstanceState.getString("text", "");
            // If the selection keys are missing, the caret goes to the end of the text, so for
            // "abc" both ends become 3.
            final int selectionStart = savedInstanceState.getInt("text-view-selection-start", text.length());
            final int selectionEnd = savedInstanceState.getInt("text-view-selection-end", text.length());
            textView.setText(text);
            // The selection is applied through post, so it runs on a later pass of the message
            // queue instead of during dialog creation.
            textView.post(new Runnable() {
                              @Override
                              public void run() {
                                  textView.setSelection(selectionStart, selectionEnd);
                              }
                          }
            );

            boolean multilineFlag = savedInstanceState.getBoolean("multiline_flag");
            // The saved flag means multiline, so true leaves the single-line box unchecked.
            isSingleLineCheckBox.setChecked(!multilineFlag);
            requestCodeForActivityResult = savedInstanceState.getInt("requestCode");
            canChangeMultiline = savedInstanceState.getBoolean("canchangemultiline");
        } else {
            // A null isMultiline counts as multiline here, so the box starts unchecked; only an
            // explicit false checks it.
            isSingleLineCheckBox.setChecked(!((field.isMultiline != null) ? field.isMultiline : true));
        }

        // TEXT_NUMBER fields get a numeric keyboard; other types keep the layout's input type.
        if (field.itemType == FieldType.TEXT_NUMBER) {
            textView.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        ViewGroup containerView = (ViewGroup) rootView.findViewById(R.id.multiline_container);
        containerView.setVisibility(canChangeMultiline ? View.VISIBLE : View.GONE);

        TextView singleLineTextView = ((TextView)containerView.findViewById(R.id.singleline_text_view));
        singleLineTextView.setText("Allow only single line");

        // A fresh dialog takes its text from the field; a restored one already set the saved text
        // above.
        if (savedInstanceState == null) {
            applyInitialText();
        }

        // The length filter and line mode both depend on field, and the action buttons are added
        // to actionsLayout last.
        applyMaxTextLength();
        applySingleLine();
        createActionsView();

        return new AlertDialog.Builder(getActivity())
                .setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The text is read once and sent both to the listener and, for a
                        // TabBottomAppActivity host, inside a result Intent.
                        final String resultText = textView.getText().toString();

                        if (textFinishedListener != null) {
                            textFinishedListener.onTextFinished(resultText, !isSingleLineCheckBox.isChecked());
                        }
                        dialog.dismiss();
                        // Any other host activity gets the result only through
                        // textFinishedListener.
                        if (getActivity() instanceof TabBottomAppActivity) {
                            Intent data = new Intent();
                            data.putExtra(RESULT_TEXT_KEY, resultText);
                            data.putExtra(RESULT_MULTILINE_KEY, !isSingleLineCheckBox.isChecked());
                            TabBottomAppActivity tabBottomAppActivity = (TabBottomAppActivity) getActivity();
                            // The dialog calls the activity's onActivityResult directly with the
                            // stored request code and RESULT_OK, then forceSendActivityResults
                            // pushes the result on.
                            tabBottomAppActivity.onActivityResult(getRequestCodeForActivityResult(), Activity.RESULT_OK, data);
                            tabBottomAppActivity.forceSendActivityResults();
                        }
                    }
                }).setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).setView(rootView).create();
    }

    /**
     * A null or empty value skips the post, so the caret is left at its default position.
     */
    private void applyInitialText() {
        textView.setText(field.value);
        if (StringUtils.isNotEmpty(field.value)) {
            textView.post(new Runnable() {

                @Override
                public void run() {
                    // The caret is placed after the last character, e.g. position 5 for "hello".
                    textView.setSelection(field.value.length());
                }
            });
        }
    }

    /**
     * Single-line mode applies when the field has no multiline flag, or when the flag is false and
     * the box is checked; a field whose flag is true stays multi-line whatever the box shows.
     */
    private void applySingleLine() {
        if ((field.isMultiline == null) || (!field.isMultiline && isSingleLineCheckBox.isChecked())) {
            textView.setSingleLine(true);
            // Single-line input still shows a box three lines high, and with horizontal scrolling
            // off the text wraps instead of scrolling sideways.
            textView.setLines(3);
            textView.setHorizontallyScrolling(false);
        } else {
            textView.setSingleLine(false);
        }
    }

    /**
     * setFilters replaces every earlier filter, so a maxLength of 0 or below removes any limit;
     * with 10, input past 10 characters is cut off.
     */
    private void applyMaxTextLength() {
        if (field.maxLength > 0) {
            textView.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(field.maxLength)
            });
        } else {
            textView.setFilters(new InputFilter[0]);
        }
    }

    /**
     * Writes the keys that onCreateDialog reads back; the multiline flag is stored as the inverse
     * of the checkbox, which matches the negation on restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("text", textView.getText().toString());
        outState.putSerializable("item-option", field);
        outState.putString("parent-control-id", parentControlId);
        outState.putInt("current-action-index", currentActionIndex);
        outState.putInt("text-view-selection-start", textView.getSelectionStart());
        outState.putInt("text-view-selection-end", textView.getSelectionEnd());
        outState.putBoolean("multiline_flag", !isSingleLineCheckBox.isChecked());
        outState.putInt("requestCode", getRequestCodeForActivityResult());
        outState.putBoolean("canchangemultiline", canChangeMultiline);
    }

    /**
     * Only RESULT_OK is handled. The receiver is the action picked by currentActionIndex, and each
     * action type goes to its own PdfViewer handler.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            SetItemValueAction currentAction = getCurrentAction();
            if (currentAction instanceof SetValueFromActivityAction) {
                SetValueFromActivityAction receiver = (SetValueFromActivityAction) currentAction;
                try {
                    if (receiver instanceof DrawImageAction) {
                        PdfViewer.processDrawResult(data, receiver);
                    } else if (receiver instanceof SetBarCodeValueAction) {
                        PdfViewer.processBarCodeScan(getActivity(), getParentControlId(), data, receiver);
                    } else if (receiver instanceof SetMapValueAction) {
                        PdfViewer.processMapResult(data, receiver);
                    } else if (receiver instanceof SetPhotoValueAction) {
                        // A photo result is read from the action's own result file, not from the
                        // Intent.
                        PdfViewer.processPhotoResult(getParentControlId(), ((SetPhotoValueAction) receiver).getResultFile().getPath(), receiver);
                    } else if (receiver instanceof ChooseImageFromLibraryAction) {
                        PdfViewer.processChooseFromLibraryResult(getActivity(), getParentControlId(), data, receiver);
                    }
                } catch (IOException e) {
                    // An IOException is only logged and the dialog stays open.
                    Log.e(PdfViewer.TAG, "", e);
                }
            }
        }
    }

    /**
     * Returns null unless currentActionIndex is above 0 and below the list size.
     */
    private SetItemValueAction getCurrentAction() {
        return (currentActionIndex > 0 && currentActionIndex < actions.size()) ? actions.get(currentActionIndex) : null;
    }

    /**
     * Other field types get no buttons, and actions stays null for them.
     */
    private void createActionsView() {
        if (field.itemType == FieldType.TEXT || field.itemType == FieldType.STATIC_TEXT) {

            actions = new ArrayList<>();
            actions.add(new SetDateTimeValueAction(getActivity(), "Date and Time", field, true, true));
            actions.add(new SetDateTimeValueAction(getActivity(), "Date", field, true, false));
            actions.add(new SetDateTimeValueAction(getActivity(), "Time", field, false, true));

            actions.add(new SetPhotoValueAction(getActivity(), "", "Photo link", field, SetPhotoValueAction.LINK_TYPE));
            actions.add(new ChooseImageFromLibraryAction(getActivity(), "", "Image link", field, ChooseImageFromLibraryAction.LINK_TYPE));
            actions.add(new DrawImageAction(getActivity(), "", "Signature or Drawing link", field, DrawImageAction.LINK_TYPE));

            actions.add(new SetBarCodeValueAction(getActivity(), "", "Bar/Qr image link", field, SetBarCodeValueAction.LINK_TYPE));
            actions.add(new SetBarCodeValueAction(getActivity(), "", "Bar/Qr value", field, SetBarCodeValueAction.DATA_TYPE));

            actions.add(new SetMapValueAction(getActivity(), "", "Map image link", field, SetMapValueAction.MAP_IMAGE_LINK));
            actions.add(new SetMapValueAction(getActivity(), "", "Coordinates", field, SetMapValueAction.MAP_COORDINATES));
            actions.add(new SetMapValueAction(getActivity(), "", "Address", field, SetMapValueAction.MAP_ADDRESS));

            // Actions that start activities get a starter built from this fragment; each action
            // also records its own index when it runs.
            for (SetItemValueAction action : actions) {
                SetValueFromActivityAction.ActivityStarter activityStarter = SetValueFromActivityAction.activityStarter(this);
                if (action instanceof SetValueFromActivityAction) {
                    ((SetValueFromActivityAction) action).setActivityStarter(activityStarter);
                }
                action.setListener(new MenuAction.RunActionListener() {
                    @Override
                    public void onRun(MenuAction action) {
                        currentActionIndex = actions.indexOf(action);
                    }
                });
            }

            // One listener serves every action. A null value counts as empty; with the caret at
            // the end the value is appended after a space, otherwise it replaces the selection.
            // For "abc" with the caret at 3, "x" gives "abc x"; with the caret at 1 it gives
            // "axbc".
            SetItemValueAction.FieldValueListener listener = new SetItemValueAction.FieldValueListener() {
                @Override
                public void setFieldValue(PdfField field, String value) {
                    if (textView != null) {
                        if (value == null) {
                            value = "";
                        }
                        Editable text = textView.getText();
                        final int selectionStart = textView.getSelectionStart();
                        final int selectionEnd = textView.getSelectionEnd();
                        if (selectionStart == text.length()) {
                            if (text.length() > 0) {
                                text.append(" ");
                            }
                            text.append(value);
                        } else {
                            text.replace(selectionStart, selectionEnd, value);
                        }
                        textView.setText(text.toString());
                        // note: text view rebuild spannable from string
                        // so current Editable becomes invalid.
                        textView.setSelection(selectionStart);
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        // The soft keyboard is forced open so typing can continue after the
                        // insert.
                        imm.showSoftInput(textView,InputMethodManager.SHOW_FORCED);
                    }
                }
            };



            // The selectable background is looked up once and shared by every button.
            int backgroundId = ViewUtils.getSelectableBackgroundResId(getActivity());

            for (SetItemValueAction action : actions) {
                action.setFieldValueListener(listener);
                Button actionButton = new Button(getActivity());
                // The icon is tinted on its own mutated copy, so the shared drawable stays as it is.
                Drawable drawable = DrawableCompat.wrap(getResources().getDrawable(action.getIcon()).mutate());
                DrawableCompat.setTint(drawable, Color.BLACK);
                int buttonPadding = getResources().getDimensionPixelSize(R.dimen.pdf_action_button_padding);
                actionButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
                actionButton.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                // The button label comes from the action's toString.
                actionButton.setText(action.toString());
                actionButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                actionButton.setBackgroundResource(backgroundId);
                // The click handler gets its action back from the tag and runs it.
                actionButton.setTag(action);
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SetItemValueAction action = (SetItemValueAction) v.getTag();
                        action.run();
                    }
                });
                // Each button takes its content width and the full height of the actions row.
                actionsLayout.addView(actionButton, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }

        }
    }

    public void setField(PdfField field) {
        this.field = field;
    }

    public String getParentControlId() {
        return parentControlId;
    }

    public void setParentControlId(String parentControlId) {
        this.parentControlId = parentControlId;
    }

    public void setCanChangeMultiline(boolean canChangeMultiline) {
        this.canChangeMultiline = canChangeMultiline;
    }

    public int getRequestCodeForActivityResult() {
        return requestCodeForActivityResult;
    }

    public void setRequestCodeForActivityResult(int requestCodeForActivityResult) {
        this.requestCodeForActivityResult = requestCodeForActivityResult;
    }

    /**
     * Intent extra keys for the text and the multiline flag that OK sends to a
     * TabBottomAppActivity host.
     */
    public static final String RESULT_TEXT_KEY = "com.solrafen.snappii.ui.view.PDFForms.CustomTextDialog.RESULT_TEXT_KEY";

    public static final String RESULT_MULTILINE_KEY = "com.solrafen.snappii.ui.view.PDFForms.CustomTextDialog.RESULT_MULTILINE_KEY";
}
