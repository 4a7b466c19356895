package com.unity3d.plugin.downloader.license;

/**
 * One licence check in progress, with the timeout that ends it if no answer comes.
 */
final class PendingCheck {

  final LicenseChecker checker;
  final LicenseCheckerCallback callback;
  final TimeoutTask timeout;

  PendingCheck(LicenseChecker checker, LicenseCheckerCallback callback) {
    this.checker = checker;
    this.callback = callback;
    this.timeout = new TimeoutTask(this, checker);
  }

  static void cancelTimeout(PendingCheck request) {
    request.checker.handler.removeCallbacks(request.timeout);
  }
}
