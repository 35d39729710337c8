/*
 * Holds one community board question. fromElement fills it from a question element, taking id,
 * text and date from its direct children and the author from its user child through XmlNodes.
 */
package com.solrafen.snappii.network.transferobjects;

import org.w3c.dom.Element;

import java.io.Serializable;

/**
 * A question posted to the app's community board.
 */
public class CommunityQuestion implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private String text;
    private String date;
    private User user;

    /** Reads {@code <question><id/><text/><date/><user/></question>}. */
    static CommunityQuestion fromElement(Element element) {
        CommunityQuestion question = new CommunityQuestion();
        String id = XmlNodes.childText(element, "id");
        // A missing or blank id gives 0; a non-numeric id throws NumberFormatException to the
        // caller.
        question.setId(id != null && !id.trim().isEmpty() ? Integer.parseInt(id.trim()) : 0);
        question.setText(XmlNodes.childText(element, "text"));
        question.setDate(XmlNodes.childText(element, "date"));
        // Null when the question has no user child.
        question.setUser(XmlNodes.user(element));
        return question;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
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
