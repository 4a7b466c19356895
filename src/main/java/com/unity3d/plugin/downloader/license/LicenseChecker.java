/*
 * Runs licence checks through a LicenseService on a HandlerThread of its own. checkAccess
 * registers the callback in activeChecks, schedules the request's timeout on the handler, then
 * asks the service, whose answer is re-posted to that same handler. cancelCheck delivers
 * ERROR_CONTACTING_SERVER only while the callback is still registered, so once finishCheck has
 * removed it a later cancelCheck stays silent.
 */
package com.unity3d.plugin.downloader.license;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Asks the licensing service whether this package is licensed. Answers and timeouts both run on
 * the checker's own background thread, so they cannot race each other.
 */
public class LicenseChecker {

  public static final int NOT_LICENSED = 0x1;
  public static final int ERROR_CONTACTING_SERVER = 0x101;

  static final long TIMEOUT_MS = 10 * 1000;

  final String packageName;
  /**
   * Keyed by callback, not by request, so two checks in flight with the same callback share one
   * entry and finishing either removes it for both.
   */
  final Set<LicenseCheckerCallback> activeChecks =
      Collections.synchronizedSet(new HashSet<LicenseCheckerCallback>());
  final Handler handler;
  private final LicenseService service;

  public LicenseChecker(Context context, LicenseService service) {
    this.packageName = context.getPackageName();
    this.service = service;
    HandlerThread thread = new HandlerThread("LicenseChecker");
    thread.start();
    this.handler = new Handler(thread.getLooper());
  }

  public void checkAccess(LicenseCheckerCallback callback) {
    final PendingCheck request = new PendingCheck(this, callback);
    activeChecks.add(callback);
    handler.postDelayed(request.timeout, TIMEOUT_MS);
    service.checkLicense(packageName, new LicenseService.Listener() {
      @Override public void verifyLicense(int responseCode, String signedData, String signature) {
        // Re-posted rather than handled here because the service may call the listener on any
        // thread.
        handler.post(new ResponseTask(request, responseCode, signedData, signature));
      }
    });
  }

  void cancelCheck(LicenseCheckerCallback callback) {
    if (activeChecks.contains(callback)) {
      callback.onResult(packageName, ERROR_CONTACTING_SERVER, null, null);
    }
  }

  static void finishCheck(LicenseChecker checker, LicenseCheckerCallback callback) {
    checker.activeChecks.remove(callback);
  }
}
