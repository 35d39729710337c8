package com.solrafen.snappii.application;

import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.SnappiiApplication;

/**
 * The processor URL is a setting: the system property "snappii.processorUrl" when set (runs and
 * tests point it at a local backend), else the R.string.processorUrl resource.
 */
public class DefaultProcessorUrlProvider implements ProcessorUrlProvider {
    public static final String PROPERTY = "snappii.processorUrl";

    /**
     * There is one shared instance with no state, so the property is read again on every call.
     */
    private static final DefaultProcessorUrlProvider INSTANCE = new DefaultProcessorUrlProvider();

    public static DefaultProcessorUrlProvider getInstance() {
        return INSTANCE;
    }

    @Override
    public String getProcessorUrl() {
        String url = System.getProperty(PROPERTY);
        // An empty property counts as unset, so setting it to "" falls back to the resource.
        if (url != null && !url.isEmpty()) {
            return url;
        }
        return SnappiiApplication.getContext().getString(R.string.processorUrl);
    }
}
