/*
 * Syncs pending offline work when started by an intent, in three steps: geotracking locations,
 * then unfinished form submissions, then pending data-source queries, each returning true on
 * success. A synchronized check-and-set flag turns away a request that arrives while a run is
 * going on; the flag is cleared when the run ends or when no Config is available. One ongoing
 * progress notification is built per run, and only a step that finds work shows it. If it was
 * shown, a completion or error message replaces it at the end.
 */
package com.solrafen.snappii.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.broadcastreceiver.SnappiiNotification;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.database.DatasourceSynchronizer;
import com.solrafen.snappii.database.orm.FormSubmitTaskHelper;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.service.geotracking.TrackingSynchronizer;
import com.solrafen.snappii.submit.AsyncFormSubmit;
import com.solrafen.snappii.ui.listeners.SharedReportListener;
import com.solrafen.snappii.ui.listeners.SilentReportListener;
import com.solrafen.snappii.utils.Utils;

import java.util.List;

public class OfflineSubmitService extends IntentService {

	private static final String TAG = OfflineSubmitService.class.getSimpleName();

	// default notification messages
	private static final String START_SYNCH_PENDING_QUERY = Utils.getLocalString("offlineDataSyncStarted", "Data sync is in progress");

	/**
	 * Like the start message, looked up once when the class loads; the second argument is the
	 * default text given to Utils.getLocalString.
	 */
	private static final String SYNCH_PENDING_QUERY_COMPLETED = Utils.getLocalString("offlineDataSyncFinished", "Data was successfully synced");

	private static final String SYNCH_PENDING_QUERY_ERROR = Utils.getLocalString("offlineDataSyncError", "Data sync failed");

	private SnappiiNotification notification;

	/**
	 * Written only while holding the instance lock, except for the resets; volatile makes those
	 * resets visible to the next check.
	 */
	private volatile boolean isSubmitInProgress = false;

	private Config config;

	/**
	 * For package p the action is "p.custom.intent.OFFLINE_SUBMIT".
	 */
	public static String getOfflineSubmitIntentAction(Context context) {
		String appPackageName = context.getApplicationContext().getPackageName();
		final String action = appPackageName + ".custom.intent.OFFLINE_SUBMIT";
		Log.d(TAG, action);
		return action;
	}

	public OfflineSubmitService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// Checking and setting happen together under the lock, so only one caller sees false.
		if (getAndSetSubmitInProgress()) {
			Log.i(TAG, "Submit is already in progress. Don't start another one.");
			return;
		} else {
			if (SnappiiApplication.getConfig() == null) {
				Log.i(TAG, "Config is null. Can't sync offline data");
				// Clears the flag set by getAndSetSubmitInProgress(); without it no later intent would
				// ever sync.
				isSubmitInProgress = false;
				return;
			} else {
				this.config = SnappiiApplication.getConfig();

				// get package name to look up the application name used as notification title
				String packageName = getApplicationContext().getPackageName();
				String title = Utils.getApplicationName(this, packageName);

				final SnappiiNotification.Builder notificationBuilder = new SnappiiNotification.Builder(getApplicationContext()).indeterminateProgress()
						.ongoing(true)
						.setMessage(START_SYNCH_PENDING_QUERY).setTitle(title);

				this.notification = notificationBuilder.build();

				boolean synced = startSyncGeotracking();
				// &= does not short-circuit, so every step runs even after an earlier one fails;
				// with geotracking false and forms true, forms are still submitted but synced ends
				// false.
				synced &= startSubmitFormData();
				synced &= startDatasourceSynchronization();

				// Only the form and query steps show the notification, so a run with nothing
				// pending posts no message at all.
				if (notification.isShown()) {

					final SnappiiNotification.Builder notificationOnFinishedBuilder = new SnappiiNotification.Builder(this)
							.setTitle(title);

					if (synced) {
						// On success the progress notification is cancelled. On failure the error
						// message takes its place, as both have the builder's default id.
						notification.cancel();
						notificationOnFinishedBuilder.setMessage(SYNCH_PENDING_QUERY_COMPLETED);
					} else {
						notificationOnFinishedBuilder.setMessage(SYNCH_PENDING_QUERY_ERROR);
					}

					this.notification = notificationOnFinishedBuilder.build();
					notification.show();
				}

				this.isSubmitInProgress = false;
			}
		}

	}

	private boolean startSyncGeotracking() {
		return TrackingSynchronizer.get().syncLocationToDynamoTable(SnappiiApplication.getContext());
	}

	private boolean startDatasourceSynchronization() {
		return executePendingQueries(SnappiiApplication.getContext());
	}

	private boolean startSubmitFormData() {
		return submitOfflineData(SnappiiApplication.getContext());
	}

	private synchronized boolean executePendingQueries(final Context context) {
		Log.i(TAG, "executePendingQueries started");

		boolean synced = true;
		// The notification is shown only when the synchronizer counts pending queries; with none,
		// the step reports success.
		DatasourceSynchronizer synchronizer = new DatasourceSynchronizer(this, config);
		if (synchronizer.getCount() > 0) {
			if (!notification.isShown()) {
				notification.show();
			}

			synced = synchronizer.startSync();
		}

		return synced;
	}

	/**
	 * Returns the flag's earlier value and leaves it set.
	 */
	private synchronized boolean getAndSetSubmitInProgress() {
		if (isSubmitInProgress) {
			return true;
		} else {
			isSubmitInProgress = true;
			return false;
		}
	}

	private synchronized boolean submitOfflineData(final Context context) {
		boolean noErrorResult = true;
		FormSubmitTaskHelper formSubmitTaskHelper = FormSubmitTaskHelper.getHelper(context);
		try {
			List<FormSubmitTaskRecord> unfinished = formSubmitTaskHelper.getUnfinished();
			// An empty list returns success without showing the notification; finally still closes
			// the helper.
			if (unfinished.isEmpty()) {
				Log.i(TAG, "No items to submit!");
				return noErrorResult;
			} else {
				if (!notification.isShown()) {
					notification.show();
				}
			}
			boolean submittedAllData = true;
			Log.i(TAG, "Items to submit: " + unfinished.size());
			for (final FormSubmitTaskRecord data : unfinished) {
				Log.i(TAG, "submit started");

				final SharedReportListener reportReceiver = new SilentReportListener(data.getFormValue());

				final AsyncFormSubmit submitTask = new AsyncFormSubmit(context, data, true, reportReceiver);
				// get() blocks this worker thread until that task finishes, so records are sent
				// one at a time and isFinished is read only after the task has run.
				submitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
				Log.i(TAG, "data has been sent");
				// One unfinished record does not stop the others, but it makes the whole step
				// fail.
				submittedAllData &= data.isFinished();
			}

			if (!submittedAllData) {
				noErrorResult = false;
			}
		} catch (Exception e) {
			// A submission that throws, or is interrupted while waited for, fails the step.
			Log.e(TAG, e.getMessage(), e);
			noErrorResult = false;
		} finally {
			formSubmitTaskHelper.close();
		}

		return noErrorResult;
	}
}
