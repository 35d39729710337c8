/*
 * Describes one queued submission as a row of form_submit_task. The form values and the action
 * list are stored as serialized Java objects, so SFormValue and Actions must be Serializable. The
 * finished column is what FormSubmitTaskHelper.getUnfinished filters on, and created is set when
 * the object is built. The copy constructor leaves id at 0, so saving the copy inserts a new row.
 */
package com.solrafen.snappii.database.orm;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.solrafen.snappii.database.Actions;
import com.solrafen.snappii.values.SFormValue;

import java.util.Date;

/** A form submission waiting to be sent: the form's values and the actions still to run. */
@DatabaseTable(tableName = "form_submit_task")
public class FormSubmitTaskRecord {

    /**
     * Column name shared with the helper's query; both refer to this constant.
     */
    public static final String FINISHED = "finished";

    /** The report format the user chose; its ordinal is what the server receives. */
    public enum UserChosenReportType {
        NOT_CHOSEN, XLS, PDF, BOTH;

        /** 1 = XLS, 2 = PDF, 3 = both; anything else NOT_CHOSEN. */
        public static UserChosenReportType fromValue(int value) {
            // values().length is 4, so only 1 to 3 index the array; for example, 2 gives PDF,
            // while 0, -1 or 4 give NOT_CHOSEN.
            return value > 0 && value < values().length ? values()[value] : NOT_CHOSEN;
        }
    }

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private SFormValue formValue;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private Actions actions;

    @DatabaseField
    private UserChosenReportType userChosenReportType = UserChosenReportType.NOT_CHOSEN;

    @DatabaseField(columnName = FINISHED)
    private boolean finished;

    /**
     * When ORMLite loads a row, the stored value replaces this construction time.
     */
    @DatabaseField
    private Date created = new Date();

    public FormSubmitTaskRecord() {
    }

    public FormSubmitTaskRecord(SFormValue formValue, Actions actions) {
        this.formValue = formValue;
        this.actions = actions;
    }

    /** A new task (not yet stored) with the same values and its own copy of the action list. */
    public FormSubmitTaskRecord(FormSubmitTaskRecord other) {
        // The form value is shared with the other task, not copied.
        this.formValue = other.formValue;
        this.actions = new Actions(other.actions != null ? other.actions.getList() : null);
        this.userChosenReportType = other.userChosenReportType;
        this.finished = other.finished;
        this.created = other.created;
    }

    public int getId() {
        return id;
    }

    public SFormValue getFormValue() {
        return formValue;
    }

    public void setFormValue(SFormValue formValue) {
        this.formValue = formValue;
    }

    public Actions getActions() {
        // The created holder is kept on the record, so getActions never returns null and later
        // calls return the same object.
        if (actions == null) {
            actions = new Actions(null);
        }
        return actions;
    }

    public void setActions(Actions actions) {
        this.actions = actions;
    }

    public UserChosenReportType getUserChosenReportType() {
        return userChosenReportType;
    }

    public void setUserChosenReportType(UserChosenReportType userChosenReportType) {
        this.userChosenReportType = userChosenReportType;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public Date getCreated() {
        return created;
    }
}
