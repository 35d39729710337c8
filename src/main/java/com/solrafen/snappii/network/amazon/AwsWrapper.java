/*
 * Gives the app one shared client that uploads files to S3 and reads and batch-writes DynamoDB
 * tables, using Cognito credentials built from an AmazonConfiguration. A provider must be
 * installed first, either by init, which also builds the instance, or by loadCachingConfiguration.
 * After that, get() lazily builds the single instance from the provider using double-checked
 * locking on the volatile field. Callers derive an object key with getResourceUrl and pass it to
 * uploadFile. Batch writes are split into chunks of 25 and resent while items are left over, and
 * failures come back as a FailedBatch rather than being thrown.
 */
package com.solrafen.snappii.network.amazon;

import android.content.Context;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.CognitoCredentialsProvider;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.http.ApacheHttpClient;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.BatchWriteItemRequest;
import com.amazonaws.services.dynamodbv2.model.BatchWriteItemResult;
import com.amazonaws.services.dynamodbv2.model.ReturnConsumedCapacity;
import com.amazonaws.services.dynamodbv2.model.ScanRequest;
import com.amazonaws.services.dynamodbv2.model.ScanResult;
import com.amazonaws.services.dynamodbv2.model.WriteRequest;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.securitytoken.AWSSecurityTokenServiceClient;
import com.google.common.collect.Lists;
import com.solrafen.snappii.config.ContentType;
import com.solrafen.snappii.interfaces.UploadProgressListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AwsWrapper {
	private static final String TAG = AwsWrapper.class.getSimpleName();
	/**
	 * Read without a lock in get(), so it is volatile; the synchronized block then checks it again
	 * before building.
	 */
	private static volatile AwsWrapper AWS_WRAPPER = null;
	/**
	 * Provider that get() uses to build the instance lazily; it is written only inside
	 * synchronized methods and read by get() inside its synchronized block.
	 */
	private static  AmazonConfigurationProvider configurationProvider = null;
	private final AmazonConfiguration configuration;
	private AmazonS3Client s3Client = null;
	private AmazonDynamoDBClient dynamoClient = null;
	
	/**
	 * Replaces both the provider and the instance, so calling init again rebuilds the clients even
	 * if get() already handed out an older instance that callers may still hold.
	 */
	public static synchronized void init(AmazonConfigurationProvider configurationProvider) {
		AwsWrapper.configurationProvider = configurationProvider;
		AWS_WRAPPER = new AwsWrapper(configurationProvider);
	}

	/**
	 * Sets only the provider: an instance that already exists keeps its old configuration, and
	 * this provider takes effect only when get() builds the first instance.
	 */
	public static synchronized void loadCachingConfiguration(Context context){
		NewSnappiiRequestor requestor = NewSnappiiRequestor.getSharedInstance();
		configurationProvider = new AmazonConfigurationProvider(context, requestor);
	}
	public static AwsWrapper get() {
		if (AWS_WRAPPER == null) {
			synchronized (AwsWrapper.class) {
				if (AWS_WRAPPER == null) {
					// With no provider from init or loadCachingConfiguration, there is nothing to
					// build from.
					if (configurationProvider == null) {
						throw new IllegalStateException("Call init first");
					}
					AWS_WRAPPER = new AwsWrapper(configurationProvider);
				}
			}
		}
		return AWS_WRAPPER;
	}

	/**
	 * Package-private, so code outside this package obtains the instance through init or get.
	 * Throws IllegalArgumentException when the provider yields no configuration, before any client
	 * is created.
	 */
	AwsWrapper(AmazonConfigurationProvider configurationProvider) {
		configuration = configurationProvider.getConfiguration();
		if (configuration == null) {
			throw new IllegalArgumentException("AmazonConfigurationProvider is null");
		}
		SnappiiCognitoIdentityProvider identityProvider = new SnappiiCognitoIdentityProvider(configurationProvider);
		// snappii.awsEndpoint points STS, S3 and DynamoDB at one local stand-in.
		String endpoint = System.getProperty("snappii.awsEndpoint");
		// Anonymous credentials are used here because the Cognito provider below passes the
		// identity token to this STS client to obtain temporary credentials for the authenticated
		// role.
		AWSSecurityTokenServiceClient sts = new AWSSecurityTokenServiceClient(new AnonymousAWSCredentials());
		if (endpoint != null) {
			sts.setEndpoint(endpoint);
		}
		// The null argument is the unauthenticated role ARN, so credentials come only from the
		// authenticated role in the configuration.
		CognitoCredentialsProvider credentialsProvider = new CognitoCredentialsProvider(
				identityProvider, null,configuration.getAuthenticatedRoleARN(), sts);

		// Allows at most 5 pooled connections, up to 6 retries per request and a 30 000 ms socket
		// timeout, all over HTTPS.
		ClientConfiguration config = new ClientConfiguration();
		config.setMaxConnections(5);
		config.setMaxErrorRetry(6);
		config.setSocketTimeout(30 * 1000);
		config.setProtocol(Protocol.HTTPS);
		ApacheHttpClient httpClient = new ApacheHttpClient(config);

		s3Client = new AmazonS3Client(credentialsProvider, config, httpClient);
		// The DynamoDB client is built from the credentials provider alone, so the settings in
		// config apply only to the S3 client.
		dynamoClient = new AmazonDynamoDBClient(credentialsProvider);
		if (endpoint != null) {
			s3Client.setEndpoint(endpoint);
			// Path-style addressing puts the bucket in the URL path instead of the host name, so a
			// single endpoint host can serve every bucket.
			s3Client.setS3ClientOptions(new S3ClientOptions().withPathStyleAccess(true));
			dynamoClient.setEndpoint(endpoint);
		}
	}

	/**
	 * Builds the object key, for example label/42/db1/UserImages/ctl7/photo.jpg for appId 42 and an
	 * image.
	 */
	public String getResourceUrl(int appId, String appDbId, ContentType contentType, String controlId,
	                             String fileName) {
		// The bucket label leads the key, and the folder lookup throws for content types it does
		// not handle, so no key is built for them.
		String bucketLabel = configuration.getBucketLabel();
		String folder = getSubfolderToType(contentType);
		return bucketLabel + "/" + appId + "/" + appDbId + "/" + folder+ "/" + controlId +"/"+ fileName;
	}

	/**
	 * Maps each uploadable content type to its folder name; any other ContentType value throws
	 * IllegalArgumentException, and a null one throws NullPointerException from the switch.
	 */
	private String getSubfolderToType(ContentType contentType) {
		String folder;
		switch (contentType) {
			case IMAGE:
				folder = "UserImages";
				break;
			case PDF_REPORT:
				folder = "PdfReports";
				break;
			case AUDIO:
				folder = "Audio";
				break;
			case VIDEO:
				folder = "Video";
				break;
			default:
				throw new IllegalArgumentException("cannot upload content with type "+contentType);
		}
		return folder;
	}

	/**
	 * Uploads into the bucket named in the configuration, using resourceUrl as the object key, for
	 * example one built by getResourceUrl.
	 */
	public URL uploadFile(String resourceUrl, File file, UploadProgressListener progressListener) throws IOException {
		String bucketName = configuration.getBucketName();
		return uploadFile(bucketName, resourceUrl, file, progressListener);
	}
	public URL uploadFile(String bucketName, String resourceUrl, File file,
	                      UploadProgressListener progressListener)  throws IOException {
		// The file size is read once before the upload and used as the total in every progress
		// report.
		final long dataSize = file.length();
		PutObjectRequest request = new PutObjectRequest(bucketName,
				resourceUrl, file)
				.withCannedAcl(CannedAccessControlList.PublicRead);
		if (progressListener != null) {
			// A new listener is created for each request, so the byte counter starts at zero for
			// each upload and is never shared between uploads.
			request.setGeneralProgressListener(new ProgressListener() {
				private long allTransferedBytes = 0;

				@Override
				public void progressChanged(ProgressEvent progressEvent) {
					switch (progressEvent.getEventCode()) {
						case ProgressEvent.STARTED_EVENT_CODE:
							progressListener.uploadEvent(UploadProgressListener.UploadEvent.STARTED);
							break;
						case ProgressEvent.COMPLETED_EVENT_CODE:
							progressListener.uploadEvent(UploadProgressListener.UploadEvent.FINISHED);
							break;
						case ProgressEvent.CANCELED_EVENT_CODE:
							progressListener.uploadEvent(UploadProgressListener.UploadEvent.CANCELED);
							break;
						// Every other event code, including plain byte-transfer events, adds its
						// byte count to the running total. For a 12288-byte file, events of 8192
						// and then 4096 bytes report 8192/12288 and then 12288/12288.
						default:
							allTransferedBytes += progressEvent.getBytesTransferred();
							progressListener.uploadProgressChanged(allTransferedBytes, dataSize);
							break;
					}
				}
			});
		}
		try{
			s3Client.putObject(request);
		}catch (AmazonClientException ace){
			// SDK service and client errors reach callers as a checked IOException, with the SDK
			// exception as its cause.
			throw new IOException("Cannot upload file", ace);
		}
		// Reached only after putObject returns; the URL is for the same bucket and key that were
		// just written.
		return s3Client.getUrl(bucketName, resourceUrl);
	}

	/**
	 * Scans the whole table page by page and returns, in one list, every item that passes the
	 * filter. An SDK error on any page propagates, and the items collected so far are discarded.
	 */
	public List<Map<String, AttributeValue>> selectAllFromDynamo(String tableName, String filterExpression,
	                                                             Map<String, AttributeValue> expressionAttributeValues)
			throws AmazonClientException {
		ScanRequest scanRequest = new ScanRequest()
				.withTableName(tableName)
				.withExpressionAttributeValues(expressionAttributeValues)
				.withFilterExpression(filterExpression);

		Map<String, AttributeValue> lastKeyEvaluated = null;

		List<Map<String, AttributeValue>> result = new ArrayList<>();
		do {
			// The with-method sets the start key on the same request object and returns it, so
			// each pass reuses scanRequest with the key from the previous page. The null key on
			// the first pass starts the scan at the beginning of the table.
			ScanRequest currentScanRequest = scanRequest.withExclusiveStartKey(lastKeyEvaluated);
			ScanResult scanResult = dynamoClient.scan(currentScanRequest);
			result.addAll(scanResult.getItems());
			// DynamoDB applies the filter after reading a page, so a page can add no items yet
			// still return a key; the loop ends only when no key comes back.
			lastKeyEvaluated = scanResult.getLastEvaluatedKey();
		} while (lastKeyEvaluated != null);

		return result;
	}

	//return failed request
	public FailedBatch batchWriteToDynamoTable(String tableName, List<WriteRequest> writeRequests) {
		// Returns null when every chunk is written, otherwise the first FailedBatch. Chunks before
		// the failing one stay written, and chunks after it are not sent. An empty list is
		// reported as a failure with no unprocessed items.
		if (!writeRequests.isEmpty()) {
			// 25 is the most requests one BatchWriteItem call accepts. For example, 60 requests
			// become chunks of 25, 25 and 10, each a view over the caller's list.
			List<List<WriteRequest>> listOfWriteRequests = Lists.partition(writeRequests, 25);
			for (List<WriteRequest> iterableWriteRequests : listOfWriteRequests) {
				// Each chunk gets a map that holds only this table, the request shape
				// BatchWriteItem expects.
				Map<String, java.util.List<WriteRequest>> mapOfWriteRequests = new HashMap<>();
				mapOfWriteRequests.put(tableName, iterableWriteRequests);
				FailedBatch failedBatch = doBatchWriteItemWithRetry(mapOfWriteRequests);
				if (failedBatch != null) {
					return failedBatch;
				}
			}
		} else {
			FailedBatch failedBatch = new FailedBatch();
			failedBatch.setException(new RuntimeException("WriteRequests collection is empty"));
			return failedBatch;
		}

		return null;
	}

	/**
	 * Sends the map, then resends whatever the service reports as unprocessed, for at most 3 calls
	 * in all, and returns null once nothing is left. If a call throws, the FailedBatch holds the
	 * items sent in that call. For example, 25 sent, then 5 left, then 2 left, then 2 still left
	 * after the third call gives a FailedBatch with those 2.
	 */
	private FailedBatch doBatchWriteItemWithRetry(Map<String, List<WriteRequest>> mapOfWriteRequests) {
		int retriesAttempted = 0; // An initial attempt, then up to retries attempt.
		// Retry the subset if needed.
		Map<String, List<WriteRequest>> unprocessedItems = mapOfWriteRequests;
		do {
			Log.d(TAG, "Making the request. Retries = " + retriesAttempted);
			BatchWriteItemResult batchWriteItemResult;
			try {
				BatchWriteItemRequest batchWriteItemRequest = new BatchWriteItemRequest()
						.withRequestItems(unprocessedItems).withReturnConsumedCapacity(ReturnConsumedCapacity.TOTAL);
				batchWriteItemResult = dynamoClient.batchWriteItem(batchWriteItemRequest);
			} catch (Exception e) {
				FailedBatch failedBatch = new FailedBatch();
				failedBatch.setUnprocessedItems(unprocessedItems);
				failedBatch.setException(e);
				return failedBatch;
			}
			// Only the leftovers from this call are sent on the next pass.
			unprocessedItems = batchWriteItemResult.getUnprocessedItems();
			Log.d(TAG, "Unprocessed Put and Delete requests: \n" + batchWriteItemResult.getUnprocessedItems());

			retriesAttempted++;
			// Reaching 3 attempts fails only when the last call still left items unprocessed.
			if (retriesAttempted >= 3 && unprocessedItems.size() > 0) {
				FailedBatch failedBatch = new FailedBatch();
				failedBatch.setUnprocessedItems(unprocessedItems);
				failedBatch.setException(new RuntimeException("The number of repetitions of requests exceeded"));
				return failedBatch;
			}
		} while (unprocessedItems.size() > 0);
		return null;
	}

	/**
	 * Result of a failed batch write: the requests that were not written, merged into one list,
	 * and the exception that stopped the write.
	 */
	public static class FailedBatch {
		private List<WriteRequest> unprocessedItems = new ArrayList<>();
		private Exception exception;

		/**
		 * Appends rather than replaces, and drops the table names. With the single-table maps
		 * built in this class, the list ends up as exactly that table's leftover requests.
		 */
		public void setUnprocessedItems(Map<String, List<WriteRequest>> unprocessedItems) {
			for (String itemKey : unprocessedItems.keySet()) {
				List<WriteRequest> failedRequests = unprocessedItems.get(itemKey);
				this.unprocessedItems.addAll(failedRequests);
			}
		}

		public void setException(Exception exception) {
			this.exception = exception;
		}

	}
}
