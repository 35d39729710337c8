package com.solrafen.snappii.config.controls.dynamic;

import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.AbstractListInput;
import com.solrafen.snappii.config.controls.AdvancedListControl;
import com.solrafen.snappii.config.controls.CardInput;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.config.controls.UniversalFormControl;
import com.solrafen.snappii.utils.DataSourceEnums;

import java.util.ArrayList;
import java.util.List;

/**
 * The form that adds an entry to, or edits an entry of, a saved-entries list (addresses, cards):
 * one page with the list input's child controls, submitted to the list's data source (a card
 * through the card actions).
 */
public class ListInputAddEditForm implements DynamicControl {
    private final AdvancedListControl list;
    private final AbstractListInput input;
    private final DataSourceEnums.SubmissionType submissionType;
    private final String controlId;
    private UniversalFormControl form;

    public ListInputAddEditForm(AdvancedListControl list, AbstractListInput input,
                                DataSourceEnums.SubmissionType submissionType, String controlId) {
        this.list = list;
        this.input = input;
        this.submissionType = submissionType;
        this.controlId = controlId;
    }

    @Override
    public synchronized Control getControl(Config config) {
        if (form == null) {
            UniversalFormControl newForm = new UniversalFormControl();
            newForm.setControlId(controlId);
            newForm.setTitle(input.getTitle());
            newForm.setLabel(input.getLabel());
            List<List<Control>> pages = new ArrayList<>();
            // The list is copied, so later changes to the input's list don't alter this page. The
            // controls themselves are shared.
            pages.add(new ArrayList<>(input.getControls()));
            newForm.setPages(pages);

            // A card goes through the card commands (submitAddCard / submitEditCard), which store
            // it with the payment service and then write its row without the full number and CVC.
            boolean add = submissionType == DataSourceEnums.SubmissionType.ADD;
            FormAction action = new FormAction(!(input instanceof CardInput) ? FormAction.ACTION_TYPE_DATA_SOURCE
                    : add ? FormAction.ACTION_TYPE_ADD_CARD : FormAction.ACTION_TYPE_EDIT_CARD);
            // Card and plain actions both carry the list's data source and the add or edit
            // submission type.
            action.setDataSourceId(list.getDataSourceId());
            action.setSubmissionType(submissionType);
            List<FormAction> actions = new ArrayList<>();
            actions.add(action);
            newForm.setActions(actions);
            // The single action runs only through the submit button.
            newForm.setShowSubmitButton(true);
            // A refused entry (an invalid card number) is shown as other failed actions are.
            newForm.setShowMessages(true);
            newForm.setActionAfterSubmit(UniversalForm.ActionAfterSubmit.CLOSE);
            form = newForm;
        }
        return form;
    }
}
