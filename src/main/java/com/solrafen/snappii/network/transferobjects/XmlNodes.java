/*
 * Gives the community parsers a DOM parse of a reply string and lookups of direct child elements,
 * including reading a nested user element into a User.
 */
package com.solrafen.snappii.network.transferobjects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Small DOM helpers for the community replies, which the backend sends as XML.
 */
final class XmlNodes {

    /**
     * No instances; only the static helpers are used.
     */
    private XmlNodes() {
    }

    /**
     * A new factory per call; parse errors propagate for the callers to catch.
     */
    static Document parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml)));
    }

    /** The text of the first direct child element with this name, or null. */
    static String childText(Element parent, String name) {
        Element child = child(parent, name);
        // getTextContent joins all text nested in the element, and an empty element gives "".
        return child != null ? child.getTextContent() : null;
    }

    static Element child(Element parent, String name) {
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            // Only direct children are checked, so a question's id is never taken from its nested
            // user's id; the first match wins.
            if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName())) {
                return (Element) node;
            }
        }
        return null;
    }

    /** A user element: {@code <user><id/><name/><email/><locationName/></user>}. */
    static User user(Element parent) {
        Element userElement = child(parent, "user");
        // No user child gives a null user rather than an empty one.
        if (userElement == null) {
            return null;
        }
        User user = new User();
        user.setId(childText(userElement, "id"));
        user.setName(childText(userElement, "name"));
        user.setEmail(childText(userElement, "email"));
        user.setLocationName(childText(userElement, "locationName"));
        return user;
    }

}
