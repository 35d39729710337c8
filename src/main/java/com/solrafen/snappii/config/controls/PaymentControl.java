/*
 * Reads payment settings from a control's JSON. These are whether the parent form is submitted,
 * the payment source type and, for any source other than "shoppingCart", the ids of the controls
 * giving item id, total amount and description. setDefaultForm switches the form overrides: when
 * true, submit and clear buttons and messages are forced on, labels and messages use localized
 * payment strings, and the form closes after submit. Otherwise each override defers to
 * UniversalFormControl. clearUserCards issues a removal on data source -5 unless this is the
 * default form.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;
import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.query.RemoveDataQuery;
import com.solrafen.snappii.utils.Utils;

public class PaymentControl extends UniversalFormControl {
    /**
     * JSON keys read by parseFromJson.
     */
    private final String SUBMIT_PARENT_FORM = "submitParentForm";
    private final String ITEM_ID_CONTROL = "itemIdCtrlId";
    private final String TOTAL_AMOUNT_CONTROL = "totalAmountCtrlId";
    private final String ITEM_DESC_CONTROL = "descriptionControlId";

    /**
     * Stays false when the key is missing; only the integer 1 makes it true.
     */
    private boolean submitParentForm = false;

    private String paymentSourceType;
    /**
     * Stay empty when the key is absent or the source type is "shoppingCart".
     */
    private String itemIdControl = "";
    private String totalAmountControl = "";
    private String descriptionControl = "";

    /**
     * Never read from JSON; only setDefaultForm changes it.
     */
    private boolean defaultForm = false;

    /**
     * Calls the implicit no-arg superclass constructor, so no button is attached.
     */
    public PaymentControl(JsonObject ctrlObj) {
        parseFromJson(ctrlObj);
    }

    public PaymentControl(SnappiiButton button, JsonObject ctrlObj) {
        super(button);
        parseFromJson(ctrlObj);
    }

    private void parseFromJson(JsonObject ctrlObj) {
        if (ctrlObj.has(SUBMIT_PARENT_FORM)) {
            submitParentForm = ctrlObj.get(SUBMIT_PARENT_FORM).getAsInt() == 1;
        }
        paymentSourceType = PaymentSource.parseFromJson(ctrlObj);
        // Uses equals on the parsed value, so PaymentSource.parseFromJson must not return null
        // here.
        if (!paymentSourceType.equals("shoppingCart")) {
            if(ctrlObj.has(ITEM_ID_CONTROL)) {
                itemIdControl = ctrlObj.get(ITEM_ID_CONTROL).getAsString();
            }
            if(ctrlObj.has(TOTAL_AMOUNT_CONTROL)) {
                totalAmountControl = ctrlObj.get(TOTAL_AMOUNT_CONTROL).getAsString();
            }
            if(ctrlObj.has(ITEM_DESC_CONTROL)) {
                descriptionControl = ctrlObj.get(ITEM_DESC_CONTROL).getAsString();
            }
        }
    }

    public String getPaymentSourceType() {
        return paymentSourceType;
    }

    public String getItemIdField() {
        return itemIdControl;
    }

    public String getTotalAmountField() {
        return totalAmountControl;
    }

    public String getDescriptionField() {
        return descriptionControl;
    }

    public boolean isSubmitParentForm() {
        return submitParentForm;
    }

    public void clearUserCards() {
        // Does nothing for the default form. Otherwise it does nothing when config has no data
        // source -5.
        if (!isDefaultForm()) {
            DataSource userCardsDS = SnappiiApplication.getConfig().getDataSourceById(-5);
            if (userCardsDS != null) {
                // The query sets only the data source id and adds no conditions before it is
                // passed to remove.
                RemoveDataQuery removeQuery = new RemoveDataQuery();
                removeQuery.setDataSourceId(userCardsDS.getId());
                DataSourceManager.getInstance().remove(removeQuery, null);
            }
        }
    }

    public boolean isDefaultForm() {
        return defaultForm;
    }

    public void setDefaultForm(boolean defaultForm) {
        this.defaultForm = defaultForm;
    }

    @Override
    public boolean isShowSubmitButton() {
        // The default form always shows the submit button, whatever the superclass setting.
        return isDefaultForm() || super.isShowSubmitButton();
    }

    @Override
    public boolean isShowClearButton() {
        return isDefaultForm() || super.isShowClearButton();
    }

    @Override
    public String getSubmitButtonLabel() {
        if (isDefaultForm()) {
            // Looks up a localized string by key, with the bundled R.string resource as the other
            // source.
            return Utils.getLocalString(SnappiiApplication.getContext(), "paymentButtonLabel", R.string.paymentButtonLabel);
        } else {
            return super.getSubmitButtonLabel();
        }
    }

    @Override
    public String getSuccessfulSubmitMessage() {
        if (isDefaultForm()) {
            return Utils.getLocalString(SnappiiApplication.getContext(), "paymentSuccessful", R.string.paymentSuccessful);
        } else {
            return super.getSuccessfulSubmitMessage();
        }
    }

    @Override
    public UniversalForm.ActionAfterSubmit getActionAfterSubmit() {
        if (isDefaultForm()) {
            return UniversalForm.ActionAfterSubmit.CLOSE;
        } else {
            return super.getActionAfterSubmit();
        }
    }

    @Override
    public boolean isShowMessages() {
        return isDefaultForm() || super.isShowMessages();
    }

    @Override
    public String getSubmitStartedMessage() {
        if (isDefaultForm()) {
            // Uses the overload with a literal default text instead of a resource id.
            return Utils.getLocalString("paymentProcessingMessage", "Payment processing...");
        } else {
            return super.getSubmitStartedMessage();
        }
    }
}
