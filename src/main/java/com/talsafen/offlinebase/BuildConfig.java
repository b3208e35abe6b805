package com.talsafen.offlinebase;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.talsafen.hwcn";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "one_huaweiProduction";
  public static final int VERSION_CODE = 327;
  public static final String VERSION_NAME = "22.3.327.hwcn";
  public static final boolean IS_LOG = false;
  public static final String RetailId = "";
  public static final boolean IS_Y_RETAIL = false;
  public static final boolean IS_Y_RETAIL_S = false;
  public static final boolean IS_TESSERACT_ENABLED = true;
  public static final boolean IS_DEVELOPER_VER = false;
  public static final String FLAVOR_type = "one_huawei";
  public static final String FLAVOR_dev = "production";
}
