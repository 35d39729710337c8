package com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide;

/** The build's constants, as the Android build would generate them. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";

    private BuildConfig() {
    }
}
