/*
 * Client for the app's backend processor and a few outside web services. Most public methods build
 * a RequestParams set, usually with a command, and pass it to doSnappiiRequest. That method adds
 * platform, appState and flag parameters and puts them into the processor URL's query. It can
 * encrypt that query into one POST field, and it sends the request through PostRequest on the
 * instance's shared OkHttpClient. With a handler the call returns at once and the callback usually
 * turns the raw string into domain objects; with a null handler it blocks and hands back a
 * SyncCallResult. Data-source calls go through doDataSourceSnappiiRequest, which turns a
 * token-expired answer into AuthenticationTokenExpiredException.
 */
package com.solrafen.snappii.network;

import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.configloader.ConfigVersion;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.ContentType;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.config.controls.Category;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceCustomCommandResult;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.JsonResponseParser;
import com.solrafen.snappii.database.ServerRequestParam;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.database.query.AddDataQuery;
import com.solrafen.snappii.database.query.DataQueryBase;
import com.solrafen.snappii.database.query.DataQueryFormatter;
import com.solrafen.snappii.database.query.DataQueryWithWhere;
import com.solrafen.snappii.database.query.DataSourceAddResult;
import com.solrafen.snappii.database.query.DataSourceOperationResult;
import com.solrafen.snappii.database.query.DataSourcePackedRequestResult;
import com.solrafen.snappii.database.query.DataSourceRemoveResult;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.DataSourceUpdateResult;
import com.solrafen.snappii.database.query.RemoveDataQuery;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.database.query.UpdateDataQuery;
import com.solrafen.snappii.iap.PurchaseConfig;
import com.solrafen.snappii.iap.PurchaseHelper;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.interfaces.UploadProgressListener;
import com.solrafen.snappii.network.amazon.AwsWrapper;
import com.solrafen.snappii.network.commands.CustomUserLoginCommand;
import com.solrafen.snappii.network.commands.DeleteSavedCardCommand;
import com.solrafen.snappii.network.commands.EditCardCommand;
import com.solrafen.snappii.network.commands.GetAmazonTokenCommand;
import com.solrafen.snappii.network.commands.GetAppConfigCommand;
import com.solrafen.snappii.network.commands.GetTaxAndShippingCommand;
import com.solrafen.snappii.network.commands.GetUserCardsCommand;
import com.solrafen.snappii.network.commands.LogoutCommand;
import com.solrafen.snappii.network.commands.MakePaymentCommand;
import com.solrafen.snappii.network.commands.SaveCardCommand;
import com.solrafen.snappii.network.commands.ServerCommand;
import com.solrafen.snappii.network.commands.UserLoginCommand;
import com.solrafen.snappii.network.exceptions.AuthenticationTokenExpiredException;
import com.solrafen.snappii.network.exceptions.NetworkException;
import com.solrafen.snappii.network.exceptions.SnappiiApiException;
import com.solrafen.snappii.network.transferobjects.CommunityQuestion;
import com.solrafen.snappii.network.transferobjects.CommunityQuestionsResult;
import com.solrafen.snappii.network.transferobjects.CommunityResponse;
import com.solrafen.snappii.network.transferobjects.QRCode;
import com.solrafen.snappii.network.transferobjects.User;
import com.solrafen.snappii.utils.DataSourceEnums;
import com.solrafen.snappii.utils.DateTimeUtils;
import com.solrafen.snappii.utils.Encryptor;
import com.solrafen.snappii.utils.FileUtils;
import com.solrafen.snappii.utils.GoogleLocalSearch;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SCalendarValue;
import com.solrafen.snappii.values.SDataUploadValue;
import com.solrafen.snappii.values.SDealValue;
import com.solrafen.snappii.values.SImageValue;
import com.solrafen.snappii.values.SListItem;
import com.solrafen.snappii.values.SLocationValue;
import com.solrafen.snappii.values.SValue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.OkHttpClient;

import org.apache.commons.io.Charsets;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * SnappiiRequestor Android implementation.
 */

public class NewSnappiiRequestor {

    static final String TAG = NewSnappiiRequestor.class.getSimpleName();
    /**
     * Sent as the codeVersion parameter of every submitForm request; it is a public mutable
     * static, so any change affects all later submissions.
     */
    public static int CODE_VERSION = 37;

    /**
     * Filled on the first getSharedInstance call. The constructor is public, so other instances
     * with their own HTTP client can still exist alongside this one.
     */
    private static NewSnappiiRequestor commonInstance = null;

    /**
     * The null check is repeated inside the class lock. Two threads that both see null on the
     * first call therefore wait for each other, and only the first one creates the instance.
     */
    public static NewSnappiiRequestor getSharedInstance() {
        if (commonInstance == null) {
            synchronized (NewSnappiiRequestor.class) {
                if (commonInstance == null) {
                    commonInstance = new NewSnappiiRequestor();
                }
            }
        }
        return commonInstance;
    }

    /**
     * Used by every PostRequest and GetRequest this instance starts, so all of them share one
     * connection pool and the same timeouts.
     */
    private final OkHttpClient httpClient;

    public NewSnappiiRequestor() {
        // Builds on the factory's client through newBuilder, so its other settings carry over;
        // only the read timeout is raised, to 90000 ms, which is 90 seconds.
        OkHttpClient.Builder httpClientBuilder = HttpClientFactory.createHttpClient().newBuilder()
                .readTimeout(90000L, TimeUnit.MILLISECONDS);
        httpClient = httpClientBuilder.build();
    }

    /**
     * With a null handler the call blocks and returns the SyncCallResult; otherwise it returns
     * null and the result arrives through the handler. The command is always sent encrypted and
     * compressed, and the wrapper passes both callbacks on unchanged.
     */
    public SyncCallResult doUserLogin(final UserLoginCommand command, final AsyncHandler<String> handler) throws IOException {
        SyncCallResult syncCallResult = null;
        if (handler == null) {
            syncCallResult = executeCommand(command, null, true, true);
        } else {
            executeCommand(command, new BaseAsyncHandler<String>() {
                @Override
                public void onSuccess(String result) {
                    handler.onSuccess(result);
                }

                @Override
                public void onError(Exception e) {
                    handler.onError(e);
                }
            }, true, true);
        }

        return syncCallResult;
    }

    /**
     * Same blocking/asynchronous split as doUserLogin, for the custom login command; also
     * encrypted and compressed.
     */
    public SyncCallResult doCustomUserLogin(final CustomUserLoginCommand command, final AsyncHandler<String> handler) throws IOException {
        SyncCallResult syncCallResult = null;
        if (handler == null) {
            syncCallResult = executeCommand(command, null, true, true);
        } else {
            executeCommand(command, new BaseAsyncHandler<String>() {
                @Override
                public void onSuccess(String result) {
                    handler.onSuccess(result);
                }

                @Override
                public void onError(Exception e) {
                    handler.onError(e);
                }
            }, true, true);
        }

        return syncCallResult;
    }


    /**
     * Unlike the login methods, the caller's handler is passed straight to executeCommand with no
     * wrapper.
     */
    public SyncCallResult doLogout(final LogoutCommand command, final AsyncHandler<String> handler) throws IOException {
        SyncCallResult syncCallResult = null;
        if (handler == null) {
            syncCallResult = executeCommand(command, null, true, true);
        } else {
            executeCommand(command, handler, true, true);
        }

        return syncCallResult;
    }

    /**
     * Sends through the default transport, encrypted but not compressed. A null handler makes the
     * call block, and its result is thrown away.
     */
    public void resendEmailConfirmation(String email, final AsyncHandler<String> handler) throws IOException {
        Log.d(TAG, "resendConfirmation");
        RequestParams request = new RequestParams()
                .command("resendConfirmation")
                .add("deviceId", Utils.getDeviceId())
                .add("format", "json")
                .add("email", email)
                .add("appDbId", SnappiiApplication.getConfig().getAppDbId());

        doSnappiiRequest(request, handler);
    }

    /**
     * Same split as doUserLogin: it blocks and returns the result when handler is null, and
     * otherwise returns null and reports through the handler.
     */
    public SyncCallResult makePayment(final MakePaymentCommand command, final AsyncHandler<String> handler) throws IOException {
        SyncCallResult syncCallResult = null;
        if (handler == null) {
            syncCallResult = executeCommand(command, null, true, true);
        } else {
            executeCommand(command, new BaseAsyncHandler<String>() {
                @Override
                public void onSuccess(String result) {
                    handler.onSuccess(result);
                }

                @Override
                public void onError(Exception e) {
                    handler.onError(e);
                }
            }, true, true);
        }

        return syncCallResult;
    }

    /**
     * Card edit command, sent encrypted and compressed with the same blocking/async split.
     */
    public SyncCallResult editCard(final EditCardCommand command, final AsyncHandler<String> handler) throws IOException {
        SyncCallResult syncCallResult = null;
        if (handler == null) {
            syncCallResult = executeCommand(command, null, true, true);
        } else {
            executeCommand(command, new BaseAsyncHandler<String>() {
                @Override
                public void onSuccess(String result) {
                    handler.onSuccess(result);
                }

                @Override
                public void onError(Exception e) {
                    handler.onError(e);
                }
            }, true, true);
        }

        return syncCallResult;
    }

    /**
     * Tax and shipping lookup with the same split; the raw response string is passed on without
     * parsing.
     */
    public SyncCallResult getTaxAndShippingAmount(final GetTaxAndShippingCommand command, final AsyncHandler<String> handler) throws IOException {
        SyncCallResult syncCallResult = null;
        if (handler == null) {
            syncCallResult = executeCommand(command, null, true, true);
        } else {
            executeCommand(command, new BaseAsyncHandler<String>() {
                @Override
                public void onSuccess(String result) {
                    handler.onSuccess(result);
                }

                @Override
                public void onError(Exception e) {
                    handler.onError(e);
                }
            }, true, true);
        }

        return syncCallResult;
    }

    /**
     * Saves a card through the shared command path; the response is passed on as raw text.
     */
    public SyncCallResult saveCard(final SaveCardCommand command, final AsyncHandler<String> handler) throws IOException {
        SyncCallResult syncCallResult = null;
        if (handler == null) {
            syncCallResult = executeCommand(command, null, true, true);
        } else {
            executeCommand(command, new BaseAsyncHandler<String>() {
                @Override
                public void onSuccess(String result) {
                    handler.onSuccess(result);
                }

                @Override
                public void onError(Exception e) {
                    handler.onError(e);
                }
            }, true, true);
        }

        return syncCallResult;
    }

    /**
     * Fetches the user's cards. The raw string reaches the handler, so parsing is left to the
     * caller.
     */
    public SyncCallResult getUserCards(final GetUserCardsCommand command, final AsyncHandler<String> handler) throws IOException {
        SyncCallResult syncCallResult = null;
        if (handler == null) {
            syncCallResult = executeCommand(command, null, true, true);
        } else {
            executeCommand(command, new BaseAsyncHandler<String>() {
                @Override
                public void onSuccess(String result) {
                    handler.onSuccess(result);
                }

                @Override
                public void onError(Exception e) {
                    handler.onError(e);
                }
            }, true, true);
        }

        return syncCallResult;
    }

    /**
     * Deletes a saved card through the same encrypted, compressed command path.
     */
    public SyncCallResult deleteSavedCard(final DeleteSavedCardCommand command, final AsyncHandler<String> handler) throws IOException {
        SyncCallResult syncCallResult = null;
        if (handler == null) {
            syncCallResult = executeCommand(command, null, true, true);
        } else {
            executeCommand(command, new BaseAsyncHandler<String>() {
                @Override
                public void onSuccess(String result) {
                    handler.onSuccess(result);
                }

                @Override
                public void onError(Exception e) {
                    handler.onError(e);
                }
            }, true, true);
        }

        return syncCallResult;
    }

    /**
     * The asynchronous path parses the response into a Config sized to the app window, and a parse
     * failure goes to onError. The blocking path returns the unparsed SyncCallResult, so that
     * caller has to parse it.
     */
    public SyncCallResult getAppConfigExt(final GetAppConfigCommand command, final AsyncHandler<Config> handler) throws IOException {
        SyncCallResult callResult = null;
        if (handler == null) {
            callResult = executeCommand(command, null, true, true);
        } else {
            executeCommand(command, new BaseAsyncHandler<String>() {
                @Override
                public void onSuccess(String result) {
                    try {
                        Config config = Config.parse(SnappiiApplication.getInstance().getWindowRect(), result);
                        handler.onSuccess(config);
                    } catch (Exception e) {
                        handler.onError(e);
                    }
                }

                @Override
                public void onError(Exception e) {
                    handler.onError(e);
                }
            }, true, true);
        }

        return callResult;
    }

    /**
     * Always blocking. It returns null when the request reports an error or the JSON can't be
     * parsed; the parse failure is only logged.
     */
    public ConfigVersion getAppVersion(long appDbId, int branch) throws IOException {
        ConfigVersion result = null;

        Log.d(TAG, "getAppVersion");
        
        RequestParams request = new RequestParams()
                .command("getAppVersion")
                .add("appDbId", appDbId)
                .add("appState", branch)
                .add("format", "json");

        // The device type is sent as its decimal string.
        request.add("deviceType", Integer.toString(Utils.getDeviceType()));
        
        SyncCallResult res = doSnappiiRequest(request, null);

        if (!res.hasError()) {
            String json = SyncCallResult.getStringResult(res);
            try {
                result = JsonResponseParser.parseAppVersionResponse(json);
            } catch (JsonParseException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        return result;
    }


    /**
     * Throws only when the result has an error with an attached NetworkException, keeping that
     * exception's code. Otherwise it returns validResponse as it stands.
     */
    public String getAppInfo(long appDbId, UserLoginInfo userInfo) throws IOException, NetworkException {
        Log.d(TAG, "getAppInfo");


        RequestParams request = new RequestParams()
                .command("getAppInfo")

                .add("appDbId", appDbId)
                .add("userId", userInfo.getID())
                .add("format", "json");

        SyncCallResult res = doSnappiiRequest(request, null);
        NetworkException error = res.exception;
        if (res.hasError() && error != null) {
            throw new NetworkException(error, error.getCode());
        }

        return res.validResponse;
    }

    /**
     * Builds one listOperation request from the query and sends it through the data-source
     * transport, which checks for an expired token. The handler decides between blocking and
     * asynchronous mode. In asynchronous mode the method returns null and the handler gets the
     * parsed result; in blocking mode the parsed result is returned.
     */
    public DataSourceSelectResult dataSourceSelect(final SelectDataQuery query, AsyncHandler<DataSourceSelectResult> handler) throws
            IOException, IllegalArgumentException {

        Log.d(TAG, "dataSourceSelect");

        SnappiiApplication app = SnappiiApplication.getInstance();
        final Config config = SnappiiApplication.getConfig();

        RequestParams request = new RequestParams();
        request.command("listOperation");

        // A query with no aggregate function asks for rows. Any other function switches to the
        // aggregate operation and names the function in its own parameter.
        if (query.getAggregateFunction().getFunctionType() == DataSourceEnums.AggregateFunctionType.NONE) {
            request.add("operation", "select");
        } else {
            request.add("operation", "aggregate");
            request.add("function", query.getAggregateFunction().toString());
        }

        request.add("userId", app.getUserInfo().getId());
        request.add("appDbId", config.getAppDbId());
        request.add("deviceId", Utils.getDeviceId());
        request.add("datasourceId", query.getDataSourceId());
        request.add("format", "json");
        request.add("start", query.getStart());
        request.add("pageSize", query.getPageSize());
        // The info parameter carries the user and device details built by getUserInfo.
        request.add("info", getUserInfo());
        addOwnerId(request);

        // Captured before sending so that every returned item can be linked back to the parent
        // item in either mode.
        final DatasourceItem parentDataSourceItem = query.getParentDataSourceItem();

        // Where clauses are required to serialize; a failure stops the call as
        // IllegalArgumentException before anything is sent.
        try {
            addWhereParam(request, query);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Cannot add where clause", e);
        }

        try {
            // Extra server parameters are sent as one JSON object keyed by parameter name. Because
            // the add comes after the loop, a JSONException drops the whole object instead of
            // sending part of it.
            if (query.getRequestParams() != null && !query.getRequestParams().isEmpty()) {
                JSONObject requestParams = new JSONObject();
                for (ServerRequestParam param : query.getRequestParams()) {
                    requestParams.put(param.getName(), param.getValue());
                }
                request.add("requestParams", requestParams.toString());
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        // Sorting is sent as {"orderBy": <formatted clause>} only when sort options exist; a
        // serialization failure only logs and sends the query unsorted.
        List<SortOption> so = query.getSortOptions();
        if (so != null && !so.isEmpty()) {
            try {
                JSONObject orderByObject = new JSONObject();
                orderByObject.put("orderBy", DataQueryFormatter.formatSortClause(query));
                request.add("orderBy", orderByObject.toString());
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        DataSourceSelectResult dataSourceSelectResult = null;
        if (handler != null) {
            doDataSourceSnappiiRequest(request, new BaseAsyncHandler<String>() {

                // The response is parsed against the data source's configured definition and the
                // query's aggregates.
                @Override
                public void onSuccess(String result) {
                    try {
                        DataSource dataSource = config.getDataSourceById(query.getDataSourceId());
                        DataSourceSelectResult selectResult = JsonResponseParser.parseDsResponse(dataSource, result, query.getAggregates());
                        for (DatasourceItem item : selectResult.getItems()) {
                            item.setParentItem(parentDataSourceItem);
                        }

                        // A parsed result that doesn't report success reaches the handler as a
                        // generic "Unknown error"; the blocking path below makes no such check.
                        if (selectResult.isSuccess()) {
                            handler.onSuccess(selectResult);
                        } else {
                            handler.onError(new Exception("Unknown error"));
                        }
                    } catch (Exception e) {
                        handler.onError(e);
                    }
                }

                @Override
                public void onError(Exception e) {
                    Log.e(TAG, e.getMessage() != null ? e.getMessage() : e.toString());
                    handler.onError(e);
                }
            });
        } else {
            SyncCallResult syncCallResult = doDataSourceSnappiiRequest(request, null);
            String result = SyncCallResult.getStringResult(syncCallResult);
            DataSource dataSource = config.getDataSourceById(query.getDataSourceId());
            try {
                // A malformed response surfaces to blocking callers as IOException.
                dataSourceSelectResult = JsonResponseParser.parseDsResponse(dataSource, result, query.getAggregates());
            } catch (JSONException e) {
                throw new IOException(e);
            }

            for (DatasourceItem item : dataSourceSelectResult.getItems()) {
                item.setParentItem(parentDataSourceItem);
            }
        }

        return dataSourceSelectResult;
    }

    /**
     * Sends ownerId only when the user has a non-empty company id, so a user without a company
     * sends no owner restriction. It is used by select, add, update, remove and packed requests.
     */
    private void addOwnerId(RequestParams request) {
        String ownerId = SnappiiApplication.getInstance().getUserInfo().getCompanyId();
        if (StringUtils.isNotEmpty(ownerId)) {
            request.add("ownerId", ownerId);
        }
    }

    /**
     * Builds {"infoParams":[...]} in which each entry is a one-key object such as
     * {"user.userName": ...}. The top-level put comes last, so a JSONException anywhere leaves the
     * result as an empty object.
     */
    private JSONObject getUserInfo() {
        JSONObject result = new JSONObject();
        JSONArray info = new JSONArray();

        try {
            UserLoginInfo loginInfo = SnappiiApplication.getInstance().getUserInfo();

            JSONObject name = new JSONObject();
            name.put("user.userName", loginInfo.getName());
            info.put(name);

            JSONObject email = new JSONObject();
            email.put("user.emailAddress", loginInfo.getEmail());
            info.put(email);

            JSONObject memberId = new JSONObject();
            memberId.put("user.memberId", loginInfo.getMemberId());
            info.put(memberId);

            JSONObject userType = new JSONObject();
            userType.put("user.userType", loginInfo.getUserType());
            info.put(userType);

            Location location = SnappiiApplication.getInstance().getLocation();
            // Location entries are added only when a fix is known. For example, latitude 51.5 and
            // longitude -0.12 give "user.location" = "51.5,-0.12" plus separate numeric longitude
            // and latitude entries.
            if (location != null) {

                JSONObject loc = new JSONObject();
                String locString = new StringBuilder().append(location.getLatitude()).append(",").append(location.getLongitude()).toString();
                loc.put("user.location", locString);
                info.put(loc);

                JSONObject longitude = new JSONObject();
                longitude.put("user.location.longitude", location.getLongitude());
                info.put(longitude);

                JSONObject latitude = new JSONObject();
                latitude.put("user.location.latitude", location.getLatitude());
                info.put(latitude);

            }

            JSONObject deviceVersion = new JSONObject();
            deviceVersion.put("device.version", android.os.Build.VERSION.RELEASE);

            info.put(deviceVersion);

            JSONObject deviceModel = new JSONObject();
            deviceModel.put("device.model", android.os.Build.MODEL);
            info.put(deviceModel);

            JSONObject language = new JSONObject();
            language.put("device.language", Locale.getDefault().getLanguage());
            info.put(language);

            result.put("infoParams", info);
        } catch (JSONException e) {
            Log.e(TAG, "on comiple user info", e);
        }
        return result;
    }


    /**
     * Copies the command's parameters into a new request and sends it through the full transport
     * with the given flags. With a handler the method returns null; without one it returns the
     * blocking result.
     */
    private SyncCallResult executeCommand(final ServerCommand command, final AsyncHandler<String> handler,
                                          final boolean isEncrypted, final boolean isCompressed)
            throws IOException {

        SyncCallResult response = null;
        RequestParams request = new RequestParams();
        request.getParams().putAll(command.getParams());
        if (handler != null) {
            doSnappiiRequest(request, handler, isEncrypted, isCompressed);
        } else {
            response = doSnappiiRequest(request, null, isEncrypted, isCompressed);
        }

        return response;
    }

    /**
     * Default transport settings: encrypted, not compressed.
     */
    SyncCallResult doSnappiiRequest(RequestParams request, AsyncHandler<String> handler) throws IOException {
        return doSnappiiRequest(request, handler, true, false);
    }

    /**
     * The response is read as XML by Category.getCategoriesFromXml, and parse errors go to the
     * handler.
     */
    public void getNearbyCategories(String initialUrl, Integer appDbId, final AsyncHandler<List<Category>> handler) throws IOException {
        Log.d(TAG, "getNearbyCategories");
        RequestParams request = new RequestParams()

                .command("getNearbyCategories")
                .add("controlId", initialUrl)
                .add("appDbId", appDbId);

        AsyncHandler<String> reqHandler = new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    List<Category> categories = Category.getCategoriesFromXml(result);
                    handler.onSuccess(categories);
                } catch (Exception e) {
                    handler.onError(e);
                }
            }

            @Override
            public void onError(Exception e) {
                handler.onError(e);
            }
        };

        doSnappiiRequest(request, reqHandler);
    }

    public void getBusinessesListFromGoogle(final String categoryName, final AsyncHandler<List<Business>> handler) {

        // The category name stays as the URL if the nearby URL can't be built; a null location
        // also lands in the catch below.
        String url = categoryName;

        Location location = SnappiiApplication.getInstance().getLocation();
        try {
            url = GoogleLocalSearch.getNearByUrl(location.getLatitude(), location.getLongitude(), categoryName);
        } catch (Exception ignored) {
            // falls back to searching by the raw query
        }

        GoogleLocalSearch.SearchResultParser resultParser = new GoogleLocalSearch.SearchResultParser() {
            @Override
            public List<Business> parse(String searchResult) throws UnsupportedEncodingException {
                return GoogleLocalSearch.getBusinessesList(searchResult);
            }
        };

        doGoogleSearch(handler, url, resultParser);
    }


    /**
     * The search text is URL-encoded as UTF-8 before going into the web search URL. If encoding
     * fails, the error is logged and the empty URL is still requested.
     */
    public void getSiteFromGoogle(String siteText, final AsyncHandler<List<Business>> handler) {

        String url = "";
        try {
            String searchText = URLEncoder.encode(siteText, Charsets.UTF_8.name());
            url = GoogleLocalSearch.getWebSearchUrl(searchText);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        GoogleLocalSearch.SearchResultParser resultParser = new GoogleLocalSearch.SearchResultParser() {
            @Override
            public List<Business> parse(String searchResult) {
                return GoogleLocalSearch.getResultsByGoogleSearch(searchResult);
            }
        };

        doGoogleSearch(handler, url, resultParser);
    }

    /**
     * Runs a GET to the given URL and passes the body through resultParser, sending the parsed
     * list or any parse exception to the handler. An exception from starting the request is only
     * logged, so the handler then gets no callback.
     */
    private void doGoogleSearch(final AsyncHandler<List<Business>> handler, String url, final GoogleLocalSearch.SearchResultParser resultParser) {
        AsyncHandler<String> resultHandler = new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    List<Business> businesses = resultParser.parse(result);
                    handler.onSuccess(businesses);
                } catch (Exception e) {
                    handler.onError(e);
                }
            }

            @Override
            public void onError(Exception e) {
                handler.onError(e);
            }
        };

        try {
            doGetRequest(url, null, resultHandler);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Asks for every business of the control at once by setting pageSize to Integer.MAX_VALUE; the
     * response is XML.
     */
    public void getNearbyList(String controlId, final AsyncHandler<List<Business>> handler) throws IOException {
        Location loc = SnappiiApplication.getInstance().getLocation();
        RequestParams request = new RequestParams()

                .command("getBusinesses")
                .add("controlId", controlId)
                .add("appId", SnappiiApplication.getConfig().getAppId())
                .add("start", 0)
                .add("pageSize", Integer.MAX_VALUE);

        // Coordinates are sent only when a location is known; otherwise the server gets none.
        if (loc != null) {
            request.add("latitude", loc.getLatitude())
                    .add("longitude", loc.getLongitude());
        }

        AsyncHandler<String> reqHandler = new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    List<Business> resultBusinesses = Business.getBusinessesFromXml(result).getBusinesses();
                    handler.onSuccess(resultBusinesses);
                } catch (Exception e) {
                    handler.onError(e);
                }
            }

            @Override
            public void onError(Exception e) {
                handler.onError(e);
            }
        };

        doSnappiiRequest(request, reqHandler);
    }

    /**
     * Fetches place details for the business's stored reference, and
     * GoogleLocalSearch.addInfoToBusiness adds them to the business that was passed in.
     */
    public void getBusinessDetailsFromGoogle(final Business business, final AsyncHandler<Business> handler) {
        String url = GoogleLocalSearch.getPlaceDetailsUrl(business.getGoogleReference());

        AsyncHandler<String> resultHandler = new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    Business resultBusiness = GoogleLocalSearch.addInfoToBusiness(business, result);
                    handler.onSuccess(resultBusiness);
                } catch (Exception e) {
                    handler.onError(e);
                }
            }

            @Override
            public void onError(Exception e) {
                handler.onError(e);
            }
        };

        try {
            doGetRequest(url, null, resultHandler);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }


    /**
     * Only onSuccess is overridden; errors go through the BaseAsyncHandler built around the
     * caller's handler.
     */
    public void getForgotPassword(String mail, final AsyncHandler<String> handler) throws IOException {
        RequestParams request = new RequestParams()
                .command("forgotPassword")
                .add("email", mail)
                .add("appId", SnappiiApplication.getConfig().getAppId());

        AsyncHandler<String> reqHandler = new BaseAsyncHandler<String>(handler) {
            @Override
            public void onSuccess(String result) {
                try {
                    handler.onSuccess(result);
                } catch (Exception e) {
                    handler.onError(e);
                }
            }
        };

        doSnappiiRequest(request, reqHandler);
    }


    /**
     * Registers a user with the app's id and the device id. Each optional field is added only when
     * non-null, so an empty string is still sent while null leaves the field out. The handler
     * chooses between blocking and asynchronous mode.
     */
    public SyncCallResult signupUser(String email, String password, String personname, String idOrganisation, String organisationName, String organisationSize, String phone, String personrole, String rfidcardno, String custom, String appId,

    final AsyncHandler<String> handler) throws IOException {
        // These defaults lie just outside the valid latitude (±90) and longitude (±180) ranges and
        // are sent when no location is known.
        String latitude = "-91";
        String longitude = "-181";

        Location loc = SnappiiApplication.getInstance().getLocation();
        if (loc != null) {
            latitude = Double.toString(loc.getLatitude());
            longitude = Double.toString(loc.getLongitude());
        }
        String deviceId = Utils.getDeviceId();

        RequestParams request = new RequestParams()

                .command("addUser")
                .add("format", "json")
                .add("email", email)
                .add("password", password)
                .add("latitude", latitude)
                .add("longitude", longitude)
                .add("appId", appId)
                .add("deviceId", deviceId);

        if (idOrganisation != null) {
            request.add("companyId", idOrganisation);
        }

        if (organisationName != null) {
            request.add("company", organisationName);
        }

        if (personname != null) {
            request.add("name", personname);
        }

        if (organisationSize != null) {
            request.add("companySize", organisationSize);
        }

        if (phone != null) {
            request.add("phoneNumber", phone);
        }

        if (personrole != null) {
            request.add("jobTitle", personrole);
        }

        if (rfidcardno != null) {
            request.add("memberId", rfidcardno);
        }

        if (custom != null) {
            request.add("custom", custom);
        }

        // The async branch returns the null result of the async transport.
        final SyncCallResult res;
        if (handler != null) {
            res = doSnappiiRequest(request, new BaseAsyncHandler<String>() {
                @Override
                public void onSuccess(String result) {
                    handler.onSuccess(result);
                }

                @Override
                public void onError(Exception e) {
                    handler.onError(e);
                }
            });
        } else {
            res = doSnappiiRequest(request, null);
        }

        return res;
    }

    /**
     * Does nothing and returns "" when the current user is the EMPTY_USER instance; this check
     * compares references. In asynchronous mode it also returns "".
     */
    public String removeUser(final AsyncHandler<String> handler) throws IOException {
        String result = "";

        UserLoginInfo loginInfo = SnappiiApplication.getInstance().getUserInfo();
        if (loginInfo != UserLoginInfo.EMPTY_USER) {

            RequestParams request = new RequestParams()
                    .command("removeUser")
                    .add("userId", loginInfo.getId())
                    .add("format", "json");

            if (handler != null) {
                doSnappiiRequest(request, new BaseAsyncHandler<String>() {
                    @Override
                    public void onSuccess(String result) {
                        handler.onSuccess(result);
                    }

                    @Override
                    public void onError(Exception e) {
                        handler.onError(e);
                    }
                });
            } else {
                SyncCallResult res = doSnappiiRequest(request, null);
                result = SyncCallResult.getStringResult(res);
            }
        }

        return result;
    }


    /**
     * Always asynchronous, because a wrapper handler is passed to the transport; the caller's
     * handler must therefore be non-null.
     */
    public void getUpdateUser(Integer userId, String newMail, String username, String password, String passwordold, final AsyncHandler<String> handler) throws IOException {

        RequestParams request = new RequestParams()
                .command("updateUser")
                .add("userId", userId)
                .add("newEmail", newMail)
                .add("newName", username)
                .add("newPassword", password)
                .add("oldPassword", passwordold)
                .add("format", "json");

        doSnappiiRequest(request, new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                handler.onSuccess(result);
            }

            @Override
            public void onError(Exception e) {
                handler.onError(e);
            }
        });
    }

    /**
     * The page number is sent as start. The one-element array is an out-parameter that the XML
     * parser fills with the total item count, which is returned alongside the items.
     */
    public void getListItems(String listId, int page, final AsyncHandler<Pair<List<SListItem>, Integer>> handler) throws IOException {
        RequestParams request = new RequestParams()
                .command("getListData")
                .add("listId", listId)
                .add("appDbId", SnappiiApplication.getConfig().getAppDbId())
                .add("start", page);

        doSnappiiRequest(request, new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {

                int[] totalCount = new int[1];
                List<SListItem> listItems = SListItem.getListItemsFromXML(result, totalCount);
                handler.onSuccess(new Pair<List<SListItem>, Integer>(listItems, totalCount[0]));
            }

            @Override
            public void onError(Exception e) {
                handler.onError(e);
            }
        });
    }


    public void getNotifications(final AsyncHandler<List<SDealValue>> handler) throws IOException {

        Config con = SnappiiApplication.getConfig();

        RequestParams request = new RequestParams()
                .command("getDeals")
                .add("appId", con.getAppId())
                .add("start", 0)
                .add("format", "json")
                .add("deviceId", Utils.getDeviceId());

        UserLoginInfo loginInfo = SnappiiApplication.getInstance().getUserInfo();
        // loggedUserId is added only for a signed-in user, compared by reference against
        // EMPTY_USER.
        if (loginInfo != UserLoginInfo.EMPTY_USER) {
            request.add("loggedUserId", loginInfo.getId());
        }

        doSnappiiRequest(request, new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {

                List<SDealValue> deals = SDealValue.getDealsFromJson(result);
                handler.onSuccess(deals);
            }

            @Override
            public void onError(Exception e) {
                handler.onError(e);
            }
        });
    }

    /**
     * Fetches one page of community questions from position start; the response goes through
     * JsonResponseParser.parseQuestionsResult.
     */
    public void getQuestions(final int start, final AsyncHandler<CommunityQuestionsResult> handler) throws IOException {

        RequestParams request = new RequestParams()
                .command("getQuestions")
                .add("appId", SnappiiApplication.getConfig().getAppId())
                .add("start", start);

        doSnappiiRequest(request, new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                CommunityQuestionsResult questionsResult = JsonResponseParser.parseQuestionsResult(result);
                handler.onSuccess(questionsResult);
            }

            @Override
            public void onError(Exception e) {
                handler.onError(e);
            }
        });

    }

    /**
     * Posts a question for the current user. On success it builds the CommunityQuestion locally
     * from the sent text, the local user name and the current time; only the id comes from the
     * server.
     */
    public void addQuestion(final String text, final AsyncHandler<CommunityQuestion> handler) throws IOException {
        RequestParams request = new RequestParams()
                .command("addQuestion")
                .add("userId", SnappiiApplication.getInstance().getUserInfo().getId())
                .add("appId", SnappiiApplication.getConfig().getAppId())
                .add("text", text);

        doSnappiiRequest(request, new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                //<question><id>18</id></question>
                String withoutOpeningTags = result.replace("<question><id>", "");
                // The id is taken by stripping the fixed opening and closing tags. A response with
                // any other wrapping leaves extra text, and Integer.parseInt then throws inside
                // the callback.
                String questionId = withoutOpeningTags.replace("</id></question>", "");

                User user = new User();
                user.setName(SnappiiApplication.getInstance().getUserInfo().getName());

                CommunityQuestion question = new CommunityQuestion();
                question.setId(Integer.parseInt(questionId));
                question.setText(text);
                question.setDate(DateTimeUtils.formatDateToLocalString((new Date()), "datetime"));
                question.setUser(user);

                handler.onSuccess(question);
            }

            @Override
            public void onError(Exception e) {
                handler.onError(e);
            }
        });
    }

    /**
     * Sets cmd directly instead of calling command(); it always blocks and returns "" when no
     * result object comes back.
     */
    public String getReviews(final String storeId, double latitude, double longitude, int start) throws IOException {
        RequestParams request = new RequestParams()
                .add("cmd", "getReviews")
                .add("storeName", storeId)
                .add("storeType", "physical")
                .add("latitude", latitude)
                .add("longitude", longitude)
                .add("start", start)
                .add("format", "json");

        SyncCallResult res = doSnappiiRequest(request, null);
        return res == null ? "" : res.validResponse;
    }

    /**
     * Blocking review post for a physical store, identified by name and coordinates; it returns
     * the raw response string.
     */
    public String addReview(final Integer userId, final float rating, final String text, final String storeName, double latitude, double longitude) throws IOException {
        RequestParams request = new RequestParams()
                .add("cmd", "addReview")
                .add("storeType", "physical")
                .add("userId", userId)
                .add("rating", rating)
                .add("text", text)
                .add("storeName", storeName)
                .add("latitude", latitude)
                .add("longitude", longitude)
                .add("format", "json");

        SyncCallResult res = doSnappiiRequest(request, null);
        return SyncCallResult.getStringResult(res);
    }

    /**
     * The responses come back as XML and are parsed by CommunityResponse.getResponsesFromXml.
     */
    public void getResponses(int questionId, final AsyncHandler<List<CommunityResponse>> handler) throws IOException {

        RequestParams request = new RequestParams()
                .command("getResponses")
                .add("questionId", questionId);

        doSnappiiRequest(request, new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                List<CommunityResponse> listResponse = CommunityResponse.getResponsesFromXml(result);
                handler.onSuccess(listResponse);
            }

            @Override
            public void onError(Exception e) {
                handler.onError(e);
            }
        });
    }

    /**
     * As in addQuestion, the answer object is built locally; the id is kept as the stripped string
     * and is not parsed as a number.
     */
    public void addResponse(int questNum, final String text, final AsyncHandler<CommunityResponse> handler) throws IOException {
        RequestParams request = new RequestParams()
                .command("addResponse")
                .add("userId", SnappiiApplication.getInstance().getUserInfo().getId())
                .add("questionId", questNum)
                .add("text", text);

        doSnappiiRequest(request, new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                //<response><id>18</id></response>
                String withoutOpeningTags = result.replace("<response><id>", "");
                String responseId = withoutOpeningTags.replace("</id></response>", "");

                CommunityResponse response = new CommunityResponse();
                User user = new User();
                user.setName(SnappiiApplication.getInstance().getUserInfo().getName());

                response.setId(responseId);
                response.setText(text);
                response.setDate(DateTimeUtils.formatDateToLocalString((new Date()), "datetime"));
                response.setUser(user);

                handler.onSuccess(response);
            }

            @Override
            public void onError(Exception e) {
                handler.onError(e);
            }
        });
    }

    /**
     * Sends form data as a JSON string together with the code version. The report type goes out as
     * its enum ordinal, so reordering UserChosenReportType changes the numbers the server
     * receives.
     */
    public String submitForm(String json, String formId, FormSubmitTaskRecord.UserChosenReportType userChosenReportType, AsyncHandler<String> handler) throws IOException, JSONException {
        Config config = SnappiiApplication.getConfig();
        RequestParams request = new RequestParams()
                .command("submitForm")
                .add("appDbId", config.getAppDbId())
                .add("appId", config.getAppId())
                .add("format", "json")
                .add("formId", formId)
                .add("userReportType", userChosenReportType.ordinal())
                .add("userId", SnappiiApplication.getInstance().getUserInfo().getID())
                .add("codeVersion", CODE_VERSION)
                .add("data", json);

        checkAndAddSubscriptionFlag(request);

        SyncCallResult res = doSnappiiRequest(request, handler);

        return SyncCallResult.getStringResult(res);
    }

    /**
     * The isSubscriber flag is sent only when the app defines a monthly or a yearly subscription.
     * Its value is true if either subscription has been bought.
     */
    private void checkAndAddSubscriptionFlag(RequestParams request) {
        PurchaseConfig purchaseConfig = SnappiiApplication.getConfig().getPurchaseConfig();
        if (purchaseConfig == null) {
            return;
        }
        if (StringUtils.isNotBlank(purchaseConfig.getMonthlySubscription()) || StringUtils.isNotBlank(purchaseConfig.getYearlySubscription())) {
            request.add("isSubscriber", PurchaseHelper.isYearSubscriptionPurchased() || PurchaseHelper.isMonthSubscriptionPurchased());
        }
    }

    /**
     * Sends a PDF form in which image values become file attachments. The request always reports
     * userReportType 0, and formId is sent only when it isn't blank.
     */
    public SyncCallResult submitPdfForm(String formId, String fileName, JsonArray data, AsyncHandler<String> handler) throws IOException {
        Config config = SnappiiApplication.getConfig();
        RequestParams request = new RequestParams()
                .command("pdfFormSubmit")
                .add("appDbId", config.getAppDbId())
                .add("appId", config.getAppId())
                .add("format", "json")
                .add("userReportType", 0)
                .add("userId", SnappiiApplication.getInstance().getUserInfo().getId())
                .add("file", fileName)
        ;

        checkAndAddSubscriptionFlag(request);

        if (StringUtils.isNotBlank(formId)) {
            request.add("formId", formId);
        }

        String droidfileName = "AttachedFile";
        int curFileIndex = 0;
        JsonArray dataArray = new JsonArray();
        for (JsonElement element : data) {
            JsonObject jsonObject = element.getAsJsonObject();
            if (jsonObject.has("type") && jsonObject.get("type").getAsString().equals("image")) {
                String fileUri = element.getAsJsonObject().get("value").getAsString();
                if (StringUtils.isEmpty(fileUri)) {
                    continue;
                }

                if (fileUri.startsWith("file:")) {
                    fileUri = Uri.parse(fileUri).getPath();
                }
                File imageFile = new File(fileUri);
                request.add(droidfileName + String.valueOf(curFileIndex), imageFile);
                // These changes are made to the caller's JsonObject elements in place.
                element.getAsJsonObject().remove("value");
                element.getAsJsonObject().addProperty("value", droidfileName + String.valueOf(curFileIndex));
                curFileIndex++;
            }
            dataArray.add(element);
        }

        JsonObject dataItem = new JsonObject();
        dataItem.add("data", dataArray);


        request.add("data", dataItem);

        SyncCallResult res = doSnappiiRequest(request, handler);

        return res;
    }

    /**
     * Replaces local media paths in the value map with uploaded URLs before an add or update is
     * sent, changing the query's map in place. Only image, audio and video fields are touched.
     * Empty values, values starting with "http" and paths that aren't existing files are left
     * unchanged.
     */
    private void uploadImages(int dataSourceId, Map<String, String> values) throws IOException {
        DataSource dataSource = SnappiiApplication.getConfig().getDataSourceById(dataSourceId);
        for (Map.Entry<String, String> dsValue : values.entrySet()) {
            String fieldId = dsValue.getKey();
            // A key that is no field of the data source (e.g. snappii_userid) holds no file.
            DataField field = dataSource.getFieldById(fieldId);
            String fieldType = field != null ? field.getFieldType() : null;

            if (!"image".equals(fieldType) && !"audio".equals(fieldType) && !"video".equals(fieldType)) {
                continue;
            }

            String fileUri = dsValue.getValue();
            if (StringUtils.isEmpty(fileUri)) {
                Log.d(TAG, "Uploading image path is empty");
                continue;
            }
            if (fileUri.startsWith("http")) {
                //its url of image. So we change nothing.
                continue;
            }
            if (fileUri.startsWith("file:")) {
                fileUri = Uri.parse(fileUri).getPath();
            }
            File localFile = new File(fileUri);
            if (!localFile.isFile()) {
                Log.e(TAG, "Incorrect file path");
                continue;
            }

            ContentType contentType = ContentType.UNKNOWN;
            if ("image".equals(fieldType)) {
                contentType = ContentType.IMAGE;
            } else if ("audio".equals(fieldType)) {
                contentType = ContentType.AUDIO;
            } else if ("video".equals(fieldType)) {
                contentType = ContentType.VIDEO;
            }

            // The file goes up under the control id "offline", and the returned URL is written
            // back into the map entry.
            String url = uploadFile(fileUri, "offline", contentType, null);
            dsValue.setValue(url);
        }
    }

    /**
     * Media are uploaded first so that the server receives URLs instead of device paths. A remove
     * needs no upload, and any other query type throws IllegalArgumentException.
     */
    public DataSourceOperationResult performQuery(DataQueryBase query) throws IOException {
        if (query instanceof AddDataQuery) {
            uploadImages(query.getDataSourceId(), ((AddDataQuery) query).getValues());
            return dataSourceAdd((AddDataQuery) query);
        } else if (query instanceof RemoveDataQuery) {
            return dataSourceRemove((RemoveDataQuery) query, null);
        } else if (query instanceof UpdateDataQuery) {
            uploadImages(query.getDataSourceId(), ((UpdateDataQuery) query).getNewValues());
            return dataSourceUpdate((UpdateDataQuery) query);
        }

        throw new IllegalArgumentException("Invalid type of query");
    }

    /**
     * Blocking update. The new values become the setClause JSON, and a where clause is sent only
     * when the query has where items.
     */
    public DataSourceUpdateResult dataSourceUpdate(UpdateDataQuery query) throws IOException {
        DataSourceUpdateResult result = new DataSourceUpdateResult();
        Config config = SnappiiApplication.getConfig();

        JSONObject setClauseObj = new JSONObject(query.getNewValues());

        try {
            RequestParams request = new RequestParams()
                    .command("listOperation")
                    .add("operation", "update")
                    .add("userId", SnappiiApplication.getInstance().getUserInfo().getId())
                    .add("appDbId", config.getAppDbId())
                    .add("setClause", setClauseObj.toString())
                    .add("datasourceId", query.getDataSourceId())
                    .add("deviceId", Utils.getDeviceId())
                    .add("info", getUserInfo())
                    .add("format", "json");

            //add where cause
            if (!query.getWhereItems().isEmpty()) {
                addWhereParam(request, query);
            }

            addOwnerId(request);

            SyncCallResult response = doDataSourceSnappiiRequest(request, null);
            String jsonResponse = SyncCallResult.getStringResult(response);
            // Success means at least one primary key was affected, so an update that matches no
            // rows is reported as failed. A parse error also yields failure.
            List<String> affectedKeys = JsonResponseParser.parseAffectedPrimaryKeys(jsonResponse);
            result.setSuccess(!affectedKeys.isEmpty());
            result.setAffectedPrimaryKeys(affectedKeys);

        } catch (JsonParseException | JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            result.setSuccess(false);
        }

        return result;
    }

    /**
     * Runs a named custom operation, with the set and input clauses sent as JSON objects. It uses
     * the plain transport, so an expired token isn't turned into
     * AuthenticationTokenExpiredException here.
     */
    public DataSourceCustomCommandResult executeCustomListOperation(String operationName, int dataSourceId,
                                                                    HashMap<String, String> setClause, Map<String, String> queryParams) throws IOException {

        Config config = SnappiiApplication.getConfig();
        int appDbId = config.getAppDbId();
        int userId = SnappiiApplication.getInstance().getUserInfo().getId();
        String deviceId = Utils.getDeviceId();

        JSONObject jsSetClause = new JSONObject(setClause);
        JSONObject jsQueryParams = new JSONObject(queryParams);

        RequestParams request = new RequestParams()
                .add("cmd", "listCustomOperation")
                .add("operation", operationName)
                .add("userId", userId)
                .add("appDbId", appDbId)
                .add("datasourceId", dataSourceId)
                .add("setClause", jsSetClause.toString())
                .add("inputClause", jsQueryParams.toString())
                .add("deviceId", deviceId)
                .add("info", getUserInfo())
                .add("format", "json");

        SyncCallResult response = doSnappiiRequest(request, null);

        String jsonResponse = SyncCallResult.getStringResult(response);

        DataSourceCustomCommandResult result = new DataSourceCustomCommandResult();

        try {
            result = JsonResponseParser.parseCustomDatasourceCommandResult(jsonResponse);
        } catch (JSONException jsonEx) {
            Log.e(TAG, jsonEx.getMessage(), jsonEx);
            // On a parse failure the empty result created above is returned, marked as failed.
            result.setSuccess(false);
        }

        return result;
    }

    public DataSourceAddResult dataSourceAdd(AddDataQuery query) throws IOException {
        DataSourceAddResult result;
        Config config = SnappiiApplication.getConfig();
        String deviceId = Utils.getDeviceId();

        RequestParams request = new RequestParams()
                .command("listOperation")
                .add("operation", "add")
                .add("userId", SnappiiApplication.getInstance().getUserInfo().getId())
                .add("appDbId", config.getAppDbId())
                .add("datasourceId", query.getDataSourceId())
                .add("deviceId", deviceId)
                .add("info", getUserInfo())
                .add("format", "json");
        addOwnerId(request);

        // Values are copied one by one, so an entry that fails to serialize is logged and left out
        // while the rest are still sent.
        JSONObject setClause = new JSONObject();
        Map<String, String> values = query.getValues();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            try {
                setClause.put(entry.getKey(), entry.getValue());
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        request.add("setClause", setClause.toString());
        Log.d(TAG, request.toString());

        SyncCallResult res = doDataSourceSnappiiRequest(request, null);

        String strValue = SyncCallResult.getStringResult(res);
        Log.d(TAG, strValue);
        try {
            // A response that can't be parsed yields a new result marked as failed instead of an
            // exception.
            result = JsonResponseParser.parseDsAddResult(strValue);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            result = new DataSourceAddResult();
            result.setSuccess(false);
        }

        return result;
    }


    /**
     * Deletes the rows matched by the query's where clause. In asynchronous mode it returns null
     * and reports through the handler; in blocking mode it returns the result, which succeeds only
     * if some primary key was affected.
     */
    public DataSourceRemoveResult dataSourceRemove(RemoveDataQuery query, AsyncHandler<DataSourceRemoveResult> handler) throws
            IOException, IllegalArgumentException {
        DataSourceRemoveResult removeResult = null;
        String deviceId = Utils.getDeviceId();
        Config config = SnappiiApplication.getConfig();

        Log.d(TAG, "dataSourceRemove");

        final SnappiiApplication app = SnappiiApplication.getInstance();

        RequestParams request = new RequestParams();

        request.command("listOperation");
        request.add("operation", "delete");
        request.add("userId", app.getUserInfo().getId());
        request.add("appDbId", config.getAppDbId());
        request.add("deviceId", deviceId);
        request.add("datasourceId", query.getDataSourceId());
        request.add("format", "json");
        addOwnerId(request);


        try {
            addWhereParam(request, query);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Cannot add where clause", e);
        }

        if (handler != null) {
            doDataSourceSnappiiRequest(request, new BaseAsyncHandler<String>() {
                @Override
                public void onSuccess(String result) {
                    try {
                        DataSourceRemoveResult r = JsonResponseParser.parseDsRemoveResult(result);
                        handler.onSuccess(r);
                    } catch (JsonParseException e) {
                        // A parse failure is sent to this wrapper's own onError, which passes it
                        // on to the caller's handler.
                        onError(e);
                    }
                }

                @Override
                public void onError(Exception e) {
                    handler.onError(e);
                }
            });
        } else {
            SyncCallResult res = doDataSourceSnappiiRequest(request, null);

            String resultStr = SyncCallResult.getStringResult(res);

            removeResult = new DataSourceRemoveResult();
            try {
                List<String> affectedKeys = JsonResponseParser.parseAffectedPrimaryKeys(resultStr);
                removeResult.setSuccess(!affectedKeys.isEmpty());
                removeResult.setAffectedPrimaryKeys(affectedKeys);
            } catch (JsonParseException e) {
                Log.e(TAG, "on dataSource remove", e);
                removeResult.setSuccess(false);
            }

        }

        return removeResult;
    }

    /**
     * Uploads a file of rows for bulk adding, together with a field-mapping template. The request
     * is sent only when a handler is given; with null nothing is sent. A mapping or transport
     * error is only printed.
     */
    public void uploadDataToDatasource(SDataUploadValue uploadingValue, int dataSourceId, final AsyncHandler<String> handler) {

        String deviceId = Utils.getDeviceId();
        Config config = SnappiiApplication.getConfig();

        Log.d(TAG, "uploadDataToDatasource");

        final SnappiiApplication app = SnappiiApplication.getInstance();

        RequestParams request = new RequestParams();

        request.command("listOperation");
        request.add("operation", "multipleadd");
        request.add("datasourceId", dataSourceId);
        request.add("appDbId", config.getAppDbId());
        request.add("addType", uploadingValue.getAddType());
        request.add("userId", app.getUserInfo().getId());
        request.add("deviceId", deviceId);
        request.add("info", getUserInfo());

        File loadingFile = new File(uploadingValue.getLoadedPath());

        request.add("file", loadingFile);

        try {
            addDataMappingParam(request, uploadingValue.getFieldsMapping());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (handler != null) {
            try {
                doDataSourceSnappiiRequest(request, new BaseAsyncHandler<String>() {
                    @Override
                    public void onSuccess(String result) {
                        handler.onSuccess(result);
                    }

                    @Override
                    public void onError(Exception e) {
                        handler.onError(e);
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns the field mapping into a flat JSON object, one key for each mapped field, sent as
     * uploadTemplate.
     */
    private void addDataMappingParam(final RequestParams request, HashMap<String, String> fieldsMapping) throws JSONException {
        JSONObject uploadTemplate = new JSONObject();
        for (Map.Entry<String, String> mapField : fieldsMapping.entrySet()) {
            uploadTemplate.put(mapField.getKey(), mapField.getValue());
        }
        request.add("uploadTemplate", uploadTemplate);
    }


    /**
     * Sends whereClause as {"where":[...]} only when the query formats at least one clause;
     * otherwise the request carries no where clause at all.
     */
    private void addWhereParam(final RequestParams request, final DataQueryWithWhere query) throws JSONException {

        JSONObject where = new JSONObject();

        JSONArray whereParams = query.formatWhereClauses();
        if (whereParams.length() > 0) {
            where.put("where", whereParams);
            request.add("whereClause", where);
        }
    }


    /**
     * Reports user actions asynchronously. API errors from the server are only logged, while other
     * errors go to the base handler.
     */
    public void postActions(String actions, int userId) throws IOException {
        String appId = SnappiiApplication.getConfig().getAppId();
        RequestParams request = new RequestParams()
                .command("postActions")
                .add("actions", actions)
                .add("appId", appId)
                .add("deviceId", Utils.getDeviceId())
                .add("userId", userId);
        // Preview sessions add a testedAppId parameter.
        if (SnappiiApplication.getInstance().isPreview()) {
            request.add("testedAppId", "YOUR_TESTED_APP_ID");
        }
        doSnappiiRequest(request, new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
            }

            @Override
            public void onError(Exception e) {
                if (e instanceof SnappiiApiException) {
                    Log.e(TAG, "postActions:" + e.getMessage());
                } else {
                    super.onError(e);
                }
            }
        });
    }

    /**
     * Asks the server for a PDF of the given items. Depending on isEmailSendingByServer, the
     * server either emails it or returns a link, which is parsed from the response before the
     * handler gets it. Placeholders in the address and message are filled from the current user.
     */
    public void sendDataItemsPDF(List<DatasourceItem> dataItemList, AdvancedControl socialAction, String reportFileName, boolean isEmailSendingByServer, final AsyncHandler<String> handler) throws IOException, JSONException {
        String email = socialAction.getEmailAddress();
        UserLoginInfo insertableUserInfo = SnappiiApplication.getInstance().getUserInfo();
        email = UserLoginInfo.replaceUserTags(email, insertableUserInfo);

        int emailFormat;
        // An email format of 0 falls back to the format for sharing from the app when one is set.
        // For example, 0 with a sharing format of 2 sends 2.
        if (socialAction.getEmailFormat() == 0 && socialAction.getEmailFormatForSharingFromApp().isPresent()) {
            emailFormat = socialAction.getEmailFormatForSharingFromApp().get();
        } else {
            emailFormat = socialAction.getEmailFormat();
        }

        RequestParams request = new RequestParams()
                .command("sendDataItemsPDF")
                .add("appDbId", SnappiiApplication.getConfig().getAppDbId())
                .add("datasourceId", socialAction.getDataSourceId())
                .add("email", email)
                .add("emailFormat", emailFormat)
                .add("sendEmail", isEmailSendingByServer)
                .add("includeUserInfo", socialAction.getIncludeUserInfoToShare())
                .add("format", "json");

        if (socialAction.hasPdfReportTemplate()) {
            request.add("pdfReportTemplateId", socialAction.getPdfReportTemplateId());
        }

        // A report file name is sent only when the server does the emailing.
        if (StringUtils.isNotEmpty(reportFileName) && isEmailSendingByServer) {
            request.add("reportFileName", reportFileName);
        }

        // The binding text is parsed as JSON and wrapped as {"sharingBindings": ...}. Malformed
        // text throws here, before any request is sent.
        String sharingBinding = socialAction.getSharingBinding();
        if (StringUtils.isNotBlank(sharingBinding)) {
            JsonElement sharingBindJson = new JsonParser().parse(sharingBinding);
            JsonObject bindingData = new JsonObject();
            bindingData.add("sharingBindings", sharingBindJson);
            request.add("bindingData", bindingData);
        }

        UserLoginInfo userInfo = SnappiiApplication.getInstance().getUserInfo();
        if (userInfo != null) {
            request.add("userId", userInfo.getId());
        }

        if (StringUtils.isNotBlank(socialAction.getSubject())) {
            request.add("subject", socialAction.getSubject());
        }

        if (StringUtils.isNotBlank(socialAction.getMessage())) {
            String message = UserLoginInfo.replaceUserTags(socialAction.getMessage(), userInfo);
            request.add("message", message);
        }

        String dataItems = getDataItems(dataItemList, socialAction.getDataSourceId());
        request.add("data", dataItems);

        AsyncHandler<String> requestHandler = new BaseAsyncHandler<String>(handler) {
            @Override
            public void onSuccess(String result) {
                try {
                    if (!isEmailSendingByServer) {
                        result = JsonResponseParser.parseLinkResponse(result);
                    }

                    super.onSuccess(result);
                } catch (Exception e) {
                    onError(e);
                }
            }

            @Override
            public void onError(Exception e) {
                super.onError(e);
            }
        };

        doSnappiiRequest(request, new BaseAsyncHandler<>(requestHandler));
    }

    /**
     * Serializes the items as {"dataItems":[{"fields":[{name,type,value},...]},...]}. Fields
     * follow the data source's definition order, and only fields the item holds a value for are
     * included.
     */
    private String getDataItems(List<DatasourceItem> dataItemList, int dataSourceId) throws JSONException {
        List<DataField> fields = SnappiiApplication.getConfig().getDataSourceById(dataSourceId).getFields();

        JSONObject dataJson = new JSONObject();
        JSONArray dataItems = new JSONArray();

        for (DatasourceItem model : dataItemList) {

            Map<String, SValue> fieldsValues = model.getValues();
            JSONObject dataFields = new JSONObject();
            JSONArray fieldsArray = new JSONArray();

            for (DataField field : fields) {
                String fieldId = field.getId();
                if (fieldsValues.containsKey(fieldId)) {
                    SValue val = fieldsValues.get(fieldId);

                    String fieldType = "text"; // default value
                    JSONObject fieldValue = new JSONObject();

                    // Locations become "lat,lng"; calendars use their format as the type and are
                    // formatted with it, or "" when unset; images send their path, with null
                    // turned into ""; anything else is sent as text using toString.
                    if (val instanceof SLocationValue) {
                        fieldValue.put("name", fieldId);
                        fieldValue.put("type", "location");
                        fieldValue.put("value", ((SLocationValue) val).getLatitude() + "," + ((SLocationValue) val).getLongitude());
                    } else if (val instanceof SCalendarValue) {
                        fieldValue.put("name", fieldId);
                        fieldValue.put("type", ((SCalendarValue) val).getFormat());
                        if (((SCalendarValue) val).getCalendar() != null) {
                            Date date = ((SCalendarValue) val).getCalendar().getTime();
                            fieldValue.put("value", DateTimeUtils.formatDateToLocalString(date, ((SCalendarValue) val).getFormat()));

                        } else {
                            fieldValue.put("value", "");
                        }
                    } else if (val instanceof SImageValue) {
                        fieldValue.put("name", fieldId);
                        fieldValue.put("type", "image");
                        String path = ((SImageValue) val).getPath();
                        if (path == null) {
                            path = "";
                        }
                        fieldValue.put("value", path);
                    } else {
                        fieldValue.put("name", fieldId);
                        fieldValue.put("type", fieldType);
                        fieldValue.put("value", val.toString());
                    }

                    fieldsArray.put(fieldValue);
                }
            }
            dataFields.put("fields", fieldsArray);
            dataItems.put(dataFields);
        }
        dataJson.put("dataItems", dataItems);
        return dataJson.toString();
    }

    /**
     * Uploads a local file to storage under a new random name that keeps the original extension.
     * For example, photo.jpg becomes "<guid>.jpg", and a file without an extension gets the bare
     * guid. The target is derived from the user, the app, the content type and the control id, and
     * the returned URL string is what callers store.
     */
    public String uploadFile(String path, String controlId, ContentType contentType, UploadProgressListener listener) throws IOException {
        Config config = SnappiiApplication.getConfig();
        String appDbId = String.valueOf(config.getAppDbId());

        UserLoginInfo loginInfo = SnappiiApplication.getInstance().getUserInfo();
        File file = new File(path);

        String extension = FileUtils.getFileExtension(file);
        String filename = Utils.guid();

        if (StringUtils.isNotBlank(extension)) {
            filename += "." + extension;
        }

        AwsWrapper aws = AwsWrapper.get();

        String resourceUrl = aws.getResourceUrl(loginInfo.getID(), appDbId, contentType, controlId, filename);

        URL url = aws.uploadFile(resourceUrl, file, listener);
        Log.d(TAG, "amazon image url: " + url.toString());

        return url.toString();
    }

    /**
     * Sent encrypted and compressed. In blocking mode any parse failure becomes IOException and
     * the map is returned; in asynchronous mode the method returns null and parse errors go to the
     * handler.
     */
    public Map<String, String> getLocalizableStrings(final long appDbId, final AsyncHandler<Map<String, String>> handler) throws IOException {

        RequestParams req = new RequestParams()
                .command("getLocalizableStrings")
                .add("appDbId", appDbId)
                .add("format", "json");

        Map<String, String> map = null;

        if (handler == null) {
            SyncCallResult res = doSnappiiRequest(req, null, true, true);
            try {
                map = JsonResponseParser.parseLocalizationStrings(SyncCallResult.getStringResult(res));
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
                throw new IOException(ex);
            }
        } else {
            doSnappiiRequest(req, new AsyncHandler<String>() {
                @Override
                public void onSuccess(String result) {
                    try {
                        Map<String, String> map = JsonResponseParser.parseLocalizationStrings(result);
                        handler.onSuccess(map);
                    } catch (Exception ex) {
                        handler.onError(ex);
                    }
                }

                @Override
                public void onError(Exception e) {
                    handler.onError(e);
                }
            }, true, true);

        }

        return map;
    }

    /**
     * Requests only the first 25 QR codes for the app state. The XML response is read by hand, and
     * any exception during parsing or sending reaches the handler.
     */
    public void getQRCodes(Integer appDbId, String deviceId, final AsyncHandler<List<QRCode>> handler) {

        Config config = SnappiiApplication.getConfig();
        String appState = config.getAppState();

        RequestParams req = new RequestParams()
                .command("getQRCodes")
                .add("appState", appState)
                .add("appDbId", appDbId)
                .add("deviceId", deviceId)
                .add("start", 0)
                .add("pageSize", 25);

        try {
            doSnappiiRequest(req, new AsyncHandler<String>() {
                @Override
                public void onSuccess(String result) {
                    try {
                        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                        DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
                        Document doc = builder.parse(new ByteArrayInputStream(result.getBytes()));

                        NodeList mainNode = doc.getElementsByTagName("qrCode");
                        int curlen = mainNode.getLength();
                        List<QRCode> qrCodeList = new ArrayList<>();

                        // Each qrCode element becomes one QRCode taken from the first child text
                        // of its tag and content elements. For example,
                        // <qrCode><tag>A</tag><content>B</content></qrCode> gives tag "A" and
                        // content "B". An empty element has no child, and the resulting exception
                        // goes to onError.
                        for (int i = 0; i < curlen; i++) {
                            Node qNode = mainNode.item(i);

                            QRCode qrCode = new QRCode();
                            NodeList qNodes = qNode.getChildNodes();
                            int len = qNodes.getLength();

                            for (int j = 0; j < len; j++) {
                                Node node = qNodes.item(j);
                                String nodeName = node.getNodeName();

                                if ("tag".equals(nodeName)) {

                                    Node tagEl = node.getFirstChild();

                                    qrCode.setTag(tagEl.getNodeValue());
                                } else if ("content".equals(nodeName)) {
                                    Node contEl = node.getFirstChild();

                                    qrCode.setContent(contEl.getNodeValue());
                                }
                            }
                            qrCodeList.add(qrCode);
                        }

                        handler.onSuccess(qrCodeList);
                    } catch (Exception e) {
                        handler.onError(e);
                    }

                }

                @Override
                public void onError(Exception e) {
                    handler.onError(e);
                }
            });
        } catch (Exception e) {
            handler.onError(e);
        }
    }

    /**
     * A null QR code id is sent as an empty string. Exceptions from sending are passed to the
     * handler instead of being thrown.
     */
    public void getCoupon(String qrCodeId, String redeem, final AsyncHandler<String> handler) {

        Config config = SnappiiApplication.getConfig();
        SnappiiApplication app = SnappiiApplication.getInstance();
        UserLoginInfo loginInfo = app.getUserInfo();

        RequestParams req = new RequestParams()
                .command("getCoupon")
                .add("qrCodeId", qrCodeId == null ? "" : qrCodeId)
                .add("format", "json")
                .add("appDbId", config.getAppDbId())
                .add("deviceId", Utils.getDeviceId())
                .add("redeem", redeem)
                .add("userId", loginInfo.getId());

        try {
            doSnappiiRequest(req, handler);
        } catch (Exception e) {
            handler.onError(e);
        }

    }

    /**
     * Same request shape as getCoupon under the scanCoupon command. A null handler makes it block
     * and return the response string; otherwise it returns null.
     */
    public String scanCoupon(final String qrCodeId, final String redeem, final AsyncHandler<String> handler) throws IOException {

        String result = null;
        Config config = SnappiiApplication.getConfig();
        SnappiiApplication app = SnappiiApplication.getInstance();
        UserLoginInfo loginInfo = app.getUserInfo();

        RequestParams req = new RequestParams()
                .command("scanCoupon")
                .add("qrCodeId", qrCodeId == null ? "" : qrCodeId)
                .add("format", "json")
                .add("appDbId", config.getAppDbId())
                .add("deviceId", Utils.getDeviceId())
                .add("redeem", redeem)
                .add("userId", loginInfo.getId());

        if (handler == null) {
            SyncCallResult res = doSnappiiRequest(req, null);
            result = SyncCallResult.getStringResult(res);
        } else {
            try {
                doSnappiiRequest(req, handler);
            } catch (Exception e) {
                handler.onError(e);
            }
        }
        return result;
    }

    /**
     * Central transport: completes the parameters, builds the processor URL and sends one POST.
     * With a handler it returns null and reports through callbacks. Without one it blocks until
     * the response arrives and must not run on the main thread.
     */
    SyncCallResult doSnappiiRequest(RequestParams request, final AsyncHandler<String> handler, boolean isEncrypted, boolean isCompressed) throws IOException {
        // The time in milliseconds only tags the log lines so a request can be matched with its
        // response.
        final long requestId = System.currentTimeMillis();
        request.add("platform", 2); //android
        // Kept so that file and stream parameters can be copied onto the encrypted request below.
        Map<String, Object> original = request.getParams();

        // An appState the caller set explicitly wins; otherwise the configured state is added when
        // it isn't empty.
        if (request.has("appState")) {
            Log.d(TAG, "Appstate:" + request.get("appState"));
        } else {
            Config config = SnappiiApplication.getConfig();
            if (config != null) {
                String appState = config.getAppState();
                if (appState.length() > 0) {
                    request.add("appState", appState);
                }
            }
        }
        if (isCompressed) {
            request.add("useCompression", "true");
        }

        // Both flags go inside the query, so when encryption is on they are part of the encrypted
        // text.
        request.add("encodeResponse", "false");
        // only the command is logged, parameters may carry passwords
        Log.i(TAG, "-> :" + requestId + ":" + request.get("cmd"));
        String cpUrl = SnappiiApplication.getInstance().getProcessorUrl();
        Uri.Builder builder = Uri.parse(cpUrl).buildUpon();
        // All parameters are encoded into the processor URL's query string, which is the text that
        // gets encrypted below.
        request.addToUri(builder);
        Uri requestContent = builder.build();
        // The whole encoded query becomes a single encrypted "request" field. Files and streams
        // can't live in that text, so they are carried over as separate parameters. The query is
        // then cleared from the URL so that no plain parameters go out in it.
        if (isEncrypted) {


            RequestParams postParams = new RequestParams();
            String encrypt = Encryptor.Encrypt(requestContent.getEncodedQuery());
            postParams.add("request", encrypt);

            for (Map.Entry<String, Object> entry : original.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if (value instanceof File || value instanceof InputStream) {
                    postParams.add(key, value);
                }
            }
            request = postParams;
            Uri.Builder uriBuilder = requestContent.buildUpon();
            uriBuilder.clearQuery();
            requestContent = uriBuilder.build();
        }

        SyncCallResult res = null;

        // The response handler gets the same compression and encryption flags as the request.
        ApiResponseHandler responseHandler = new ApiResponseHandler.Builder()
                .useCompression(isCompressed)
                .useEncryption(isEncrypted).build();

        if (handler != null) {

            AsyncHandler<String> asyncHandler = new BaseAsyncHandler<String>(handler) {
                @Override
                public void onSuccess(String result) {
                    try {
                        Log.d(TAG, "<- :" + requestId + " async result  " + result);
                        super.onSuccess(result);
                    } catch (Exception ex) {
                        Log.e(TAG, "<- :" + requestId + " error!");
                        Log.e(TAG, ex.getMessage(), ex);
                        onError(ex);
                    }
                }

                @Override
                public void onError(Exception e) {
                    Log.e(TAG, "<- :" + requestId + " async error  " + e.getMessage(), e);

                    super.onError(e);
                }
            };
            // execute() runs the task on AsyncTask's default serial executor, so asynchronous
            // calls are handled one after another.
            new PostRequest(httpClient, requestContent.toString(), request, responseHandler, asyncHandler).execute();

        } else {
            try {
                // Blocking calls use the thread pool and wait with get(), so they don't queue
                // behind asynchronous requests that are still pending.
                res = new PostRequest(httpClient, requestContent.toString(), request, responseHandler, null)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();

                String result = SyncCallResult.getStringResult(res);
                // The response text goes into errorMessage or validResponse depending on the
                // result's error state; callers later read these fields directly.
                if (res.hasError()) {
                    res.errorMessage = result;
                } else {
                    res.validResponse = result;
                }

                Log.d(TAG, "<- :" + requestId + " sync result  \"" + (StringUtils.isNotBlank(result) ? result : res) + "\"");

            } catch (InterruptedException e) {
                throw new IOException(e);
            } catch (ExecutionException e) {
                // The cause of an ExecutionException is unwrapped where there is one, so callers
                // see the task's own failure inside the IOException.
                throw new IOException(e.getCause() != null ? e.getCause() : e);
            }
        }
        return res;
    }

    /**
     * Wraps the transport for data-source calls by reading the upload error code from the
     * response. A token-expired code becomes AuthenticationTokenExpiredException, passed to
     * onError in asynchronous mode and thrown in blocking mode; any other response passes through
     * unchanged.
     */
    private SyncCallResult doDataSourceSnappiiRequest(RequestParams request, final AsyncHandler<String> handler, final boolean isEncrypted, final boolean isCompressed)
            throws IOException {
        SyncCallResult res = null;
        if (handler != null) {
            AsyncHandler<String> checkAuthErrorHandler = new BaseAsyncHandler<String>(handler) {
                @Override
                public void onSuccess(String result) {
                    UploadDataErrorCode code = JsonResponseParser.parseUploadDataError(result);
                    if (code == UploadDataErrorCode.TOKEN_EXPIRED) {
                        onError(new AuthenticationTokenExpiredException());
                    } else {
                        super.onSuccess(result);
                    }
                }
            };
            doSnappiiRequest(request, checkAuthErrorHandler, isEncrypted, isCompressed);
        } else {
            res = doSnappiiRequest(request, null, isEncrypted, isCompressed);
            // In blocking mode the error text is checked when the result has an error, and the
            // valid response otherwise.
            UploadDataErrorCode code = JsonResponseParser.parseUploadDataError(res.hasError() ? res.errorMessage : res.validResponse);
            if (code == UploadDataErrorCode.TOKEN_EXPIRED) {
                throw new AuthenticationTokenExpiredException();
            }
        }
        return res;
    }

    /**
     * Default settings for data-source calls: encrypted, not compressed.
     */
    private SyncCallResult doDataSourceSnappiiRequest(RequestParams request, final AsyncHandler<String> handler) throws IOException {
        return doDataSourceSnappiiRequest(request, handler, true, false);
    }

    /**
     * Blocking call that returns the authentication URL parsed from the server's startOAuth
     * response for the data source.
     */
    public String startOAuth(int datasourceId) throws IOException {
        UserLoginInfo userLoginInfo = SnappiiApplication.getInstance().getUserInfo();
        RequestParams request = new RequestParams();
        request.add("cmd", "startOAuth")
                .add("deviceId", Utils.getDeviceId())
                .add("dataSourceId", datasourceId)
                .add("userId", userLoginInfo.getId())
                .add("format", "json");
        SyncCallResult res = doSnappiiRequest(request, null);
        String result = SyncCallResult.getStringResult(res);
        return JsonResponseParser.parseAuthenticationUrl(result);
    }

    /**
     * Asynchronous only. The parsed message reaches the handler, and a failure to send is printed
     * and also reported to the handler.
     */
    public void verifyOAuth(int datasourceId, AsyncHandler<String> handler) {
        UserLoginInfo userLoginInfo = SnappiiApplication.getInstance().getUserInfo();
        RequestParams request = new RequestParams();
        request.add("cmd", "verifyOAuth")
                .add("deviceId", Utils.getDeviceId())
                .add("dataSourceId", datasourceId)
                .add("userId", userLoginInfo.getId())
                .add("format", "json");
        try {
            doSnappiiRequest(request, new AsyncHandler<String>() {
                @Override
                public void onSuccess(String result) {
                    String message = JsonResponseParser.parseVerifyOAuth(result);
                    handler.onSuccess(message);
                }

                @Override
                public void onError(Exception e) {
                    handler.onError(e);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            handler.onError(e);
        }
    }

    /**
     * Blocking OAuth logout for the data source; it sends no format parameter and returns the raw
     * response string.
     */
    public String logoutOAuth(int datasourceId) throws IOException {
        UserLoginInfo userLoginInfo = SnappiiApplication.getInstance().getUserInfo();
        RequestParams request = new RequestParams();
        request.add("cmd", "logoutOAuth")
                .add("deviceId", Utils.getDeviceId())
                .add("dataSourceId", datasourceId)
                .add("userId", userLoginInfo.getId());
        SyncCallResult res = doSnappiiRequest(request, null);
        return SyncCallResult.getStringResult(res);
    }

    /**
     * Always blocking, encrypted and compressed; it returns the raw response string.
     */
    public String getAmazonToken(GetAmazonTokenCommand command) throws IOException {
        SyncCallResult syncCallResult = executeCommand(command, null, true, true);
        return SyncCallResult.getStringResult(syncCallResult);
    }

    /**
     * Posts to an arbitrary URL with a bypass response handler, so the processor's compression and
     * encryption settings aren't applied to the response. It returns the body in blocking mode and
     * null when a handler is given.
     */
    public String doPostRequest(String url, RequestParams params, final AsyncHandler<String> handler) throws ExecutionException, InterruptedException {
        PostRequest postRequest = new PostRequest(httpClient, url, params, ApiResponseHandler.bypass(), handler);
        String result = null;
        if (handler == null) {
            SyncCallResult res = postRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
            result = SyncCallResult.getStringResult(res);
        } else {
            postRequest.execute();
        }
        return result;
    }

    /**
     * GET counterpart of doPostRequest. The GetRequest result is already the body string, and
     * asynchronous mode returns null.
     */
    public String doGetRequest(String url, RequestParams params, AsyncHandler<String> handler) throws ExecutionException, InterruptedException {

        GetRequest getRequest = new GetRequest(httpClient, url, params, handler);

        String result = null;

        if (handler == null) {
            result = getRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
        } else {
            getRequest.execute();
        }

        return result;
    }

    /**
     * Empty; the shared HTTP client is left as it is.
     */
    public void destroy() {
    }


    /**
     * Sends several data-source queries in one packageRequest and parses the answers against the
     * same map. Each map key serves as the id that ties a query to its part of the response. It
     * uses the plain transport, so there is no token-expired check here.
     */
    public DataSourcePackedRequestResult dataSourcePackedRequest(Map<String, DataQueryBase> queryIdMap, final BaseAsyncHandler<DataSourcePackedRequestResult> handler) throws IOException {
        DataSourcePackedRequestResult packedResult = null;
        SnappiiApplication snappiiApp = SnappiiApplication.getInstance();
        Config config = SnappiiApplication.getConfig();

        RequestParams request = new RequestParams()
                .add("cmd", "packageRequest")
                .add("appDbId", config.getAppDbId())
                .add("deviceId", Utils.getDeviceId())
                .add("userId", snappiiApp.getUserInfo().getId())
                .add("format", "json");
        addOwnerId(request);

        try {
            addQueriesToPackedParam(request, queryIdMap);
        } catch (JSONException e) {
            // A query that can't be serialized stops the call before anything is sent; the JSON
            // cause isn't attached.
            throw new IllegalArgumentException("Cannot add query");
        }

        if (handler != null) {
            doSnappiiRequest(request, new BaseAsyncHandler<String>() {

                @Override
                public void onSuccess(String result) {
                    try {
                        DataSourcePackedRequestResult packedRequestResult = JsonResponseParser.parsePackedRequestResult(queryIdMap, result);
                        handler.onSuccess(packedRequestResult);
                    } catch (Exception e) {
                        handler.onError(e);
                    }
                }

                @Override
                public void onError(Exception e) {
                    Log.e(TAG, e.getMessage() != null ? e.getMessage() : e.toString());
                    handler.onError(e);
                }
            });
        } else {
            SyncCallResult syncCallResult = doSnappiiRequest(request, null);
            String result = SyncCallResult.getStringResult(syncCallResult);
            try {
                packedResult = JsonResponseParser.parsePackedRequestResult(queryIdMap, result);
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        return packedResult;
    }

    /**
     * Each query's JSON gets its map key as "id" and "listOperation" as its cmd. For example, keys
     * "q1" and "q2" give {"commands":[{...,"id":"q1"},{...,"id":"q2"}]} in the map's iteration
     * order.
     */
    private void addQueriesToPackedParam(RequestParams request, Map<String, DataQueryBase> commands) throws JSONException {
        JSONObject commandsJsonObject = new JSONObject();
        JSONArray commandsJsonArray = new JSONArray();
        for (String commandId : commands.keySet()) {
            DataQueryBase command = commands.get(commandId);
            JSONObject commandObject = command.toJson();
            commandObject.put("id", commandId);
            commandObject.put("cmd", "listOperation");
            commandsJsonArray.put(commandObject);
        }
        commandsJsonObject.put("commands", commandsJsonArray);
        request.add("commands", commandsJsonObject);
    }

    /**
     * Parses the report link from the response; parse failures reach the caller's handler. A
     * failure to send the request is only logged, so the handler then gets no callback.
     */
    public void getReportLink(String reportId, AsyncHandler<String> asyncHandler) throws Exception {
        RequestParams request = new RequestParams();

        request.command("getReportLink").add("reportId", reportId).add("format", "json");
        try {
            doSnappiiRequest(request, new BaseAsyncHandler<String>(asyncHandler) {
                @Override
                public void onSuccess(String result) {
                    try {
                        String url = JsonResponseParser.parseLinkResponse(result);
                        super.onSuccess(url);
                    } catch (Exception e) {
                        super.onError(e);
                    }
                }

                @Override
                public void onError(Exception exception) {
                    super.onError(exception);
                }
            });
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Copies the query parameters and picks the method by an exact, case-sensitive match on "GET"
     * or "POST". Any other request type returns "" and sends nothing.
     */
    public String executeExternalServerRequest(String url, Map<String, String> queryParams, String requestType, AsyncHandler<String> handler) throws ExecutionException, InterruptedException {

        RequestParams requestParams = new RequestParams();


            for (Map.Entry<String,String> paramEntry: queryParams.entrySet()) {
               requestParams.add(paramEntry.getKey(), paramEntry.getValue());
            }

        return requestType.equals("GET") ? doGetRequest(url, requestParams, handler) :
                    requestType.equals("POST") ? doPostRequest(url, requestParams, handler) : "";
    }
}
