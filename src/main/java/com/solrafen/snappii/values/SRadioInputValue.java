package com.solrafen.snappii.values;

/**
 * One option of a radio group: the text it gives when picked, the group it belongs to, and
 * whether it is the picked one. The group's answer is a separate value under the group id.
 */
public class SRadioInputValue extends SValue {

    private static final long serialVersionUID = 1L;

    private String groupId;
    private boolean checked;

    public SRadioInputValue(String controlId, String groupId) {
        super(controlId);
        this.groupId = groupId;
    }

    public String getGroupId() {
        return groupId;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        // Picking does not change emptiness; it only decides whether toString sends the option's
        // text.
        this.checked = checked;
    }

    /** An option sends its text only while it is picked. */
    @Override
    public String toString() {
        return checked ? getTextValue() : "";
    }

}
