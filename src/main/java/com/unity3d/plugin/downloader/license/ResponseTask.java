package com.unity3d.plugin.downloader.license;

import android.util.Log;

/**
 * Delivers one license response; it runs only while the callback is still active, so it cannot
 * race a timeout that already finished the check.
 */
final class ResponseTask implements Runnable {

  final PendingCheck request;
  final int responseCode;
  final String signedData;
  final String signature;

  ResponseTask(PendingCheck request, int responseCode, String signedData,
      String signature) {
    this.request = request;
    this.responseCode = responseCode;
    this.signedData = signedData;
    this.signature = signature;
  }

  @Override public final void run() {
    Log.i("LicenseChecker", "Received response.");
    // Only deliver the result while the check is still active.
    if (request.checker.activeChecks.contains(request.callback)) {
      // Remove the pending timeout task if it hasn't run yet.
      PendingCheck.cancelTimeout(request);
      request.callback.onResult(request.checker.packageName,
          responseCode, signedData, signature);
      // Finishing after onResult removes the callback, so a second response for the same check is
      // dropped.
      LicenseChecker.finishCheck(request.checker, request.callback);
    }
  }
}
