/*
 * Sends the card held by a card form to the backend's card commands and builds the saved-cards row
 * from the reply. The constructor reads the card from the form once, into a StripeCard. A
 * subclass's sendCardToStripe, called from run, picks the add or the edit command. Both commands
 * validate first, build a request with the same address fields and pass the reply to handleReply.
 * handleReply and fail share the result field, and handleReply updates the StripeCard's id, brand
 * and last four digits, so getDatasourceValues must run after the command to see the stored id and
 * the masked number.
 */
package com.solrafen.snappii.submit.tasks;

import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FieldId;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.BooleanInput;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.SyncCallResult;
import com.solrafen.snappii.network.commands.EditCardCommand;
import com.solrafen.snappii.network.commands.SaveCardCommand;
import com.solrafen.snappii.payments.util.CreditCardValidator;
import com.solrafen.snappii.ui.activities.ActionResult;
import com.solrafen.snappii.ui.view.SharedReport;
import com.solrafen.snappii.values.SAddressInputValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import org.json.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Base of the card actions: the card of a card form goes to the backend's card commands (which
 * stand for Stripe; no card is charged), then the subclass writes the card row to the saved-cards
 * data source (-5). The card is read from the form's values by the card fields' ids ("Number",
 * "ExpMonth", "ExpYear", "CvcCode", "CardholderName"), the billing address value, the yes/no
 * "remember card" input, and the "StripeId" of the row the form was opened from.
 */
public abstract class SendToStripeTask extends FormPrepareTask {
    private static final String TAG = SendToStripeTask.class.getSimpleName();
    /**
     * Data source id of the saved cards; StripeCard also uses it to map each text field of the
     * form to its card field id.
     */
    static final int CARDS_DATA_SOURCE_ID = -5;

    protected final Config config;
    protected final FormAction formAction;
    protected final SFormValue formValue;
    protected final StripeCard stripeCard;
    /**
     * Stays null until a command's reply or a failed validation sets it.
     */
    private ActionResult result;

    SendToStripeTask(Config config, FormAction formAction, SFormValue formValue) {
        super(formValue, null);
        this.config = config;
        this.formAction = formAction;
        this.formValue = formValue;
        // Read once here; the commands later overwrite only its id, brand and last four digits.
        this.stripeCard = new StripeCard(config, formValue);
    }

    /** Sends the card to the card commands as needed, then writes the row and the action result. */
    abstract void sendCardToStripe();

    @Override
    public void run() {
        sendCardToStripe();
    }

    @Override
    public boolean hasReports() {
        return false;
    }

    @Override
    public List<SharedReport> getReports() {
        return Collections.emptyList();
    }

    /** The result of the card command that ran, or null when none ran. */
    ActionResult getResult() {
        return result;
    }

    /**
     * The row of the saved-cards data source: the form's fields, the user, the card's brand and its
     * stored id. A card stored with the payment service keeps only its last four digits and no CVC.
     */
    Map<String, String> getDatasourceValues() {
        Map<String, String> values = DataSourceUtils.getDatasourceValuesWithUserId(CARDS_DATA_SOURCE_ID, formValue.getValues());
        values.put("StripeId", stripeCard.getCardId());
        values.put("Brand", stripeCard.getBrand());
        // A non-empty id means the card is stored with the service, so the row keeps only a mask:
        // for "4242 4242 4242 4242" Number becomes "**** 4242" and CvcCode is blanked. With an
        // empty id, the typed number and CVC stay as entered.
        if (!stripeCard.getCardId().isEmpty()) {
            values.put("Number", "**** " + stripeCard.getLast4());
            values.put("CvcCode", "");
        }
        return values;
    }

    /** Stores the card with the payment service (saveCard); on success the card has its id. */
    void performAddCardCommand(boolean liveMode) {
        CreditCardValidator validator = new CreditCardValidator();
        String number = stripeCard.getNumber();
        // The checks run in the order number, expiry, CVC; the first failure sets the failed
        // result, and no request is sent.
        if (!validator.isValidNumber(number)) {
            fail("Invalid card number");
            return;
        }
        if (!validator.isValidExpiryDate(stripeCard.getExpMonth(), stripeCard.getExpYear())) {
            fail("Invalid expiration date");
            return;
        }
        // The CVC check takes the number as typed, with any separators still in it.
        if (!validator.isValidCvc(stripeCard.getCvc(), number)) {
            fail("Invalid security code");
            return;
        }
        SAddressInputValue.Address address = stripeCard.getAddress();
        // The number goes out with spaces and dashes removed, so "4242 4242-4242 4242" becomes
        // "4242424242424242". The address setters are added only when the form has an address
        // value.
        SaveCardCommand.SaveCardCommandBuilder builder = new SaveCardCommand.SaveCardCommandBuilder(appDbId(), userId())
                .setNumber(number.replaceAll("[ -]", ""))
                .setCvc(stripeCard.getCvc())
                .setExpirationMonth(stripeCard.getExpMonth())
                .setExpirationYear(stripeCard.getExpYear())
                .setCardholderName(stripeCard.getCardholderName())
                .setUseLiveMode(liveMode);
        if (address != null) {
            builder.setAddressLine1(address.getLine1()).setAddressLine2(address.getLine2())
                    .setAddressCity(address.getCity()).setAddressState(address.getState())
                    .setAddressZip(address.getZip()).setAddressCountry(address.getCountry());
        }
        // Any exception from the request or from reading the reply ends as the failed result "Add
        // card error". A reply without a "result" object is one such case.
        try {
            handleReply(NewSnappiiRequestor.getSharedInstance().saveCard(builder.build(), null));
        } catch (Exception e) {
            Log.e(TAG, "saveCard failed", e);
            fail("Add card error");
        }
    }

    /** Changes the stored card's expiry, cardholder and address (editCard). */
    void performEditCardCommand(boolean liveMode) {
        // Only the expiry is checked, because the edit sends no number or CVC and names the card
        // by its stored id.
        if (!new CreditCardValidator().isValidExpiryDate(stripeCard.getExpMonth(), stripeCard.getExpYear())) {
            fail("Invalid expiration date");
            return;
        }
        SAddressInputValue.Address address = stripeCard.getAddress();
        EditCardCommand.EditCardCommandBuilder builder = new EditCardCommand.EditCardCommandBuilder(appDbId(), userId())
                .setStripeCardId(stripeCard.getCardId())
                .setExpirationMonth(stripeCard.getExpMonth())
                .setExpirationYear(stripeCard.getExpYear())
                .setCardholderName(stripeCard.getCardholderName())
                .setUseLiveMode(liveMode);
        if (address != null) {
            builder.setAddressLine1(address.getLine1()).setAddressLine2(address.getLine2())
                    .setAddressCity(address.getCity()).setAddressState(address.getState())
                    .setAddressZip(address.getZip()).setAddressCountry(address.getCountry());
        }
        // Any exception from the request or from reading the reply ends as the failed result "Edit
        // card error".
        try {
            handleReply(NewSnappiiRequestor.getSharedInstance().editCard(builder.build(), null));
        } catch (Exception e) {
            Log.e(TAG, "editCard failed", e);
            fail("Edit card error");
        }
    }

    /** Reads {"result":{"value":"Success","card":{"id","brand","last4",...}}} or fails. */
    private void handleReply(SyncCallResult reply) throws Exception {
        // A missing reply, an error reply or a reply without a body fails with the server's error
        // text when there is one, else with "Card error".
        if (reply == null || reply.hasError() || reply.validResponse == null) {
            fail(reply != null && reply.errorMessage != null ? reply.errorMessage : "Card error");
            return;
        }
        JSONObject resultJson = new JSONObject(reply.validResponse).getJSONObject("result");
        // A "value" other than "Success" becomes the failure text, so "value":"Declined" fails
        // with "Declined". A reply with no "value" key fails with "Card error".
        if (!"Success".equals(resultJson.optString("value"))) {
            fail(resultJson.optString("value", "Card error"));
            return;
        }
        JSONObject card = resultJson.optJSONObject("card");
        if (card != null) {
            // Each key missing from the card keeps the value held before. A reply without "last4"
            // therefore keeps the digits taken from the typed number.
            stripeCard.cardId = card.optString("id", stripeCard.cardId);
            stripeCard.brand = card.optString("brand", stripeCard.brand);
            stripeCard.last4 = card.optString("last4", stripeCard.getLast4());
        }
        result = new ActionResult(formAction.getActionType(), formAction.getResponseType(), true, "Success");
    }

    private void fail(String message) {
        result = new ActionResult(formAction.getActionType(), formAction.getResponseType(), false, message);
        // Marks the task as not finished successfully and passes the same failure result on
        // through setActionResult.
        setSuccessfullyFinished(false);
        setActionResult(result);
    }

    private String appDbId() {
        return String.valueOf(config.getAppDbId());
    }

    private static String userId() {
        return String.valueOf(SnappiiApplication.getInstance().getUserInfo().getID());
    }

    /** The card the form holds. */
    static class StripeCard {
        /**
         * Empty means the card is not stored with the payment service. The constructor takes the
         * id of the row the form was opened from, and a successful reply replaces it.
         */
        private String cardId = "";
        private boolean rememberCard;
        private String number;
        private String expMonth;
        private String expYear;
        private String cvc;
        private String cardholderName;
        private SAddressInputValue.Address address;
        private String brand;
        private String last4;

        StripeCard(Config config, SFormValue formValue) {
            for (SValue value : formValue.getValues()) {
                Control control = config.getControlById(value.getControlId());
                // Address values are picked by their value type before the control is looked at;
                // all other values are sorted by their control.
                if (value instanceof SAddressInputValue) {
                    address = ((SAddressInputValue) value).getAddress();
                } else if (control instanceof BooleanInput) {
                    // True only when the text equals the input's yes value. With several yes/no
                    // inputs, the last one in the form's values decides.
                    rememberCard = ((BooleanInput) control).getYesValue().equals(value.getTextValue());
                } else if (control instanceof TextInput) {
                    FieldId fieldId = ((TextInput) control).getFieldId();
                    // The id the field has for the saved-cards data source. A field with none
                    // matches no card field and is skipped.
                    String id = fieldId != null ? fieldId.getId(CARDS_DATA_SOURCE_ID) : null;
                    // An empty value is kept as null, not as an empty string.
                    String text = value.isEmpty() ? null : value.getTextValue();
                    if ("Number".equals(id)) {
                        number = text;
                    } else if ("ExpMonth".equals(id)) {
                        expMonth = text;
                    } else if ("ExpYear".equals(id)) {
                        expYear = text;
                    } else if ("CvcCode".equals(id)) {
                        cvc = text;
                    } else if ("CardholderName".equals(id)) {
                        cardholderName = text;
                    }
                }
            }
            DatasourceItem item = formValue.getDatasourceItem();
            if (item != null && item.getRawValues() != null && item.getRawValues().get("StripeId") != null) {
                cardId = item.getRawValues().get("StripeId");
            }
            // The brand is derived from the typed number once here; a successful reply may replace
            // it.
            brand = new CreditCardValidator().getType(number);
        }

        String getCardId() {
            return cardId;
        }

        boolean isRememberCard() {
            return rememberCard;
        }

        String getNumber() {
            return number;
        }

        String getExpMonth() {
            return expMonth;
        }

        String getExpYear() {
            return expYear;
        }

        String getCvc() {
            return cvc;
        }

        String getCardholderName() {
            return cardholderName;
        }

        SAddressInputValue.Address getAddress() {
            return address;
        }

        String getBrand() {
            return brand;
        }

        String getLast4() {
            // A last4 from the reply wins. Otherwise it is the last four digits of the typed
            // number with separators dropped: "4242-4242-4242-1234" gives "1234", a number of four
            // digits or fewer is returned whole, and no number gives "".
            if (last4 != null) {
                return last4;
            }
            String digits = number == null ? "" : number.replaceAll("\\D", "");
            return digits.length() > 4 ? digits.substring(digits.length() - 4) : digits;
        }
    }
}
