/*
 * Holds an Address and reports it through Address.toString: setAddress marks the value empty when
 * that text is empty, getTextValue falls back to the base text only while no address is set, and
 * copyContents swaps in a new Address with the same parts. Address is immutable and joins its
 * non-blank parts, pairing state with zip.
 */
package com.solrafen.snappii.values;

import java.io.Serializable;

/**
 * A postal address entered or picked in an address input. Its text is the address on one line.
 */
public class SAddressInputValue extends SValue {

    private static final long serialVersionUID = 1L;

    private Address address;

    public SAddressInputValue(String controlId) {
        super(controlId);
    }

    public Address getAddress() {
        return address;
    }

    /** Sets the address; the value is empty when there is none or all its parts are blank. */
    public void setAddress(Address address) {
        this.address = address;
        // Address.toString skips null and blank parts, so an Address whose parts are all null or
        // spaces gives "" and the value counts as empty as well.
        setEmpty(address == null || address.toString().isEmpty());
    }

    @Override
    public String getTextValue() {
        return address != null ? address.toString() : super.getTextValue();
    }

    @Override
    protected void copyContents() {
        super.copyContents();
        if (address != null) {
            // Gives this value its own Address object with the same part strings, so it no longer
            // shares the Address object it held before.
            address = new Address(address.line1, address.line2, address.city, address.state,
                    address.country, address.zip);
        }
    }

    public static class Address implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String line1;
        private final String line2;
        private final String city;
        private final String state;
        private final String country;
        private final String zip;

        public Address(String line1, String line2, String city, String state, String country, String zip) {
            this.line1 = line1;
            this.line2 = line2;
            this.city = city;
            this.state = state;
            this.country = country;
            this.zip = zip;
        }

        public String getLine1() {
            return line1;
        }

        public String getLine2() {
            return line2;
        }

        public String getCity() {
            return city;
        }

        public String getState() {
            return state;
        }

        public String getCountry() {
            return country;
        }

        public String getZip() {
            return zip;
        }

        /** The non-blank parts joined with ", ", e.g. "1 Main St, Springfield, IL 62701, US". */
        @Override
        public String toString() {
            StringBuilder text = new StringBuilder();
            // State and zip form one part: "IL" and "62701" give "IL 62701". When only one is
            // present it stands alone, and when neither is present the null is skipped below.
            String stateZip = join(" ", state, zip);
            for (String part : new String[]{line1, line2, city, stateZip, country}) {
                if (part != null && !part.trim().isEmpty()) {
                    if (text.length() > 0) {
                        text.append(", ");
                    }
                    // Trimming here also covers the untrimmed single part that join may return.
                    text.append(part.trim());
                }
            }
            return text.toString();
        }

        private static String join(String separator, String first, String second) {
            boolean hasFirst = first != null && !first.trim().isEmpty();
            boolean hasSecond = second != null && !second.trim().isEmpty();
            if (hasFirst && hasSecond) {
                return first.trim() + separator + second.trim();
            }
            return hasFirst ? first : (hasSecond ? second : null);
        }

    }

}
