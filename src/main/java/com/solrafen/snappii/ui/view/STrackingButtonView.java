/*
 * A custom button that hands its visibility, enabled state and refreshes to a TrackingPresenter
 * created in the constructor. The presenter records each external setVisible or setEnabled call
 * and combines it with its own state, and the button then applies the combined result. The
 * presenter can also apply results itself through setHidden and setDisabled, which bypass that
 * recording. Attach and detach events are passed on to the presenter.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;

import com.solrafen.snappii.config.controls.StopTrackingButton;
import com.solrafen.snappii.ui.mvpPresenters.TrackingPresenter;
import com.solrafen.snappii.ui.mvpView.TrackingView;
import com.solrafen.snappii.values.SImageValue;
import com.solrafen.snappii.values.SValue;

public class STrackingButtonView extends SCustomButtonView<SImageValue, StopTrackingButton> implements TrackingView{

	private TrackingPresenter trackingPresenter;

	public STrackingButtonView(Context context, final StopTrackingButton control) {
		super(context, control);
		setPresenter(new TrackingPresenter(context, this, control));
	}

	@Override
	public void setPresenter(TrackingPresenter presenter) {
		this.trackingPresenter = presenter;
	}

	@Override
	public void setText(String text) {
		super.setText(text);
	}

	@Override
	public void setIcon(String iconUrl) {
		super.setIcon(iconUrl);
	}

	@Override
	public void setIcon(String iconUrl, String text) {
		super.setIcon(iconUrl);
		// The text goes to the linked label by rewriting that label's value, and nothing happens
		// when there is no label.
		SView linkedLabel = getLinkedLabel();
		if (linkedLabel != null) {
			SValue labelVal = linkedLabel.getValue();
			labelVal.setTextValue(text);
			linkedLabel.setValue(labelVal);
		}
	}

	@Override
	public void refresh() {
		trackingPresenter.updateState();
	}

	@Override
	public void setVisible(boolean visible) {
		trackingPresenter.setExternalVisible(visible);
		// The visibility shown is the presenter's combined result, not the argument as passed.
		boolean newVisible = trackingPresenter.isVisible();
		super.setVisible(newVisible);
	}

	@Override
	public void setHidden(boolean hidden) {
		// Used by the presenter to apply its combined result.
		super.setVisible(!hidden);
	}

	@Override
	public void setEnabled(boolean enabled) {
		trackingPresenter.setExternalEnabled(enabled);
		boolean newEnabled = trackingPresenter.isEnabled();
		super.setEnabled(newEnabled);
	}

	@Override
	public void setDisabled(boolean disabled) {
		// Applies the presenter's decision directly, without recording it as an external request.
		super.setEnabled(!disabled);
	}

	@Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
		trackingPresenter.onAttachedView();
    }

    @Override
    protected void onDetachedFromWindow() {
		// The presenter is told before super detaches, which is the reverse of the attach order.
		trackingPresenter.onDetachedView();
        super.onDetachedFromWindow();
    }
	
	public boolean isRunning() {
		return trackingPresenter.isRunning();
	}
}
