/*
 * Holds a Google Play purchase for LASReceipt. getProviderName names the provider, and toJson
 * serializes the six purchase fields that callers fill through the setters. The constructor reads
 * the package name from LASConfig's application context, so LASConfig must be set up before a
 * receipt is created; it also sets purchaseState to 0.
 */
package com.teltavo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receipt implementation for Google Play
 */
public class LASGooglePlayReceipt extends LASReceipt {

  private String packageName;
  private String token;
  private int purchaseState;
  private String orderId;
  private long purchaseTime;
  private String productId;

  public LASGooglePlayReceipt() {
    // The package name defaults to the running app's package and can be replaced with
    // setPackageName.
    packageName = LASConfig.getApplicationContext().getPackageName();
    purchaseState = 0;
  }

  @Override
  String getProviderName() {
    return "GooglePlay";
  }

  @Override
  JSONObject toJson() {
    JSONObject json = new JSONObject();
    try {
      // Android's JSONObject.put removes the key when the value is null, so any string field left
      // unset is absent from the output rather than written as null.
      json.put("packageName", packageName);
      json.put("token", token);
      json.put("purchaseState", purchaseState);
      json.put("orderId", orderId);
      json.put("purchaseTime", purchaseTime);
      json.put("productId", productId);
    } catch (JSONException e) {
      // The checked JSONException is rethrown as a RuntimeException so that toJson declares no
      // checked exception to its callers.
      throw new RuntimeException(e);
    }
    return json;
  }

  /**
   * Obtains the packageName. Defaults to the package name of the application.
   */
  public String getPackageName() {
    return packageName;
  }

  public void setPackageName(String packageName) {
    this.packageName = packageName;
  }

  /**
   * Obtains the purchase token.
   */
  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
  }

  /**
   * Obtains the purchase state. Defaults to 0.
   */
  public int getPurchaseState() {
    return purchaseState;
  }

  public void setPurchaseState(int state) {
    purchaseState = state;
  }

  public String getOrderId() {
    return orderId;
  }

  public void setOrderId(String orderId) {
    this.orderId = orderId;
  }

  /**
   * Obtains the time the product was purchased.
   */
  public long getPurchaseTime() {
    return purchaseTime;
  }

  public void setPurchaseTime(long purchaseTime) {
    this.purchaseTime = purchaseTime;
  }

  /**
   * Obtains the product id.
   */
  public String getProductId() {
    return productId;
  }

  public void setProductId(String productId) {
    this.productId = productId;
  }
}
