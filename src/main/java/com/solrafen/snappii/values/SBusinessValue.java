package com.solrafen.snappii.values;

import com.solrafen.snappii.config.controls.Business;

/**
 * The business a review list shows reviews of.
 */
public class SBusinessValue extends SValue {

    private static final long serialVersionUID = 1L;

    /** Looked up from the config, so not kept in saved drafts. */
    private final transient Business business;

    public SBusinessValue(String controlId, Business business) {
        super(controlId);
        this.business = business;
        // Empty without a business, even if a control id is set.
        setEmpty(business == null);
    }

    public Business getBusiness() {
        return business;
    }

    @Override
    public String getTextValue() {
        // Without a business or a name, the text set on SValue is used.
        return business != null && business.getName() != null ? business.getName() : super.getTextValue();
    }

}
