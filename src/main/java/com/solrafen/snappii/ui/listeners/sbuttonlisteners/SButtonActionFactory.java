/*
 * Turns a tapped view and its control into the Executor that runs on tap. The chained setters fill
 * a map of the screen's controls and set the requestor, form value and parent view. getListener
 * then tests the view and control against an ordered series of checks and returns the first match,
 * so order decides conflicts. For example, any SImageInputView gets the image actions whatever its
 * control, and a PDF button view is checked before the BrowserButton case. Controls are looked up
 * first in the page map and then in the app config. The setters should run before getListener:
 * some actions capture the form value and parent view when built, and others read those fields
 * only when run.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.AbstractTableInput;
import com.solrafen.snappii.config.controls.AddToFavoritesButton;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.AudioInput;
import com.solrafen.snappii.config.controls.BrowserButton;
import com.solrafen.snappii.config.controls.CalculateButton;
import com.solrafen.snappii.config.controls.CardInput;
import com.solrafen.snappii.config.controls.CodeInput;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.DataPreloadButton;
import com.solrafen.snappii.config.controls.DocumentUploadInput;
import com.solrafen.snappii.config.controls.DrawingButton;
import com.solrafen.snappii.config.controls.FileUploadInput;
import com.solrafen.snappii.config.controls.LocationInput;
import com.solrafen.snappii.config.controls.LoginButton;
import com.solrafen.snappii.config.controls.LoginControl;
import com.solrafen.snappii.config.controls.NavigationButton;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.SelectButton;
import com.solrafen.snappii.config.controls.ShareButton;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.StopTrackingButton;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.config.controls.TrackingButton;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.config.controls.VideoInput;
import com.solrafen.snappii.config.controls.VideoPlayer;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceAddResult;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.service.alarms.SnappiiAlarmManager;
import com.solrafen.snappii.ui.view.SAddToFavoritesButtonView;
import com.solrafen.snappii.ui.view.SAudioInputView;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.SCustomButtonView;
import com.solrafen.snappii.ui.view.SDocumentInputView;
import com.solrafen.snappii.ui.view.SImageInputView;
import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.ui.view.SLocationInputView;
import com.solrafen.snappii.ui.view.SMultiChoiceView;
import com.solrafen.snappii.ui.view.SPDFButtonView;
import com.solrafen.snappii.ui.view.STrackingButtonView;
import com.solrafen.snappii.ui.view.SVideoInputView;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.StatesSupporting;
import com.solrafen.snappii.ui.view.WaitActivityResult;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.utils.FavoritesUtils;
import com.solrafen.snappii.utils.FileUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SWebViewValue;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Picks the action of a tapped control of a form: choice lists, table rows, navigation, login and logout, capture inputs,
 * data preload and upload, tracking, PDF forms, favourites, sharing, refresh buttons, and forms or
 * lists shown as buttons, which open on the form stack (or, in invisible mode, submit at once).
 */
public class SButtonActionFactory {

    /**
     * Log tag for the missing-control, favourites and failure messages.
     */
    private static final String TAG = SButtonActionFactory.class.getSimpleName();

    /**
     * Keyed by control id, so a later control with the same id replaces an earlier one. HashMap
     * iteration order is unspecified, which affects findTrackingButton and the order of the shared
     * text.
     */
    private final Map<String, Control> buttons = new HashMap<>();
    private NewSnappiiRequestor requestor;
    private SFormValue formValue;
    private FormView parentView;

    /**
     * Clears the map first, so each call replaces the previous pages, and null pages leave the map
     * empty. Each inner page list is iterated without a null check.
     */
    public SButtonActionFactory setButtonsFromPages(List<List<Control>> pages) {
        buttons.clear();
        if (pages != null) {
            for (List<Control> page : pages) {
                for (Control control : page) {
                    buttons.put(control.getControlId(), control);
                }
            }
        }
        return this;
    }

    /**
     * May stay null; the only branch that uses it falls back to the shared instance.
     */
    public SButtonActionFactory setRequestor(NewSnappiiRequestor requestor) {
        this.requestor = requestor;
        return this;
    }

    public SButtonActionFactory setFormValue(SFormValue formValue) {
        this.formValue = formValue;
        return this;
    }

    public SButtonActionFactory setParentView(FormView parentView) {
        // Supplies the context and the refresh target; when it is null, the tapped view's own
        // context is used.
        this.parentView = parentView;
        return this;
    }

    /**
     * The action of the view's control; a control with no action of its own gets one that does
     * nothing.
     */
    public Executor getListener(final SView view) {
        // An id missing from both the page map and the config yields a warning and an action that
        // does nothing.
        final Control control = findControl(view.getControlId());
        // Without a parent view, the SView is cast to View, so it must be an Android view in that
        // case.
        final Context context = getContext(view);
        if (control == null) {
            Log.w(TAG, "No control for " + view.getControlId());
            return nothing();
        }

        // View-type checks like this one come before control checks, so a multi-choice view always
        // opens its dialog.
        if (view instanceof SMultiChoiceView) {
            return new Executor() {
                @Override
                public void execute() {
                    ((SMultiChoiceView) view).showChoicesDialog();
                }
            };
        }
        if (control instanceof AbstractTableInput) {
            return openTableRowForm(control.getControlId());
        }
        // Favourites require both the control type and the view type; with a different view the
        // control falls through to later checks.
        if (control instanceof AddToFavoritesButton && view instanceof SAddToFavoritesButtonView) {
            return new FavoritesClick((AddToFavoritesButton) control, (SAddToFavoritesButtonView) view);
        }
        if (control instanceof NavigationButton) {
            return new SNavigationButtonClick(context, (NavigationButton) control, parentView);
        }
        if (control instanceof LoginButton) {
            return getLoginAction(context, (LoginButton) control);
        }
        if (control instanceof CodeInput) {
            return new CodeInputClickListener(context, (CodeInput) control);
        }
        if (control instanceof AudioInput && view instanceof SAudioInputView) {
            return new AudioInputClickListener(context, (AudioInput) control, (SAudioInputView) view);
        }
        if (control instanceof VideoInput && view instanceof SVideoInputView) {
            return new VideoInputClickListener(context, (VideoInput) control, (SVideoInputView) view);
        }
        if (control instanceof LocationInput && view instanceof SLocationInputView) {
            return new LocationInputClickListener(context, (LocationInput) control, (SLocationInputView) view);
        }
        if (control instanceof DocumentUploadInput && view instanceof SDocumentInputView) {
            return new DocumentActions(context, (DocumentUploadInput) control, (SDocumentInputView) view);
        }
        if (view instanceof SImageInputView) {
            return getImageActions(context, control, (SImageInputView) view);
        }
        if (control instanceof FileUploadInput) {
            return new DataUploadButtonListener(context, view, control, formValue);
        }
        if (control instanceof DataPreloadButton) {
            return new DataPreloadClickListener((DataPreloadButton) control, view);
        }
        // A tracking view may belong to a control other than a TrackingButton. In that case the
        // first TrackingButton found in the map is used, and with none the tap does nothing.
        if (view instanceof STrackingButtonView) {
            TrackingButton trackingButton = control instanceof TrackingButton ? (TrackingButton) control : findTrackingButton();
            if (trackingButton != null) {
                return new TrackingButtonListener(context, parentView, (STrackingButtonView) view, trackingButton);
            }
            return nothing();
        }
        if (control instanceof TrackingButton) {
            // Shown as a plain button: a start/stop view that is not shown tells whether tracking runs.
            STrackingButtonView state = new STrackingButtonView(context, new StopTrackingButton((TrackingButton) control));
            return new TrackingButtonListener(context, parentView, state, (TrackingButton) control);
        }
        // Select and calculate buttons only redraw the listed controls of the parent form.
        if (control instanceof SelectButton) {
            return refresh(((SelectButton) control).getSelectControls());
        }
        if (control instanceof CalculateButton) {
            return refresh(((CalculateButton) control).getCalculatedFieldsId());
        }
        if (control instanceof ShareButton) {
            return new ShareClick(context, (ShareButton) control);
        }
        if (view instanceof SPDFButtonView) {
            // The view-type check comes before the BrowserButton check, and only this path passes
            // the URL through resolveUrl before use.
            return new PDFRunListener(context, SnappiiApplication.getInstance().resolveUrl(((BrowserButton) control).getUrl()), view);
        }
        if (control instanceof BrowserButton) {
            return openWebPage(((BrowserButton) control).getUrl());
        }
        if (control instanceof VideoPlayer) {
            return openUrl(context, ((VideoPlayer) control).getVideoUrl(), "video/*");
        }
        if (control instanceof CardInput) {
            return openCardList(control.getControlId());
        }
        if (PdfFormControl.isPdfFormControl(control)) {
            // A custom button view also registers the handler for a PDF picked from another app,
            // before the click action is returned.
            if (view instanceof SCustomButtonView) {
                ((SCustomButtonView) view).setWaitActivityResult(openChosenPdf(context, control.getControlId()));
            }
            return new SPdfButtonFormClick(context, control.getControlId(), formValue);
        }
        // Invisible mode submits the form at once instead of opening it.
        if (control instanceof UniversalForm && ((UniversalForm) control).isUseInvisibleFormMode()) {
            return new InvisibleSubmitListener(context, (UniversalForm) control, formValue);
        }
        // Checked before hasPages, so a reminders form that has pages still gets the reminders
        // action.
        if (SnappiiAlarmManager.REMINDERS_FORM.equals(control.getControlTypeConfig())) {
            return new RemindersClickListener(context, control.getControlId(), formValue);
        }
        if (hasPages(control)) {
            return new SFormButtonClick(control.getControlId(), formValue);
        }
        // Reached only by controls without pages; these open on a wrapper form of their own.
        if (control instanceof AdvancedControl || control instanceof DrawingButton) {
            return openWrapped(control);
        }
        if (isInLoginForm()) {
            // A button without a form of its own in a login form sends the password reminder.
            return new ForgotPasswordListener(view, formValue, requestor != null ? requestor : NewSnappiiRequestor.getSharedInstance());
        }
        // Any other control gets an action that does nothing.
        return nothing();
    }

    /**
     * Opens the saved cards to pick one (or add one); the card comes back to the input
     * (SELECT_CREDIT_CARD_FROM_LIST or ADD_CREDIT_CARD_FORM in FormView), as an address input's list does.
     */
    private Executor openCardList(final String inputId) {
        return new Executor() {
            @Override
            public void execute() {
                Bundle extras = new Bundle();
                extras.putString(FormManager.EXTRA_TABLE_ID, inputId);
                // The pushed value's id is the input id with "_card_list" appended; for example,
                // "card1" becomes "card1_card_list".
                SnappiiApplication.getFormManager().pushForm(new SFormValue(inputId + "_card_list"),
                        FormManager.NavigationAction.SELECT_CREDIT_CARD_FROM_LIST, extras);
            }
        };
    }

    /**
     * Opens a table's row form for a new row; its result comes back to the table (position -1).
     */
    private Executor openTableRowForm(final String tableId) {
        return new Executor() {
            @Override
            public void execute() {
                // formValue is read when the tap runs, not when the action is built. The parent
                // control id is added only when a form value is set.
                Bundle extras = new Bundle();
                extras.putString(FormManager.EXTRA_TABLE_ID, tableId);
                // Position -1 marks a new row rather than an existing one.
                extras.putInt(FormManager.EXTRA_POSITION, -1);
                extras.putInt(FormManager.EXTRA_FORM_VIEW_TYPE, 1);
                if (formValue != null) {
                    extras.putString(FormManager.EXTRA_PARENT_CONTROL_ID, formValue.getControlId());
                }
                SnappiiApplication.getFormManager().pushForm(new SFormValue(tableId), FormManager.NavigationAction.ENTER_TABLE_ADD_FORM, extras);
            }
        };
    }

    private boolean isInLoginForm() {
        // With no form value the screen cannot be a login form.
        if (formValue == null) {
            return false;
        }
        Control form = findControl(formValue.getControlId());
        // A container is unwrapped one level, so a login control held by a wrapper form still
        // counts.
        if (form != null && form.isControlContainer() && form.getWrappedControl() != null) {
            form = form.getWrappedControl();
        }
        return form instanceof LoginControl;
    }

    /**
     * Opens a list, map, calendar or drawing shown as a button on a screen of its own: a form
     * that wraps just that control (registered once under "&lt;id&gt;-container").
     */
    private Executor openWrapped(final Control control) {
        return new Executor() {
            @Override
            public void execute() {
                Config config = SnappiiApplication.getConfig();
                // For example, a control "map1" gets the wrapper id "map1-container".
                String containerId = control.getControlId() + "-container";
                // The wrapper is registered only once. Later taps reuse it, so its title and ad
                // settings come from the first tap.
                if (config.getControlById(containerId) == null) {
                    SnappiiButton wrapper = new SnappiiButton();
                    wrapper.setControlId(containerId);
                    wrapper.setTitle(control.getTitle());
                    wrapper.setAdSettings(control.getAdSettings());
                    wrapper.setControl(control);
                    config.addControlToControlMap(wrapper);
                }
                // A table selection control opens in selection mode; every other wrapped control
                // opens as a plain navigation.
                new SFormButtonClick(containerId, formValue, control instanceof TableSelectionControl
                        ? FormManager.NavigationAction.ENTER_TABLE_SELECTION : FormManager.NavigationAction.NAVIGATION_BUTTON_CLICK).execute();
            }
        };
    }

    /**
     * The PDF chosen "From cloud storage" (SPdfButtonFormClick) becomes the PDF form's document, and
     * the form opens with it.
     */
    private WaitActivityResult openChosenPdf(final Context context, final String controlId) {
        return new WaitActivityResult() {
            @Override
            public boolean onActivityResult(SBundle bundle) {
                // Returns false for results belonging to another control or another result type,
                // so those are left for other handlers.
                if (!controlId.equals(bundle.getControlId())
                        || !"chooseFromAnotherApp".equals(bundle.getBundle().getString("activityResultType"))) {
                    return false;
                }
                // A file is resolved only for RESULT_OK with data. Otherwise the method still
                // returns true for this control but opens nothing.
                File pdf = bundle.getResultCode() == Activity.RESULT_OK && bundle.getData() != null
                        ? FileUtils.resolveContent(context, "pdf", "pdf", bundle.getData().getData()) : null;
                if (pdf != null) {
                    // The picked file's URI becomes the PDF form's template before the form opens.
                    PdfFormControl.getPdfControl(findControl(controlId)).setPdfFormTemplate(Uri.fromFile(pdf).toString());
                    new SFormButtonClick(controlId, formValue).execute();
                }
                return true;
            }
        };
    }

    private Control findControl(String controlId) {
        Control control = buttons.get(controlId);
        // The config fallback is skipped when no config is loaded, and null is returned.
        if (control == null && SnappiiApplication.getConfig() != null) {
            control = SnappiiApplication.getConfig().getControlById(controlId);
        }
        return control;
    }

    private Context getContext(SView view) {
        if (parentView != null) {
            return parentView.getContext();
        }
        return ((View) view).getContext();
    }

    private static Activity getActivity(Context context) {
        // Walks down the chain of wrapped contexts and returns null when none of them is an
        // Activity, as with an application context.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private static boolean hasPages(Control control) {
        // A null or empty page list counts as having no pages.
        return control.getPages() != null && !control.getPages().isEmpty();
    }

    /**
     * A general-mode login button logs a logged-in user out; otherwise it opens the login screen,
     * or submits its login form.
     */
    private Executor getLoginAction(Context context, LoginButton button) {
        UserLoginInfo user = SnappiiApplication.getInstance().getUserInfo();
        // A null user, EMPTY_USER and an anonymous user all count as logged out.
        boolean loggedIn = user != null && !user.equals(UserLoginInfo.EMPTY_USER) && !user.isAnonymous();
        // Only a general-mode button logs out. Any other login button opens login even for a
        // logged-in user.
        if (loggedIn && button.isGeneralMode()) {
            return new LogoutClickListener();
        }
        // The activity may be null when the context does not wrap one.
        return new LoginClickListener(getActivity(context), button, parentView);
    }

    private TrackingButton findTrackingButton() {
        // Returns the first TrackingButton in HashMap order, which is unspecified when the map
        // holds several.
        for (Control control : buttons.values()) {
            if (control instanceof TrackingButton) {
                return (TrackingButton) control;
            }
        }
        return null;
    }

    private Executor refresh(final List<String> controlIds) {
        return new Executor() {
            @Override
            public void execute() {
                // parentView is read when the tap runs; without one the tap does nothing.
                if (parentView != null) {
                    parentView.refreshViews(controlIds);
                }
            }
        };
    }

    private static Executor openWebPage(final String url) {
        return new Executor() {
            @Override
            public void execute() {
                // A blank URL does nothing. Otherwise the URL is wrapped in a web value "web-item"
                // inside a form value "html-button", which is pushed onto the form stack.
                if (StringUtils.isBlank(url)) {
                    return;
                }
                SFormValue value = new SFormValue("html-button");
                SWebViewValue webValue = new SWebViewValue();
                webValue.setControlId("web-item");
                webValue.setUrl(url);
                value.addControlValue(webValue);
                SnappiiApplication.getFormManager().pushForm(value);
            }
        };
    }

    private static Executor openUrl(final Context context, final String url, final String mimeType) {
        return new Executor() {
            @Override
            public void execute() {
                if (StringUtils.isBlank(url)) {
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                // Starting an intent that no app can handle would throw ActivityNotFoundException,
                // so a toast is shown instead.
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                } else {
                    Toast.makeText(context, Utils.getLocalString("noPlayerFound", "No app can play this video"), Toast.LENGTH_LONG).show();
                }
            }
        };
    }

    private static Executor nothing() {
        return new Executor() {
            @Override
            public void execute() {
            }
        };
    }

    /**
     * The image input's actions offered in a list: a photo from the device's pictures, and
     * drawing on (or over) the image.
     */
    private Executor getImageActions(final Context context, final Control control, SImageInputView view) {
        // Titles are built at tap time in list order, and the dialog's index selects from the same
        // list: 0 chooses a photo and 1 draws.
        final List<TitledExecutor> actions = new ArrayList<>();
        actions.add(new TitledExecutor() {
            @Override
            public String getTitle() {
                return Utils.getLocalString("choosePhotoOption", "Choose photo");
            }

            @Override
            public void execute() {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                SBundle sBundle = new SBundle(control.getControlId());
                sBundle.getBundle().putString("activityResultType", "choosePhotoOption");
                // The request code is generated from an SBundle naming the control and the result
                // type "choosePhotoOption", so the result can be tied back to this input.
                int requestCode = ActivityResultBus.getInstance().generateRequestCode(sBundle);
                Activity activity = getActivity(context);
                Intent chooser = Intent.createChooser(intent, "");
                // startActivityForResult needs an Activity and an app that answers the chooser; if
                // either is missing, a toast is shown.
                if (activity != null && chooser.resolveActivity(context.getPackageManager()) != null) {
                    activity.startActivityForResult(chooser, requestCode);
                } else {
                    Toast.makeText(context, Utils.getLocalString("noPhotoSourceMessage", "No photo sources found on device"), Toast.LENGTH_LONG).show();
                }
            }
        });
        actions.add(new DrawListener(context, control, view));
        return new Executor() {
            @Override
            public void execute() {
                String[] titles = new String[actions.size()];
                for (int i = 0; i < titles.length; i++) {
                    titles[i] = actions.get(i).getTitle();
                }
                new AlertDialog.Builder(context)
                        .setItems(titles, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                actions.get(which).execute();
                            }
                        })
                        .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), null)
                        .show();
            }
        };
    }

    /**
     * A document input with a document offers to replace or clear it.
     */
    private static class DocumentActions extends DocumentInputClickListener {

        DocumentActions(Context context, DocumentUploadInput input, SDocumentInputView inputView) {
            super(context, input, inputView);
        }

        @Override
        protected String getChooseDialogTitle() {
            return Utils.getLocalString("chooseDocumentTitle", "Select document");
        }

        @Override
        protected String[] getDocumentActions() {
            return new String[]{
                    Utils.getLocalString("replaceDocumentOption", "Replace"),
                    Utils.getLocalString("clearDocumentOption", "Clear")
            };
        }

        @Override
        void processDocumentAction(int action) {
            // Index 0 is the first option, Replace; any other index, here 1 for Clear, empties the
            // input.
            if (action == 0) {
                chooseDocument();
            } else {
                inputView.clear();
            }
        }
    }

    /**
     * Shares the form's shareable values (title and text of each share-enabled control) as text;
     * a predefined-only button shares its own title.
     */
    private class ShareClick implements Executor {
        private final Context context;
        private final ShareButton button;

        ShareClick(Context context, ShareButton button) {
            this.context = context;
            this.button = button;
        }

        @Override
        public void execute() {
            StringBuilder text = new StringBuilder();
            // Without a form value only the button's title can be shared.
            if (button.isSharePredefinedOnly() || formValue == null) {
                text.append(button.getTitle());
            } else {
                // Lines follow the map's unspecified order and are joined by newlines. Each line
                // uses the title, or the name when the title is blank; for example, title "City"
                // with value "Paris" gives "City: Paris". When both are blank, only the value is
                // written.
                for (Control control : buttons.values()) {
                    if (!control.isSharingEnabled()) {
                        continue;
                    }
                    SValue value = formValue.getValueByControlId(control.getControlId());
                    if (value != null && !value.isEmpty()) {
                        if (text.length() > 0) {
                            text.append('\n');
                        }
                        String name = StringUtils.defaultIfBlank(control.getTitle(), control.getName());
                        text.append(StringUtils.isBlank(name) ? "" : name + ": ").append(value.toString());
                    }
                }
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text.toString());
            // The chooser lets the user pick the target app each time.
            context.startActivity(Intent.createChooser(intent, Utils.getLocalString("shareTitle", "Share")));
        }
    }

    /**
     * Adds the record to the user's favourites, or removes it when it is one. A reference keeps
     * the record's key, and the button then toggles between adding and removing; otherwise the
     * record's (or the form's) values are copied, and the button keeps offering to add.
     */
    private class FavoritesClick implements Executor {
        private final AddToFavoritesButton button;
        private final SAddToFavoritesButtonView view;

        FavoritesClick(AddToFavoritesButton button, SAddToFavoritesButtonView view) {
            this.button = button;
            this.view = view;
        }

        @Override
        public void execute() {
            final Context context = view.getContext();
            final UserLoginInfo user = SnappiiApplication.getInstance().getUserInfo();
            // Favourites are tied to the user's id, so null, EMPTY_USER and anonymous users are
            // stopped with a toast.
            if (user == null || user.equals(UserLoginInfo.EMPTY_USER) || user.isAnonymous()) {
                Toast.makeText(context, Utils.getLocalString("loginFieldsHeader", "Please log in first."), Toast.LENGTH_LONG).show();
                return;
            }
            final boolean reference = button.getFavoritesMode() == FavoritesUtils.FavoritesMode.REFERENCE;
            final DatasourceItem item = formValue != null ? formValue.getDatasourceItem() : null;
            // Reference mode needs a record with a non-empty primary key; without one the tap only
            // logs a warning.
            if (reference && (item == null || StringUtils.isEmpty(item.getPrimaryKey()))) {
                Log.w(TAG, "No record to add to favourites");
                return;
            }
            // Removal happens only in reference mode when the view shows NEGATIVE, the state a
            // successful add leaves it in.
            final boolean remove = reference && view.getButtonState() == StatesSupporting.ButtonState.NEGATIVE;
            // Values are copied on the UI thread before the task starts. Reference mode needs
            // none, and with no form value copyValues is not called.
            final Map<String, String> values = reference || formValue == null ? null : copyValues(item);
            // The data source calls run in doInBackground, and onPostExecute updates the view on
            // the UI thread. Any exception becomes false and leads to the error toast.
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    try {
                        if (remove) {
                            return FavoritesUtils.removeReference(item, user.getID(), button.getDataSourceId());
                        }
                        DataSourceAddResult result = reference
                                ? FavoritesUtils.addReference(item, user.getID(), button.getDataSourceId())
                                : FavoritesUtils.addCopy(values, user.getID(), button.getDataSourceId());
                        // A null result counts as a failure.
                        return result != null && result.isSuccess();
                    } catch (Exception e) {
                        Log.e(TAG, "Favourites update failed", e);
                        return false;
                    }
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    if (success && reference) {
                        // After a removal the button offers to add again (POSITIVE); after an add
                        // it offers to remove (NEGATIVE).
                        view.setButtonState(remove ? StatesSupporting.ButtonState.POSITIVE : StatesSupporting.ButtonState.NEGATIVE);
                    } else if (success) {
                        // A copy can't be told from other rows later, so the button keeps offering to add.
                        Toast.makeText(context, Utils.getLocalString("addedToFavoritesMessage", "Added to favourites."), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, Utils.getLocalString("favoritesErrorMessage", "Favourites could not be updated."), Toast.LENGTH_LONG).show();
                    }
                }
            }.execute();
        }

        private Map<String, String> copyValues(DatasourceItem item) {
            // Raw record values go in first, then the form's values mapped to the data source
            // overwrite matching keys. For example, raw {a:1, b:2} with form {b:3} gives {a:1,
            // b:3}.
            Map<String, String> values = new HashMap<>();
            if (item != null && item.getRawValues() != null) {
                values.putAll(item.getRawValues());
            }
            values.putAll(DataSourceUtils.getDatasourceValues(button.getDataSourceId(), formValue.getValues()));
            // The key "snappii_primary_key" is dropped, so the copy carries no key from the
            // original row.
            values.remove("snappii_primary_key");
            return values;
        }
    }
}
