/*
 * Preloads each data source configured on a button from the network, paging through it on an I/O
 * thread and reporting progress on the main thread. An atomic in-progress flag on the button,
 * together with a disabled view, stops a second tap from starting another run while one is active.
 * Each data source becomes an observable that selects pages of 1000 rows with caching turned off,
 * until the running count reaches the total the source reports. flatMap merges these into one
 * stream. Completion or an error clears the flag, re-enables the view and shows a toast.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.solrafen.snappii.config.controls.DataPreloadButton;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.utils.Utils;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class DataPreloadClickListener implements Executor {
    public static final String TAG = DataPreloadClickListener.class.getSimpleName();

    private final DataPreloadButton button;
    private final SView view;

    public DataPreloadClickListener(DataPreloadButton button, SView view) {
        this.button = button;
        this.view = view;
    }

    @Override
    public void execute() {
        // Without a connection nothing is started and the flag is left untouched, because these
        // queries bypass the cache.
        if (!Utils.isConnected()) {
            Toast.makeText(((View) view).getContext(), Utils.getLocalString("noInternetConnection", "No internet connection."), Toast.LENGTH_LONG).show();
            return;
        }

        // compareAndSet lets only one caller move the flag from false to true. A tap during a
        // running preload fails the swap and does nothing.
        if (button.getInProgress().compareAndSet(false, true)) {
            view.setEnabled(false);
            Observable.from(button.getDataSources())
                    .flatMap(new Func1<Integer, Observable<LoadingProgress>>() {
                        @Override
                        public Observable<LoadingProgress> call(Integer datasourceId) {
                            return Observable.create(new Observable.OnSubscribe<LoadingProgress>() {
                                @Override
                                public void call(Subscriber<? super LoadingProgress> subscriber) {
                                    subscriber.onStart();
                                    boolean finished = false;
                                    int pageSize = 1000;
                                    int loadedTotal = 0;
                                    int page = 0;
                                    SelectDataQuery query = new SelectDataQuery();
                                    // Cache use is turned off both for selecting and for running
                                    // on cached data, so each page comes from the data source
                                    // itself.
                                    query.setAllowSelectFromCache(false);
                                    query.setDataSourceId(datasourceId);
                                    query.setCanBePerformedOnCachedData(false);
                                    LoadingProgress progress = new LoadingProgress();
                                    progress.dsId = datasourceId;

                                    // The loop also checks for unsubscription, so a cancelled
                                    // preload stops before its next page request.
                                    while ((!finished) && (!subscriber.isUnsubscribed())) {
                                        query.setPageSize(pageSize);
                                        query.setStart(page);
                                        try {
                                            // selectSync blocks, which is why the chain is
                                            // subscribed on Schedulers.io(). Each inner observable
                                            // runs synchronously, so the data sources load one
                                            // after another on that thread.
                                            DataSourceSelectResult selectResult = DataSourceManager.getInstance().selectSync(query);
                                            int loaded = selectResult.getItems().size();
                                            loadedTotal += loaded;
                                            int total = selectResult.getTotal();
                                            // Worked example: with a total of 2500, pages return
                                            // 1000, 1000 and 500 rows, giving running counts of
                                            // 1000, 2000 and 2500. The page counter goes 0, 1, 2,
                                            // and the third result ends the loop. An empty source
                                            // reports a total of 0 and finishes after a single
                                            // query.
                                            if (loadedTotal >= total) {
                                                finished = true;
                                            } else {
                                                page++;
                                            }
                                            // The same progress instance is updated and emitted
                                            // again for every page.
                                            progress.loaded = loadedTotal;
                                            progress.total = total;
                                            subscriber.onNext(progress);
                                        } catch (Exception e) {
                                            // Setting finished ends the loop once the error has
                                            // been delivered, so no further pages are requested
                                            // for this data source.
                                            finished = true;
                                            subscriber.onError(e);
                                        }
                                    }
                                    subscriber.onCompleted();
                                }
                            });
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<LoadingProgress>() {
                        @Override
                        public void onCompleted() {
                            button.getInProgress().set(false);
                            view.setEnabled(true);
                            Toast.makeText(((View) view).getContext(), Utils.getLocalString("dataPreloadFinished", "Data loading has been successfully finished."), Toast.LENGTH_LONG).show();
                            Log.d(TAG, "DS preloading complete");
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.e(TAG, e.getMessage(), e);
                            button.getInProgress().set(false);
                            view.setEnabled(true);
                            Toast.makeText(((View) view).getContext(),
                                    Utils.getLocalString("error_app_internal", "Error."),
                                    Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onNext(LoadingProgress progress) {
                            // Each progress event sets the flag and the disabled state again while
                            // pages keep arriving.
                            button.getInProgress().set(true);
                            view.setEnabled(false);
                            Log.d(TAG, "From DS:" + progress.dsId + " loaded:" + progress.loaded + " of:" + progress.total);
                        }
                    });
        }
    }

    /**
     * Mutable holder for one data source's progress: its id, the rows loaded so far and the total
     * the source reported.
     */
    public static class LoadingProgress {
        public int dsId;
        public int loaded;
        public int total;
    }
}
