/*
 * Runs when a pending license check runs out of time: it logs the timeout, cancels the check
 * through the request's checker, then finishes that check.
 */
package com.unity3d.plugin.downloader.license;

import android.util.Log;

final class TimeoutTask implements Runnable {

  final PendingCheck request;
  final LicenseChecker checker;

  TimeoutTask(PendingCheck request, LicenseChecker checker) {
    this.request = request;
    this.checker = checker;
  }

  @Override public final void run() {
    Log.i("LicenseChecker", "Check timed out.");
    request.checker.cancelCheck(request.callback);
    LicenseChecker.finishCheck(request.checker, request.callback);
  }
}
