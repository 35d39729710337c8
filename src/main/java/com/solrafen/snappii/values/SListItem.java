package com.solrafen.snappii.values;

import android.util.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * One row of a list served by the backend (getListData): its fields by tag, e.g. Header1 or
 * Image1.
 */
public class SListItem implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final String TAG = SListItem.class.getSimpleName();
    /**
     * Matches opening tags only, e.g. "<Header1>". Closing tags and tags with spaces or attributes
     * are left as text.
     */
    private static final Pattern FIELD_TAG = Pattern.compile("<([^<>/\\s]+)>");

    /**
     * Keeps the fields in the order they appear in the reply.
     */
    private final Map<String, String> fields = new LinkedHashMap<String, String>();

    /**
     * Reads {@code <listData total="N"><item><Header1>...</Header1>...</item>...</listData>}. The
     * total number of rows goes into total[0] (the number of items read when the reply gives
     * none). An unreadable reply gives no rows and a total of 0.
     */
    public static List<SListItem> getListItemsFromXML(String xml, int[] total) {
        List<SListItem> items = new ArrayList<SListItem>();
        int count = 0;
        if (xml != null && !xml.trim().isEmpty()) {
            try {
                Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new InputSource(new StringReader(xml)));
                // Finds item elements at any depth, not only directly under the root.
                NodeList nodes = document.getElementsByTagName("item");
                for (int i = 0; i < nodes.getLength(); i++) {
                    SListItem item = new SListItem();
                    NodeList children = nodes.item(i).getChildNodes();
                    for (int j = 0; j < children.getLength(); j++) {
                        Node child = children.item(j);
                        // Only element children are fields; whitespace and text between them are
                        // skipped.
                        if (child.getNodeType() == Node.ELEMENT_NODE) {
                            // A field repeated within one item keeps its last text.
                            item.fields.put(child.getNodeName(), child.getTextContent());
                        }
                    }
                    items.add(item);
                }
                Element root = document.getDocumentElement();
                String totalText = root.getAttribute("total");
                // getAttribute gives "" when the attribute is absent. A total that is not a whole
                // number throws, and the whole reply is dropped.
                count = totalText.trim().isEmpty() ? items.size() : Integer.parseInt(totalText.trim());
            } catch (Exception e) {
                Log.e(TAG, "Cannot read list items: " + e.getMessage(), e);
                // Rows already read are dropped, so a failed reply gives no rows at all rather
                // than some rows with a total of 0.
                items.clear();
                count = 0;
            }
        }
        // With a null or zero-length array, the total is not reported.
        if (total != null && total.length > 0) {
            total[0] = count;
        }
        return items;
    }

    /**
     * The text of a cell template, with each {@code <Tag>} replaced by that field of the row, e.g.
     * "&lt;Header1&gt;" gives the Header1 text. Tags the row lacks give ""; a null template gives "".
     */
    public String getFieldByTag(String template) {
        if (template == null) {
            return "";
        }
        Matcher matcher = FIELD_TAG.matcher(template);
        StringBuffer text = new StringBuffer();
        // For example, "<Header1> - <Header2>" with Header1 "Tea" and no Header2 gives "Tea - ".
        while (matcher.find()) {
            String value = fields.get(matcher.group(1));
            // quoteReplacement keeps "$" and "\" in field text literal instead of reading them as
            // group references.
            matcher.appendReplacement(text, Matcher.quoteReplacement(value != null ? value : ""));
        }
        matcher.appendTail(text);
        return text.toString();
    }

}
