/*
 * Checks that SettingsActivity's error reporting sends a caught exception to the server with the
 * Android release, device model, username and stack trace, and leaves timeouts unreported. It also
 * checks that the default uncaught-exception handler reports a crash before ending.
 * CrashingActivity overrides errorReport to record whether the report had already arrived, then
 * throws ProcessEnd, which the test catches with assertThrows. Reports are found in
 * SERVER.errorReports by their message text.
 */
package cz.zenrarex.justtalk.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import cz.zenrarex.justtalk.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;
import java.util.concurrent.TimeoutException;

public class ErrorReportTest extends AppTestBase {

    /** Stands for the end of the process, which must not end the test JVM. */
    static class ProcessEnd extends Error {
    }

    /** Notes whether the report had reached the server when the handler went on to end the process. */
    public static class CrashingActivity extends SettingsActivity {
        /**
         * Static so the test can read it after the handler runs without holding the activity; the
         * test resets it before use.
         */
        static boolean reportedBeforeEnd;

        @Override
        public void errorReport(String message, boolean sync) {
            // Runs the real report first, so the check below tells whether it reached the server
            // before this method returned.
            super.errorReport(message, sync);
            reportedBeforeEnd = SERVER.errorReports.stream().anyMatch(r -> r.get("message").contains("crash in the UI"));
            throw new ProcessEnd();
        }
    }

    private static Map<String, String> report(String text) {
        // Returns the first report whose message contains the text, or null when none does.
        return SERVER.errorReports.stream().filter(r -> r.get("message").contains(text)).findFirst().orElse(null);
    }

    @Test
    public void caughtExceptionReachesTheServer() {
        String name = newName("report");
        registerAndLogIn(name);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        activity.errorReport(new TimeoutException("slow answer"));
        activity.errorReport(new IllegalStateException("broken state"));
        // The wait is on the later report, so by the time the check runs, a report for the earlier
        // timeout would have had its chance to arrive.
        waitFor(() -> report("broken state") != null);
        Map<String, String> report = report("broken state");
        assertEquals(Build.VERSION.RELEASE, report.get("android"));
        assertEquals(Build.MODEL, report.get("device"));
        assertEquals(name, report.get("username"));
        // The message carries the stack trace, which includes this test method because the
        // exception was created here.
        assertTrue(report.get("message").contains("at cz.zenrarex.justtalk.Activity.ErrorReportTest.caughtExceptionReachesTheServer"));
        // Timeouts are not reported.
        assertEquals(null, report("slow answer"));
    }

    @Test
    public void uncaughtExceptionIsReportedBeforeTheProcessEnds() {
        registerAndLogIn(newName("crash"));
        // Setting up the activity installs the default uncaught-exception handler read below.
        Robolectric.buildActivity(CrashingActivity.class).setup();
        // Reset after setup because the flag is static and may keep a value from an earlier run.
        CrashingActivity.reportedBeforeEnd = false;

        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Calling the handler directly on the current thread simulates a crash without an actual
        // uncaught throw.
        assertThrows(ProcessEnd.class, () -> handler.uncaughtException(Thread.currentThread(), new RuntimeException("crash in the UI")));
        assertTrue(CrashingActivity.reportedBeforeEnd);
        // The reported message begins with "Caught: " followed by the exception's toString.
        assertTrue(report("crash in the UI").get("message").startsWith("Caught: java.lang.RuntimeException: crash in the UI"));
    }
}
