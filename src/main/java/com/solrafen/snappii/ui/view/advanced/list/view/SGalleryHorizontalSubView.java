/*
 * Horizontal gallery variant of the advanced list subview: items are laid out left to right by a
 * LinearLayoutManager, and the subview reports that it cannot expand.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

class SGalleryHorizontalSubView extends SAdvancedListSubViewBase {

	private boolean scrollEnabled;

	public SGalleryHorizontalSubView(Context context) {
		super(context);

	}

	@Override
	public LinearLayoutManager createLayoutManager() {
		return new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
	}

	@Override
	public boolean canExpand() {
		return false;
	}

	@Override
	public void setInnerScrollEnabled(boolean enabled) {
		scrollEnabled = enabled;
	}
}
