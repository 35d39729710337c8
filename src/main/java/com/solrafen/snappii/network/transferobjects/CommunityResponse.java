/*
 * Holds one answer to a community question and parses a whole responses reply into a list of them.
 * getResponsesFromXml reads each response element's direct id, text and date children, and its
 * user child through XmlNodes. It never throws: a null reply gives an empty list, and a failure is
 * logged and returns the responses collected until then.
 */
package com.solrafen.snappii.network.transferobjects;

import android.util.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An answer to a community question.
 */
public class CommunityResponse implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final String TAG = CommunityResponse.class.getSimpleName();

    /**
     * Kept as the text given, with no number parsing.
     */
    private String id;
    private String text;
    private String date;
    private User user;

    /**
     * Reads {@code <responses><response><id/><text/><date/><user/></response>...</responses>}. An
     * unreadable reply gives the responses read so far.
     */
    public static List<CommunityResponse> getResponsesFromXml(String xml) {
        List<CommunityResponse> responses = new ArrayList<CommunityResponse>();
        if (xml == null) {
            return responses;
        }
        try {
            Document document = XmlNodes.parse(xml);
            // Finds response elements anywhere in the document, in document order.
            NodeList nodes = document.getElementsByTagName("response");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element element = (Element) nodes.item(i);
                CommunityResponse response = new CommunityResponse();
                // A missing child leaves its field null, and XmlNodes.user gives null when there
                // is no user child.
                response.setId(XmlNodes.childText(element, "id"));
                response.setText(XmlNodes.childText(element, "text"));
                response.setDate(XmlNodes.childText(element, "date"));
                response.setUser(XmlNodes.user(element));
                responses.add(response);
            }
        } catch (Exception e) {
            // A document that cannot be parsed fails before the loop, so this path then returns an
            // empty list.
            Log.e(TAG, "Cannot read responses: " + e.getMessage(), e);
        }
        return responses;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

}
