package com.privalix.msap.iap.v1.android.common;

/**
 * Where the store server is and how this app signs its calls to it.
 */
public class Configuration {

  private String storeUrl;

  private String appId;

  /**
   * The array is stored as given, so later changes by the caller show here.
   */
  private byte[] appKey;

  public Configuration(String storeUrl, String appId, byte[] appKey) {
    this.storeUrl = storeUrl;
    this.appId = appId;
    this.appKey = appKey;
  }

  public String getStoreUrl() {
    return storeUrl;
  }

  public String getAppId() {
    return appId;
  }

  public byte[] getAppKey() {
    return appKey;
  }
}
