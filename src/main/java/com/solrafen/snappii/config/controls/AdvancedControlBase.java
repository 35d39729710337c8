/*
 * Parses the settings shared by data source views from a control's JSON and exposes them through
 * AdvancedControl getters. fromJson overwrites only fields whose keys are present, so defaults
 * such as sortable true and template id -1 survive when a key is absent. The Config is needed to
 * scale the cell height and to build the cell controls. The setters let other code replace parsed
 * values later, and the check box position is fixed at 0 here.
 */
package com.solrafen.snappii.config.controls;

import com.google.common.base.Optional;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.utils.ParsingUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Common settings of the data source views. JSON keys: "dataSourceId", "detailViewControlId",
 * "listCellView" {"cellHeight", "cellControls"}, "sortable" (0 turns client sorting off),
 * "listSortOptions", and the sharing keys "sharing" {"emailAddress", "emailFormat",
 * "emailFormatForSharingFromApp", "includeUserInfo", "pdfReportTemplateId", "sharingBinding",
 * "subject", "message"}.
 */
public abstract class AdvancedControlBase extends SnappiiButton implements AdvancedControl {

    /**
     * Static field of this class, so subclasses that use it also log as "AdvancedControlBase".
     */
    protected static final String TAG = AdvancedControlBase.class.getSimpleName();

    private int dataSourceId;
    private String detailViewControlId = "";
    private List<Control> cellControls = new ArrayList<>();
    /**
     * No JSON key fills this; it stays 0 unless setCellViewWidth is called.
     */
    private int cellViewWidth;
    private int cellViewHeight;
    private boolean showDetailOnScroll;
    private boolean sortable = true;
    private List<SortOption> clientSortOptions = new ArrayList<>();

    private String emailAddress = "";
    private int emailFormat;
    /**
     * Boxed so that null can mean the key was absent; the getter turns null into
     * Optional.absent().
     */
    private Integer emailFormatForSharingFromApp;
    private boolean includeUserInfoToShare;
    /**
     * -1 means no template; hasPdfReportTemplate tests >= 0, so an id of 0 still counts as a
     * template.
     */
    private int pdfReportTemplateId = -1;
    private String sharingBinding = "";
    private String subject = "";
    private String message = "";

    public AdvancedControlBase(Control button) {
        super(button);
    }

    /**
     * Wrong JSON types make the getAs calls throw, for example a non-numeric "dataSourceId". A
     * second call merges into the values from the first one.
     */
    public void fromJson(JsonObject json, Config config) {
        if (json.has("dataSourceId")) {
            dataSourceId = json.get("dataSourceId").getAsInt();
        }
        if (json.has("detailViewControlId")) {
            detailViewControlId = json.get("detailViewControlId").getAsString();
        }
        if (json.has("listCellView") && json.get("listCellView").isJsonObject()) {
            JsonObject cellView = json.get("listCellView").getAsJsonObject();
            // Scaling truncates toward zero: a height of 44 with a scale of 1.5 gives 66, and with
            // a scale of 1.33 gives 58.52, which becomes 58.
            if (cellView.has("cellHeight")) {
                // Cell heights are designer units; the views lay cells out in pixels.
                cellViewHeight = (int) (cellView.get("cellHeight").getAsInt() * config.getScaleY());
            }
            if (cellView.has("cellControls")) {
                // The list is built fresh and assigned at the end, so an empty array, or a value
                // that is neither array nor object, clears any earlier cells.
                List<Control> controls = new ArrayList<>();
                JsonElement cellControlsJson = cellView.get("cellControls");
                if (cellControlsJson.isJsonArray()) {
                    for (JsonElement cellControl : cellControlsJson.getAsJsonArray()) {
                        // Each array element must be an object, or getAsJsonObject throws.
                        controls.add(config.getButtonFromObj(cellControl.getAsJsonObject()));
                    }
                } else if (cellControlsJson.isJsonObject()) {
                    controls.add(config.getButtonFromObj(cellControlsJson.getAsJsonObject()));
                }
                cellControls = controls;
            }
        }
        if (json.has("sortable")) {
            // Only 1 keeps sorting on; 0, 2 or any other number turn it off.
            sortable = json.get("sortable").getAsInt() == 1;
        }
        if (json.has("listSortOptions")) {
            // A null result leaves the earlier client sort list in place. AdvancedListControl
            // parses this same key again into its own list.
            List<SortOption> sortOptions = ParsingUtils.parseServerSortConditions(json.get("listSortOptions")).serverSortOptions;
            if (sortOptions != null) {
                clientSortOptions = sortOptions;
            }
        }
        // A "sharing" value that is not an object is ignored entirely, so every sharing field
        // keeps its default.
        if (json.has("sharing") && json.get("sharing").isJsonObject()) {
            JsonObject sharing = json.get("sharing").getAsJsonObject();
            if (sharing.has("emailAddress")) {
                emailAddress = sharing.get("emailAddress").getAsString();
            }
            if (sharing.has("emailFormat")) {
                emailFormat = sharing.get("emailFormat").getAsInt();
            }
            if (sharing.has("emailFormatForSharingFromApp")) {
                emailFormatForSharingFromApp = sharing.get("emailFormatForSharingFromApp").getAsInt();
            }
            if (sharing.has("includeUserInfo")) {
                // Only 1 means true; any other number gives false.
                includeUserInfoToShare = sharing.get("includeUserInfo").getAsInt() == 1;
            }
            if (sharing.has("pdfReportTemplateId")) {
                pdfReportTemplateId = sharing.get("pdfReportTemplateId").getAsInt();
            }
            if (sharing.has("sharingBinding")) {
                JsonElement binding = sharing.get("sharingBinding");
                // A primitive keeps its plain text, while an object or array is kept as JSON text;
                // for example, {"a":1} becomes the string {"a":1}.
                sharingBinding = binding.isJsonPrimitive() ? binding.getAsString() : binding.toString();
            }
            if (sharing.has("subject")) {
                subject = sharing.get("subject").getAsString();
            }
            if (sharing.has("message")) {
                message = sharing.get("message").getAsString();
            }
        }
    }

    @Override
    public int getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(int dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    @Override
    public String getDetailViewControlId() {
        return detailViewControlId;
    }

    @Override
    public List<Control> getCellControls() {
        return cellControls;
    }

    public void setCellControls(List<Control> cellControls) {
        this.cellControls = cellControls;
    }

    @Override
    public int getCellViewWidth() {
        return cellViewWidth;
    }

    public void setCellViewWidth(int cellViewWidth) {
        this.cellViewWidth = cellViewWidth;
    }

    @Override
    public int getCellViewHeight() {
        return cellViewHeight;
    }

    public void setCellViewHeight(int cellViewHeight) {
        this.cellViewHeight = cellViewHeight;
    }

    @Override
    public int getCheckboxPosition() {
        // Always 0, the left side, whatever the JSON says.
        return 0;
    }

    public boolean isShowDetailOnScroll() {
        return showDetailOnScroll;
    }

    public void setShowDetailOnScroll(boolean showDetailOnScroll) {
        this.showDetailOnScroll = showDetailOnScroll;
    }

    @Override
    public boolean isSortable() {
        return sortable;
    }

    public List<SortOption> getClientSortOptions() {
        return clientSortOptions;
    }

    public void setClientSortOptions(List<SortOption> clientSortOptions) {
        this.clientSortOptions = clientSortOptions;
    }

    @Override
    public String getEmailAddress() {
        return emailAddress;
    }

    @Override
    public int getEmailFormat() {
        return emailFormat;
    }

    @Override
    public Optional<Integer> getEmailFormatForSharingFromApp() {
        return Optional.fromNullable(emailFormatForSharingFromApp);
    }

    @Override
    public boolean getIncludeUserInfoToShare() {
        return includeUserInfoToShare;
    }

    @Override
    public boolean hasPdfReportTemplate() {
        return pdfReportTemplateId >= 0;
    }

    @Override
    public int getPdfReportTemplateId() {
        return pdfReportTemplateId;
    }

    @Override
    public String getSharingBinding() {
        return sharingBinding;
    }

    @Override
    public String getSubject() {
        return subject;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
