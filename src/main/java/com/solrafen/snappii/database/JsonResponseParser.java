/*
 * Turns raw JSON reply strings from the server into typed result objects for data-source queries,
 * shared reports, reviews, authentication, app versions, localization and custom commands. Most
 * methods parse with org.json and throw JSONException when a required field is missing.
 * parseAffectedPrimaryKeys and parseAppVersionResponse use Gson and throw JsonParseException
 * instead. parseUploadDataError(String), parseAuthenticationUrl and parseVerifyOAuth catch parse
 * errors and return a default. parseDsResponse falls back to parseSingleValueResponse when there
 * is no "list" node, and that method reads "Error:NN" strings through parseErrorCode.
 * parsePackedRequestResult splits one combined reply and passes each part to the select, remove,
 * update or add parser, chosen by the type of the query stored under each command id.
 */
package com.solrafen.snappii.database;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.configloader.ConfigVersion;
import com.solrafen.snappii.database.query.AddDataQuery;
import com.solrafen.snappii.database.query.DataQueryBase;
import com.solrafen.snappii.database.query.DataSourceAddResult;
import com.solrafen.snappii.database.query.DataSourceOperationResult;
import com.solrafen.snappii.database.query.DataSourcePackedRequestResult;
import com.solrafen.snappii.database.query.DataSourceRemoveResult;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.DataSourceUpdateResult;
import com.solrafen.snappii.database.query.RemoveDataQuery;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.database.query.UpdateDataQuery;
import com.solrafen.snappii.network.UploadDataErrorCode;
import com.solrafen.snappii.network.exceptions.SnappiiApiException;
import com.solrafen.snappii.network.transferobjects.CommunityQuestionsResult;
import com.solrafen.snappii.network.transferobjects.Review;
import com.solrafen.snappii.network.transferobjects.User;
import com.solrafen.snappii.ui.view.BusinessReviews;
import com.solrafen.snappii.ui.view.SharedReport;
import com.solrafen.snappii.utils.Aggregates;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonResponseParser {

	/**
	 * Expects {"list":{"total":"N","item":...}}. "total" is parsed as an int with
	 * Integer.parseInt, so a non-numeric total throws NumberFormatException.
	 */
	public static DataSourceSelectResult parseDsResponse(DataSource dataSource, String rawResponse, Aggregates aggregates) throws JSONException {
		DataSourceSelectResult result = new DataSourceSelectResult();

		JSONObject resultJson = new JSONObject(rawResponse);
		// A reply without "list" is read as a single-value reply, and the result built above is
		// replaced.
		if (! resultJson.has("list")) {
			result = parseSingleValueResponse(dataSource, rawResponse);
		} else {

			JSONObject itemList = resultJson.getJSONObject("list");

			String totalCount = itemList.getString("total");
			result.setTotal(Integer.parseInt(totalCount));
			// isNull is true both when "item" is absent and when it is JSON null, so an empty list
			// gives success false but keeps the parsed total.
			if (itemList.isNull("item")) {
				result.setSuccess(false);
			} else {
				result.setSuccess(true);
				Object itemObject = itemList.get("item");
				JSONArray items;
				// One item arrives as a bare object and several arrive as an array; wrapping the
				// object lets one loop handle both, e.g. "item":{"a":"1"} becomes [{"a":"1"}].
				if (itemObject instanceof JSONObject) {
					items = new JSONArray();
					items.put(itemObject);
				} else {
					items = (JSONArray) itemObject;
				}

				ArrayList<DatasourceItem> parsedItems = new ArrayList<>();
				for (int i = 0; i < items.length(); i++) {
					JSONObject item = items.getJSONObject(i);
					DatasourceItem parsedItem = new DatasourceItem();
					parsedItem.setDataSourceId(dataSource.getId());

					Iterator<?> keyIterator = item.keys();
					while (keyIterator.hasNext()) {
						String key = (String) keyIterator.next();
						// Each field of the item is offered to both DataSourceUtils fillers; the
						// second one also gets the caller's aggregates.
						DataSourceUtils.fillDataSourceItem(dataSource, parsedItem, key, item.getString(key));
						DataSourceUtils.fillAggregateDataSourceItem(dataSource, parsedItem, aggregates, key, item.getString(key));
					}
					parsedItems.add(parsedItem);
				}
				result.setItems(parsedItems);
			}
		}
		return result;
	}

	/**
	 * Single Value responses follow format:
	 * <p/>
	 * <pre>
	 *  {
	  "result": {
	    "value": "_nodata_"
	  }
	}
	 * </pre>
	 */
	private static DataSourceSelectResult parseSingleValueResponse(DataSource dataSource, String rawResponse) throws JSONException {
		DataSourceSelectResult result = new DataSourceSelectResult();

		JSONObject reply = new JSONObject(rawResponse);
		String jsonValue = reply.getJSONObject("result").getString("value");

		DatasourceItem resultItem = new DatasourceItem();

		// An "Error:NN" value gives a nonzero code, e.g. "Error:0019" gives 19, while ordinary
		// text gives 0.
		int errorCode = parseErrorCode(jsonValue);
		result.setErrorCode(errorCode);

		resultItem.setDataSourceId(dataSource.getId());
		// special case for single value
		if (errorCode != 0 || "_nodata_".equals(jsonValue)) {
			// Both an error and the "_nodata_" marker give total 0 and leave the item list empty.
			result.setTotal(0);
		} else {
			result.setTotal(1);

			// Any other value becomes a one-item result whose only entry is a text SValue under
			// the key "result".
			SValue value = new SValue();
			value.setTextValue(jsonValue);

			// special case where single value is returned
			resultItem.getValues().put("result", value);

			result.getItems().add(resultItem);
		}

		return result;
	}

	/**
	 * Success means the server listed at least one affected key; a malformed reply throws instead
	 * of returning a failed result.
	 */
	public static DataSourceRemoveResult parseDsRemoveResult(String rawResponse) throws JsonParseException {
		DataSourceRemoveResult result = new DataSourceRemoveResult();

		List<String> ids = parseAffectedPrimaryKeys(rawResponse);
		result.setSuccess(!ids.isEmpty());
		result.setAffectedPrimaryKeys(ids);
		return result;
	}

	/**
	 * Parsed the same way as a remove: success only when at least one affected key is listed.
	 */
	public static DataSourceUpdateResult parseDsUpdateResult(String rawResponse) throws JsonParseException {
		DataSourceUpdateResult result = new DataSourceUpdateResult();

		List<String> ids = parseAffectedPrimaryKeys(rawResponse);
		result.setSuccess(!ids.isEmpty());
		result.setAffectedPrimaryKeys(ids);
		return result;
	}

	/**
	 * An add succeeds only when the reply carries snappii_primary_key.value, which becomes the new
	 * record's key; otherwise success is false and no key is set.
	 */
	public static DataSourceAddResult parseDsAddResult(String rawResponse) throws JSONException {
		DataSourceAddResult dataSourceAddResult = new DataSourceAddResult();
		final String primaryKeyNodeName = "snappii_primary_key";

		JSONObject responseJson = new JSONObject(rawResponse);
		if (responseJson.has(primaryKeyNodeName)) {
			String snappiiPK = responseJson.getJSONObject(primaryKeyNodeName)
					.getString("value");
			dataSourceAddResult.setSuccess(true);
			dataSourceAddResult.setSnappiiPrimaryKey(snappiiPK);
		} else {
			dataSourceAddResult.setSuccess(false);
		}
		return dataSourceAddResult;
	}

	/**
	 * Accepts two shapes, {"result":{"value":...}} or {"response":{"result":...}}; only the exact
	 * text "Success" counts, and a reply with neither node throws.
	 */
	public static boolean isResultSuccess(String rawResponse) throws JSONException {
		JSONObject response = new JSONObject(rawResponse);
		String resultText;
		if (response.has("result")) {
			resultText = response.getJSONObject("result").getString("value");
		} else {
			resultText = response.getJSONObject("response").getString("result");
		}
		return "Success".equals(resultText);
	}

	/**
	 * Returns an empty list when the reply has no "response" or no "report" node.
	 */
	public static List<SharedReport> parseShareReportResponse(String rawResponse) throws JSONException {
		List<SharedReport> result = new ArrayList<>();

		JSONObject responseJson = new JSONObject(rawResponse);
		if (responseJson.has("response")) {
			JSONObject response = responseJson.getJSONObject("response");
			if (response != null && response.has("report")) {
				JSONArray reports = null;
				Object reportsObj = response.get("report");
				// A single report arrives as an object and is wrapped so the loop also handles the
				// array form.
				if (reportsObj instanceof JSONObject) {
					reports = new JSONArray();
					reports.put(reportsObj);
				} else if (reportsObj instanceof JSONArray) {
					reports = (JSONArray) reportsObj;
				}
				for (int i = 0; i < reports.length(); i++) {
					JSONObject report = reports.getJSONObject(i);
					SharedReport parsedReport = new SharedReport();
					parsedReport.name = report.getString("reportName");
					parsedReport.url = report.getString("reportUrl");
					parsedReport.type = SharedReport.Type.fromValue(report.getString("reportContentType"));
					// A missing isComplete counts as complete, and a missing reportId becomes "".
					parsedReport.isComplete = !report.has("isComplete") || report.getBoolean("isComplete");
					parsedReport.reportId = report.has("reportId") ? report.getString("reportId") : "";
					result.add(parsedReport);
				}
			}
		}
		return result;
	}

	public static String parseLinkResponse(String rawResponse) throws Exception {
		JSONObject responseJson = new JSONObject(rawResponse);
		JSONObject resultJson = responseJson.getJSONObject("result");
		// A missing "result" throws JSONException, while a "result" without downloadUrl throws a
		// plain Exception.
		if (!resultJson.has("downloadUrl")) throw new Exception("Make PDF error");

		return resultJson.getString("downloadUrl");
	}

	/**
	 * "total" and "averageRating" are required. The review list starts empty, so it stays empty
	 * when there is no "review" node.
	 */
	public static BusinessReviews parseReviews(String rawResponse) throws JSONException {
		BusinessReviews result = new BusinessReviews();

		JSONObject responseJson = new JSONObject(rawResponse);
		JSONObject reviewObject = responseJson.getJSONObject("reviews");
		result.setTotalReviews(reviewObject.getInt("total"));
		result.setAverageRating(reviewObject.getDouble("averageRating"));
		result.setReviews(new ArrayList<Review>());
		if (reviewObject.has("review")) {
			Object reviews = reviewObject.get("review");
			JSONArray reviewsJSONArray;
			// Wraps a lone review object into an array so both reply shapes share the loop.
			if (reviews instanceof JSONObject) {
				reviewsJSONArray = new JSONArray();
				reviewsJSONArray.put(reviews);
			} else {
				reviewsJSONArray = (JSONArray) reviews;
			}

			for (int i = 0; i < reviewsJSONArray.length(); i++) {
				JSONObject reviewJSON = reviewsJSONArray.getJSONObject(i);
				Review review = new Review();
				review.setDate(reviewJSON.getString("date"));
				review.setRating(reviewJSON.getString("rating"));
				review.setText(reviewJSON.getString("text"));
				User user = new User();
				// Each review must carry a user object with all four fields, or the whole parse
				// throws.
				JSONObject userJSON = reviewJSON.getJSONObject("user");
				user.setEmail(userJSON.getString("email"));
				user.setId(userJSON.getString("id"));
				user.setLocationName(userJSON.getString("locationName"));
				user.setName(userJSON.getString("name"));
				review.setUser(user);
				result.getReviews().add(review);
			}
		}
		return result;
	}

	public static boolean isAddReviewSuccess(String rawResponse) throws JSONException {
		JSONObject responseJson = new JSONObject(rawResponse);
		// Success is judged only by whether a "review" node is present.
		return responseJson.has("review");
	}

	/**
	 * Only a result.value of exactly "Error:-2" maps to TOKEN_EXPIRED; any other reply, including
	 * text that is not JSON, gives NONE.
	 */
	public static UploadDataErrorCode parseUploadDataError(String rawResponse) {
		try {
			JSONObject responseJson = new JSONObject(rawResponse);
			if (responseJson.has("result") && responseJson.getJSONObject("result").has("value") &&
					responseJson.getJSONObject("result").getString("value").equals("Error:-2"))
				return UploadDataErrorCode.TOKEN_EXPIRED;
		} catch (JSONException e) {
		}
		return UploadDataErrorCode.NONE;
	}

	/**
	 * Error responses follow format:
	 * <p/>
	 * <pre>
	 *     "value: "Error:0019"
	 * </pre>
	 */
	public static int parseErrorCode(String rawResponse) {
		// "Error:0019" gives 19 and "Error:-2" gives -2. "Error:abc" fails to parse and falls
		// through to 0, as does any text without the prefix, so 0 covers both "no error" and an
		// unreadable code.
		if (rawResponse.startsWith("Error:")) {
			try {
				return Integer.parseInt(rawResponse.substring("Error:".length()));
			} catch (NumberFormatException ignored) {

			}
		}
		return 0;
	}


	/**
	 * Returns "" when the reply is not JSON or lacks result.authenticationUrl.
	 */
	public static String parseAuthenticationUrl(String rawResponce) {
		String authUrl = "";
		try {
			JSONObject responceJson = new JSONObject(rawResponce);
			authUrl = responceJson.getJSONObject("result").getString("authenticationUrl");
		} catch (JSONException e) {

		}
		return authUrl;
	}

	/**
	 * Returns "" when the reply is not JSON or lacks result.value.
	 */
	public static String parseVerifyOAuth(String rawResponce) {
		String url = "";
		try {
			JSONObject responceJson = new JSONObject(rawResponce);
			url = responceJson.getJSONObject("result").getString("value");
		} catch (JSONException e) {

		}
		return url;
	}

	/**
	 * Requires a top-level object holding a "result" object, and reads "id" in preference to
	 * "value".
	 */
	public static List<String> parseAffectedPrimaryKeys(String rawResponse) throws JsonParseException {
		JsonElement resultElement = new JsonParser().parse(rawResponse);
		if (!resultElement.isJsonObject()) {
			throw new JsonParseException("Failed parsing response: " + rawResponse);
		}

		// Gson's getAsJsonObject gives null when the member is absent, which is caught just below.
		JsonObject resultJson = resultElement.getAsJsonObject().getAsJsonObject("result");
		if (resultJson == null) {
			throw new JsonParseException("Response does not contain \"result\" element: " + rawResponse);
		}

		JsonElement ids;
		if (resultJson.has("id")) {
			ids = resultJson.get("id");
		} else if (resultJson.has("value")) {
			ids = resultJson.get("value");
		} else {
			throw new JsonParseException("Response does not contain \"id|value\" element: " + rawResponse);
		}

		List<String> list;
		// An array gives one string per element; a scalar is split on commas, e.g. "12,15" gives
		// ["12","15"], and an empty string gives a single empty entry. The Arrays.asList result is
		// fixed-size.
		if (ids.isJsonArray()) {
			list = new ArrayList<>();
			JsonArray array = (JsonArray) ids;
			for (int i = 0; i < array.size(); i++) {
				String item = array.get(i).getAsString();
				list.add(item);
			}
		} else {
			list = Arrays.asList(ids.getAsString().split(","));
		}

		return list;
	}

	public static CommunityQuestionsResult parseQuestionsResult(String rawResponce) {
		// The reply is handed to CommunityQuestionsResult.fromXml, unlike the JSON parsing in the
		// other methods.
		return CommunityQuestionsResult.fromXml(rawResponce);
	}

	public static String parseUrlFromPdfSubmitResult(String rawresponse) throws Exception {
		JSONObject response = new JSONObject(rawresponse).getJSONObject("response");
		String requestResult = response.getString("result");
		// Any result other than "Success" throws, with the whole reply as the message.
		if (!"Success".equals(requestResult)) {
			throw new Exception(rawresponse);
		}

		return response.getJSONObject("report").getString("reportUrl");
	}

	/**
	 * The reply is one object keyed by the same command ids as queryIdMap. Each id's sub-object is
	 * turned back into a string and passed to the parser for a single operation.
	 */
	public static DataSourcePackedRequestResult parsePackedRequestResult(Map<String, DataQueryBase> queryIdMap,
																		 String result) throws JSONException, JsonParseException {

		JSONObject responseJson = new JSONObject(result);
		DataSourcePackedRequestResult packedRequestResult = new DataSourcePackedRequestResult();
		for (String commandId : queryIdMap.keySet()) {
			// An id missing from the reply throws JSONException, and a value that is not an object
			// fails the cast.
			JSONObject resultJson = (JSONObject) responseJson.get(commandId);
			DataQueryBase query = queryIdMap.get(commandId);
			// The data source is looked up in the app config by the query's id; only the select
			// branch uses it.
			DataSource ds = SnappiiApplication.getConfig().getDataSourceById(query.getDataSourceId());
			DataSourceOperationResult operationResult = null;
			if (query instanceof SelectDataQuery) {
				SelectDataQuery selectDataQuery = (SelectDataQuery) query;
				DataSourceSelectResult selectResult = JsonResponseParser
						.parseDsResponse(ds, resultJson.toString(), selectDataQuery.getAggregates());

				for (DatasourceItem item : selectResult.getItems()) {
					// Each selected item records the parent item stored on the query.
					item.setParentItem(selectDataQuery.getParentDataSourceItem());
				}

				operationResult = selectResult;

			} else if (query instanceof RemoveDataQuery) {
				operationResult = parseDsRemoveResult(resultJson.toString());

			} else if (query instanceof UpdateDataQuery) {
				operationResult = parseDsUpdateResult(resultJson.toString());

			} else if (query instanceof AddDataQuery) {
				operationResult = parseDsAddResult(resultJson.toString());

			}
			// A query of any type other than the four handled leaves no entry in the packed
			// result.
			if (operationResult != null) {
				packedRequestResult.setResultFor(commandId, operationResult);
			}
		}
		return packedRequestResult;
	}

	public static UploadDataErrorCode parseUploadDataError(SnappiiApiException e) {
		UploadDataErrorCode code;
		// Server codes 23 to 26 map to the four column and file upload errors; every other code
		// gives NONE.
		switch (e.getSnappiiCode()) {
			case 23:
				code = UploadDataErrorCode.DUBLICATE_COLUMN;
				break;

			case 24:
				code = UploadDataErrorCode.NO_COLUMN;
				break;

			case 25:
				code = UploadDataErrorCode.INCORRECT_FILE_FORMAT;
				break;

			case 26:
				code = UploadDataErrorCode.INCORRECT_COLUMN_FORMAT;
				break;

			default:
				code = UploadDataErrorCode.NONE;
		}
		return code;
	}

	public static ConfigVersion parseAppVersionResponse(String versionResponse) throws JsonParseException {
		JsonParser parser = new JsonParser();
		JsonObject root = parser.parse(versionResponse).getAsJsonObject();

		JsonObject versionRoot = root.getAsJsonObject("version");

		// A missing "value" gives version -1, and a missing forceUpdate defaults to true.
		long version = -1L;
		if (versionRoot.has("value")) {
			version = versionRoot.get("value").getAsLong();
		}

		boolean forceUpdate = true;
		if (versionRoot.has("forceUpdate")) {
			forceUpdate = versionRoot.get("forceUpdate").getAsBoolean();
		}
		return new ConfigVersion(version, forceUpdate);
	}

	public static Map<String, String> parseLocalizationStrings(String rawResponse) throws JSONException {
		Map<String, String> map = new HashMap<>();
		JSONObject root = new JSONObject(rawResponse);
		JSONObject localizationMap = root.getJSONObject("strings");
		// "value" holds a JSON document encoded as a string, so it is parsed a second time; the
		// cast fails if "value" is not a string.
		String stringsString = (String) localizationMap.get("value");
		JSONObject localizableStringsJson = new JSONObject(stringsString);

		Iterator<String> it = localizableStringsJson.keys();
		while (it.hasNext()) {
			String key = it.next();
			map.put(key, localizableStringsJson.getString(key));
		}

		return map;
	}

	public static DataSourceCustomCommandResult parseCustomDatasourceCommandResult(String resultString) throws JSONException {
		JSONObject resultJSon = new JSONObject(resultString);
		JSONObject jsonResult = resultJSon.getJSONObject("result");

		DataSourceCustomCommandResult result = new DataSourceCustomCommandResult();
		int errorCode = jsonResult.getInt("code");
		result.setErrorCode(errorCode);
		// Code 0 means success, and needUpdate is set only when present; a nonzero code takes
		// "message" if present, otherwise "info".
		if (errorCode == 0) {
			result.setSuccess(true);
			if (jsonResult.has("needUpdate")) {
				result.setNeedUpdate(jsonResult.getBoolean("needUpdate"));
			}
		} else {
			result.setSuccess(false);
			result.setErrorMessage(jsonResult.has("message") ? jsonResult.getString("message") : jsonResult.getString("info"));
		}
		return result;
	}
}
