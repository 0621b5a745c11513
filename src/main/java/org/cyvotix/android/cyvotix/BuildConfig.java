package org.cyvotix.android.cyvotix;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final boolean INTERNAL = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "org.cyvotix.android.cyvotix";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "cyvotix";
  public static final int VERSION_CODE = 5000;
  public static final String VERSION_NAME = "v5.0.0.0";
  public static final String hostAPI = "https://server.example";
  public static final String photoQApiURL = "https://api.service.example";
  public static final String serverURL = "https://server.example";
}
