/*
 * Runs one queued submit task on a background thread and hands the results back on the UI thread.
 * The boolean argument of doInBackground goes to submit, which prepares any PDF, then walks the
 * task's actions in order, sends each through runAction to the handler for its type, and builds
 * each result with success or failure. Actions that are done are removed from the shared record,
 * and saveRecord then writes the record back to the outgoing queue or deletes it. Shared reports
 * go into the reports list during the background work, and onPostExecute reads that list after the
 * work ends, so it needs no locking.
 */
package com.solrafen.snappii.submit;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.LoginSignUpInput;
import com.solrafen.snappii.config.controls.PaymentControl;
import com.solrafen.snappii.config.controls.PaymentSource;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.database.DataSourceCustomCommandResult;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.JsonResponseParser;
import com.solrafen.snappii.database.orm.FormSubmitTaskHelper;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.database.query.DataSourceAddResult;
import com.solrafen.snappii.database.query.DataSourceOperationResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.RequestParams;
import com.solrafen.snappii.network.SyncCallResult;
import com.solrafen.snappii.network.commands.MakePaymentCommand;
import com.solrafen.snappii.network.commands.SaveCardCommand;
import com.solrafen.snappii.network.commands.UserLoginCommand;
import com.solrafen.snappii.network.exceptions.SnappiiApiException;
import com.solrafen.snappii.submit.tasks.FormTasks;
import com.solrafen.snappii.ui.activities.ActionResult;
import com.solrafen.snappii.ui.activities.LoginSignupActionResult;
import com.solrafen.snappii.ui.activities.ServerErrorActionResult;
import com.solrafen.snappii.ui.listeners.SharedReportListener;
import com.solrafen.snappii.ui.view.FullScreenProgressDialog;
import com.solrafen.snappii.ui.view.SharedReport;
import com.solrafen.snappii.utils.DataSourceEnums;
import com.solrafen.snappii.utils.LoginUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SCardInputValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SPdfFormValue;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the actions of a submit task in the background: data-source writes, the report e-mail
 * (submitForm), server requests, login, sign-up, saved-card and card payment actions, after turning PDF form values
 * into uploaded PDFs. Each action gives an {@link ActionResult}; the results go to
 * {@link #onFormSubmitted} on the UI thread, and shared reports to the report listener.
 * <p>
 * An action that worked leaves the task, so a retry runs only what failed; login, sign-up and
 * payment actions leave it whatever the outcome, as they are never repeated unasked. The task is
 * finished, and leaves the outgoing queue, once no action is left. Offline only plain data-source
 * actions run (the data sources queue them), and only when the execute argument allows pending
 * queries (the default).
 */
public class AsyncFormSubmit extends AsyncTask<Boolean, Void, List<ActionResult>> {

    private static final String TAG = AsyncFormSubmit.class.getSimpleName();

    private final Context context;
    private final FormSubmitTaskRecord record;
    private final boolean isQuiet;
    private final SharedReportListener reportListener;
    /**
     * Filled on the background thread by submit and submitReport, and read only in onPostExecute.
     * AsyncTask runs onPostExecute after doInBackground has returned, so the list is never used by
     * two threads at once.
     */
    private final List<SharedReport> reports = new ArrayList<>();
    /**
     * Stays null when no progress is shown: quiet mode, a context that is not an Activity, a
     * finishing Activity, or a failed show.
     */
    private FullScreenProgressDialog progressDialog;

    public AsyncFormSubmit(Context context, FormSubmitTaskRecord record, boolean isQuiet) {
        // With no listener, shared reports are still collected but are never delivered.
        this(context, record, isQuiet, null);
    }

    /**
     * @param isQuiet no progress is shown while the actions run
     */
    public AsyncFormSubmit(Context context, FormSubmitTaskRecord record, boolean isQuiet, SharedReportListener reportListener) {
        this.context = context;
        this.record = record;
        this.isQuiet = isQuiet;
        this.reportListener = reportListener;
    }

    /**
     * Called on the UI thread with the result of every action that ran.
     */
    public void onFormSubmitted(List<ActionResult> formSubmitResult) {
    }

    @Override
    protected void onPreExecute() {
        // A dialog needs a live Activity window, so the application context or a finishing
        // Activity gets no progress and the submit runs anyway.
        if (!isQuiet && context instanceof Activity && !((Activity) context).isFinishing()) {
            try {
                progressDialog = FullScreenProgressDialog.show((Activity) context);
            } catch (RuntimeException e) {
                // A failed show only loses the progress display; the actions still run.
                Log.w(TAG, "Can't show the submit progress", e);
            }
        }
    }

    @Override
    protected List<ActionResult> doInBackground(Boolean... params) {
        // Only an explicit false forbids pending data-source queries; execute(), execute((Boolean)
        // null) and execute(true) all allow them.
        boolean allowPendingDatasourceQueries = params == null || params.length == 0 || params[0] == null || params[0];
        return submit(allowPendingDatasourceQueries);
    }

    @Override
    protected void onPostExecute(List<ActionResult> results) {
        // isShowing skips a dialog that is already gone. A dismiss that throws, for example once
        // the Activity has been torn down, is only logged, so the results are still delivered.
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (RuntimeException e) {
                Log.w(TAG, "Can't hide the submit progress", e);
            }
        }
        // Reports reach the listener before onFormSubmitted runs, and an empty list is not passed
        // on at all.
        if (reportListener != null && !reports.isEmpty()) {
            reportListener.onReportsReceived(reports);
        }
        // Runs even when the list is empty, for example when the task is offline and needs a PDF.
        onFormSubmitted(results);
    }

    /**
     * Package-private and synchronous, so it runs on whatever thread calls it.
     */
    List<ActionResult> submit(boolean allowPendingDatasourceQueries) {
        List<ActionResult> results = new ArrayList<>();
        SFormValue formValue = record.getFormValue();
        // Connectivity is checked once, and every action in this pass uses that snapshot even if
        // the network changes midway.
        boolean online = Utils.isConnected();

        if (FormTasks.needPreparePdf(formValue)) {
            // This return comes before saveRecord, so neither the record nor the queue is touched.
            if (!online) {
                // The PDF is made on the server, so the task waits for a connection.
                return results;
            }
            FormTasks.PdfResult pdf = FormTasks.preparePdf(formValue);
            // When the PDF fails, no action runs and the record is saved with every action still
            // in it, so the next attempt prepares the PDF again.
            if (!pdf.isSuccess()) {
                results.add(pdf.getActionResult());
                saveRecord();
                return results;
            }
            reports.addAll(pdf.getReports());
        }

        for (FormAction action : new ArrayList<>(record.getActions().getList())) {
            boolean plainDataSourceAction = action.isDataSourceAction() && !action.isUseCommandMode();
            // Offline, only a plain data-source action runs, and only when pending queries are
            // allowed. Other actions are skipped and stay in the task with no result. Example:
            // offline with the default argument, an add-record action runs while a server action
            // and a command-mode data-source action are skipped.
            if (!online && !(plainDataSourceAction && allowPendingDatasourceQueries)) {
                continue;
            }
            ActionResult result;
            try {
                result = runAction(action, formValue);
            } catch (SnappiiApiException e) {
                Log.e(TAG, "Action " + action.getActionType() + " failed", e);
                result = new ServerErrorActionResult(e);
                result.setActionType(action.getActionType());
            } catch (Exception e) {
                Log.e(TAG, "Action " + action.getActionType() + " failed", e);
                result = failure(action, e.getMessage());
            }
            results.add(result);
            // A failed e-mail action stays in the task for a retry, while a failed payment is
            // removed like a successful one.
            if (result.isSuccess() || isInteractive(action)) {
                record.getActions().getList().remove(action);
            }
        }

        // Also reached when every action was skipped, so finished is then recomputed from an
        // unchanged list.
        saveRecord();
        return results;
    }

    private static boolean isInteractive(FormAction action) {
        String type = action.getActionType();
        return FormAction.ACTION_TYPE_LOGIN.equals(type) || FormAction.ACTION_TYPE_SIGN_UP.equals(type)
                || FormAction.ACTION_TYPE_PAYMENT.equals(type);
    }

    /**
     * A finished task leaves the outgoing queue; an unfinished one is kept with the actions left.
     */
    private void saveRecord() {
        // Finished is derived from the list on every save, so a task counts as finished only once
        // it has no actions left.
        record.setFinished(record.getActions().getList().isEmpty());
        FormSubmitTaskHelper helper = FormSubmitTaskHelper.getHelper(context);
        try {
            if (record.isFinished()) {
                helper.delete(record);
            } else {
                helper.save(record);
            }
        } catch (SQLException e) {
            Log.e(TAG, "Can't update the outgoing queue", e);
        } finally {
            helper.close();
        }
    }

    private ActionResult runAction(FormAction action, SFormValue formValue) throws Exception {
        String type = action.getActionType();
        // Checked before any type string, so a data-source action is handled here whatever its
        // type.
        if (action.isDataSourceAction()) {
            return submitToDataSource(action, formValue);
        } else if (FormAction.ACTION_TYPE_EMAIL.equals(type) || FormAction.ACTION_TYPE_NETWORK_DRIVERS.equals(type)) {
            return submitReport(action, formValue);
        } else if (FormAction.ACTION_TYPE_SERVER.equals(type)) {
            return serverRequest(action, formValue);
        } else if (FormAction.ACTION_TYPE_LOGIN.equals(type)) {
            return login(action, formValue);
        } else if (FormAction.ACTION_TYPE_SIGN_UP.equals(type)) {
            return signUp(action, formValue);
        } else if (FormAction.ACTION_TYPE_ADD_CARD.equals(type) || FormAction.ACTION_TYPE_EDIT_CARD.equals(type)) {
            return FormTasks.runCardAction(SnappiiApplication.getConfig(), action, formValue);
        } else if (FormAction.ACTION_TYPE_PAYMENT.equals(type)) {
            return makePayment(action, formValue);
        }
        // An unknown type fails, and since it is not interactive it stays in the task and is tried
        // again on every retry.
        return failure(action, "Unknown action " + type);
    }

    /**
     * Adds a record, or updates the form's record when the action updates or the form edits a
     * stored record; a command-mode action runs its command instead.
     */
    private ActionResult submitToDataSource(FormAction action, SFormValue formValue) throws Exception {
        int dataSourceId = action.getDataSourceId();
        boolean success;
        if (action.isUseCommandMode()) {
            // Form values become the command's set clause, and the where map is passed empty.
            HashMap<String, String> setClause = new HashMap<>(DataSourceUtils.getValuesForCustomCommand(formValue.getValues()));
            DataSourceCustomCommandResult result = DataSourceManager.getInstance()
                    .executeCustomCommand(action.getCommand(), dataSourceId, setClause, new HashMap<String, String>());
            if (!result.isSuccess()) {
                return failure(action, result.getErrorMessage());
            }
            return success(action, null);
        }

        Map<String, String> values = getDataSourceValues(dataSourceId, formValue);
        DatasourceItem item = formValue.getDatasourceItem();
        String primaryKey = item != null ? item.getPrimaryKey() : null;
        boolean update = action.getSubmissionType() == DataSourceEnums.SubmissionType.UPDATE
                || (formValue.getMode() == 2 && StringUtils.isNotEmpty(primaryKey));
        if (update) {
            if (StringUtils.isEmpty(primaryKey)) {
                return failure(action, Utils.getLocalString("noRecordToUpdate", "There is no record to update."));
            }
            DataSourceOperationResult result = DataSourceManager.getInstance().update(dataSourceId, primaryKey, values);
            // A null result from the data source counts as a failure.
            success = result != null && result.isSuccess();
        } else {
            DataSourceAddResult result = DataSourceManager.getInstance().add(dataSourceId, values);
            success = result != null && result.isSuccess();
        }
        return success ? success(action, null)
                : failure(action, Utils.getLocalString("formSubmissionErrorMessage", "The data could not be saved."));
    }

    /**
     * The first PDF form value whose control has a data-source action supplies all the values, and
     * later values are ignored. Without such a value, the form's values are used with the user id
     * added.
     */
    private Map<String, String> getDataSourceValues(int dataSourceId, SFormValue formValue) {
        for (SValue value : formValue.getValues()) {
            if (value instanceof SPdfFormValue) {
                Control control = SnappiiApplication.getConfig().getControlById(value.getControlId());
                if (PdfFormControl.isPdfFormControl(control)) {
                    PdfFormControl pdfControl = PdfFormControl.getPdfControl(control);
                    if (pdfControl.getDataSourceAction() != null) {
                        return DataSourceUtils.getDatasourceValuesFromPdfForm(pdfControl, (SPdfFormValue) value);
                    }
                }
            }
        }
        return DataSourceUtils.getDatasourceValuesWithUserId(dataSourceId, formValue.getValues());
    }

    /**
     * Sends the form to the server, which e-mails the report; the reports it returns go to the
     * report listener.
     */
    private ActionResult submitReport(FormAction action, SFormValue formValue) throws Exception {
        String response = NewSnappiiRequestor.getSharedInstance().submitForm(formValue.toJson().toString(),
                formValue.getControlId(), record.getUserChosenReportType(), null);
        boolean success;
        try {
            // A reply that cannot be parsed counts as a failure, just like a null one.
            success = response != null && JsonResponseParser.isResultSuccess(response);
        } catch (Exception e) {
            success = false;
        }
        if (!success) {
            // The failure message is the server's raw reply when that is not blank; otherwise it
            // is the localized text.
            return failure(action, StringUtils.defaultIfBlank(response,
                    Utils.getLocalString("formSubmissionErrorMessage", "The data could not be sent.")));
        }
        try {
            // A successful reply without parseable reports still counts as a success.
            reports.addAll(JsonResponseParser.parseShareReportResponse(response));
        } catch (Exception e) {
            Log.i(TAG, "No shared reports in the reply");
        }
        return success(action, null);
    }

    /**
     * Charges the card of the form's card input (makePayment) for the payment form's amount,
     * description and item, or for the total of the user's cart, which is emptied once paid.
     */
    private ActionResult makePayment(FormAction action, SFormValue formValue) throws Exception {
        Config config = SnappiiApplication.getConfig();
        // Assumes the form's control is a PaymentControl. Any other control throws
        // ClassCastException, which submit turns into a failure.
        PaymentControl payment = (PaymentControl) config.getControlById(formValue.getControlId());
        String userId = String.valueOf(SnappiiApplication.getInstance().getUserInfo().getID());
        MakePaymentCommand.MakePaymentCommandBuilder builder = new MakePaymentCommand.MakePaymentCommandBuilder(
                String.valueOf(config.getAppDbId()), userId)
                .setCurrency(config.getPaymentSettings().getCurrency())
                .setUseLiveMode(config.getPaymentSettings().isLiveMode());
        boolean cart = PaymentSource.SHOPPING_CART.equals(payment.getPaymentSourceType());
        BigDecimal amount;
        if (cart) {
            SelectDataQuery query = new SelectDataQuery();
            query.setDataSourceId(-2);
            query.setPageSize(1000);
            // Data source -2 is read as the cart: up to 1000 rows whose snappii_userid equals the
            // current user's id.
            query.setWhereItems(Collections.singletonList(new WhereItem(config.getDataSourceById(-2).getFieldById("snappii_userid"),
                    AdvancedSearchCondition.EQUALS, userId, "AND")));
            BigDecimal total = BigDecimal.ZERO;
            List<String> names = new ArrayList<>();
            for (DatasourceItem item : DataSourceManager.getInstance().selectSync(query).getItems()) {
                Map<String, String> row = item.getRawValues();
                String quantity = StringUtils.defaultIfBlank(row.get("quantity"), "1");
                // A blank quantity counts as 1 and a blank price as 0. Example: a row with price
                // "2.50" and quantity "3" plus a row with price "4" and no quantity gives 7.50 + 4
                // = 11.50. Text that is not a number throws NumberFormatException, which submit
                // turns into a failure.
                total = total.add(new BigDecimal(StringUtils.defaultIfBlank(row.get("price"), "0")).multiply(new BigDecimal(quantity)));
                names.add(row.get("itemName"));
            }
            amount = names.isEmpty() ? null : total;
            builder.setDescription(StringUtils.join(names, ", "));
        } else {
            String text = textOf(formValue, payment.getTotalAmountField());
            // A blank or missing total field gives no amount, and non-numeric text throws.
            amount = text == null ? null : new BigDecimal(text);
            builder.setDescription(textOf(formValue, payment.getDescriptionField()))
                    .setItemId(textOf(formValue, payment.getItemIdField()));
        }
        SCardInputValue.CreditCard card = null;
        // No break here, so the last card input holding a card is the one used.
        for (SValue value : formValue.getValues()) {
            if (value instanceof SCardInputValue && ((SCardInputValue) value).getCreditCard() != null) {
                card = ((SCardInputValue) value).getCreditCard();
            }
        }
        // The amount is checked before the card, so a form missing both reports the missing
        // amount.
        if (amount == null) {
            return failure(action, Utils.getLocalString("paymentAmountMissing", "Enter the amount to pay."));
        }
        if (card == null) {
            return failure(action, Utils.getLocalString("paymentCardMissing", "Choose a card to pay with."));
        }
        NewSnappiiRequestor requestor = NewSnappiiRequestor.getSharedInstance();
        String cardId = card.getStripeId();
        if (StringUtils.isBlank(cardId)) {
            // A card entered for this payment is stored with the payment service first: a charge
            // takes a stored card.
            SyncCallResult saved = requestor.saveCard(new SaveCardCommand.SaveCardCommandBuilder(String.valueOf(config.getAppDbId()), userId)
                    .setNumber(StringUtils.defaultString(card.getNumber()).replaceAll("[ -]", "")).setCvc(card.getCvc())
                    .setExpirationMonth(card.getExpMonth()).setExpirationYear(card.getExpYear())
                    .setCardholderName(card.getCardholderName())
                    .setUseLiveMode(config.getPaymentSettings().isLiveMode()).build(), null);
            // A null result is reported as no connection; an error result passes on the server's
            // message.
            if (saved == null || saved.hasError()) {
                return failure(action, saved != null ? saved.errorMessage : Utils.getLocalString("noInternetConnection", "No Internet connection"));
            }
            // The card id is read from result.card.id of the reply. A reply without that path
            // throws JSONException, and the payment fails before any charge.
            cardId = new JSONObject(saved.validResponse).getJSONObject("result").getJSONObject("card").getString("id");
        }
        builder.setAmount(amount).setStripeCardId(cardId);
        SyncCallResult reply = requestor.makePayment(builder.build(), null);
        if (reply == null || reply.hasError()) {
            return failure(action, reply != null ? reply.errorMessage : Utils.getLocalString("noInternetConnection", "No Internet connection"));
        }
        if (cart) {
            // The cart rows of this user are removed only after the charge has succeeded.
            DataSourceManager.getInstance().removeAll(-2, "snappii_userid", userId);
        }
        return success(action, null);
    }

    private static String textOf(SFormValue formValue, String controlId) {
        SValue value = formValue.getValueByControlId(controlId);
        // Returns null for a missing value, an empty value or blank text, so callers test only for
        // null.
        return value == null || value.isEmpty() || StringUtils.isBlank(value.getTextValue()) ? null : value.getTextValue();
    }

    /**
     * GET or POST of the form's values to the action's URL, as name/value pairs (by control id)
     * or as one JSON text in "data"; the reply is shown as the action's response type says.
     */
    private ActionResult serverRequest(FormAction action, SFormValue formValue) throws Exception {
        String url = action.getUrl();
        if (StringUtils.isBlank(url)) {
            return failure(action, "No URL");
        }
        RequestParams params = new RequestParams();
        JSONObject json = formValue.toJson();
        // In JSON format, the whole form goes as one "data" parameter. Otherwise each value with a
        // control id is sent as its toString text, and values without one are left out.
        if (FormAction.REQUEST_PARAMETER_TYPE_JSON.equals(action.getParametersFormat())) {
            params.add("data", json.toString());
        } else {
            for (SValue value : formValue.getValues()) {
                if (value.getControlId() != null) {
                    params.add(value.getControlId(), value.toString());
                }
            }
        }
        NewSnappiiRequestor requestor = NewSnappiiRequestor.getSharedInstance();
        // GET is used only when the method type equals GET ignoring case; any other type, or none,
        // is posted.
        String response = FormAction.METHOD_TYPE_GET.equalsIgnoreCase(action.getMethodType())
                ? requestor.doGetRequest(url, params, null)
                : requestor.doPostRequest(url, params, null);
        // Any reply that is not null counts as a success and becomes the result text shown by the
        // response type; only a null reply fails.
        if (response == null) {
            return failure(action, Utils.getLocalString("noInternetConnection", "No Internet connection"));
        }
        return success(action, response);
    }

    private ActionResult login(FormAction action, SFormValue formValue) throws Exception {
        // A missing email or password field comes through as null. The reply is wrapped as it is,
        // whether or not the login succeeded.
        Map<String, String> fields = getLoginFields(formValue);
        String email = fields.get("email");
        String password = fields.get("password");
        Config config = SnappiiApplication.getConfig();
        UserLoginCommand command = new UserLoginCommand.Builder(email, password)
                .setAppDbId(String.valueOf(config.getAppDbId()))
                .setDeviceId(Utils.getDeviceId())
                .build();
        SyncCallResult reply = NewSnappiiRequestor.getSharedInstance().doUserLogin(command, null);
        return new LoginSignupActionResult(action.getActionType(), email, password, reply);
    }

    /**
     * The sign-up inputs are told apart by their login field; fields the server has no parameter
     * for go in "custom" as JSON, under their parameter name. Credentials that fail the login rules
     * (e-mail, name, password length) are refused with the rule's message and not sent.
     */
    private ActionResult signUp(FormAction action, SFormValue formValue) throws Exception {
        Map<String, String> fields = getLoginFields(formValue);
        // Each known field is removed as it is read, so only unknown parameters are left for
        // custom. Example: email, password and favoriteColor "blue" give custom
        // {"favoriteColor":"blue"}.
        String email = fields.remove("email");
        String password = fields.remove("password");
        String name = fields.remove("name");
        String companyId = fields.remove("companyId");
        String company = fields.remove("company");
        String companySize = fields.remove("companySize");
        String phone = fields.remove("phoneNumber");
        String jobTitle = fields.remove("jobTitle");
        String memberId = fields.remove("memberId");
        // Missing fields are checked as empty text, and an empty error string means the
        // credentials pass.
        String error = LoginUtils.validateUserCredentials(StringUtils.defaultString(email), StringUtils.defaultString(name),
                StringUtils.defaultString(password));
        if (!error.isEmpty()) {
            return failure(action, error);
        }
        // Null, not an empty JSON object, when no extra fields are left.
        String custom = fields.isEmpty() ? null : new JSONObject(fields).toString();
        SyncCallResult reply = NewSnappiiRequestor.getSharedInstance().signupUser(email, password, name, companyId,
                company, companySize, phone, jobTitle, memberId, custom, SnappiiApplication.getConfig().getAppId(), null);
        return new LoginSignupActionResult(action.getActionType(), email, password, reply);
    }

    /**
     * The texts of the form's login/sign-up inputs by login field (or, without one, by parameter
     * name).
     */
    private Map<String, String> getLoginFields(SFormValue formValue) {
        Map<String, String> fields = new HashMap<>();
        Config config = SnappiiApplication.getConfig();
        for (SValue value : formValue.getValues()) {
            Control control = config.getControlById(value.getControlId());
            if (control instanceof LoginSignUpInput) {
                LoginSignUpInput input = (LoginSignUpInput) control;
                // The login field wins over the parameter name, and inputs with neither are
                // skipped.
                String key = StringUtils.isNotBlank(input.getLoginField()) ? input.getLoginField() : input.getParameterName();
                if (StringUtils.isNotBlank(key)) {
                    // A later input with the same key overwrites an earlier one, and the value's
                    // toString is used as its text.
                    fields.put(key, value.toString());
                }
            }
        }
        return fields;
    }

    private static ActionResult success(FormAction action, String result) {
        // The result text is the server reply for a server request and null for other actions.
        return new ActionResult(action.getActionType(), action.getResponseType(), true, result);
    }

    private static ActionResult failure(FormAction action, String message) {
        // Marked as not successful; the message is the text shown for the failure.
        return new ActionResult(action.getActionType(), action.getResponseType(), false, message);
    }
}
