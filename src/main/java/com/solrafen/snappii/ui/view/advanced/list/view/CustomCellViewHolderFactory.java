/*
 * Creates CustomCellViewHolder instances for the cells of one advanced control. The cell controls,
 * cell size and two formula manager prototypes are prepared once in the constructor and handed to
 * every holder, which copies the prototypes for its own use. create also places the overlay
 * checkbox where the control's configuration asks.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.view.View;
import android.view.ViewGroup;

import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.view.ControlValueFormulasManager;
import com.solrafen.snappii.ui.view.DefaultValueFormulasManager;
import com.solrafen.snappii.ui.view.SViewFactory;
import com.solrafen.snappii.values.SFormValue;

public class CustomCellViewHolderFactory implements CellViewHolderFactory {

	private AdvancedControl control;
	private SViewFactory sViewFactory;
	private NewSnappiiRequestor requestor;
	private CellViewBackgroundProvider backgroundProvider;
	private final ControlValueFormulasManager formulasManagerPrototype;
	private final DefaultValueFormulasManager defaultValueFormulasManagerPrototype;
	private int cellViewWidth;
	private int cellViewHeight;

	public CustomCellViewHolderFactory(AdvancedControl control, SViewFactory viewFactory, NewSnappiiRequestor requestor, CellViewBackgroundProvider backgroundProvider) {
		this.control = control;
		this.sViewFactory = viewFactory;
		this.requestor = requestor;
		this.backgroundProvider = backgroundProvider;
		// Built once over the cell controls with a fresh form value; each holder makes its own
		// copies, so these stay unchanged.
		formulasManagerPrototype = new ControlValueFormulasManager(control.getCellControls(), new SFormValue(""));
		defaultValueFormulasManagerPrototype = new DefaultValueFormulasManager(control.getCellControls(), new SFormValue(""));
		cellViewWidth = control.getCellViewWidth();
	 	cellViewHeight = control.getCellViewHeight();
	}

	@Override
	public CellViewHolder create(ViewGroup parent, final View itemView) {
		// The checkbox position is applied only when the item layout contains an overlay.
		final OverlayItemView overlay = (OverlayItemView) itemView.findViewById(R.id.overlay);
		if (overlay != null) {
			overlay.setCheckboxPosition(control.getCheckboxPosition());
		}
		// The parent group is passed as the holder's parentView.
		return new CustomCellViewHolder(requestor, sViewFactory, control.getCellControls(), backgroundProvider, formulasManagerPrototype, defaultValueFormulasManagerPrototype, parent, itemView, cellViewWidth, cellViewHeight);
	}
}
