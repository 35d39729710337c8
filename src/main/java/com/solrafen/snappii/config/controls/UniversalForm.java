/*
 * Declares the settings a form control exposes, from submit button texts and visibility to
 * actions, server filtering and report sharing. It also holds enums that map the configuration's
 * strings to constants. Both string-backed enums resolve values the same way: fromValue scans the
 * constants in declaration order and returns NONE when nothing matches.
 */
package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.interfaces.ServerFilteredControl;
import com.solrafen.snappii.utils.ServerSearchConditions;

import java.util.Collection;
import java.util.List;

public interface UniversalForm extends Control, ServerFilteredControl {

    String getSubmitButtonLabel();

    int getSubmitButtonType();

    boolean isSubmitButtonOnEachPage();

    boolean isShowResetButton();

    boolean isShowClearButton();

    boolean isShowSubmitButton();

    boolean isShowMessages();

    String getReportDialogText();

    String getSuccessfulSubmitMessage();

    String getSubmitStartedMessage();

    List<FormAction> getActions();

    ServerSearchConditions getUpdateActionServerFilter();

    List<SortOption> getServerSortOptions();

    boolean isPercent();

    String getBooleanInputForChoiceId();

    FrameType getFrameType();

    @Deprecated
    boolean isCalculator();

    boolean isAllowUserChooseFormat();

    void setFrameType(FrameType frameType);


    boolean isUseInvisibleFormMode();

    boolean isEnableFormReportSharing();

    FormReportSharingMode getFormReportSharingMode();

    ActionAfterSubmit getActionAfterSubmit();

    Collection<Integer> getConnectedDatasources();


    FormAction getEmailAction();

    FormAction getDataSourceAction();

    AutoFillSettings getAutoFillSettings();

    /**
     * Enums
     */

    @Deprecated
    enum FrameType {
        BUTTON_VIEW,
        FRAMED_VIEW,
        FULLSCREEN_VIEW
    }

    enum FormReportSharingMode {
        ALWAYS("always"),
        SAVE("save"),
        BY_USER_CHOICE("byUser\u0421hoice"),
        BY_INPUT_CHOICE("byInputChoice"),
        SAVE_OPTIONAL_VIEW("saveOptionalView"),
        NONE("none");

        private final String value;

        FormReportSharingMode(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Matching is exact and case-sensitive, so "Always" or null both fall back to NONE.
         */
        public static FormReportSharingMode fromValue(String v) {
            for (FormReportSharingMode c : FormReportSharingMode.values()) {
                if (c.getValue().equals(v)) {
                    return c;
                }
            }
            return NONE;
        }
    }

    enum ActionAfterSubmit {
        CLOSE("Close"),
        RESET("Reset"),
        CLEAR("Clear"),
        NONE("none");

        private final String value;

        ActionAfterSubmit(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * The comparison is case-sensitive: "Close" gives CLOSE, but "close" gives NONE, as does
         * null.
         */
        public static ActionAfterSubmit fromValue(String v) {
            for (ActionAfterSubmit c : ActionAfterSubmit.values()) {
                if (c.getValue().equals(v)) {
                    return c;
                }
            }
            return NONE;
        }
    }

}
