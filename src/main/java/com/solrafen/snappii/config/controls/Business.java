/*
 * Turns a backend XML listing or a config JSON object into Business values with their addresses.
 * getBusinessesFromXml parses the whole string into a DOM, builds one Business per business
 * element and collects them in a BusinessList. fromJson reads a single business. Both fill the
 * private fields directly, since the class has no setters.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A nearby business as the backend lists it:
 * {@code <businesses><business name=".." googleReference=".."><address text=".." latitude=".."
 * longitude=".."/></business></businesses>}.
 */
public class Business {

    private String name = "";
    private String googleReference = "";
    private final List<Address> addresses = new ArrayList<>();

    public static BusinessList getBusinessesFromXml(String xml) throws Exception {
        // Malformed XML makes the parser throw, and the method passes that on through its throws
        // clause.
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml)));
        BusinessList result = new BusinessList();
        // Matches business elements at any depth, in document order.
        NodeList nodes = document.getElementsByTagName("business");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element) nodes.item(i);
            Business business = new Business();
            // DOM getAttribute returns an empty string for a missing attribute, so name and
            // googleReference become "" rather than null.
            business.name = element.getAttribute("name");
            business.googleReference = element.getAttribute("googleReference");
            // getElementsByTagName searches all descendants, so address elements nested deeper
            // inside this business are collected too.
            NodeList addressNodes = element.getElementsByTagName("address");
            for (int j = 0; j < addressNodes.getLength(); j++) {
                Element address = (Element) addressNodes.item(j);
                // Missing or empty coordinates become 0 through parseDouble, while a non-numeric
                // one throws NumberFormatException out of the method.
                business.addresses.add(new Address(address.getAttribute("text"),
                        parseDouble(address.getAttribute("latitude")), parseDouble(address.getAttribute("longitude"))));
            }
            result.businesses.add(business);
        }
        return result;
    }

    /** A business named in the config, with the same keys as the backend's XML. */
    public static Business fromJson(JsonObject json) {
        Business business = new Business();
        business.name = json.has("name") ? json.get("name").getAsString() : "";
        // The JSON key is "address" and holds an array. Each entry needs latitude and longitude,
        // while text defaults to "". googleReference is not read here and stays empty.
        if (json.has("address")) {
            for (JsonElement element : json.getAsJsonArray("address")) {
                JsonObject address = element.getAsJsonObject();
                business.addresses.add(new Address(address.has("text") ? address.get("text").getAsString() : "",
                        address.get("latitude").getAsDouble(), address.get("longitude").getAsDouble()));
            }
        }
        return business;
    }

    private static double parseDouble(String value) {
        // Example: "" gives 0.0 and "12.5" gives 12.5.
        return value == null || value.isEmpty() ? 0d : Double.parseDouble(value);
    }

    public String getName() {
        return name;
    }

    public String getGoogleReference() {
        return googleReference;
    }

    public List<Address> getAddresses() {
        return addresses;
    }

    /**
     * Filled only by getBusinessesFromXml; the getter returns the live list.
     */
    public static class BusinessList {
        private final List<Business> businesses = new ArrayList<>();

        public List<Business> getBusinesses() {
            return businesses;
        }
    }
}
