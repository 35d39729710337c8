/*
 * Turns a backend error reply into an exception that carries the backend's own error code and
 * message next to the HTTP status. fromResponse picks the XML or JSON reader by the body's first
 * character. Both readers flatten the error into a name-to-text map, and fromResponse then takes
 * code and message out of that map, so whatever is left becomes the extended nodes. Bodies that
 * cannot be read, or that hold neither a code nor a message, fail with IllegalArgumentException
 * instead of giving an exception.
 */
package com.solrafen.snappii.network.exceptions;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * An error the backend reported itself: a non-200 reply whose body names an error code and
 * message, e.g. {@code {"error":{"code":30,"message":"User not found","didYouMean":"a@b.c"}}} or
 * {@code <error><code>30</code><message>User not found</message><didYouMean>a@b.c</didYouMean></error>}.
 * Entries beside code and message are kept as extended nodes.
 */
public class SnappiiApiException extends NetworkException {

    private static final String CODE = "code";
    private static final String MESSAGE = "message";

    private final Integer snappiiCode;
    private final String snappiiMessage;
    private final Map<String, String> extendedNodes;

    public SnappiiApiException(Integer snappiiCode, String snappiiMessage, Map<String, String> extendedNodes,
                               int httpStatus) {
        // The backend's message becomes the exception message and the HTTP status becomes its
        // code.
        super(snappiiMessage, httpStatus);
        this.snappiiCode = snappiiCode;
        this.snappiiMessage = snappiiMessage;
        // Copied and wrapped, so later changes to the caller's map do not show here and callers
        // cannot modify the result; null becomes an empty map.
        this.extendedNodes = extendedNodes != null
                ? Collections.unmodifiableMap(new HashMap<String, String>(extendedNodes))
                : Collections.<String, String>emptyMap();
    }

    /**
     * Reads an error body in JSON or XML form.
     *
     * @throws IllegalArgumentException when the body holds no error with a code or a message
     */
    public static SnappiiApiException fromResponse(String body, int httpStatus) {
        if (body == null || body.trim().isEmpty()) {
            throw new IllegalArgumentException("Empty error body (HTTP " + httpStatus + ")");
        }
        String text = body.trim();
        // A trimmed body starting with "<" is read as XML, anything else as JSON.
        Map<String, String> nodes = text.startsWith("<") ? readXml(text) : readJson(text);
        // One of the two is enough: a body with only a message gives a null code.
        if (!nodes.containsKey(CODE) && !nodes.containsKey(MESSAGE)) {
            throw new IllegalArgumentException("Not an error body (HTTP " + httpStatus + "): " + body);
        }
        Integer code = null;
        // Removing code and message leaves only the extra entries in nodes, which become the
        // extended map.
        String codeText = nodes.remove(CODE);
        if (codeText != null && !codeText.trim().isEmpty()) {
            try {
                // Trimmed first, so " 30 " gives 30; a blank code stays null, while "abc" fails.
                code = Integer.valueOf(codeText.trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Error code is not a number: " + codeText, e);
            }
        }
        String message = nodes.remove(MESSAGE);
        return new SnappiiApiException(code, message, nodes, httpStatus);
    }

    private static Map<String, String> readJson(String text) {
        try {
            JSONObject json = new JSONObject(text);
            // Without a nested "error" object the top-level object itself is read, so {"code":30}
            // works as well as {"error":{"code":30}}.
            JSONObject error = json.optJSONObject("error");
            if (error == null) {
                error = json;
            }
            Map<String, String> nodes = new HashMap<String, String>();
            Iterator<String> keys = error.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Null entries are skipped, so {"code":null,"message":"x"} gives a null code;
                // other values are kept in string form, e.g. 30 as "30".
                if (!error.isNull(key)) {
                    nodes.put(key, String.valueOf(error.get(key)));
                }
            }
            return nodes;
        } catch (JSONException e) {
            throw new IllegalArgumentException("Unreadable error body: " + text, e);
        }
    }

    private static Map<String, String> readXml(String text) {
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(text)));
            Element root = document.getDocumentElement();
            // When the root is not an error element, the first error element found below it is
            // used; if there is none, the root's own children are read.
            if (!"error".equals(root.getTagName())) {
                NodeList errors = root.getElementsByTagName("error");
                if (errors.getLength() > 0) {
                    root = (Element) errors.item(0);
                }
            }
            Map<String, String> nodes = new HashMap<String, String>();
            NodeList children = root.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                // Only element children count, so whitespace text between tags is skipped. A
                // repeated name keeps the text of its last element, and that text includes
                // everything nested inside it.
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    nodes.put(child.getNodeName(), child.getTextContent());
                }
            }
            return nodes;
        } catch (Exception e) {
            throw new IllegalArgumentException("Unreadable error body: " + text, e);
        }
    }

    /** The backend's error code, or null when the body gave none. */
    public Integer getSnappiiCode() {
        return snappiiCode;
    }

    public String getSnappiiMessage() {
        return snappiiMessage;
    }

    /** Further entries of the error, e.g. "didYouMean" with a suggested email. */
    public Map<String, String> getExtendedNodes() {
        return extendedNodes;
    }

}
