/*
 * Wraps a configured custom button in a frame, with a centered spinner over it, and toggles the
 * button between add and remove looks depending on whether the current item is already a favorite.
 * In reference mode, refresh queries the favorites data source and shows the spinner while
 * waiting. It then either sets NEGATIVE and remembers the found favorite's primary key, or sets
 * POSITIVE and clears the key. While attached, the view listens for invalidation of that data
 * source and refreshes when a record is added or when the remembered record is affected. Taps on
 * the inner button are forwarded to an external listener with this view as the source.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.AddToFavoritesButton;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.database.DataSourceInvalidateListener;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.interfaces.HasLinkedLabel;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.utils.FavoritesUtils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SImageValue;
import com.solrafen.snappii.values.SValue;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SAddToFavoritesButtonView extends FrameLayout implements OnClickListener, SView<SImageValue>, SClickable, HasLinkedLabel, StatesSupporting, Refreshable, DataSourceInvalidateListener {

    public static final String TAG = SAddToFavoritesButtonView.class.getSimpleName();

    /**
     * The inner button owns the control, frame and value; most SView methods here delegate to it.
     */
    private SCustomButtonView<SImageValue, AddToFavoritesButton> sCustomButtonView;
    private ProgressBar progressBar;
    private DatasourceItem datasourceItem;
    /**
     * Starts as POSITIVE and changes only through setButtonState, and only when a value exists.
     */
    private StatesSupporting.ButtonState buttonState;
    /**
     * Empty while no favorite is known. A non-empty key lets invalidations of that record trigger
     * a refresh.
     */
    private String favoritesItemPrimaryKey = "";
    /**
     * When present, its title replaces the button's own title in the positive state.
     */
    private Control linkedControl;
    private SButtonListener sButtonClickListener;

    public SAddToFavoritesButtonView(Context context, AddToFavoritesButton control) {
        super(context);
        init(control);
    }

    public void setDatasourceItem(DatasourceItem datasourceItem) {
        this.datasourceItem = datasourceItem;
    }

    public static SAddToFavoritesButtonView createView(Context context, AddToFavoritesButton control, DatasourceItem datasourceItem) {
        final SAddToFavoritesButtonView view = new SAddToFavoritesButtonView(context, control);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.setDatasourceItem(datasourceItem);
        return view;
    }

    private void init(AddToFavoritesButton control) {
        // Registering this view as the inner button's click listener is what routes taps to
        // onClick below.
        sCustomButtonView = new SCustomButtonView<>(getContext(), control);
        sCustomButtonView.setOnClickListener(this);
        buttonState = StatesSupporting.ButtonState.POSITIVE;

        LayoutParams customButtonViewLp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        sCustomButtonView.setLayoutParams(customButtonViewLp);
        this.addView(sCustomButtonView);

        progressBar = new ProgressBar(getContext());
        LayoutParams progressBarLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        progressBarLp.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(progressBarLp);
        // Hidden and taking no layout space until an update starts.
        progressBar.setVisibility(View.GONE);
        progressBar.setIndeterminate(true);
        this.addView(progressBar);

        // isNotBlank skips null, empty and whitespace-only ids, so linkedControl stays null for
        // them.
        if (StringUtils.isNotBlank(control.getLinkedControlId())) {
            linkedControl = SnappiiApplication.getConfig().getControlById(control.getLinkedControlId());
        }
    }

    @Override
    public SnappiiFrame getFrame() {
        return sCustomButtonView.getFrame();
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        sCustomButtonView.setFrame(frame);
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public SImageValue getValue() {
        return sCustomButtonView.getValue();
    }

    @Override
    public void setValue(SImageValue value) {
        sCustomButtonView.setValue(value);
    }

    @Override
    public String getControlId() {
        return sCustomButtonView.getControl().getControlId();
    }

    @Override
    public void setControlId(String controlId) {
         // Method not using
    }

    @Override
    public void setSViewListener(SViewListener l) {
        // Method not using
    }

    @Override
    public void setVisible(boolean b) {
        ViewUtils.setVisible(this, b);
    }

    private void startUpdate() {
        // INVISIBLE rather than GONE keeps the button and its label occupying their space while
        // the spinner shows over them.
        sCustomButtonView.setVisibility(View.INVISIBLE);
        if (sCustomButtonView.getLinkedLabel() != null) {
            ((View) sCustomButtonView.getLinkedLabel()).setVisibility(View.INVISIBLE);
        }

        progressBar.setVisibility(View.VISIBLE);
    }

    private void finishUpdate() {
        sCustomButtonView.setVisibility(View.VISIBLE);
        if (sCustomButtonView.getLinkedLabel() != null) {
            ((View) sCustomButtonView.getLinkedLabel()).setVisibility(View.VISIBLE);
        }

        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void refresh() {
        final AddToFavoritesButton control = sCustomButtonView.getControl();
        // Outside reference mode, or before a datasource item is set, refresh does nothing and the
        // spinner never appears. The user id is read from the application's user info, which must
        // be non-null here.
        if (control.getFavoritesMode() == FavoritesUtils.FavoritesMode.REFERENCE && datasourceItem != null) {
            startUpdate();
            FavoritesUtils.requestFromFavorites(datasourceItem, SnappiiApplication.getInstance().getUserInfo().getID(), control.getDataSourceId(), new AsyncHandler<DataSourceSelectResult>() {

                @Override
                public void onSuccess(DataSourceSelectResult result) {
                    // A failed result counts as not favorited: a result with isSuccess false and a
                    // total of 3 still yields POSITIVE. When several items match, only the first
                    // item's key is kept.
                    if (result.isSuccess() && result.getTotal() > 0) {
                        setButtonState(StatesSupporting.ButtonState.NEGATIVE);
                        favoritesItemPrimaryKey = result.getItems().get(0).getPrimaryKey();
                    } else {
                        setButtonState(StatesSupporting.ButtonState.POSITIVE);
                        favoritesItemPrimaryKey = "";
                    }
                    finishUpdate();
                }

                @Override
                public void onError(Exception e) {
                    // On error, the previous state and key remain; only the spinner is removed.
                    finishUpdate();
                }
            });
        }
    }

    @Override
    public void setLinkedLabel(SView linkedLabel) {
        sCustomButtonView.setLinkedLabel(linkedLabel);
        // Linking a label triggers a refresh, so the label gets the matching title once the lookup
        // finishes.
        refresh();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        final int dataSourceId = sCustomButtonView.getControl().getDataSourceId();
        // Registering here is paired with unregistering on detach, so a detached view receives no
        // invalidation callbacks.
        DataSourceManager.getInstance().registerInvalidateListener(this, dataSourceId);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        final int dataSourceId = sCustomButtonView.getControl().getDataSourceId();
        DataSourceManager.getInstance().unregisterInvalidateListener(this, dataSourceId);
    }

    public void setButtonState(StatesSupporting.ButtonState state) {
        SImageValue value = getValue();
        // With no value yet, the state change is dropped entirely, including the buttonState
        // field.
        if (value == null) {
            Log.d(TAG, "Value of AddToFavoritesButton is null");
        } else {
            this.buttonState = state;

            String imageUrl;
            String description;
            final AddToFavoritesButton control = sCustomButtonView.getControl();
            if (state == StatesSupporting.ButtonState.NEGATIVE) {
                imageUrl = control.getRemoveImageUrl();
                description = control.getRemoveTitle();
            } else {
                imageUrl = control.getImageUrl();
                if (linkedControl != null) {
                    description = linkedControl.getTitle();
                } else {
                    description = control.getTitle();
                }
            }
            value.setPath(imageUrl);
            value.setTextValue(description);
            // Setting the modified value back on the inner button makes it redraw with the new
            // image and text.
            setValue(value);

            SView linkedLabel = sCustomButtonView.getLinkedLabel();
            if (linkedLabel != null) {
                // The label's value must be non-null; its text is replaced with the same
                // description the button shows.
                SValue labelVal = linkedLabel.getValue();
                labelVal.setTextValue(description);
                linkedLabel.setValue(labelVal);
            }
        }
    }

    public StatesSupporting.ButtonState getButtonState() {
        return buttonState;
    }

    @Override
    public void onDataSourceInvalidated(int dataSourceId, final Reason reason, final List<String> affectedRecordsPrimaryKeys) {
        AddToFavoritesButton control = sCustomButtonView.getControl();
        // Any added record in this data source triggers a refresh. Other reasons trigger one only
        // when they list the remembered key; for example, a change affecting "k1" refreshes only
        // if favoritesItemPrimaryKey is "k1".
        if (dataSourceId == control.getDataSourceId() &&
                (reason == Reason.RECORD_ADDED || (StringUtils.isNotEmpty(favoritesItemPrimaryKey) && affectedRecordsPrimaryKeys.contains(favoritesItemPrimaryKey)))) {
            // Because refresh changes views, callbacks arriving on other threads are posted to
            // this view so they run on the UI thread.
            if (ViewUtils.isInUIThread()) {
                refresh();
            } else {
                post(new Runnable() {
                    @Override
                    public void run() {
                        SAddToFavoritesButtonView.this.refresh();
                    }
                });
            }
        }
    }

    @Override
    public void setSButtonClickListener(SButtonListener l) {
        sButtonClickListener = l;
    }

    @Override
    public void onClick(View v) {
        // Without a listener, a tap does nothing.
        if (sButtonClickListener != null) {
            sButtonClickListener.onSButtonClick(this);
        }
    }
}
