package com.dorderix.mobileinstaller;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dorderix.mobileinstaller";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 1616912390;
  public static final String VERSION_NAME = "6.6.2.6";
  public static final String CLIENT_APP_ID = "YOUR_CLIENT_APP_ID";
  public static final Boolean CALL_SWITCH_ENV = true;
  public static final String DEVICE_INTEGRATOR_SERVICE_URL = "https://integrator-service.example/deviceintegrator/api/";
  public static final String DEVICE_INTEGRATOR_SWITCH_URL = "https://env-switch.example";
}
