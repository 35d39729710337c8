package com.solrafen.snappii.ui.view.advanced.map;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.subscriptions.Subscriptions;

/**
 * One use case run with RxJava: the subclass builds the work as an Observable, which runs on the
 * job scheduler and reports on the UI scheduler. A new execute drops the results of the previous
 * one.
 */
abstract class Interactor<Request, Response> {

    private final Scheduler jobScheduler;
    private final Scheduler uiScheduler;
    /**
     * Starts as an empty subscription, so unsubscribe works before the first execute.
     */
    private Subscription subscription = Subscriptions.empty();

    protected Interactor(Scheduler jobScheduler, Scheduler uiScheduler) {
        this.jobScheduler = jobScheduler;
        this.uiScheduler = uiScheduler;
    }

    /**
     * Called on the caller's thread; only subscribing to the result runs on the job scheduler.
     */
    protected abstract Observable<Response> buildObservable(Request request);

    protected Scheduler getJobScheduler() {
        return jobScheduler;
    }

    public void execute(Request request, Subscriber<Response> subscriber) {
        // The previous subscription is cancelled first, so its subscriber gets no further calls.
        unsubscribe();
        subscription = buildObservable(request)
                .subscribeOn(jobScheduler)
                .observeOn(uiScheduler)
                .subscribe(subscriber);
    }

    public void unsubscribe() {
        if (!subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }
}
