package com.dorderix.mobile.dataservice;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.dorderix.mobile.dataservice";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "prod";
    public static final String DEVICE_INTEGRATOR_SERVICE_URL = "https://deviceintegrator.example/deviceintegrator/api/";
    public static final String DEVICE_INTEGRATOR_SWITCH_URL = "https://switch.example";
    public static final Boolean CALL_SWITCH_ENV = true;
    public static final String CLIENT_APP_ID = "YOUR_CLIENT_APP_ID";
}
