/*
 * Builds a full-screen list of a user's saved addresses for an address input. init first derives
 * the font size, margin and row height from the config, then generates six stacked labels bound to
 * the address fields, sizes each cell to fit them, and registers an add form and an update form as
 * dynamic controls. When a query is built, its filter gains a leading condition that keeps only
 * rows whose snappii_userid equals the current user's ID. Sorting, searching, sharing and refresh
 * are switched off, the three edit permissions are always granted, and the data source id is fixed
 * at -4.
 */
package com.solrafen.snappii.config.controls.dynamic;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FieldId;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.config.controls.AddressInput;
import com.solrafen.snappii.config.controls.AdvancedListControl;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.Label;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.utils.DataSourceEnums;

import java.util.ArrayList;
import java.util.List;

public class AdvancedAddressList extends AdvancedListControl implements DynamicControl {
    /**
     * These four values are set only by init, and generateCellControls and generateLabelControl
     * read them, so init must run before the cells are built.
     */
    private int labelColor;
    private float fontSize;
    private int fieldHeight;
    private int offset;

    public AdvancedAddressList(AddressInput button) {
        super(button);
    }

    public void init(AddressInput control, Config config) {
        labelColor = config.getAppTheme().getForegroundColor();
        // Example: an init text size of 16 and scaleX 1.5 give fontSize 24, offset 12 and
        // fieldHeight 48.
        fontSize = (float) (config.getInitTextSize() * config.getScaleX());
        offset = Math.round(fontSize / 2);
        fieldHeight = Math.round(2 * fontSize);

        // Must come after the size fields are set, since every label frame uses fieldHeight and
        // offset. The cell height is then six labels times fieldHeight, for example 6 × 48 = 288.
        setCellControls(generateCellControls());
        setCellViewHeight(getCellControls().size() * fieldHeight);
        // The add form id is built from the address input's id, while the update form id below is
        // built from this list's own getControlId().
        String formAddControlId = control.getControlId() + "_add";
        config.addDynamicControl(formAddControlId,
                new ListInputAddEditForm(this, control, DataSourceEnums.SubmissionType.ADD, formAddControlId));
        setAddFormControlId(formAddControlId);

        String formUpdateControlId = getControlId() + "_update";
        config.addDynamicControl(formUpdateControlId,
                new ListInputAddEditForm(this, control, DataSourceEnums.SubmissionType.UPDATE, formUpdateControlId));
        setUpdateFormControlId(formUpdateControlId);

        setEmptyDataMessage(control.getEmptyMessage());
    }

    private List<Control> generateCellControls() {
        // Reads the global config, not the config passed to init, for the screen width and control
        // registration.
        Config config = SnappiiApplication.getConfig();
        List<Control> controlList = new ArrayList<>();
        String controlPrefix = getControlId();

        // Each label's top is its index times fieldHeight, so the six rows stack with no gap; each
        // label is also registered in the control map under its prefixed id.
        Label addressLabel1 = generateLabelControl(config, controlPrefix + "_line1_label", 0, "address line 1", FieldId.fromString("Line1"));
        config.addControlToControlMap(addressLabel1);
        controlList.add(addressLabel1);

        Label addressLabel2 = generateLabelControl(config, controlPrefix + "_line2_label", fieldHeight, "address line 2", FieldId.fromString("Line2"));
        config.addControlToControlMap(addressLabel2);
        controlList.add(addressLabel2);

        Label adCityLabel = generateLabelControl(config, controlPrefix + "_city_label", 2 * fieldHeight, "city", FieldId.fromString("City"));
        config.addControlToControlMap(adCityLabel);
        controlList.add(adCityLabel);

        Label adStateLabel = generateLabelControl(config, controlPrefix + "_state_label", 3 * fieldHeight, "state", FieldId.fromString("State"));
        config.addControlToControlMap(adStateLabel);
        controlList.add(adStateLabel);

        Label adCountryLabel = generateLabelControl(config, controlPrefix + "_country_label", 4 * fieldHeight, "country", FieldId.fromString("Country"));
        config.addControlToControlMap(adCountryLabel);
        controlList.add(adCountryLabel);

        Label addressZipCodeLabel = generateLabelControl(config, controlPrefix + "_zip_label", 5 * fieldHeight, "zip code", FieldId.fromString("Zip"));
        config.addControlToControlMap(addressZipCodeLabel);
        controlList.add(addressZipCodeLabel);
        return controlList;
    }

    private Label generateLabelControl(
            Config config, String labelId, int y, String labelText, FieldId labelFieldId) {
        SnappiiButton labelButton = new SnappiiButton();
        labelButton.setControlId(labelId);
        // The arguments are top, left, width and height. The label spans the screen minus offset
        // on each side; for example, a width of 1080 with offset 12 gives 1056.
        SnappiiFrame labelFrame = new SnappiiFrame(y, offset, config.getScreenWidth() - offset * 2, fieldHeight);
        labelButton.setFrame(labelFrame);
        Label label = new Label(labelButton);
        label.setText(labelText);
        label.setTextAlignment("left");
        label.setVerticalAlign("middle");
        label.setFontSize(fontSize);
        label.setColor(labelColor);
        label.setTextFieldId(labelFieldId);
        return label;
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
    public void assignSearchFilter(SelectDataQuery query) {
        // The parent filter is applied first. The user-id condition is then put at the front of a
        // new list, with the query's existing where items appended after it. If the data source id
        // is unknown, the query keeps only what the parent set.
        super.assignSearchFilter(query);
        DataSource dataSource = SnappiiApplication.getConfig().getDataSourceById(query.getDataSourceId());
        if (dataSource != null){
            List<WhereItem> whereItems = new ArrayList<>();
            DataField dataField = dataSource.getFieldById("snappii_userid");
            WhereItem whereItem = new WhereItem(
                    dataField,
                    AdvancedSearchCondition.EQUALS,
                    String.valueOf(SnappiiApplication.getInstance().getUserInfo().getID()),
                    "AND");
            whereItems.add(whereItem);
            whereItems.addAll(query.getWhereItems());
            query.setWhereItems(whereItems);
        }
    }

    @Override
    public int getDataSourceId() {
        return -4;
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
    public ControlType getControlType() {
        return ControlType.FULL_SCREEN;
    }
}
