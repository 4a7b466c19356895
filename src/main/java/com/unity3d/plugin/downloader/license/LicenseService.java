package com.unity3d.plugin.downloader.license;

/**
 * The app store's licensing service, which the caller of LicenseChecker hands in.
 */
public interface LicenseService {

  /** Takes the service's answer, on any thread. */
  interface Listener {
    void verifyLicense(int responseCode, String signedData, String signature);
  }

  void checkLicense(String packageName, Listener listener);
}
