package com.solrafen.snappii.ui.activities;

import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.network.NewSnappiiRequestor;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the rows of a select page by page (the query's page size) through DataSourceManager and
 * keeps those loaded so far. Results that arrive after the listener was detached are dropped.
 */
public class DataSourceAdapter {

    public interface Listener {
        /** The loaded rows were dropped; loading starts again from the first page. */
        void onCacheReset(DataSourceAdapter adapter);

        void onDataLoadingStarted(DataSourceAdapter adapter);

        void onDataLoaded(DataSourceAdapter adapter, List<DatasourceItem> newItems);

        void onDataLoadingError(Exception e);
    }

    private final SelectDataQuery query;
    private final List<DatasourceItem> items = new ArrayList<>();
    private Listener listener;
    private boolean loading;
    private int nextPage;
    /**
     * -1 means the row count is not known yet, so loadMore never stops early.
     */
    private int total = -1;

    /** The requestor is the caller's; the rows are read through DataSourceManager, which picks it. */
    public DataSourceAdapter(SelectDataQuery query, NewSnappiiRequestor requestor) {
        this.query = query;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean isLoading() {
        return loading;
    }

    public int getCurrentCount() {
        return items.size();
    }

    public DatasourceItem getItem(int position) {
        return items.get(position);
    }

    /** Loads the next page, unless a load runs or every row is loaded. */
    public void loadMore() {
        // Stops while a load runs, or once a known count is reached, e.g. 40 rows loaded of a
        // total of 40.
        if (loading || (total >= 0 && items.size() >= total)) {
            return;
        }
        loading = true;
        // The listener is read once for the start callbacks. The replies read the field again, so
        // a detached listener gets nothing.
        final Listener current = listener;
        if (current != null) {
            // Only the first page resets the listener's cache.
            if (nextPage == 0) {
                current.onCacheReset(this);
            }
            current.onDataLoadingStarted(this);
        }
        // The start passed is the page counter: 0, 1, 2 and so on.
        query.setStart(nextPage);
        DataSourceManager.getInstance().select(query, new AsyncHandler<DataSourceSelectResult>() {
            @Override
            public void onSuccess(DataSourceSelectResult result) {
                List<DatasourceItem> newItems = new ArrayList<>(result.getItems());
                items.addAll(newItems);
                // An empty page marks the end: total becomes the rows loaded so far, whatever the
                // server's total says.
                total = newItems.isEmpty() ? items.size() : result.getTotal();
                nextPage++;
                loading = false;
                if (listener != null) {
                    listener.onDataLoaded(DataSourceAdapter.this, newItems);
                }
            }

            @Override
            public void onError(Exception e) {
                // The page counter is not advanced, so the next loadMore asks for the same page
                // again.
                loading = false;
                if (listener != null) {
                    listener.onDataLoadingError(e);
                }
            }
        });
    }
}
