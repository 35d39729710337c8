package com.solrafen.snappii.ui.view.advanced.list.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * The scrolling part of an advanced list or gallery: a RecyclerView whose layout manager the
 * subclass picks. {@link #init()} must be called once the subclass is set up (it creates the layout
 * manager); scroll events reach {@link #onScrolled(RecyclerView, int, int)}.
 */
abstract class SAdvancedListSubViewBase extends RecyclerView {

    /**
     * Scrolls reach the overridable onScrolled through this private listener. Subclasses override
     * that method instead of adding their own listener.
     */
    private final OnScrollListener scrollListener = new OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            SAdvancedListSubViewBase.this.onScrolled(recyclerView, dx, dy);
        }
    };

    private OnScrollListener externalScrollListener;

    public SAdvancedListSubViewBase(Context context) {
        super(context);
    }

    public abstract LinearLayoutManager createLayoutManager();

    /**
     * Whether the view may grow to show all its items instead of scrolling inside itself.
     */
    public abstract boolean canExpand();

    public abstract void setInnerScrollEnabled(boolean enabled);

    public void init() {
        // Each call replaces the layout manager. Until it runs, the visible count is 0 and the
        // last position is NO_POSITION.
        setLayoutManager(createLayoutManager());
        // Removing the listener first keeps a repeated init from registering it twice.
        removeOnScrollListener(scrollListener);
        addOnScrollListener(scrollListener);
    }

    /**
     * Scroll callback; the base passes it on to the listener set with setScrollListener.
     */
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // The outside listener is optional and gets every scroll after the subclass has seen it.
        if (externalScrollListener != null) {
            externalScrollListener.onScrolled(recyclerView, dx, dy);
        }
    }

    void setScrollListener(OnScrollListener listener) {
        this.externalScrollListener = listener;
    }

    /**
     * The number of item views currently laid out.
     */
    public int getVisibleItemCount() {
        LayoutManager layoutManager = getLayoutManager();
        return layoutManager != null ? layoutManager.getChildCount() : 0;
    }

    /**
     * The adapter position of the last item view laid out, or NO_POSITION.
     */
    int getLastVisiblePosition() {
        LayoutManager layoutManager = getLayoutManager();
        // GridLayoutManager extends LinearLayoutManager, so grids report a position too. Other
        // managers give NO_POSITION.
        if (layoutManager instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        }
        return NO_POSITION;
    }
}
