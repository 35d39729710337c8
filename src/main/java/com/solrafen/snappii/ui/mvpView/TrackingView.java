package com.solrafen.snappii.ui.mvpView;

import com.solrafen.snappii.ui.mvpPresenters.TrackingPresenter;

/**
 * The view of the tracking (start/stop) button as its TrackingPresenter drives it. setVisible and
 * setEnabled are the requests from the form; setHidden and setDisabled apply the presenter's
 * result.
 */
public interface TrackingView {
    void setPresenter(TrackingPresenter presenter);

    void setText(String text);

    /**
     * Icon only. The two-argument overload also sets the text of the linked label.
     */
    void setIcon(String iconUrl);

    /** Shows the icon and puts the text on the linked label. */
    void setIcon(String iconUrl, String text);

    void refresh();

    void setVisible(boolean visible);

    /**
     * Applies the presenter's result: true hides the button whatever setVisible asked.
     */
    void setHidden(boolean hidden);

    void setEnabled(boolean enabled);

    void setDisabled(boolean disabled);
}
