/*
 * STAND-IN for the app's backend ("processor") server: the commands it runs, with all state in
 * memory (optionally seeded from a JSON document, see seed()). BackendServer is its HTTP side.
 * Reply formats are the ones the app's parsers read; where the app left a format open the choice
 * is written down here:
 *  - errors: HTTP 400 with {"error":{"code":N,"message":"...", extra entries such as "didYouMean"}}
 *  - user document (login, customLogin, addUser, updateUser): {"user":{"id":1,"name":..,"email":..,
 *    "memberId":..,"userGuid":..,"userType":..,"companyId":..,"company":..,"activated":true,
 *    "externalSystemUser":false}}; login errors: 30 not found (+didYouMean), 7 not activated,
 *    31 wrong password; addUser on a taken e-mail: 32
 *  - getAmazonToken: {"identityId":"...","token":"..."}
 *  - cards: saveCard/editCard {"result":{"value":"Success","card":CARD}}, getUserCards
 *    {"result":{"value":"Success","cards":[CARD...]}}, CARD = {"id","brand","last4","expMonth",
 *    "expYear","cardholderName",address...}; makePayment checks its amount and card, then is
 *    declined (error 40): no charge is ever made, unless a test's own answerNextPayment() lets the
 *    next one through ({"result":{"value":"Success"}}); getPayments() keeps each request
 *  - getTaxAndShippingAmount: {"result":{"tax":"0.00","shipping":"0.00"}} from the rates stored
 *    with setTaxAndShipping
 *  - XML lists (the app's readers): <categories><category name=".." icon=".."/></categories>,
 *    <businesses total="N"><business name=".." googleReference=".."><address text=".."
 *    latitude=".." longitude=".."/></business></businesses>, <listData total="N"><item><Header1>..
 *    </Header1></item></listData>, <qrCodes><qrCode><tag/><content/></qrCode></qrCodes>;
 *    getDeals: {"deals":[{"id","title","description","imageUrl","url","date"}]}
 *  - getAppInfo: {"info":{"version":V,"customizedApp":{"userType","owner","active","trial",
 *    "hasProductionVersion","expirationDate"}}}; a user has no customized app (inactive) unless
 *    a test stores one with setCustomizedApp.
 */
package com.solrafen.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Processor {

    /** A file part of a multipart request. */
    public static class Upload {
        public final String fileName;
        public final byte[] data;

        public Upload(String fileName, byte[] data) {
            this.fileName = fileName;
            this.data = data;
        }
    }

    /** An HTTP reply. */
    public static class Reply {
        final int status;
        final byte[] body;
        final String contentType;
        String location;

        Reply(int status, byte[] body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }

        static Reply ok(String text) {
            String t = text.trim();
            String type = t.startsWith("{") || t.startsWith("[") ? "application/json" : t.startsWith("<") ? "text/xml" : "text/plain";
            return new Reply(200, text.getBytes(StandardCharsets.UTF_8), type + "; charset=utf-8");
        }

        static Reply ok(JsonElement json) {
            return ok(json.toString());
        }

        static Reply error(int status, int code, String message) {
            return error(status, code, message, null);
        }

        static Reply error(int status, int code, String message, Map<String, String> extra) {
            JsonObject error = new JsonObject();
            error.addProperty("code", code);
            error.addProperty("message", message);
            if (extra != null) {
                for (Map.Entry<String, String> e : extra.entrySet()) {
                    error.addProperty(e.getKey(), e.getValue());
                }
            }
            JsonObject root = new JsonObject();
            root.add("error", error);
            return new Reply(status, root.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }

        static Reply redirect(String url) {
            Reply reply = new Reply(302, new byte[0], "text/plain");
            reply.location = url;
            return reply;
        }
    }

    /** A command's refusal: becomes an error reply. */
    static class Failure extends RuntimeException {
        final int code;
        final Map<String, String> extra;

        Failure(int code, String message) {
            this(code, message, null);
        }

        Failure(int code, String message, Map<String, String> extra) {
            super(message);
            this.code = code;
            this.extra = extra;
        }
    }

    static final int ERR_NOT_ACTIVATED = 7;
    static final int ERR_DUPLICATE_COLUMN = 23;
    static final int ERR_NO_COLUMN = 24;
    static final int ERR_FILE_FORMAT = 25;
    static final int ERR_COLUMN_FORMAT = 26;
    static final int ERR_USER_NOT_FOUND = 30;
    static final int ERR_WRONG_PASSWORD = 31;
    static final int ERR_USER_EXISTS = 32;
    static final int ERR_PAYMENT_DECLINED = 40;
    static final int ERR_BAD_REQUEST = 1;

    private static final int REVIEWS_PAGE = 10;
    private static final int QUESTIONS_PAGE = 20;
    private static final int LIST_PAGE = 20;
    private static final int DEALS_PAGE = 20;

    private final String base;
    private final File projectDir;
    private final Map<String, String> appResources;

    // ---- state ----
    private final Map<Integer, JsonObject> users = new LinkedHashMap<>();
    private final Map<Integer, String> passwords = new HashMap<>();
    private final Map<String, Integer> confirmTokens = new HashMap<>();
    private final Map<String, Map<Integer, JsonObject>> tables = new HashMap<>();
    private final Map<String, Integer> nextPrimaryKey = new HashMap<>();
    private final Map<String, StoredFile> files = new LinkedHashMap<>();
    private final Map<String, String> reportFiles = new HashMap<>();
    private final List<JsonObject> submissions = new ArrayList<>();
    private final List<JsonObject> outbox = new ArrayList<>();
    private final List<JsonObject> postedActions = new ArrayList<>();
    private final Map<String, List<JsonObject>> reviews = new LinkedHashMap<>();
    private final List<JsonObject> questions = new ArrayList<>();
    private final Map<String, List<JsonObject>> responses = new HashMap<>();
    private final Map<String, List<JsonObject>> cards = new HashMap<>();
    private final List<Map<String, String>> payments = new ArrayList<>();
    private int paidAnswers;
    private final Map<String, BigDecimal[]> taxAndShipping = new HashMap<>();
    private final Set<String> oauthGranted = new HashSet<>();
    private final Map<String, String> oauthPending = new HashMap<>();
    private final Map<String, JsonObject> customizedApps = new HashMap<>();
    private final Map<String, String> amazonTokens = new HashMap<>();
    private final Map<String, JsonObject> couponRedemptions = new HashMap<>();
    /** Content the app only reads: categories, businesses, lists, deals, qrCodes, coupons, strings. */
    private final JsonObject content = new JsonObject();
    private int nextUserId = 1;
    private int nextId = 1;
    private long appVersion;
    private String appConfig;
    private boolean forceUpdate;
    private boolean emailConfirmation;

    private static class StoredFile {
        final String name;
        final String contentType;
        final byte[] data;

        StoredFile(String name, String contentType, byte[] data) {
            this.name = name;
            this.contentType = contentType;
            this.data = data;
        }
    }

    public Processor(String base, File projectDir, Map<String, String> appResources) {
        this.base = base;
        this.projectDir = projectDir;
        this.appResources = appResources;
        String version = appResources.get("appVersion");
        appVersion = version != null && version.matches("-?\\d+") ? Long.parseLong(version) : 1;
        // the leaflet of the bundled config's PDF button ("files/leaflet.pdf") and the template of its PDF form
        files.put("leaflet.pdf", new StoredFile("leaflet.pdf", "application/pdf", Pdf.make(Collections.singletonList("Medication leaflet"))));
        files.put("agreement.pdf", new StoredFile("agreement.pdf", "application/pdf", Pdf.make(Collections.singletonList("Treatment agreement"))));
    }

    // ---- setup used by runs and tests ----

    /**
     * Loads state from a JSON document: {"users":[{..., "password":"..."}], "dataSources":
     * {"<id>":[row...]}, "reviews":{"<store>":[...]}, "questions":[...], and content keys
     * "categories","businesses","lists":{"<listId>":[...]},"deals","qrCodes","coupons":{"<qrCodeId>":{...}},
     * "strings":{...}}.
     */
    public synchronized void seed(String json) {
        JsonObject root = new JsonParser().parse(json).getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
            switch (entry.getKey()) {
                case "users":
                    for (JsonElement u : entry.getValue().getAsJsonArray()) {
                        JsonObject user = u.getAsJsonObject();
                        addUser(str(user, "email"), str(user, "password"), user,
                                !user.has("activated") || user.get("activated").getAsBoolean());
                    }
                    break;
                case "dataSources":
                    for (Map.Entry<String, JsonElement> ds : entry.getValue().getAsJsonObject().entrySet()) {
                        for (JsonElement row : ds.getValue().getAsJsonArray()) {
                            insertRow(ds.getKey(), row.getAsJsonObject(), null, null);
                        }
                    }
                    break;
                case "reviews":
                    for (Map.Entry<String, JsonElement> store : entry.getValue().getAsJsonObject().entrySet()) {
                        for (JsonElement r : store.getValue().getAsJsonArray()) {
                            reviewsOf(store.getKey()).add(r.getAsJsonObject());
                        }
                    }
                    break;
                case "questions":
                    for (JsonElement q : entry.getValue().getAsJsonArray()) {
                        JsonObject question = q.getAsJsonObject();
                        question.addProperty("id", nextId++);
                        questions.add(question);
                    }
                    break;
                default:
                    content.add(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Serves this app config (plain JSON) instead of the project's. */
    public synchronized void setAppConfig(String json) {
        this.appConfig = json;
    }

    public synchronized void setAppVersion(long version, boolean forceUpdate) {
        this.appVersion = version;
        this.forceUpdate = forceUpdate;
    }

    /** Whether new users must confirm their e-mail before they can log in. */
    public synchronized void setEmailConfirmation(boolean required) {
        this.emailConfirmation = required;
    }

    public synchronized void setCustomizedApp(int userId, JsonObject customizedApp) {
        customizedApps.put(String.valueOf(userId), customizedApp);
    }

    public synchronized void setTaxAndShipping(String country, String state, BigDecimal taxRatePercent, BigDecimal shipping) {
        taxAndShipping.put(country + "/" + (state == null ? "" : state), new BigDecimal[]{taxRatePercent, shipping});
    }

    /** A test's own call: the next payment that passes its checks is paid instead of declined. */
    public synchronized void answerNextPayment() {
        paidAnswers++;
    }

    /** The makePayment requests, paid or not. */
    public synchronized List<Map<String, String>> getPayments() {
        return new ArrayList<>(payments);
    }

    /** The mails the server would have sent (confirmation, password reset, shared PDFs). */
    public synchronized List<JsonObject> getOutbox() {
        return new ArrayList<>(outbox);
    }

    public synchronized List<JsonObject> getSubmissions() {
        return new ArrayList<>(submissions);
    }

    /** The rows of a data source by primary key (copies). */
    public synchronized List<JsonObject> getRows(String dataSourceId) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject row : table(dataSourceId).values()) {
            rows.add(row.deepCopy());
        }
        return rows;
    }

    // ---- dispatch ----

    public synchronized Reply process(Map<String, String> p, Map<String, Upload> uploads) {
        String cmd = p.get("cmd");
        try {
            if (cmd == null) {
                throw new Failure(ERR_BAD_REQUEST, "No cmd");
            }
            switch (cmd) {
                case "getAppVersion": return getAppVersion();
                case "getAppConfigExt": return Reply.ok(appConfig(p));
                case "getAppInfo": return getAppInfo(p);
                case "getLocalizableStrings": return getLocalizableStrings();
                case "login": return Reply.ok(userDocument(login(p.get("email"), p.get("password"))));
                case "customLogin": return customLogin(p);
                case "logout": return logout(p);
                case "resendConfirmation": return resendConfirmation(p);
                case "addUser": return signUp(p);
                case "updateUser": return updateUser(p);
                case "removeUser": return removeUser(p);
                case "forgotPassword": return forgotPassword(p);
                case "verifyOAuth": return verifyOAuth(p);
                case "startOAuth": return startOAuth(p);
                case "logoutOAuth": return logoutOAuth(p);
                case "listOperation": return Reply.ok(listOperation(p, uploads));
                case "listCustomOperation": return listCustomOperation(p);
                case "packageRequest": return packageRequest(p);
                case "submitForm": return submitForm(p);
                case "pdfFormSubmit": return pdfFormSubmit(p, uploads);
                case "getReportLink": return getReportLink(p);
                case "sendDataItemsPDF": return sendDataItemsPdf(p);
                case "saveCard": return saveCard(p);
                case "editCard": return editCard(p);
                case "getUserCards": return getUserCards(p);
                case "deleteSavedCard": return deleteSavedCard(p);
                case "getTaxAndShippingAmount": return getTaxAndShipping(p);
                case "makePayment": return makePayment(p);
                case "getReviews": return getReviews(p);
                case "addReview": return addReview(p);
                case "getQuestions": return getQuestions(p);
                case "addQuestion": return addQuestion(p);
                case "getResponses": return getResponses(p);
                case "addResponse": return addResponse(p);
                case "getDeals": return getDeals(p);
                case "getListData": return getListData(p);
                case "getNearbyCategories": return getNearbyCategories(p);
                case "getBusinesses": return getBusinesses(p);
                case "getQRCodes": return getQRCodes(p);
                case "getCoupon": return coupon(p, false);
                case "scanCoupon": return coupon(p, true);
                case "postActions": return postActions(p);
                case "getAmazonToken": return getAmazonToken(p);
                default:
                    throw new Failure(ERR_BAD_REQUEST, "Unknown command " + cmd);
            }
        } catch (Failure f) {
            return Reply.error(400, f.code, f.getMessage(), f.extra);
        }
    }

    /** GETs: stored files, OAuth pages, e-mail confirmation. */
    public synchronized Reply get(String path, Map<String, String> query) {
        if (path.startsWith("/files/")) {
            String id = path.substring("/files/".length());
            int slash = id.indexOf('/');
            StoredFile file = files.get(slash >= 0 ? id.substring(0, slash) : id);
            if (file == null) {
                return Reply.error(404, 404, "No such file");
            }
            return new Reply(200, file.data, file.contentType);
        }
        if (path.equals("/oauth/authorize")) {
            String key = oauthPending.remove(query.get("state"));
            if (key == null) {
                return Reply.redirect(oauthCallback("oauthCallbackFailureUrl", "/oauth/failure"));
            }
            oauthGranted.add(key);
            return Reply.redirect(oauthCallback("oauthCallbackSuccessUrl", "/oauth/success"));
        }
        if (path.equals("/oauth/success") || path.equals("/oauth/failure")) {
            return Reply.ok("<html><body>" + path.substring(7) + "</body></html>");
        }
        if (path.equals("/confirm")) {
            Integer userId = confirmTokens.remove(query.get("token"));
            if (userId == null || !users.containsKey(userId)) {
                return Reply.error(404, ERR_USER_NOT_FOUND, "Unknown confirmation");
            }
            users.get(userId).addProperty("activated", true);
            return Reply.ok("<html><body>Your e-mail is confirmed.</body></html>");
        }
        return Reply.error(404, 404, "Not found: " + path);
    }

    private String oauthCallback(String resource, String fallbackPath) {
        String url = appResources.get(resource);
        if (url == null || url.isEmpty()) {
            return base + fallbackPath;
        }
        return url.startsWith("http") ? url : base + (url.startsWith("/") ? "" : "/") + url;
    }

    // ---- app config, versions, info, strings ----

    private Reply getAppVersion() {
        JsonObject version = new JsonObject();
        version.addProperty("value", appVersion);
        version.addProperty("forceUpdate", forceUpdate);
        JsonObject root = new JsonObject();
        root.add("version", version);
        return Reply.ok(root);
    }

    /**
     * The plain app config of src/main/config: the one file there, or else the one at index
     * deviceType of the files in name order (the first when out of range).
     */
    private String appConfig(Map<String, String> p) {
        if (appConfig != null) {
            return appConfig;
        }
        File[] configs = new File(projectDir, "src/main/config").listFiles((d, n) -> n.endsWith(".json"));
        if (configs == null || configs.length == 0) {
            throw new Failure(ERR_BAD_REQUEST, "No app config in " + projectDir + "/src/main/config");
        }
        Arrays.sort(configs);
        int index = (int) num(p.get("deviceType"), 0);
        File config = configs[index >= 0 && index < configs.length ? index : 0];
        try {
            return new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new Failure(ERR_BAD_REQUEST, "Cannot read " + config + ": " + e.getMessage());
        }
    }

    private Reply getAppInfo(Map<String, String> p) {
        JsonObject user = requireUser(p.get("userId"));
        JsonObject customized = customizedApps.get(p.get("userId"));
        if (customized == null) {
            customized = new JsonObject();
            customized.addProperty("userType", str(user, "userType"));
            customized.addProperty("owner", false);
            customized.addProperty("active", false);
            customized.addProperty("trial", false);
            customized.addProperty("hasProductionVersion", false);
        }
        JsonObject info = new JsonObject();
        info.addProperty("version", appVersion);
        info.add("customizedApp", customized);
        JsonObject root = new JsonObject();
        root.add("info", info);
        return Reply.ok(root);
    }

    private Reply getLocalizableStrings() {
        JsonObject strings = content.has("strings") ? content.getAsJsonObject("strings") : new JsonObject();
        JsonObject value = new JsonObject();
        value.addProperty("value", strings.toString());
        JsonObject root = new JsonObject();
        root.add("strings", value);
        return Reply.ok(root);
    }

    // ---- users ----

    private JsonObject addUser(String email, String password, JsonObject fields, boolean activated) {
        if (email == null || email.trim().isEmpty() || password == null || password.isEmpty()) {
            throw new Failure(ERR_BAD_REQUEST, "E-mail and password are required");
        }
        if (findUser(email) != null) {
            throw new Failure(ERR_USER_EXISTS, "A user with this e-mail already exists");
        }
        int id = nextUserId++;
        JsonObject user = new JsonObject();
        user.addProperty("id", id);
        user.addProperty("email", email.trim());
        for (String key : new String[]{"name", "memberId", "userType", "companyId", "company", "companySize",
                "phoneNumber", "jobTitle", "custom"}) {
            if (fields != null && fields.has(key) && !fields.get(key).isJsonNull()) {
                user.addProperty(key, fields.get(key).getAsString());
            }
        }
        if (!user.has("name")) {
            user.addProperty("name", email.trim());
        }
        for (String key : new String[]{"memberId", "userType", "companyId", "company"}) {
            if (!user.has(key)) {
                user.addProperty(key, "");
            }
        }
        user.addProperty("userGuid", UUID.randomUUID().toString());
        user.addProperty("activated", activated);
        user.addProperty("externalSystemUser", false);
        users.put(id, user);
        passwords.put(id, password);
        return user;
    }

    private JsonObject findUser(String email) {
        if (email == null) {
            return null;
        }
        for (JsonObject user : users.values()) {
            if (str(user, "email").equalsIgnoreCase(email.trim())) {
                return user;
            }
        }
        return null;
    }

    private JsonObject requireUser(String userId) {
        JsonObject user = users.get((int) num(userId, -1));
        if (user == null) {
            throw new Failure(ERR_USER_NOT_FOUND, "User not found");
        }
        return user;
    }

    private JsonObject login(String email, String password) {
        JsonObject user = findUser(email);
        if (user == null) {
            Map<String, String> extra = null;
            String suggestion = closestEmail(email);
            if (suggestion != null) {
                extra = Collections.singletonMap("didYouMean", suggestion);
            }
            throw new Failure(ERR_USER_NOT_FOUND, "User not found", extra);
        }
        if (!passwords.get(user.get("id").getAsInt()).equals(password)) {
            throw new Failure(ERR_WRONG_PASSWORD, "Wrong password");
        }
        if (!user.get("activated").getAsBoolean()) {
            throw new Failure(ERR_NOT_ACTIVATED, "User is not activated");
        }
        return user;
    }

    /** A stored e-mail at most two edits away from the given one. */
    private String closestEmail(String email) {
        if (email == null) {
            return null;
        }
        String best = null;
        int bestDistance = 3;
        for (JsonObject user : users.values()) {
            String candidate = str(user, "email");
            int d = distance(candidate.toLowerCase(Locale.ROOT), email.trim().toLowerCase(Locale.ROOT));
            if (d < bestDistance) {
                bestDistance = d;
                best = candidate;
            }
        }
        return best;
    }

    private static int distance(String a, String b) {
        int[] prev = new int[b.length() + 1];
        int[] cur = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            prev[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            cur[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                cur[j] = Math.min(Math.min(cur[j - 1] + 1, prev[j] + 1), prev[j - 1] + cost);
            }
            int[] t = prev;
            prev = cur;
            cur = t;
        }
        return prev[b.length()];
    }

    private static JsonObject userDocument(JsonObject user) {
        JsonObject root = new JsonObject();
        root.add("user", user.deepCopy());
        return root;
    }

    private Reply customLogin(Map<String, String> p) {
        JsonObject setClause = json(p.get("setClause"));
        return Reply.ok(userDocument(login(str(setClause, "login"), str(setClause, "password"))));
    }

    private Reply logout(Map<String, String> p) {
        for (JsonObject user : users.values()) {
            if (str(user, "userGuid").equals(p.get("userId"))) {
                return Reply.ok(result("Success"));
            }
        }
        throw new Failure(ERR_USER_NOT_FOUND, "User not found");
    }

    private Reply signUp(Map<String, String> p) {
        JsonObject fields = new JsonObject();
        for (Map.Entry<String, String> e : p.entrySet()) {
            fields.addProperty(e.getKey(), e.getValue());
        }
        JsonObject user = addUser(p.get("email"), p.get("password"), fields, !emailConfirmation);
        if (emailConfirmation) {
            sendConfirmation(user);
        }
        return Reply.ok(userDocument(user));
    }

    private void sendConfirmation(JsonObject user) {
        String token = UUID.randomUUID().toString();
        confirmTokens.put(token, user.get("id").getAsInt());
        mail(str(user, "email"), "Please confirm your e-mail", base + "/confirm?token=" + token);
    }

    private void mail(String to, String subject, String text) {
        JsonObject mail = new JsonObject();
        mail.addProperty("to", to);
        mail.addProperty("subject", subject);
        mail.addProperty("text", text);
        outbox.add(mail);
    }

    private Reply resendConfirmation(Map<String, String> p) {
        JsonObject user = findUser(p.get("email"));
        if (user == null) {
            throw new Failure(ERR_USER_NOT_FOUND, "User not found");
        }
        if (!user.get("activated").getAsBoolean()) {
            sendConfirmation(user);
        }
        return Reply.ok(result("Success"));
    }

    private Reply updateUser(Map<String, String> p) {
        JsonObject user = requireUser(p.get("userId"));
        int id = user.get("id").getAsInt();
        String newPassword = p.get("newPassword");
        if (newPassword != null && !newPassword.isEmpty()) {
            if (!passwords.get(id).equals(p.get("oldPassword"))) {
                throw new Failure(ERR_WRONG_PASSWORD, "Wrong password");
            }
            passwords.put(id, newPassword);
        }
        String newEmail = p.get("newEmail");
        if (newEmail != null && !newEmail.isEmpty() && !newEmail.equalsIgnoreCase(str(user, "email"))) {
            if (findUser(newEmail) != null) {
                throw new Failure(ERR_USER_EXISTS, "A user with this e-mail already exists");
            }
            user.addProperty("email", newEmail.trim());
        }
        if (p.get("newName") != null && !p.get("newName").isEmpty()) {
            user.addProperty("name", p.get("newName"));
        }
        return Reply.ok(userDocument(user));
    }

    private Reply removeUser(Map<String, String> p) {
        JsonObject user = requireUser(p.get("userId"));
        users.remove(user.get("id").getAsInt());
        passwords.remove(user.get("id").getAsInt());
        cards.remove(p.get("userId"));
        return Reply.ok(result("Success"));
    }

    private Reply forgotPassword(Map<String, String> p) {
        JsonObject user = findUser(p.get("email"));
        if (user == null) {
            throw new Failure(ERR_USER_NOT_FOUND, "User not found");
        }
        String password = UUID.randomUUID().toString().substring(0, 8);
        passwords.put(user.get("id").getAsInt(), password);
        mail(str(user, "email"), "Your new password", password);
        return Reply.ok(result("Success"));
    }

    // ---- OAuth of web-service data sources ----

    private static String oauthKey(Map<String, String> p) {
        return p.get("userId") + "/" + p.get("deviceId") + "/" + p.get("dataSourceId");
    }

    private Reply verifyOAuth(Map<String, String> p) {
        return Reply.ok(result(oauthGranted.contains(oauthKey(p)) ? "True" : "False"));
    }

    private Reply startOAuth(Map<String, String> p) {
        String state = UUID.randomUUID().toString();
        oauthPending.put(state, oauthKey(p));
        JsonObject result = new JsonObject();
        result.addProperty("authenticationUrl", base + "/oauth/authorize?state=" + state);
        JsonObject root = new JsonObject();
        root.add("result", result);
        return Reply.ok(root);
    }

    private Reply logoutOAuth(Map<String, String> p) {
        boolean removed = oauthGranted.remove(oauthKey(p));
        return Reply.ok(result(removed ? "True" : "False"));
    }

    // ---- data sources ----

    private Map<Integer, JsonObject> table(String dataSourceId) {
        return tables.computeIfAbsent(dataSourceId, k -> new LinkedHashMap<>());
    }

    private int insertRow(String dataSourceId, JsonObject values, String userId, String ownerId) {
        int pk = nextPrimaryKey.merge(dataSourceId, 1, Integer::sum);
        JsonObject row = new JsonObject();
        for (Map.Entry<String, JsonElement> e : values.entrySet()) {
            row.addProperty(e.getKey(), text(e.getValue()));
        }
        row.addProperty("snappii_primary_key", String.valueOf(pk));
        if (userId != null && !row.has("snappii_userid")) {
            row.addProperty("snappii_userid", userId);
        }
        if (ownerId != null) {
            row.addProperty("snappii_ownerid", ownerId);
        }
        row.addProperty("snappii_last_update", now());
        row.addProperty("snappii_is_deleted", "false");
        table(dataSourceId).put(pk, row);
        return pk;
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /** The rows the whereClause (and the ownerId, when given) selects, in primary key order. */
    private List<JsonObject> matching(Map<String, String> p) {
        JsonArray where = p.get("whereClause") != null ? json(p.get("whereClause")).getAsJsonArray("where") : null;
        String ownerId = p.get("ownerId");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject row : table(p.get("datasourceId")).values()) {
            if (ownerId != null && !ownerId.isEmpty() && row.has("snappii_ownerid") && !ownerId.equals(str(row, "snappii_ownerid"))) {
                continue;
            }
            if (where == null || new Where(where, row).group(false)) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** listOperation: select, aggregate, add, update, delete, multipleadd. */
    private JsonObject listOperation(Map<String, String> p, Map<String, Upload> uploads) {
        String operation = p.get("operation");
        if (operation == null || p.get("datasourceId") == null) {
            throw new Failure(ERR_BAD_REQUEST, "operation and datasourceId are required");
        }
        switch (operation) {
            case "select": return select(p);
            case "aggregate": return aggregate(p);
            case "add": {
                int pk = insertRow(p.get("datasourceId"), json(p.get("setClause")), p.get("userId"), p.get("ownerId"));
                JsonObject value = new JsonObject();
                value.addProperty("value", String.valueOf(pk));
                JsonObject root = new JsonObject();
                root.add("snappii_primary_key", value);
                return root;
            }
            case "update": {
                JsonObject set = json(p.get("setClause"));
                JsonArray ids = new JsonArray();
                for (JsonObject row : matching(p)) {
                    for (Map.Entry<String, JsonElement> e : set.entrySet()) {
                        if (!e.getKey().equals("snappii_primary_key")) {
                            row.addProperty(e.getKey(), text(e.getValue()));
                        }
                    }
                    row.addProperty("snappii_last_update", now());
                    ids.add(str(row, "snappii_primary_key"));
                }
                return idsResult(ids);
            }
            case "delete": {
                JsonArray ids = new JsonArray();
                Map<Integer, JsonObject> table = table(p.get("datasourceId"));
                for (JsonObject row : matching(p)) {
                    table.remove(Integer.parseInt(str(row, "snappii_primary_key")));
                    ids.add(str(row, "snappii_primary_key"));
                }
                return idsResult(ids);
            }
            case "multipleadd": return multipleAdd(p, uploads.get("file"));
            default:
                throw new Failure(ERR_BAD_REQUEST, "Unknown operation " + operation);
        }
    }

    private static JsonObject idsResult(JsonArray ids) {
        JsonObject result = new JsonObject();
        result.add("id", ids);
        JsonObject root = new JsonObject();
        root.add("result", result);
        return root;
    }

    private JsonObject select(Map<String, String> p) {
        List<JsonObject> rows = matching(p);
        JsonArray orderBy = p.get("orderBy") != null ? json(p.get("orderBy")).getAsJsonArray("orderBy") : null;
        if (orderBy != null && orderBy.size() > 0) {
            rows.sort((a, b) -> {
                for (JsonElement o : orderBy) {
                    String field = str(o.getAsJsonObject(), "fieldId");
                    int c = compare(a.has(field) ? str(a, field) : null, b.has(field) ? str(b, field) : null);
                    if (c != 0) {
                        return "DESC".equalsIgnoreCase(str(o.getAsJsonObject(), "sortType")) ? -c : c;
                    }
                }
                return 0;
            });
        }
        long pageSize = num(p.get("pageSize"), Integer.MAX_VALUE);
        long start = num(p.get("start"), 0) * pageSize;
        JsonArray items = new JsonArray();
        for (long i = start; i < rows.size() && i < start + pageSize; i++) {
            JsonObject item = rows.get((int) i).deepCopy();
            item.remove("snappii_ownerid");
            items.add(item);
        }
        JsonObject list = new JsonObject();
        list.addProperty("total", String.valueOf(rows.size()));
        list.add("item", items);
        JsonObject root = new JsonObject();
        root.add("list", list);
        return root;
    }

    /** COUNT, COUNT(f), SUM(f), AVG(f), MIN(f), MAX(f) over the matching rows. */
    private JsonObject aggregate(Map<String, String> p) {
        String function = p.get("function") == null ? "" : p.get("function").trim();
        int open = function.indexOf('(');
        String name = (open >= 0 ? function.substring(0, open) : function).trim().toUpperCase(Locale.ROOT);
        String field = open >= 0 && function.endsWith(")") ? function.substring(open + 1, function.length() - 1).trim() : "";
        List<JsonObject> rows = matching(p);
        String value;
        if (name.equals("COUNT")) {
            long count = 0;
            for (JsonObject row : rows) {
                if (field.isEmpty() || field.equals("*") || (row.has(field) && !str(row, field).isEmpty())) {
                    count++;
                }
            }
            value = String.valueOf(count);
        } else if (Arrays.asList("SUM", "AVG", "MIN", "MAX").contains(name) && !field.isEmpty()) {
            List<BigDecimal> values = new ArrayList<>();
            for (JsonObject row : rows) {
                BigDecimal n = row.has(field) ? number(str(row, field)) : null;
                if (n != null) {
                    values.add(n);
                }
            }
            if (values.isEmpty()) {
                value = name.equals("SUM") ? "0" : "_nodata_";
            } else {
                BigDecimal acc = values.get(0);
                BigDecimal sum = BigDecimal.ZERO;
                for (BigDecimal v : values) {
                    sum = sum.add(v);
                    acc = name.equals("MIN") ? acc.min(v) : name.equals("MAX") ? acc.max(v) : acc;
                }
                BigDecimal r = name.equals("SUM") ? sum
                        : name.equals("AVG") ? sum.divide(BigDecimal.valueOf(values.size()), 10, RoundingMode.HALF_UP) : acc;
                value = r.stripTrailingZeros().toPlainString();
            }
        } else {
            value = "Error:-1";
        }
        return result(value);
    }

    /** Rows from the first sheet of an uploaded xlsx; uploadTemplate maps field id to column title. */
    private JsonObject multipleAdd(Map<String, String> p, Upload file) {
        if (file == null) {
            throw new Failure(ERR_FILE_FORMAT, "No file");
        }
        List<List<String>> sheet;
        try {
            sheet = readXlsx(file.data);
        } catch (Exception e) {
            throw new Failure(ERR_FILE_FORMAT, "Not an xlsx file: " + e.getMessage());
        }
        if (sheet.isEmpty()) {
            throw new Failure(ERR_FILE_FORMAT, "The sheet is empty");
        }
        List<String> header = sheet.get(0);
        Set<String> seen = new HashSet<>();
        for (String title : header) {
            if (!title.isEmpty() && !seen.add(title.trim().toLowerCase(Locale.ROOT))) {
                throw new Failure(ERR_DUPLICATE_COLUMN, "Duplicate column " + title);
            }
        }
        JsonObject template = p.get("uploadTemplate") != null ? json(p.get("uploadTemplate")) : new JsonObject();
        Map<String, Integer> columns = new LinkedHashMap<>();
        if (template.size() == 0) {
            for (int i = 0; i < header.size(); i++) {
                columns.put(header.get(i).trim(), i);
            }
        }
        for (Map.Entry<String, JsonElement> e : template.entrySet()) {
            int index = indexOfIgnoreCase(header, text(e.getValue()));
            if (index < 0) {
                throw new Failure(ERR_NO_COLUMN, "No column " + text(e.getValue()));
            }
            columns.put(e.getKey(), index);
        }
        int added = 0;
        for (List<String> line : sheet.subList(1, sheet.size())) {
            JsonObject values = new JsonObject();
            boolean any = false;
            for (Map.Entry<String, Integer> c : columns.entrySet()) {
                String v = c.getValue() < line.size() ? line.get(c.getValue()) : "";
                any |= !v.isEmpty();
                values.addProperty(c.getKey(), v);
            }
            if (any) {
                insertRow(p.get("datasourceId"), values, p.get("userId"), p.get("ownerId"));
                added++;
            }
        }
        return result(String.valueOf(added));
    }

    private static int indexOfIgnoreCase(List<String> list, String value) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).trim().equalsIgnoreCase(value.trim())) {
                return i;
            }
        }
        return -1;
    }

    /** The cells of the first worksheet of an xlsx (shared and inline strings, numbers as text). */
    static List<List<String>> readXlsx(byte[] data) throws Exception {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                entries.put(entry.getName(), BackendServer.readAll(zip));
            }
        }
        List<String> shared = new ArrayList<>();
        if (entries.containsKey("xl/sharedStrings.xml")) {
            NodeList si = xml(entries.get("xl/sharedStrings.xml")).getElementsByTagName("si");
            for (int i = 0; i < si.getLength(); i++) {
                shared.add(si.item(i).getTextContent());
            }
        }
        byte[] sheetXml = entries.get("xl/worksheets/sheet1.xml");
        if (sheetXml == null) {
            throw new IOException("no xl/worksheets/sheet1.xml");
        }
        List<List<String>> rows = new ArrayList<>();
        NodeList rowNodes = xml(sheetXml).getElementsByTagName("row");
        for (int r = 0; r < rowNodes.getLength(); r++) {
            List<String> row = new ArrayList<>();
            NodeList cells = ((Element) rowNodes.item(r)).getElementsByTagName("c");
            for (int c = 0; c < cells.getLength(); c++) {
                Element cell = (Element) cells.item(c);
                int column = columnIndex(cell.getAttribute("r"), row.size());
                while (row.size() < column) {
                    row.add("");
                }
                String type = cell.getAttribute("t");
                NodeList v = cell.getElementsByTagName("v");
                String value = v.getLength() > 0 ? v.item(0).getTextContent() : "";
                if ("s".equals(type)) {
                    value = shared.get(Integer.parseInt(value.trim()));
                } else if ("inlineStr".equals(type)) {
                    value = cell.getTextContent();
                }
                row.add(value);
            }
            rows.add(row);
        }
        return rows;
    }

    private static int columnIndex(String ref, int fallback) {
        if (ref == null || ref.isEmpty()) {
            return fallback;
        }
        int index = 0;
        for (char ch : ref.toCharArray()) {
            if (!Character.isLetter(ch)) {
                break;
            }
            index = index * 26 + (Character.toUpperCase(ch) - 'A' + 1);
        }
        return index - 1;
    }

    private static Document xml(byte[] data) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(data));
    }

    /**
     * Custom commands name a data source operation the server runs with the sent values: "add"
     * inserts setClause, "update"/"delete" act on the rows whose fields equal inputClause's
     * entries. Any other name is unknown to this server.
     */
    private Reply listCustomOperation(Map<String, String> p) {
        String operation = p.get("operation") == null ? "" : p.get("operation");
        JsonObject result = new JsonObject();
        Map<String, String> q = new HashMap<>(p);
        q.remove("whereClause");
        if (Arrays.asList("add", "update", "delete").contains(operation.toLowerCase(Locale.ROOT))) {
            JsonObject input = p.get("inputClause") != null ? json(p.get("inputClause")) : new JsonObject();
            JsonArray where = new JsonArray();
            for (Map.Entry<String, JsonElement> e : input.entrySet()) {
                JsonObject item = new JsonObject();
                item.addProperty("fieldId", e.getKey());
                item.addProperty("condition", "EQUALS");
                item.addProperty("value", text(e.getValue()));
                item.addProperty("operator", "AND");
                where.add(item);
            }
            if (where.size() > 0) {
                JsonObject clause = new JsonObject();
                clause.add("where", where);
                q.put("whereClause", clause.toString());
            }
            q.put("operation", operation.toLowerCase(Locale.ROOT));
            listOperation(q, Collections.<String, Upload>emptyMap());
            result.addProperty("code", 0);
            result.addProperty("needUpdate", true);
        } else {
            result.addProperty("code", ERR_BAD_REQUEST);
            result.addProperty("message", "Unknown operation " + operation);
        }
        JsonObject root = new JsonObject();
        root.add("result", result);
        return Reply.ok(root);
    }

    private Reply packageRequest(Map<String, String> p) {
        JsonArray commands = json(p.get("commands")).getAsJsonArray("commands");
        JsonObject root = new JsonObject();
        for (JsonElement c : commands) {
            JsonObject command = c.getAsJsonObject();
            Map<String, String> q = new HashMap<>();
            for (String key : new String[]{"appDbId", "deviceId", "userId", "ownerId"}) {
                if (p.get(key) != null) {
                    q.put(key, p.get(key));
                }
            }
            for (Map.Entry<String, JsonElement> e : command.entrySet()) {
                q.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
            }
            if (q.get("datasourceId") == null && q.get("dataSourceId") != null) {
                q.put("datasourceId", q.get("dataSourceId"));
            }
            try {
                root.add(str(command, "id"), listOperation(q, Collections.<String, Upload>emptyMap()));
            } catch (Failure f) {
                root.add(str(command, "id"), result("Error:" + f.code));
            }
        }
        return Reply.ok(root);
    }

    // ---- forms, reports ----

    private String storeFile(String name, String contentType, byte[] data) {
        String id = String.valueOf(nextId++);
        files.put(id, new StoredFile(name, contentType, data));
        return base + "/files/" + id + "/" + name;
    }

    private JsonObject report(String name, String contentType, byte[] data) {
        String url = storeFile(name, contentType, data);
        String reportId = "r" + nextId++;
        reportFiles.put(reportId, url);
        JsonObject report = new JsonObject();
        report.addProperty("reportName", name);
        report.addProperty("reportUrl", url);
        report.addProperty("reportContentType", contentType);
        report.addProperty("isComplete", true);
        report.addProperty("reportId", reportId);
        return report;
    }

    /** userReportType ordinal: 1 Excel, 2 PDF, 3 both; anything else no report. */
    private Reply submitForm(Map<String, String> p) {
        JsonObject submission = new JsonObject();
        for (Map.Entry<String, String> e : p.entrySet()) {
            submission.addProperty(e.getKey(), e.getValue());
        }
        submissions.add(submission);
        List<String[]> lines = flatten("", p.get("data") == null ? new JsonObject() : new JsonParser().parse(p.get("data")));
        String baseName = "form_" + (p.get("formId") == null ? "" : p.get("formId").replaceAll("[^A-Za-z0-9_-]", "_")) + "_" + submissions.size();
        int type = (int) num(p.get("userReportType"), 0);
        JsonArray reports = new JsonArray();
        if (type == 1 || type == 3) {
            StringBuilder csv = new StringBuilder();
            for (String[] line : lines) {
                csv.append(csvCell(line[0])).append(',').append(csvCell(line[1])).append("\r\n");
            }
            reports.add(report(baseName + ".csv", "application/vnd.ms-excel", csv.toString().getBytes(StandardCharsets.UTF_8)));
        }
        if (type == 2 || type == 3) {
            List<String> text = new ArrayList<>();
            text.add("Form " + p.get("formId"));
            for (String[] line : lines) {
                text.add(line[0] + ": " + line[1]);
            }
            reports.add(report(baseName + ".pdf", "application/pdf", Pdf.make(text)));
        }
        JsonObject response = new JsonObject();
        response.addProperty("result", "Success");
        response.addProperty("message", "Form " + p.get("formId") + " received with " + lines.size() + " values");
        response.add("report", reports);
        JsonObject root = new JsonObject();
        root.add("response", response);
        return Reply.ok(root);
    }

    private static String csvCell(String s) {
        return "\"" + s.replace("\"", "\"\"") + "\"";
    }

    /** The leaves of a JSON document as (path, text) pairs. */
    private static List<String[]> flatten(String path, JsonElement element) {
        List<String[]> out = new ArrayList<>();
        if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : element.getAsJsonObject().entrySet()) {
                out.addAll(flatten(path.isEmpty() ? e.getKey() : path + "." + e.getKey(), e.getValue()));
            }
        } else if (element.isJsonArray()) {
            int i = 0;
            for (JsonElement e : element.getAsJsonArray()) {
                out.addAll(flatten(path + "[" + i++ + "]", e));
            }
        } else {
            out.add(new String[]{path, element.isJsonNull() ? "" : element.getAsString()});
        }
        return out;
    }

    /** The filled PDF form: every field's name and value (images by their attached file). */
    private Reply pdfFormSubmit(Map<String, String> p, Map<String, Upload> uploads) {
        JsonObject submission = new JsonObject();
        for (Map.Entry<String, String> e : p.entrySet()) {
            submission.addProperty(e.getKey(), e.getValue());
        }
        JsonArray attached = new JsonArray();
        for (Map.Entry<String, Upload> u : uploads.entrySet()) {
            attached.add(storeFile(u.getValue().fileName, "application/octet-stream", u.getValue().data));
        }
        submission.add("attachedFiles", attached);
        submissions.add(submission);
        List<String> text = new ArrayList<>();
        text.add("PDF form " + (p.get("formId") == null ? "" : p.get("formId")) + " (" + p.get("file") + ")");
        JsonObject data = p.get("data") != null ? json(p.get("data")) : new JsonObject();
        if (data.has("data")) {
            for (JsonElement f : data.getAsJsonArray("data")) {
                JsonObject field = f.getAsJsonObject();
                String value = str(field, "value");
                if (uploads.containsKey(value)) {
                    value = "[" + uploads.get(value).fileName + "]";
                }
                text.add((field.has("name") ? str(field, "name") : str(field, "type")) + ": " + value);
            }
        }
        String name = "pdfform_" + submissions.size() + ".pdf";
        JsonObject response = new JsonObject();
        response.addProperty("result", "Success");
        response.add("report", report(name, "application/pdf", Pdf.make(text)));
        JsonObject root = new JsonObject();
        root.add("response", response);
        return Reply.ok(root);
    }

    private Reply getReportLink(Map<String, String> p) {
        String url = reportFiles.get(p.get("reportId"));
        if (url == null) {
            throw new Failure(ERR_BAD_REQUEST, "Unknown report " + p.get("reportId"));
        }
        JsonObject result = new JsonObject();
        result.addProperty("downloadUrl", url);
        JsonObject root = new JsonObject();
        root.add("result", result);
        return Reply.ok(root);
    }

    private Reply sendDataItemsPdf(Map<String, String> p) {
        List<String> text = new ArrayList<>();
        if (p.get("subject") != null) {
            text.add(p.get("subject"));
        }
        if (p.get("message") != null) {
            text.add(p.get("message"));
        }
        JsonObject data = p.get("data") != null ? json(p.get("data")) : new JsonObject();
        int n = 0;
        if (data.has("dataItems")) {
            for (JsonElement item : data.getAsJsonArray("dataItems")) {
                text.add("Item " + ++n);
                JsonArray fields = item.getAsJsonObject().getAsJsonArray("fields");
                for (JsonElement f : fields == null ? new JsonArray() : fields) {
                    text.add("  " + str(f.getAsJsonObject(), "name") + ": " + str(f.getAsJsonObject(), "value"));
                }
            }
        }
        String name = (p.get("reportFileName") != null ? p.get("reportFileName").replaceAll("[^A-Za-z0-9_.-]", "_") : "items");
        if (!name.endsWith(".pdf")) {
            name += ".pdf";
        }
        String url = storeFile(name, "application/pdf", Pdf.make(text));
        if ("true".equals(p.get("sendEmail"))) {
            mail(p.get("email"), p.get("subject") == null ? name : p.get("subject"), url);
            return Reply.ok(result("Success"));
        }
        JsonObject result = new JsonObject();
        result.addProperty("downloadUrl", url);
        JsonObject root = new JsonObject();
        root.add("result", result);
        return Reply.ok(root);
    }

    // ---- cards and payments (charged only when a test says so) ----

    private List<JsonObject> cardsOf(Map<String, String> p) {
        String userId = p.get("userId");
        if (userId == null) {
            throw new Failure(ERR_BAD_REQUEST, "userId is required");
        }
        return cards.computeIfAbsent(userId + "/" + "true".equals(p.get("useLiveMode")), k -> new ArrayList<>());
    }

    private static final String[][] CARD_FIELDS = {{"expirationMonth", "expMonth"}, {"expirationYear", "expYear"},
            {"cardholderName", "cardholderName"}, {"addressLine1", "addressLine1"}, {"addressLine2", "addressLine2"},
            {"addressCity", "addressCity"}, {"addressState", "addressState"}, {"addressZip", "addressZip"},
            {"addressCountry", "addressCountry"}};

    private Reply saveCard(Map<String, String> p) {
        String number = p.get("number") == null ? "" : p.get("number").replaceAll("[ -]", "");
        if (!number.matches("\\d{12,19}") || !luhn(number)) {
            throw new Failure(ERR_BAD_REQUEST, "Invalid card number");
        }
        JsonObject card = new JsonObject();
        card.addProperty("id", "card_" + nextId++);
        card.addProperty("brand", brand(number));
        card.addProperty("last4", number.substring(number.length() - 4));
        for (String[] f : CARD_FIELDS) {
            if (p.get(f[0]) != null) {
                card.addProperty(f[1], p.get(f[0]));
            }
        }
        cardsOf(p).add(card);
        return Reply.ok(cardResult(card));
    }

    private static JsonObject cardResult(JsonObject card) {
        JsonObject result = new JsonObject();
        result.addProperty("value", "Success");
        result.add("card", card.deepCopy());
        JsonObject root = new JsonObject();
        root.add("result", result);
        return root;
    }

    private JsonObject findCard(Map<String, String> p) {
        for (JsonObject card : cardsOf(p)) {
            if (str(card, "id").equals(p.get("stripeCardId"))) {
                return card;
            }
        }
        throw new Failure(ERR_BAD_REQUEST, "No such card");
    }

    private Reply editCard(Map<String, String> p) {
        JsonObject card = findCard(p);
        for (String[] f : CARD_FIELDS) {
            if (p.get(f[0]) != null) {
                card.addProperty(f[1], p.get(f[0]));
            }
        }
        return Reply.ok(cardResult(card));
    }

    private Reply getUserCards(Map<String, String> p) {
        JsonArray list = new JsonArray();
        for (JsonObject card : cardsOf(p)) {
            list.add(card.deepCopy());
        }
        JsonObject result = new JsonObject();
        result.addProperty("value", "Success");
        result.add("cards", list);
        JsonObject root = new JsonObject();
        root.add("result", result);
        return Reply.ok(root);
    }

    private Reply deleteSavedCard(Map<String, String> p) {
        cardsOf(p).remove(findCard(p));
        return Reply.ok(result("Success"));
    }

    private Reply getTaxAndShipping(Map<String, String> p) {
        BigDecimal amount = number(p.get("amount"));
        if (amount == null) {
            throw new Failure(ERR_BAD_REQUEST, "amount is required");
        }
        BigDecimal[] rates = taxAndShipping.get(p.get("countryName") + "/" + (p.get("stateName") == null ? "" : p.get("stateName")));
        if (rates == null) {
            rates = taxAndShipping.get(p.get("countryName") + "/");
        }
        BigDecimal tax = rates == null ? BigDecimal.ZERO : amount.multiply(rates[0]).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
        BigDecimal shipping = rates == null ? BigDecimal.ZERO : rates[1];
        JsonObject result = new JsonObject();
        result.addProperty("tax", tax.setScale(2, RoundingMode.HALF_UP).toPlainString());
        result.addProperty("shipping", shipping.setScale(2, RoundingMode.HALF_UP).toPlainString());
        JsonObject root = new JsonObject();
        root.add("result", result);
        return Reply.ok(root);
    }

    /** There is no payment processor behind this stand-in: a payment is declined unless a test said otherwise. */
    private Reply makePayment(Map<String, String> p) {
        payments.add(new HashMap<>(p));
        BigDecimal amount = number(p.get("amount"));
        if (amount == null || amount.signum() <= 0) {
            throw new Failure(ERR_BAD_REQUEST, "amount is required");
        }
        findCard(p);
        if (paidAnswers == 0) {
            throw new Failure(ERR_PAYMENT_DECLINED, "Payment declined: this server makes no charges");
        }
        paidAnswers--;
        return Reply.ok(result("Success"));
    }

    private static boolean luhn(String number) {
        int sum = 0;
        boolean alternate = false;
        for (int i = number.length() - 1; i >= 0; i--) {
            int n = number.charAt(i) - '0';
            if (alternate) {
                n *= 2;
                if (n > 9) {
                    n -= 9;
                }
            }
            sum += n;
            alternate = !alternate;
        }
        return sum % 10 == 0;
    }

    private static String brand(String number) {
        if (number.startsWith("4")) {
            return "Visa";
        }
        if (number.matches("5[1-5].*") || number.matches("2[2-7].*")) {
            return "MasterCard";
        }
        if (number.matches("3[47].*")) {
            return "American Express";
        }
        if (number.startsWith("6011") || number.startsWith("65")) {
            return "Discover";
        }
        return "Unknown";
    }

    // ---- reviews, Q&A ----

    private List<JsonObject> reviewsOf(String store) {
        return reviews.computeIfAbsent(store == null ? "" : store, k -> new ArrayList<>());
    }

    private Reply getReviews(Map<String, String> p) {
        List<JsonObject> list = reviewsOf(p.get("storeName"));
        int start = (int) num(p.get("start"), 0) * REVIEWS_PAGE;
        JsonArray page = new JsonArray();
        double sum = 0;
        for (int i = 0; i < list.size(); i++) {
            sum += num(str(list.get(i), "rating"), 0);
            if (i >= start && i < start + REVIEWS_PAGE) {
                page.add(list.get(i).deepCopy());
            }
        }
        JsonObject body = new JsonObject();
        body.addProperty("total", list.size());
        body.addProperty("averageRating", list.isEmpty() ? 0 : sum / list.size());
        body.add("review", page);
        JsonObject root = new JsonObject();
        root.add("reviews", body);
        return Reply.ok(root);
    }

    private JsonObject userElement(String userId) {
        JsonObject stored = users.get((int) num(userId, -1));
        JsonObject user = new JsonObject();
        user.addProperty("email", stored == null ? "" : str(stored, "email"));
        user.addProperty("id", userId == null ? "" : userId);
        user.addProperty("locationName", "");
        user.addProperty("name", stored == null ? "" : str(stored, "name"));
        return user;
    }

    private Reply addReview(Map<String, String> p) {
        if (p.get("text") == null || p.get("storeName") == null) {
            throw new Failure(ERR_BAD_REQUEST, "text and storeName are required");
        }
        JsonObject review = new JsonObject();
        review.addProperty("date", now().substring(0, 10)); // a day, as the seeded reviews have it
        review.addProperty("rating", p.get("rating"));
        review.addProperty("text", p.get("text"));
        review.add("user", userElement(p.get("userId")));
        reviewsOf(p.get("storeName")).add(0, review);
        JsonObject root = new JsonObject();
        root.add("review", review.deepCopy());
        return Reply.ok(root);
    }

    private String qaXml(String tag, JsonObject o) {
        JsonObject user = o.getAsJsonObject("user");
        return "<" + tag + "><id>" + esc(str(o, "id")) + "</id><text>" + esc(str(o, "text")) + "</text><date>"
                + esc(str(o, "date")) + "</date><user><id>" + esc(str(user, "id")) + "</id><name>" + esc(str(user, "name"))
                + "</name><email>" + esc(str(user, "email")) + "</email><locationName>" + esc(str(user, "locationName"))
                + "</locationName></user></" + tag + ">";
    }

    private Reply getQuestions(Map<String, String> p) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject q : questions) {
            if (p.get("appId") == null || p.get("appId").equals(str(q, "appId")) || !q.has("appId")) {
                list.add(q);
            }
        }
        int start = (int) num(p.get("start"), 0) * QUESTIONS_PAGE;
        StringBuilder xml = new StringBuilder("<questions total=\"" + list.size() + "\">");
        for (int i = start; i < list.size() && i < start + QUESTIONS_PAGE; i++) {
            xml.append(qaXml("question", list.get(i)));
        }
        return Reply.ok(xml.append("</questions>").toString());
    }

    private Reply addQuestion(Map<String, String> p) {
        JsonObject q = new JsonObject();
        int id = nextId++;
        q.addProperty("id", id);
        q.addProperty("appId", p.get("appId"));
        q.addProperty("text", p.get("text"));
        q.addProperty("date", now());
        q.add("user", userElement(p.get("userId")));
        questions.add(0, q);
        return Reply.ok("<question><id>" + id + "</id></question>");
    }

    private Reply getResponses(Map<String, String> p) {
        StringBuilder xml = new StringBuilder("<responses>");
        for (JsonObject r : responses.getOrDefault(p.get("questionId"), Collections.<JsonObject>emptyList())) {
            xml.append(qaXml("response", r));
        }
        return Reply.ok(xml.append("</responses>").toString());
    }

    private Reply addResponse(Map<String, String> p) {
        boolean known = false;
        for (JsonObject q : questions) {
            known |= str(q, "id").equals(p.get("questionId"));
        }
        if (!known) {
            throw new Failure(ERR_BAD_REQUEST, "No such question");
        }
        JsonObject r = new JsonObject();
        int id = nextId++;
        r.addProperty("id", id);
        r.addProperty("text", p.get("text"));
        r.addProperty("date", now());
        r.add("user", userElement(p.get("userId")));
        responses.computeIfAbsent(p.get("questionId"), k -> new ArrayList<>()).add(r);
        return Reply.ok("<response><id>" + id + "</id></response>");
    }

    // ---- content modules, from the seeded content ----

    private List<JsonObject> contentList(String key) {
        List<JsonObject> list = new ArrayList<>();
        JsonElement element = content.get(key);
        if (element != null && element.isJsonArray()) {
            for (JsonElement e : element.getAsJsonArray()) {
                list.add(e.getAsJsonObject());
            }
        }
        return list;
    }

    /** An element with the object's scalar entries as attributes and each array entry as child elements named by its key. */
    private static String xmlOf(String tag, JsonObject o) {
        StringBuilder attributes = new StringBuilder();
        StringBuilder children = new StringBuilder();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            if (e.getValue().isJsonArray()) {
                for (JsonElement child : e.getValue().getAsJsonArray()) {
                    children.append(child.isJsonObject() ? xmlOf(e.getKey(), child.getAsJsonObject())
                            : "<" + e.getKey() + ">" + esc(text(child)) + "</" + e.getKey() + ">");
                }
            } else if (e.getValue().isJsonObject()) {
                children.append(xmlOf(e.getKey(), e.getValue().getAsJsonObject()));
            } else {
                attributes.append(' ').append(e.getKey()).append("=\"").append(esc(text(e.getValue()))).append('"');
            }
        }
        return "<" + tag + attributes + (children.length() == 0 ? "/>" : ">" + children + "</" + tag + ">");
    }

    /** An element with one child element per entry. */
    private static String xmlElements(String tag, JsonObject o) {
        StringBuilder xml = new StringBuilder("<" + tag + ">");
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            xml.append('<').append(e.getKey()).append('>').append(esc(text(e.getValue()))).append("</").append(e.getKey()).append('>');
        }
        return xml.append("</").append(tag).append('>').toString();
    }

    private Reply getDeals(Map<String, String> p) {
        List<JsonObject> deals = contentList("deals");
        int start = (int) num(p.get("start"), 0) * DEALS_PAGE;
        JsonArray page = new JsonArray();
        for (int i = start; i < deals.size() && i < start + DEALS_PAGE; i++) {
            page.add(deals.get(i).deepCopy());
        }
        JsonObject root = new JsonObject();
        root.add("deals", page);
        return Reply.ok(root);
    }

    private Reply getListData(Map<String, String> p) {
        JsonObject lists = content.has("lists") ? content.getAsJsonObject("lists") : new JsonObject();
        JsonArray items = lists.has(p.get("listId")) ? lists.getAsJsonArray(p.get("listId")) : new JsonArray();
        int start = (int) num(p.get("start"), 0) * LIST_PAGE;
        StringBuilder xml = new StringBuilder("<listData total=\"" + items.size() + "\">");
        for (int i = start; i < items.size() && i < start + LIST_PAGE; i++) {
            xml.append(xmlElements("item", items.get(i).getAsJsonObject()));
        }
        return Reply.ok(xml.append("</listData>").toString());
    }

    private Reply getNearbyCategories(Map<String, String> p) {
        StringBuilder xml = new StringBuilder("<categories>");
        for (JsonObject c : contentList("categories")) {
            if (!c.has("controlId") || str(c, "controlId").equals(p.get("controlId"))) {
                JsonObject category = c.deepCopy();
                category.remove("controlId");
                xml.append(xmlOf("category", category));
            }
        }
        return Reply.ok(xml.append("</categories>").toString());
    }

    /** The businesses of the control, nearest first when the request has a location. */
    private Reply getBusinesses(Map<String, String> p) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject b : contentList("businesses")) {
            if (!b.has("controlId") || str(b, "controlId").equals(p.get("controlId"))) {
                list.add(b);
            }
        }
        BigDecimal lat = number(p.get("latitude"));
        BigDecimal lon = number(p.get("longitude"));
        if (lat != null && lon != null) {
            list.sort((a, b) -> Double.compare(dist(a, lat.doubleValue(), lon.doubleValue()), dist(b, lat.doubleValue(), lon.doubleValue())));
        }
        long pageSize = num(p.get("pageSize"), Integer.MAX_VALUE);
        long start = num(p.get("start"), 0) * pageSize;
        StringBuilder xml = new StringBuilder("<businesses total=\"" + list.size() + "\">");
        for (long i = start; i < list.size() && i < start + pageSize; i++) {
            JsonObject business = list.get((int) i).deepCopy();
            business.remove("controlId");
            xml.append(xmlOf("business", business));
        }
        return Reply.ok(xml.append("</businesses>").toString());
    }

    private static double dist(JsonObject b, double lat, double lon) {
        JsonArray addresses = b.has("address") ? b.getAsJsonArray("address") : new JsonArray();
        JsonObject a = addresses.size() > 0 ? addresses.get(0).getAsJsonObject() : new JsonObject();
        double dLat = num(str(a, "latitude"), 1000d) - lat;
        double dLon = num(str(a, "longitude"), 1000d) - lon;
        return dLat * dLat + dLon * dLon;
    }

    private Reply getQRCodes(Map<String, String> p) {
        List<JsonObject> codes = contentList("qrCodes");
        long pageSize = num(p.get("pageSize"), 25);
        long start = num(p.get("start"), 0) * pageSize;
        StringBuilder xml = new StringBuilder("<qrCodes total=\"" + codes.size() + "\">");
        for (long i = start; i < codes.size() && i < start + pageSize; i++) {
            JsonObject c = codes.get((int) i);
            xml.append("<qrCode><tag>").append(esc(str(c, "tag"))).append("</tag><content>")
                    .append(esc(str(c, "content"))).append("</content></qrCode>");
        }
        return Reply.ok(xml.append("</qrCodes>").toString());
    }

    /** A coupon and how often this user redeemed it; scan/redeem=true counts one redemption. */
    private Reply coupon(Map<String, String> p, boolean scan) {
        JsonObject coupons = content.has("coupons") ? content.getAsJsonObject("coupons") : new JsonObject();
        String id = p.get("qrCodeId") == null ? "" : p.get("qrCodeId");
        if (!coupons.has(id)) {
            throw new Failure(ERR_BAD_REQUEST, "No such coupon");
        }
        JsonObject coupon = coupons.getAsJsonObject(id).deepCopy();
        String key = id + "/" + p.get("userId") + "/" + p.get("deviceId");
        JsonObject redemption = couponRedemptions.computeIfAbsent(key, k -> {
            JsonObject r = new JsonObject();
            r.addProperty("redeemed", 0);
            return r;
        });
        int redeemed = redemption.get("redeemed").getAsInt();
        if ("true".equals(p.get("redeem")) || (scan && "1".equals(p.get("redeem")))) {
            int limit = coupon.has("limit") ? coupon.get("limit").getAsInt() : Integer.MAX_VALUE;
            if (redeemed >= limit) {
                throw new Failure(ERR_BAD_REQUEST, "Coupon already redeemed");
            }
            redemption.addProperty("redeemed", ++redeemed);
        }
        coupon.addProperty("redeemed", redeemed);
        JsonObject root = new JsonObject();
        root.add("coupon", coupon);
        return Reply.ok(root);
    }

    private Reply postActions(Map<String, String> p) {
        JsonObject action = new JsonObject();
        for (Map.Entry<String, String> e : p.entrySet()) {
            action.addProperty(e.getKey(), e.getValue());
        }
        postedActions.add(action);
        return Reply.ok(result("Success"));
    }

    private Reply getAmazonToken(Map<String, String> p) {
        if (p.get("appDbId") == null || p.get("deviceId") == null) {
            throw new Failure(ERR_BAD_REQUEST, "appDbId and deviceId are required");
        }
        String identityId = "local:" + p.get("appDbId") + ":" + p.get("deviceId");
        String token = UUID.randomUUID().toString();
        amazonTokens.put(token, identityId);
        JsonObject root = new JsonObject();
        root.addProperty("identityId", identityId);
        root.addProperty("token", token);
        return Reply.ok(root);
    }

    /** Whether the token was issued by getAmazonToken (for the AWS stand-in). */
    public synchronized boolean isAmazonToken(String token) {
        return token != null && amazonTokens.containsKey(token);
    }

    // ---- helpers ----

    private static JsonObject result(String value) {
        JsonObject result = new JsonObject();
        result.addProperty("value", value);
        JsonObject root = new JsonObject();
        root.add("result", result);
        return root;
    }

    private static JsonObject json(String text) {
        if (text == null || text.trim().isEmpty()) {
            return new JsonObject();
        }
        try {
            return new JsonParser().parse(text).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Failure(ERR_BAD_REQUEST, "Not a JSON object: " + text);
        }
    }

    private static String str(JsonObject o, String key) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) {
            return "";
        }
        return text(o.get(key));
    }

    private static String text(JsonElement e) {
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static long num(String text, long fallback) {
        BigDecimal n = number(text);
        return n == null ? fallback : n.longValue();
    }

    private static double num(String text, double fallback) {
        BigDecimal n = number(text);
        return n == null ? fallback : n.doubleValue();
    }

    private static BigDecimal number(String text) {
        try {
            return text == null ? null : new BigDecimal(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Numbers as numbers, other text ignoring case; null first. */
    static int compare(String a, String b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        return na != null && nb != null ? na.compareTo(nb) : a.compareToIgnoreCase(b);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * The whereClause grammar of the app's DataQueryFormatter: items joined to the previous one by
     * their "operator", AND before OR, LEFT/RIGHT_BRACKET groups.
     */
    private static final class Where {
        private final JsonArray items;
        private final JsonObject row;
        private int pos;

        Where(JsonArray items, JsonObject row) {
            this.items = items;
            this.row = row;
        }

        boolean group(boolean nested) {
            boolean result = false;
            boolean term = true;
            boolean first = true;
            while (pos < items.size()) {
                JsonObject item = items.get(pos).getAsJsonObject();
                String condition = str(item, "condition").toUpperCase(Locale.ROOT);
                pos++;
                if (condition.equals("RIGHT_BRACKET")) {
                    if (nested) {
                        return first || result || term;
                    }
                    continue;
                }
                boolean or = !first && "OR".equalsIgnoreCase(str(item, "operator"));
                boolean value = condition.equals("LEFT_BRACKET") ? group(true) : test(condition, item);
                if (first) {
                    term = value;
                    first = false;
                } else if (or) {
                    result = result || term;
                    term = value;
                } else {
                    term = term && value;
                }
            }
            return first || result || term;
        }

        private boolean test(String condition, JsonObject item) {
            String field = str(item, "fieldId");
            String actual = row.has(field) && !row.get(field).isJsonNull() ? text(row.get(field)) : null;
            String expected = str(item, "value");
            boolean empty = actual == null || actual.isEmpty();
            if (condition.equals("IS_NULL")) {
                return empty;
            }
            if (condition.equals("IS_NOT_NULL")) {
                return !empty;
            }
            if (actual == null) {
                return condition.equals("NOT_EQUALS") || condition.equals("NOT_CONTAINS");
            }
            String a = actual.toLowerCase(Locale.ROOT);
            String e = expected.toLowerCase(Locale.ROOT);
            switch (condition) {
                case "NOT_EQUALS": return compare(actual, expected) != 0;
                case "CONTAINS": return a.contains(e);
                case "NOT_CONTAINS": return !a.contains(e);
                case "STARTS_WITH": return a.startsWith(e);
                case "ENDS_WITH": return a.endsWith(e);
                case "GREATER": return compare(actual, expected) > 0;
                case "GREATER_OR_EQUALS": return compare(actual, expected) >= 0;
                case "LESS": return compare(actual, expected) < 0;
                case "LESS_OR_EQUALS": return compare(actual, expected) <= 0;
                default: return compare(actual, expected) == 0;
            }
        }
    }
}
