package com.solrafen.snappii.network.amazon;

/**
 * The app's AWS settings from its config: the S3 bucket that attached files go to, the label that
 * prefixes their keys, and the role that Cognito-authenticated users assume.
 */
public class AmazonConfiguration {
	private final String bucketLabel;
	private final String bucketName;
	private final String authenticatedRoleARN;

	/**
	 * Stored as given, without checks. There are no setters, so an instance never changes after
	 * construction.
	 */
	public AmazonConfiguration(String bucketLabel, String bucketName, String authenticatedRoleARN) {
		this.bucketLabel = bucketLabel;
		this.bucketName = bucketName;
		this.authenticatedRoleARN = authenticatedRoleARN;
	}

	public String getBucketLabel() {
		return bucketLabel;
	}

	public String getBucketName() {
		return bucketName;
	}

	public String getAuthenticatedRoleARN() {
		return authenticatedRoleARN;
	}
}
