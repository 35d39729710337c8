/*
 * STAND-IN for the app's backend ("processor") server, which can't be had. It is a small local
 * HTTP server for runs and tests: it takes the POSTs the app sends to its processor URL, decrypts
 * the "request" field (AES/CBC/PKCS5Padding, the key and IV of src/main/res/values/settings.xml,
 * Base64 text), dispatches on "cmd" and does the work in memory (see Processor). It also serves
 * the files it made (reports) and the OAuth and e-mail confirmation pages. Nothing is canned:
 * replies come from what was stored and what the request asks.
 *
 * Start: java com.solrafen.backend.BackendServer [port] [projectDir], or from a test:
 * BackendServer.start(0) (a free local port), then set the system property
 * snappii.processorUrl to getProcessorUrl().
 */
package com.solrafen.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BackendServer {
    public static final String PROCESSOR_PATH = "/processor";

    private final HttpServer server;
    private final byte[] key;
    private final byte[] iv;
    private final Processor processor;

    /**
     * @param key AES-128 key, @param iv its IV, @param projectDir the app project (its
     * src/main/config holds the app config to serve, src/main/res/values the app's settings).
     */
    public BackendServer(int port, byte[] key, byte[] iv, File projectDir) throws IOException {
        this.key = key;
        this.iv = iv;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        processor = new Processor(base, projectDir, resourceValues(projectDir));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        }));
    }

    /** Starts on the port (0 = a free one) with the key and IV of the project's settings. */
    public static BackendServer start(int port) throws IOException {
        return start(port, findProjectDir());
    }

    public static BackendServer start(int port, File projectDir) throws IOException {
        Map<String, String> values = resourceValues(projectDir);
        String k = values.get("encryptionKey");
        String v = values.get("encryptionIv");
        if (k == null || v == null) {
            throw new IOException("No encryptionKey/encryptionIv in " + projectDir + "/src/main/res/values");
        }
        BackendServer backend = new BackendServer(port, hex(k), hex(v), projectDir);
        backend.start();
        return backend;
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getProcessorUrl() {
        return "http://127.0.0.1:" + getPort() + PROCESSOR_PATH;
    }

    /** The in-memory state and commands, for tests that seed or inspect it. */
    public Processor getProcessor() {
        return processor;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File projectDir = args.length > 1 ? new File(args[1]) : findProjectDir();
        BackendServer backend = start(port, projectDir);
        File seed = new File(projectDir, "stubs/com/solrafen/backend/seed.json");
        if (seed.isFile()) {
            backend.processor.seed(new String(java.nio.file.Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8));
        }
        System.out.println("Backend stand-in: " + backend.getProcessorUrl());
    }

    // ---------------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        Processor.Reply reply;
        boolean gzip = false;
        try {
            if ("POST".equals(exchange.getRequestMethod())) {
                byte[] body = readAll(exchange.getRequestBody());
                String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                Map<String, String> form = new LinkedHashMap<>();
                Map<String, Processor.Upload> files = new LinkedHashMap<>();
                if (contentType != null && contentType.startsWith("multipart/")) {
                    parseMultipart(body, contentType, form, files);
                } else {
                    form.putAll(parseQuery(new String(body, StandardCharsets.UTF_8)));
                }
                String encrypted = form.get("request");
                Map<String, String> params = encrypted != null ? parseQuery(decrypt(encrypted)) : form;
                gzip = "true".equals(params.get("useCompression"));
                reply = processor.process(params, files);
            } else {
                reply = processor.get(exchange.getRequestURI().getPath(), parseQuery(exchange.getRequestURI().getRawQuery()));
            }
        } catch (Exception e) {
            reply = Processor.Reply.error(500, -1, "Stand-in failure: " + e);
        }
        String acceptEncoding = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        byte[] out = reply.body;
        if (gzip && acceptEncoding != null && acceptEncoding.contains("gzip")) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (GZIPOutputStream zip = new GZIPOutputStream(buffer)) {
                zip.write(out);
            }
            out = buffer.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        if (reply.location != null) {
            exchange.getResponseHeaders().set("Location", reply.location);
        }
        exchange.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    String decrypt(String base64) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] plain = cipher.doFinal(Base64.getMimeDecoder().decode(base64.trim()));
        return new String(plain, StandardCharsets.UTF_8);
    }

    static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return map;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            try {
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                map.put(name, value);
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return map;
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern DISPOSITION_NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final Pattern DISPOSITION_FILE = Pattern.compile("filename=\"([^\"]*)\"");

    /** Text parts go to form, parts with a file name to files (the echoed text part of a file is dropped). */
    static void parseMultipart(byte[] body, String contentType, Map<String, String> form, Map<String, Processor.Upload> files) {
        Matcher m = BOUNDARY.matcher(contentType);
        if (!m.find()) {
            throw new IllegalArgumentException("No multipart boundary");
        }
        byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int dataStart = headersEnd + 4;
            int dataEnd = next - 2; // CRLF before the delimiter
            byte[] data = java.util.Arrays.copyOfRange(body, dataStart, Math.max(dataStart, dataEnd));
            Matcher name = DISPOSITION_NAME.matcher(headers);
            Matcher file = DISPOSITION_FILE.matcher(headers);
            if (name.find()) {
                if (file.find()) {
                    files.put(name.group(1), new Processor.Upload(file.group(1), data));
                } else if (!form.containsKey(name.group(1))) {
                    form.put(name.group(1), new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
        for (String fileName : files.keySet()) {
            if (fileName.equals(form.get(fileName))) {
                form.remove(fileName);
            }
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** The string and bool resources of src/main/res/values/*.xml. */
    static Map<String, String> resourceValues(File projectDir) {
        Map<String, String> values = new LinkedHashMap<>();
        File[] files = new File(projectDir, "src/main/res/values").listFiles((d, n) -> n.endsWith(".xml"));
        if (files == null) {
            return values;
        }
        java.util.Arrays.sort(files);
        for (File file : files) {
            try {
                Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
                for (String tag : new String[]{"string", "bool", "integer"}) {
                    NodeList nodes = document.getElementsByTagName(tag);
                    for (int i = 0; i < nodes.getLength(); i++) {
                        Element element = (Element) nodes.item(i);
                        values.put(element.getAttribute("name"), element.getTextContent().trim());
                    }
                }
            } catch (Exception ignored) {
                // not a resource file this stand-in reads
            }
        }
        return values;
    }

    /** The working directory or the nearest parent that holds src/main/res/values/settings.xml. */
    static File findProjectDir() {
        File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        for (File d = dir; d != null; d = d.getParentFile()) {
            if (new File(d, "src/main/res/values/settings.xml").isFile()) {
                return d;
            }
        }
        return dir;
    }

    static byte[] hex(String text) {
        String s = text.trim();
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }
}
