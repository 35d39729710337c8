/*
 * Holds the settings of a form control: its list of submit actions, display flags, messages, and
 * two separate filters, namely the server filter and sort used by update actions and the filter
 * options inside the auto-fill settings. The filter methods treat those two filters as one.
 * Setting values writes to both, reading merges them, readiness needs both, and clearing empties
 * both, skipping whichever is null. Action lookups scan the actions list in order and match on the
 * action type string. getConnectedDatasources turns the update actions that target a data source
 * into their data source ids.
 */
package com.solrafen.snappii.config.controls;

import com.google.common.base.Converter;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.utils.DataSourceEnums;
import com.solrafen.snappii.utils.ParsingUtils;
import com.solrafen.snappii.utils.ServerSearchConditions;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class UniversalFormControl extends SnappiiButton implements UniversalForm {
    private String formId = "";
    private boolean showMessages;
    private boolean useInvisibleFormMode;
    /**
     * Starts as an empty list in both constructors; setActions replaces it with the caller's list
     * reference as is, without copying it.
     */
    private List<FormAction> actions;
    private boolean isPercent;
    private boolean isSubmitButtonOnEachPage;
    private boolean isCalculator;
    private FrameType frameType = FrameType.BUTTON_VIEW;
    /**
     * Both start as empty objects, but the setters accept any value including null, which is why
     * the filter methods null-check updateActionServerFilter.
     */
    private ServerSearchConditions updateActionServerFilter = new ServerSearchConditions();
    private ParsingUtils.ServerSortConditions updateActionServerSort = new ParsingUtils.ServerSortConditions();
    private boolean enableFormReportSharing = false;
    private FormReportSharingMode formReportSharingMode = FormReportSharingMode.NONE;
    private String reportDialogText = "";
    private String booleanInputForChoiceId = "";
    private boolean allowUserChooseFormat = false;
    private AutoFillSettings autoFillSettings;
    private boolean showSubmitButton;
    private boolean showClearButton;
    private boolean showResetButton;
    private ActionAfterSubmit actionAfterSubmit;
    private String successfulSubmitMessage = "";
    private String submitStartedMessage = "";
    private String submitButtonLabel = "";

    public UniversalFormControl() {
        actions = new ArrayList<>();
    }

    /**
     * Copies the given button's settings through the parent constructor; unlike the no-arg
     * constructor, it turns the submit button on for every page.
     */
    public UniversalFormControl(SnappiiButton button) {
        super(button);
        isSubmitButtonOnEachPage = true;
        actions = new ArrayList<>();
    }

    @Override
    public int getControlViewType() {
        return 0;
    }

    @Override
    public List<FormAction> getActions() {
        return actions;
    }

    @Override
    public FormAction getDataSourceAction() {
        // Returns the first action whose type is exactly "submitByDatasource" (case-sensitive), or
        // null when none matches; later matches are ignored.
        FormAction dsFormAction = null;
        for (FormAction formAction : actions)
            if ("submitByDatasource".equals(formAction.getActionType())) {
                dsFormAction = formAction;
                break;
            }
        return dsFormAction;
    }

    @Override
    public FormAction getEmailAction() {
        // Same first-match scan as getDataSourceAction, but for type "email"; returns null on no
        // match.
        FormAction emailFormAction = null;
        for (FormAction formAction : actions)
            if ("email".equals(formAction.getActionType())) {
                emailFormAction = formAction;
                break;
            }
        return emailFormAction;
    }

    @Deprecated
    public void setActions (List<FormAction> actions) {
        // The duplicate pass runs on the caller's list itself, so the caller's list is changed
        // too, and that same list object becomes the stored actions.
        FormAction.removeDoubleAction(actions);
        this.actions =  actions;
    }

    @Override
    public ServerSearchConditions getUpdateActionServerFilter() {
        return updateActionServerFilter;
    }

    @Override
    public boolean isShowMessages() {
        return showMessages;
    }

    public void setShowMessages(boolean showMessages) {
        this.showMessages = showMessages;
    }

    @Override
    public boolean isUseInvisibleFormMode() {
        return useInvisibleFormMode;
    }

    public void setUseInvisibleFormMode (boolean useInvisibleFormMode) {
        this.useInvisibleFormMode = useInvisibleFormMode;
    }

    @Override
    public boolean isPercent() {
        return isPercent;
    }

    public void setPercent(boolean percent) {
        isPercent = percent;
    }

    @Override
    public boolean isSubmitButtonOnEachPage() {
        return isSubmitButtonOnEachPage;
    }

    public void setSubmitButtonOnEachPage(boolean submitButtonOnEachPage) {
        isSubmitButtonOnEachPage = submitButtonOnEachPage;
    }

    @Override
    public boolean isCalculator() {
        return isCalculator;
    }

    public void setCalculator(boolean calculator) {
        isCalculator = calculator;
    }

    @Override
    public FrameType getFrameType() {
        return frameType;
    }

    @Override
    public void setFrameType(FrameType frameType) {
        this.frameType = frameType;
    }

    @Override
    public List<SortOption> getServerSortOptions() {
        // Returns the nested list of the current sort conditions directly, with no copy, so it
        // needs updateActionServerSort to be non-null.
        return updateActionServerSort.serverSortOptions;
    }

    public void setServerSortOptions (ParsingUtils.ServerSortConditions serverSortOptions) {
        this.updateActionServerSort = serverSortOptions;
    }

    public void setServerSearchCondition (ServerSearchConditions serverSearchConditions) {
        updateActionServerFilter = serverSearchConditions;
    }

    @Override
    public boolean isEnableFormReportSharing() {
        return enableFormReportSharing;
    }

    public void setEnableFormReportSharing(boolean enableFormReportSharing) {
        this.enableFormReportSharing = enableFormReportSharing;
    }

    @Override
    public FormReportSharingMode getFormReportSharingMode() {
        return formReportSharingMode;
    }

    public void setFormReportSharingMode(FormReportSharingMode formReportSharingMode) {
        this.formReportSharingMode = formReportSharingMode;
    }

    @Override
    public String getReportDialogText() {
        return reportDialogText;
    }

    public void setReportDialogText(String reportDialogText) {
        this.reportDialogText = reportDialogText;
    }

    @Override
    public String getBooleanInputForChoiceId() {
        return booleanInputForChoiceId;
    }

    public void setBooleanInputForChoiceId(String booleanInputForChoiceId) {
        this.booleanInputForChoiceId = booleanInputForChoiceId;
    }

    @Override
    public boolean isAllowUserChooseFormat() {
        return allowUserChooseFormat;
    }

    public void setAllowUserChooseFormat(boolean allowUserChooseFormat) {
        this.allowUserChooseFormat = allowUserChooseFormat;
    }

    @Override
    public AutoFillSettings getAutoFillSettings() {
        return autoFillSettings;
    }

    public void setAutoFillSettings(AutoFillSettings autoFillSettings) {
        this.autoFillSettings = autoFillSettings;
    }

    @Override
    public boolean isShowSubmitButton() {
        return showSubmitButton;
    }

    public void setShowSubmitButton(boolean showSubmitButton) {
        this.showSubmitButton = showSubmitButton;
    }

    @Override
    public boolean isShowClearButton() {
        return showClearButton;
    }

    public void setShowClearButton(boolean showClearButton) {
        this.showClearButton = showClearButton;
    }

    @Override
    public boolean isShowResetButton() {
        return showResetButton;
    }

    @Override
    public int getSubmitButtonType() {
        return 16;
    }

    public void setShowResetButton(boolean showResetButton) {
        this.showResetButton = showResetButton;
    }

    @Override
    public ActionAfterSubmit getActionAfterSubmit() {
        return actionAfterSubmit;
    }

    public void setActionAfterSubmit(ActionAfterSubmit actionAfterSubmit) {
        this.actionAfterSubmit = actionAfterSubmit;
    }

    @Override
    public void setFilterValues(HashMap<String, SValue> values, String key) {
        if (updateActionServerFilter != null) {
            updateActionServerFilter.setSearchFilterValues(values, key);
        }
        if (autoFillSettings != null)  {
            autoFillSettings.getFilterOptions().setSearchFilterValues(values, key);
        }
    }

    @Override
    public HashMap<String, SValue> getFilterValues(String key) {
        // Returns null only when neither filter has values for the key; otherwise it builds a new
        // map. Auto-fill values are copied first and server filter values second, so the server
        // filter wins on a shared name. Example: auto-fill {a:1, b:2} and server {b:3} give {a:1,
        // b:3}.
        if ((autoFillSettings == null || autoFillSettings.getFilterOptions().getSearchFilterValues(key) == null) &&
                (updateActionServerFilter == null || updateActionServerFilter.getSearchFilterValues(key) == null)) {
            return null;
        } else {
            HashMap<String, SValue> resultMap = new HashMap<>();
            if (autoFillSettings != null && autoFillSettings.getFilterOptions().getSearchFilterValues(key) != null) {
                resultMap.putAll(autoFillSettings.getFilterOptions().getSearchFilterValues(key));
            }
            if (updateActionServerFilter != null && updateActionServerFilter.getSearchFilterValues(key) != null) {
                resultMap.putAll(updateActionServerFilter.getSearchFilterValues(key));
            }
            return resultMap;
        }
    }

    @Override
    public List<String> getFilterVariables() {
        // Server filter variables come first, then auto-fill ones; the list keeps duplicates, so a
        // name used by both filters appears twice.
        List<String> resultVariables = new ArrayList<>();
        if (updateActionServerFilter != null) {
            resultVariables.addAll(updateActionServerFilter.getVariables());
        }
        if (autoFillSettings != null) {
            resultVariables.addAll(autoFillSettings.getFilterOptions().getVariables());
        }
        return resultVariables;
    }

    @Override
    public boolean isFilterReady(String storageKey) {
        // A missing filter counts as ready, so the result is true when both are null, and false as
        // soon as any present filter is not ready for that storage key.
        return (getAutoFillSettings() == null || getAutoFillSettings().getFilterOptions().isFilterReady(storageKey)) &&
                (getUpdateActionServerFilter() == null || getUpdateActionServerFilter().isFilterReady(storageKey));
    }

    @Override
    public void clearFilterValues() {
        // Each filter is cleared only when it is present and already holds a values container, as
        // checked by the no-argument getSearchFilterValues.
        if (updateActionServerFilter != null && updateActionServerFilter.getSearchFilterValues() != null) {
            updateActionServerFilter.clearValues();
        }
        if (autoFillSettings != null && autoFillSettings.getFilterOptions().getSearchFilterValues() != null) {
            autoFillSettings.getFilterOptions().clearValues();
        }
    }

    @Override
    public String getSuccessfulSubmitMessage() {
        return successfulSubmitMessage;
    }

    public void setSuccessfulSubmitMessage(String successfulSubmitMessage) {
        this.successfulSubmitMessage = successfulSubmitMessage;
    }

    @Override
    public String getSubmitStartedMessage() {
        return submitStartedMessage;
    }

    public void setSubmitStartedMessage(String submitStartedMessage) {
        this.submitStartedMessage = submitStartedMessage;
    }

    @Override
    public String getSubmitButtonLabel() {
        return submitButtonLabel;
    }

    public void setSubmitButtonLabel(String submitButtonLabel) {
        this.submitButtonLabel = submitButtonLabel;
    }

    @Override
    public Collection<Integer> getConnectedDatasources() {
       // Guava filters and converts lazily, and toList copies the result into an immutable list at
       // call time. Only non-null actions that are data source actions with submission type UPDATE
       // pass; for example, ADD actions are dropped. The Converter is used only in its forward
       // direction here, through transform, so doBackward never supplies values.
       return FluentIterable.from(getActions())
               .filter(new Predicate<FormAction>() {
                   @Override
                   public boolean apply(FormAction input) {
                       return input != null && input.isDataSourceAction()
                               && input.getSubmissionType() == DataSourceEnums.SubmissionType.UPDATE;
                   }
               })
               .transform(new Converter<FormAction, Integer>() {
                   @Override
                   protected Integer doForward(FormAction input) {
                       return input.getDataSourceId();
                   }

                   @Override
                   protected FormAction doBackward(Integer input) {
                       return null;
                   }
               })
               .toList();
    }
}
