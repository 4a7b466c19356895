/*
 * Robolectric tests of LicenseChecker that run its handler's looper by hand, so answers and
 * timeouts happen only when a test calls advance. silentChecker's service keeps each listener in
 * pending, which lets a test answer late, out of order or not at all.
 */
package com.unity3d.plugin.downloader.license;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckerTest {

  private final List<LicenseService.Listener> pending =
      Collections.synchronizedList(new ArrayList<LicenseService.Listener>());

  /** Records each answer as "packageName responseCode". */
  static class Answers implements LicenseCheckerCallback {
    final List<String> results = Collections.synchronizedList(new ArrayList<String>());

    @Override public void onResult(String packageName, int responseCode, String signedData,
        String signature) {
      results.add(packageName + " " + responseCode);
    }
  }

  private LicenseChecker checker(LicenseService service) {
    return new LicenseChecker(RuntimeEnvironment.getApplication(), service);
  }

  /** A service that keeps each request and answers only when the test says. */
  private LicenseChecker silentChecker() {
    return checker((packageName, listener) -> pending.add(listener));
  }

  private static void advance(LicenseChecker checker, long millis) {
    // advance(checker, 0) runs only tasks that are already due, such as an answer that was just
    // posted.
    shadowOf(checker.handler.getLooper()).idleFor(Duration.ofMillis(millis));
  }

  @Test
  public void theStoreStandInRefuses() {
    LicenseChecker checker = checker(new RefusingLicenseService());
    Answers answers = new Answers();
    checker.checkAccess(answers);
    // The refusing service answers inside checkAccess. Running a full timeout as well shows that
    // the timeout adds no second result.
    advance(checker, LicenseChecker.TIMEOUT_MS);
    assertEquals(Arrays.asList("io.gondola.android " + LicenseChecker.NOT_LICENSED), answers.results);
  }

  @Test
  public void aSilentServiceTimesOutAndALateAnswerIsDropped() {
    LicenseChecker checker = silentChecker();
    Answers answers = new Answers();
    checker.checkAccess(answers);
    advance(checker, LicenseChecker.TIMEOUT_MS - 1);
    assertEquals(0, answers.results.size());
    // This last millisecond brings the clock to TIMEOUT_MS, which fires the timeout before any
    // answer arrives.
    advance(checker, 1);
    pending.get(0).verifyLicense(LicenseChecker.NOT_LICENSED, null, null);
    advance(checker, 0);
    // The list holds only ERROR_CONTACTING_SERVER, printed as 257, so the late NOT_LICENSED was
    // dropped.
    assertEquals(Arrays.asList("io.gondola.android " + LicenseChecker.ERROR_CONTACTING_SERVER),
        answers.results);
  }

  @Test
  public void twoChecksAtOnceGetTheirOwnAnswers() {
    LicenseChecker checker = silentChecker();
    Answers first = new Answers();
    Answers second = new Answers();
    checker.checkAccess(first);
    checker.checkAccess(second);
    // The requests are answered in reverse order with different codes, so each result shows it
    // reached its own callback. The full timeout afterwards adds nothing.
    pending.get(1).verifyLicense(3, null, null);
    pending.get(0).verifyLicense(LicenseChecker.NOT_LICENSED, null, null);
    advance(checker, LicenseChecker.TIMEOUT_MS);
    assertEquals(Arrays.asList("io.gondola.android " + LicenseChecker.NOT_LICENSED), first.results);
    assertEquals(Arrays.asList("io.gondola.android 3"), second.results);
  }
}
