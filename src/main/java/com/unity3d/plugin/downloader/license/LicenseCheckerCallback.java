package com.unity3d.plugin.downloader.license;

/**
 * Receives the result of one licence check, on the checker's background thread.
 */
public interface LicenseCheckerCallback {

  void onResult(String packageName, int responseCode, String signedData, String signature);
}
