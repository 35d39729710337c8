/*
 * Parses the backend's category XML into Category values. getCategoriesFromXml builds a DOM from
 * the string and creates one Category per category element, in document order.
 */
package com.solrafen.snappii.config.controls;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A nearby business category: {@code <categories><category name=".." icon=".."/></categories>}.
 */
public class Category {

    private String name = "";
    private String icon = "";

    public static List<Category> getCategoriesFromXml(String xml) throws Exception {
        // Malformed XML makes the parser throw, and the method passes that on through its throws
        // clause.
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml)));
        List<Category> categories = new ArrayList<>();
        NodeList nodes = document.getElementsByTagName("category");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element) nodes.item(i);
            Category category = new Category();
            // DOM getAttribute returns an empty string for a missing attribute, so name and icon
            // are "" rather than null.
            category.name = element.getAttribute("name");
            category.icon = element.getAttribute("icon");
            categories.add(category);
        }
        return categories;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }
}
