package com.solrafen.snappii.config.controls;

import com.google.common.base.Optional;

import java.util.List;

/**
 * A control that shows the records of a data source (list, gallery, map, calendar), with its cell
 * layout, detail view and sharing settings.
 */
public interface AdvancedControl extends Control {

    int getDataSourceId();

    List<Control> getCellControls();

    int getCellViewWidth();

    int getCellViewHeight();

    /**
     * 0: check box on the left, 1: on the right.
     */
    int getCheckboxPosition();

    String getDetailViewControlId();

    boolean isSortable();

    String getEmailAddress();

    int getEmailFormat();

    /**
     * Absent when the sharing config has no app-specific format, unlike getEmailFormat(), which is
     * 0 by default.
     */
    Optional<Integer> getEmailFormatForSharingFromApp();

    boolean getIncludeUserInfoToShare();

    boolean hasPdfReportTemplate();

    int getPdfReportTemplateId();

    String getSharingBinding();

    String getSubject();

    String getMessage();
}
