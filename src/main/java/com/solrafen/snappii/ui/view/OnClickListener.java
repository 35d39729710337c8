package com.solrafen.snappii.ui.view;

import android.view.View;

/**
 * A form view that handles its own clicks (it sets itself as its click listener); the same thing
 * as {@link View.OnClickListener}, named for the views of this package.
 */
public interface OnClickListener extends View.OnClickListener {
}
