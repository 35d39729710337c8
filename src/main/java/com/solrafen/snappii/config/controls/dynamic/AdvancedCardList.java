/*
 * Builds a full-screen list of saved cards for a card input. Each row shows the card number on the
 * left two-thirds and a square brand image flush right. The row height is always 150, because
 * getCellViewHeight is overridden and the cell layout is computed from it. init generates the
 * cells, registers an add form and an update form as dynamic controls, and uses the input's
 * placeholder as the empty-list message. The data source id is fixed at -5, and the edit
 * permissions are always granted.
 */
package com.solrafen.snappii.config.controls.dynamic;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FieldId;
import com.solrafen.snappii.config.controls.AdvancedListControl;
import com.solrafen.snappii.config.controls.CardInput;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.Image;
import com.solrafen.snappii.config.controls.Label;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.utils.DataSourceEnums;

import java.util.ArrayList;
import java.util.List;

public class AdvancedCardList extends AdvancedListControl implements DynamicControl {
    /**
     * Returned by the getCellViewHeight override, which fixes the row height at 150 no matter what
     * setCellViewHeight receives.
     */
    private static final int CARD_IMAGE_WIDTH_AND_HEIGHT = 150;
    private static final int MARGIN = 50;

    public AdvancedCardList(CardInput button) {
        super(button);
    }

    public void init(CardInput control, Config config) {
        setCellControls(generateCellControls(config));
        // The add form id uses the card input's id, while the update form id below uses this
        // list's own getControlId().
        String formAddControlId = control.getControlId() + "_add";
        config.addDynamicControl(formAddControlId,
                new ListInputAddEditForm(this, control, DataSourceEnums.SubmissionType.ADD, formAddControlId));
        setAddFormControlId(formAddControlId);

        String formUpdateControlId = getControlId() + "_update";
        config.addDynamicControl(formUpdateControlId,
                new ListInputAddEditForm(this, control, DataSourceEnums.SubmissionType.UPDATE, formUpdateControlId));
        setUpdateFormControlId(formUpdateControlId);

        setEmptyDataMessage(control.getPlaceholder());
    }

    private List<Control> generateCellControls(Config config) {
        List<Control> controlList = new ArrayList<>();
        String controlPrefix = getControlId();
        final int numberLabelTopMargin = 30;
        // Always 150 because of the override, so the number label is 150 - 2 × 30 = 90 high,
        // leaving a 30 gap above and below.
        final int rowHeight = getCellViewHeight();

        // Takes the theme from SnappiiApplication, while the font size comes from the config
        // parameter.
        int labelColor = SnappiiApplication.getAppTheme().getForegroundColor();
        float fontSize = (float) (config.getInitTextSize() * config.getScaleX());

        SnappiiButton numberLabelButton = new SnappiiButton();
        numberLabelButton.setControlId(controlPrefix + "_card_number_label");
        // The width divides by 3 before multiplying, in integer math. For example, a width of 1000
        // gives 1000 / 3 = 333, times 2 is 666, minus 100 is 566.
        SnappiiFrame numberLabelFrame = new SnappiiFrame(
                numberLabelTopMargin,
                MARGIN,
                config.getScreenWidth() / 3 * 2 - MARGIN * 2,
                rowHeight - 2 * numberLabelTopMargin);
        numberLabelButton.setFrame(numberLabelFrame);
        Label numberLabel = new Label(numberLabelButton);
        numberLabel.setTextAlignment("left");
        numberLabel.setVerticalAlign("middle");
        numberLabel.setFontSize(fontSize);
        numberLabel.setColor(labelColor);
        numberLabel.setTextFieldId(FieldId.fromString("Number"));
        config.addControlToControlMap(numberLabel);
        controlList.add(numberLabel);

        SnappiiButton cardImageButton = new SnappiiButton();
        cardImageButton.setControlId(controlPrefix + "_card_brand");
        // Image sits flush right with a MARGIN gap and is rowHeight square, starting at the row
        // top.
        SnappiiFrame cardImageFrame = new SnappiiFrame(
                0,
                config.getScreenWidth() - MARGIN - rowHeight,
                rowHeight,
                rowHeight);
        cardImageButton.setFrame(cardImageFrame);
        Image cardImage = new Image(cardImageButton);
        cardImage.setImageFieldId(FieldId.fromString("Brand"));
        config.addControlToControlMap(cardImage);
        controlList.add(cardImage);

        return controlList;
    }

    @Override
    public Control getControl(Config config) {
        return this;
    }

    @Override
    public boolean isSortable() {
        return false;
    }

    @Override
    public boolean isSearchable() {
        return false;
    }

    @Override
    public boolean isUserHasUpdatePermission() {
        return true;
    }

    @Override
    public boolean isUserHasDeletePermission() {
        return true;
    }

    @Override
    public boolean isUserHasAddPermission() {
        return true;
    }

    @Override
    public int getDataSourceId() {
        return -5;
    }

    @Override
    public boolean isShowShareButton() {
        return false;
    }

    @Override
    public boolean isShowRefreshButton() {
        return false;
    }

    @Override
    public int getCellViewHeight() {
        return CARD_IMAGE_WIDTH_AND_HEIGHT;
    }

    @Override
    public ControlType getControlType() {
        return ControlType.FULL_SCREEN;
    }
}
