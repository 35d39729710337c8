package com.solrafen.snappii.network.amazon;

import android.content.Context;
import android.content.SharedPreferences;

import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.commands.GetAmazonTokenCommand;

import java.io.IOException;

/**
 * Gives the AWS settings of the loaded app and fetches its Cognito token from the backend. The
 * settings of the last loaded app are kept in preferences, so that at the next start the clients
 * can be built before the app config is loaded again.
 */
public class AmazonConfigurationProvider {
	private static final String PREFS = "amazon_configuration";
	private static final String BUCKET_LABEL = "bucketLabel";
	private static final String BUCKET_NAME = "bucketName";
	private static final String ROLE_ARN = "authenticatedRoleARN";
	private static final String APP_DB_ID = "appDbId";
	private static final String DEVICE_ID = "deviceId";

	private final NewSnappiiRequestor requestor;
	private final AmazonConfiguration configuration;
	private final String appDbId;
	private final String deviceId;

	/**
	 * Uses the cached settings of the last loaded app (none before the first load).
	 */
	public AmazonConfigurationProvider(Context context, NewSnappiiRequestor requestor) {
		this.requestor = requestor;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// A cached configuration exists only when a bucket name was stored; label and role ARN may
		// still read as null.
		if (prefs.contains(BUCKET_NAME)) {
			configuration = new AmazonConfiguration(prefs.getString(BUCKET_LABEL, null),
					prefs.getString(BUCKET_NAME, null), prefs.getString(ROLE_ARN, null));
		} else {
			configuration = null;
		}
		// App and device ids are read even when no configuration is cached; both are null before
		// the first caching.
		appDbId = prefs.getString(APP_DB_ID, null);
		deviceId = prefs.getString(DEVICE_ID, null);
	}

	/**
	 * Uses and caches the given settings; a null configuration falls back to the cached one.
	 */
	public AmazonConfigurationProvider(Context context, AmazonConfiguration configuration,
	                                   NewSnappiiRequestor requestor, String appDbId, String deviceId) {
		this.requestor = requestor;
		this.appDbId = appDbId;
		this.deviceId = deviceId;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (configuration != null) {
			this.configuration = configuration;
			// apply() updates the in-memory preferences at once and writes to disk in the
			// background, so a provider built right after sees these values.
			prefs.edit()
					.putString(BUCKET_LABEL, configuration.getBucketLabel())
					.putString(BUCKET_NAME, configuration.getBucketName())
					.putString(ROLE_ARN, configuration.getAuthenticatedRoleARN())
					.putString(APP_DB_ID, appDbId)
					.putString(DEVICE_ID, deviceId)
					.apply();
		} else {
			// Only the configuration comes from the cache here; the given app and device ids are
			// kept and nothing is written.
			this.configuration = new AmazonConfigurationProvider(context, requestor).getConfiguration();
		}
	}

	public AmazonConfiguration getConfiguration() {
		return configuration;
	}

	/**
	 * The backend's raw getAmazonToken reply for this app and device.
	 */
	String requestAmazonToken() throws IOException {
		// The ids may be null when the provider was built from an empty cache.
		GetAmazonTokenCommand command = new GetAmazonTokenCommand.Builder(appDbId, deviceId).build();
		String reply = requestor.getAmazonToken(command);
		// A null reply becomes an IOException, which the identity provider wraps in an
		// AmazonClientException.
		if (reply == null) {
			throw new IOException("No Amazon token");
		}
		return reply;
	}
}
