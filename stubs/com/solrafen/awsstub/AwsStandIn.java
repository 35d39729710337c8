/*
 * STAND-IN for the Amazon Web Services the app uses (STS AssumeRoleWithWebIdentity for the
 * Cognito credentials, S3 PutObject/GetObject of attached files, DynamoDB Scan and BatchWriteItem
 * of geotracking points), which can't be had. One small local HTTP server answers all three from
 * the requests the AWS SDK sends, with objects and items in memory. The app's SDK clients are
 * pointed at it with the system property snappii.awsEndpoint (see AwsWrapper), e.g.
 * AwsStandIn.start(0) then System.setProperty("snappii.awsEndpoint", standIn.getEndpoint()).
 * S3 is served path-style: http://127.0.0.1:PORT/bucket/key. It speaks plain HTTP/1.1 itself
 * because the SDK reads some reply headers (ETag) with their exact case.
 */
package com.solrafen.awsstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A daemon thread accepts loopback connections and gives each its own thread, where serve parses
 * HTTP requests and handle routes them: a request with an X-Amz-Target header goes to dynamo, a
 * form-encoded POST to sts, anything else to s3. The three handlers synchronize on the instance
 * and share its maps. A PUT is accepted only when its Authorization names an access key that an
 * earlier sts call stored in accessKeys, so credentials must be fetched first. Objects, table
 * items and keys live only in memory and are lost with the instance.
 */
public class AwsStandIn {
    private static final int SCAN_PAGE = 100;

    private final ServerSocket server;
    private final Predicate<String> webIdentityTokens;
    private final Map<String, S3Object> objects = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> tables = new HashMap<>();
    private final Map<String, String> accessKeys = new HashMap<>();
    private int throttledBatchWrites;

    private static class S3Object {
        final byte[] data;
        final String contentType;
        final boolean publicRead;

        S3Object(byte[] data, String contentType, boolean publicRead) {
            this.data = data;
            this.contentType = contentType;
            this.publicRead = publicRead;
        }
    }

    /** @param webIdentityTokens which web identity tokens STS accepts (e.g. the backend's issued tokens). */
    public AwsStandIn(int port, Predicate<String> webIdentityTokens) throws IOException {
        this.webIdentityTokens = webIdentityTokens;
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    /** Accepts any non-empty web identity token. */
    public static AwsStandIn start(int port) throws IOException {
        return start(port, token -> token != null && !token.isEmpty());
    }

    public static AwsStandIn start(int port, Predicate<String> webIdentityTokens) throws IOException {
        AwsStandIn standIn = new AwsStandIn(port, webIdentityTokens);
        Thread acceptor = new Thread(standIn::accept, "aws-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
        return standIn;
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    public String getEndpoint() {
        return "http://127.0.0.1:" + server.getLocalPort();
    }

    /** The next n BatchWriteItem calls leave each table's last write unprocessed, as DynamoDB does when throttled. */
    public synchronized void leaveUnprocessed(int n) {
        throttledBatchWrites = n;
    }

    /** The stored object, or null. */
    public synchronized byte[] getObject(String bucket, String key) {
        S3Object object = objects.get(bucket + "/" + key);
        return object == null ? null : object.data;
    }

    public static void main(String[] args) throws IOException {
        AwsStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("AWS stand-in: " + standIn.getEndpoint());
    }

    // ---------------------------------------------------------------------------------------

    private static final class Reply {
        final int status;
        final byte[] body;
        final String contentType;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String body, String contentType) {
            this(status, body.getBytes(StandardCharsets.UTF_8), contentType);
        }

        Reply(int status, byte[] body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread t = new Thread(() -> serve(socket), "aws-stand-in-connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One keep-alive connection: request line, headers, body (length or chunked), reply. */
    private void serve(Socket socket) {
        try (Socket s = socket; InputStream in = new BufferedInputStream(s.getInputStream()); OutputStream out = s.getOutputStream()) {
            while (true) {
                String requestLine = line(in);
                if (requestLine == null || requestLine.isEmpty()) {
                    return;
                }
                String[] parts = requestLine.split(" ");
                Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (String h = line(in); h != null && !h.isEmpty(); h = line(in)) {
                    int colon = h.indexOf(':');
                    headers.put(h.substring(0, colon).trim(), h.substring(colon + 1).trim());
                }
                if ("100-continue".equalsIgnoreCase(headers.get("Expect"))) {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                }
                byte[] body;
                if ("chunked".equalsIgnoreCase(headers.get("Transfer-Encoding"))) {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    for (int size = Integer.parseInt(line(in).split(";")[0].trim(), 16); size > 0;
                         size = Integer.parseInt(line(in).split(";")[0].trim(), 16)) {
                        buffer.write(read(in, size));
                        line(in);
                    }
                    for (String t = line(in); t != null && !t.isEmpty(); t = line(in)) {
                        // trailers
                    }
                    body = buffer.toByteArray();
                } else {
                    body = read(in, headers.containsKey("Content-Length") ? Integer.parseInt(headers.get("Content-Length")) : 0);
                }
                Reply reply;
                try {
                    reply = handle(parts[0], new URI(parts[1]).getPath(), headers, body);
                } catch (Exception e) {
                    reply = new Reply(500, "<Error><Code>InternalError</Code><Message>" + esc(e.toString()) + "</Message></Error>", "application/xml");
                }
                boolean head = "HEAD".equals(parts[0]);
                StringBuilder response = new StringBuilder("HTTP/1.1 " + reply.status + " " + (reply.status < 300 ? "OK" : "Error") + "\r\n");
                reply.headers.put("Content-Type", reply.contentType);
                reply.headers.put("Content-Length", String.valueOf(reply.body.length));
                reply.headers.put("x-amzn-RequestId", UUID.randomUUID().toString());
                for (Map.Entry<String, String> h : reply.headers.entrySet()) {
                    response.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
                }
                out.write(response.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
                if (!head) {
                    out.write(reply.body);
                }
                out.flush();
                if ("close".equalsIgnoreCase(headers.get("Connection"))) {
                    return;
                }
            }
        } catch (Exception e) {
            // connection ended
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') {
                buffer.write(c);
            }
        }
        return c < 0 && buffer.size() == 0 ? null : new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    private static byte[] read(InputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        int off = 0;
        while (off < length) {
            int n = in.read(data, off, length - off);
            if (n < 0) {
                throw new IOException("Body ended early");
            }
            off += n;
        }
        return data;
    }

    private Reply handle(String method, String path, Map<String, String> headers, byte[] body) throws Exception {
        String target = headers.get("X-Amz-Target");
        String contentType = headers.get("Content-Type");
        if (target != null) {
            return dynamo(target.substring(target.indexOf('.') + 1), new JsonParser().parse(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
        } else if ("POST".equals(method) && contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            return sts(form(new String(body, StandardCharsets.UTF_8)));
        }
        return s3(method, path, headers, body);
    }

    // ---- STS ----

    private synchronized Reply sts(Map<String, String> form) {
        if (!"AssumeRoleWithWebIdentity".equals(form.get("Action"))) {
            return stsError("InvalidAction", "Unsupported action " + form.get("Action"));
        }
        String token = form.get("WebIdentityToken");
        if (!webIdentityTokens.test(token)) {
            return stsError("InvalidIdentityToken", "The web identity token is not valid");
        }
        String roleArn = form.get("RoleArn");
        if (roleArn == null || roleArn.isEmpty()) {
            return stsError("ValidationError", "RoleArn is required");
        }
        String accessKey = "ASIA" + UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase(Locale.ROOT);
        accessKeys.put(accessKey, roleArn);
        // Any DurationSeconds is taken as given here, whereas real STS rejects values outside its
        // allowed range, such as anything under 900 seconds.
        long seconds = form.get("DurationSeconds") != null ? Long.parseLong(form.get("DurationSeconds")) : 3600;
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Unlike real STS, SubjectFromWebIdentityToken echoes the whole token rather than a
        // subject from it, and the assumed-role ARN is just RoleArn, a slash and the session name.
        String xml = "<AssumeRoleWithWebIdentityResponse xmlns=\"https://sts.amazonaws.com/doc/2011-06-15/\">"
                + "<AssumeRoleWithWebIdentityResult><SubjectFromWebIdentityToken>" + esc(token) + "</SubjectFromWebIdentityToken>"
                + "<Credentials><SessionToken>" + UUID.randomUUID() + "</SessionToken><SecretAccessKey>"
                + UUID.randomUUID().toString().replace("-", "") + "</SecretAccessKey><Expiration>"
                + iso.format(new Date(System.currentTimeMillis() + seconds * 1000)) + "</Expiration><AccessKeyId>" + accessKey
                + "</AccessKeyId></Credentials><AssumedRoleUser><Arn>" + esc(roleArn) + "/" + esc(form.getOrDefault("RoleSessionName", ""))
                + "</Arn><AssumedRoleId>" + accessKey + "</AssumedRoleId></AssumedRoleUser></AssumeRoleWithWebIdentityResult>"
                + "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata></AssumeRoleWithWebIdentityResponse>";
        return new Reply(200, xml, "text/xml");
    }

    private static Reply stsError(String code, String message) {
        return new Reply(400, "<ErrorResponse xmlns=\"https://sts.amazonaws.com/doc/2011-06-15/\"><Error><Type>Sender</Type><Code>"
                + code + "</Code><Message>" + esc(message) + "</Message></Error><RequestId>" + UUID.randomUUID()
                + "</RequestId></ErrorResponse>", "text/xml");
    }

    // ---- S3 (path style) ----

    private static final Pattern AUTH_KEY = Pattern.compile("(?:Credential=|AWS )([A-Z0-9]+)");

    private synchronized Reply s3(String method, String path, Map<String, String> headers, byte[] body) throws Exception {
        // Only path-style /bucket/key is understood; the Host header is never read, so
        // virtual-hosted requests are not served as S3 would serve them.
        int slash = path.indexOf('/', 1);
        if (slash < 0) {
            return s3Error(400, "InvalidRequest", "Path-style bucket/key expected");
        }
        String id = path.substring(1);
        if ("PUT".equals(method)) {
            // Only the access key id in Authorization is looked up among the keys sts issued; the
            // request signature is never verified, unlike S3.
            String auth = headers.get("Authorization");
            Matcher m = auth == null ? null : AUTH_KEY.matcher(auth);
            if (m == null || !m.find() || !accessKeys.containsKey(m.group(1))) {
                return s3Error(403, "AccessDenied", "Unknown credentials");
            }
            String sha = headers.get("x-amz-content-sha256");
            String encoding = headers.get("Content-Encoding");
            if ((sha != null && sha.startsWith("STREAMING-")) || (encoding != null && encoding.contains("aws-chunked"))) {
                body = unchunk(body);
            }
            String type = headers.get("Content-Type");
            boolean publicRead = "public-read".equals(headers.get("x-amz-acl"));
            objects.put(id, new S3Object(body, type == null ? "application/octet-stream" : type, publicRead));
            Reply reply = new Reply(200, new byte[0], "application/xml");
            reply.headers.put("ETag", "\"" + md5Hex(body) + "\"");
            return reply;
        }
        if ("GET".equals(method) || "HEAD".equals(method)) {
            S3Object object = objects.get(id);
            if (object == null) {
                return s3Error(404, "NoSuchKey", "The specified key does not exist.");
            }
            // Any Authorization header at all grants a read of a private object here, whereas S3
            // checks it.
            if (!object.publicRead && headers.get("Authorization") == null) {
                return s3Error(403, "AccessDenied", "Access Denied");
            }
            Reply reply = new Reply(200, object.data, object.contentType);
            reply.headers.put("ETag", "\"" + md5Hex(object.data) + "\"");
            return reply;
        }
        // Delete needs no credentials here, unlike S3; as in S3, a key that does not exist still
        // gets 204.
        if ("DELETE".equals(method)) {
            objects.remove(id);
            return new Reply(204, new byte[0], "application/xml");
        }
        return s3Error(405, "MethodNotAllowed", method);
    }

    /** Decodes an aws-chunked body: "<hex size>;chunk-signature=...\r\n<data>\r\n" until size 0. */
    private static byte[] unchunk(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < body.length) {
            int lineEnd = pos;
            while (lineEnd + 1 < body.length && !(body[lineEnd] == '\r' && body[lineEnd + 1] == '\n')) {
                lineEnd++;
            }
            String header = new String(body, pos, lineEnd - pos, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            if (size == 0) {
                break;
            }
            out.write(body, lineEnd + 2, size);
            pos = lineEnd + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static Reply s3Error(int status, String code, String message) {
        return new Reply(status, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>"
                + esc(message) + "</Message><RequestId>" + UUID.randomUUID() + "</RequestId></Error>", "application/xml");
    }

    // ---- DynamoDB (JSON 1.0 protocol) ----

    private synchronized Reply dynamo(String operation, JsonObject request) {
        switch (operation) {
            case "BatchWriteItem": {
                JsonObject consumed = new JsonObject();
                JsonArray capacity = new JsonArray();
                JsonObject unprocessed = new JsonObject();
                boolean throttled = throttledBatchWrites > 0;
                if (throttled) {
                    throttledBatchWrites--;
                }
                for (Map.Entry<String, JsonElement> table : request.getAsJsonObject("RequestItems").entrySet()) {
                    // A table that does not exist is created on first write, where DynamoDB
                    // answers ResourceNotFoundException, and the limit of 25 requests per batch is
                    // not enforced.
                    List<JsonObject> items = tables.computeIfAbsent(table.getKey(), k -> new ArrayList<>());
                    JsonArray requested = table.getValue().getAsJsonArray();
                    int writes = 0;
                    for (JsonElement w : requested) {
                        // DynamoDB picks unprocessed items itself; here it is always the last
                        // request of each table, so a table with a single request is left wholly
                        // unprocessed.
                        if (throttled && writes == requested.size() - 1) {
                            JsonArray left = new JsonArray();
                            left.add(w);
                            unprocessed.add(table.getKey(), left);
                            break;
                        }
                        JsonObject write = w.getAsJsonObject();
                        if (write.has("PutRequest")) {
                            JsonObject item = write.getAsJsonObject("PutRequest").getAsJsonObject("Item");
                            // Items match only when every attribute is equal, not by primary key
                            // as in DynamoDB, so putting an existing key with other attributes
                            // adds a second item.
                            items.remove(item);
                            items.add(item);
                        } else if (write.has("DeleteRequest")) {
                            JsonObject key = write.getAsJsonObject("DeleteRequest").getAsJsonObject("Key");
                            items.removeIf(item -> {
                                for (Map.Entry<String, JsonElement> k : key.entrySet()) {
                                    if (!k.getValue().equals(item.get(k.getKey()))) {
                                        return false;
                                    }
                                }
                                return true;
                            });
                        }
                        writes++;
                    }
                    JsonObject c = new JsonObject();
                    c.addProperty("TableName", table.getKey());
                    // Counts one capacity unit per applied write whatever the item size, and
                    // ConsumedCapacity is sent even when not requested, unlike DynamoDB.
                    c.addProperty("CapacityUnits", writes);
                    capacity.add(c);
                }
                consumed.add("UnprocessedItems", unprocessed);
                consumed.add("ConsumedCapacity", capacity);
                return new Reply(200, consumed.toString(), "application/x-amz-json-1.0");
            }
            case "Scan": {
                String tableName = request.get("TableName").getAsString();
                List<JsonObject> items = tables.getOrDefault(tableName, new ArrayList<>());
                int start = 0;
                // LastEvaluatedKey is a list index stored under __position, not the last item's
                // primary key as in DynamoDB; a start key without __position restarts the scan at
                // index 0.
                if (request.has("ExclusiveStartKey") && request.getAsJsonObject("ExclusiveStartKey").has("__position")) {
                    start = request.getAsJsonObject("ExclusiveStartKey").getAsJsonObject("__position").get("N").getAsInt();
                }
                // Pages stop at 100 items by default, whereas DynamoDB limits a page by 1 MB of
                // data.
                int limit = request.has("Limit") ? request.get("Limit").getAsInt() : SCAN_PAGE;
                String filter = request.has("FilterExpression") ? request.get("FilterExpression").getAsString() : null;
                JsonObject values = request.has("ExpressionAttributeValues") ? request.getAsJsonObject("ExpressionAttributeValues") : new JsonObject();
                JsonObject names = request.has("ExpressionAttributeNames") ? request.getAsJsonObject("ExpressionAttributeNames") : new JsonObject();
                JsonArray found = new JsonArray();
                int end = Math.min(items.size(), start + limit);
                for (int i = start; i < end; i++) {
                    if (filter == null || new Filter(filter, values, names, items.get(i)).or()) {
                        found.add(items.get(i));
                    }
                }
                JsonObject result = new JsonObject();
                result.add("Items", found);
                result.addProperty("Count", found.size());
                result.addProperty("ScannedCount", end - start);
                if (end < items.size()) {
                    JsonObject position = new JsonObject();
                    position.addProperty("N", String.valueOf(end));
                    JsonObject lastKey = new JsonObject();
                    lastKey.add("__position", position);
                    result.add("LastEvaluatedKey", lastKey);
                }
                return new Reply(200, result.toString(), "application/x-amz-json-1.0");
            }
            default:
                return new Reply(400, "{\"__type\":\"com.amazon.coral.service#UnknownOperationException\",\"message\":\""
                        + operation + "\"}", "application/x-amz-json-1.0");
        }
    }

    /** FilterExpression: comparisons (= <> < <= > >=) of attributes and :values, AND, OR, NOT, parentheses. */
    private static final class Filter {
        private final List<String> tokens = new ArrayList<>();
        private final JsonObject values;
        private final JsonObject names;
        private final JsonObject item;
        private int pos;

        Filter(String expression, JsonObject values, JsonObject names, JsonObject item) {
            Matcher m = Pattern.compile("<>|<=|>=|[=<>()]|[^\\s=<>()]+").matcher(expression);
            while (m.find()) {
                tokens.add(m.group());
            }
            this.values = values;
            this.names = names;
            this.item = item;
        }

        boolean or() {
            boolean result = and();
            while (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase("OR")) {
                pos++;
                result |= and();
            }
            return result;
        }

        private boolean and() {
            boolean result = not();
            while (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase("AND")) {
                pos++;
                result &= not();
            }
            return result;
        }

        /**
         * Only comparisons, AND, OR, NOT and parentheses are parsed; DynamoDB functions such as
         * attribute_exists or begins_with, and BETWEEN or IN, are not understood.
         */
        private boolean not() {
            if (tokens.get(pos).equalsIgnoreCase("NOT")) {
                pos++;
                return !not();
            }
            if (tokens.get(pos).equals("(")) {
                pos++;
                boolean result = or();
                pos++; // ")"
                return result;
            }
            JsonElement left = operand(tokens.get(pos++));
            String op = tokens.get(pos++);
            JsonElement right = operand(tokens.get(pos++));
            if (left == null || right == null) {
                return "<>".equals(op) && (left != null || right != null);
            }
            int c = compare(left.getAsJsonObject(), right.getAsJsonObject());
            switch (op) {
                case "=": return c == 0;
                case "<>": return c != 0;
                case "<": return c < 0;
                case "<=": return c <= 0;
                case ">": return c > 0;
                default: return c >= 0;
            }
        }

        private JsonElement operand(String token) {
            if (token.startsWith(":")) {
                return values.get(token);
            }
            String name = token.startsWith("#") && names.has(token) ? names.get(token).getAsString() : token;
            return item.get(name);
        }

        private static int compare(JsonObject a, JsonObject b) {
            if (a.has("N") && b.has("N")) {
                return new BigDecimal(a.get("N").getAsString()).compareTo(new BigDecimal(b.get("N").getAsString()));
            }
            return a.equals(b) ? 0 : a.toString().compareTo(b.toString());
        }
    }

    // ---- helpers ----

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static String md5Hex(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
