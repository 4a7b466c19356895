/*
 * Stand-in for the app store's licence server, a host that can't be had here. It always refuses:
 * every package is answered NOT_LICENSED, with no signed data.
 */
package com.unity3d.plugin.downloader.license;

public class RefusingLicenseService implements LicenseService {

  @Override public void checkLicense(String packageName, Listener listener) {
    listener.verifyLicense(LicenseChecker.NOT_LICENSED, null, null);
  }
}
