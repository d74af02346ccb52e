package ru.ixromex.client;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "ru.ixromex.client";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 73;
  public static final String VERSION_NAME = "1.0.72";
  public static final String PIK_ADMIN_URL = "https://admin.example";
  public static final String APP_UPDATE_DEVICE_URL = "https://admin.example/api/v1/app-update";
  public static final String APP_UPDATE_MANIFEST_URL = "https://admin.example/download/version.json";
}
