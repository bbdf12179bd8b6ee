package com.teltavo;

import com.teltavo.callback.FunctionCallback;

import java.util.Map;

import unnamed.CloudFunctionRequest;

public final class LASCloudManager {
  private LASCloudManager() {
  }

  /**
   * Calls the cloud function with the given name and parameters in the background.
   */
  public static <T> void callFunctionInBackground(String name, Map<String, ?> params, FunctionCallback<T> callback) {
    // Each call builds and runs its own request. The result is delivered to callback.
    new CloudFunctionRequest(name, params).execute2(callback);
  }
}
