/*
 * On construction, installs itself as the default uncaught-exception handler for every thread. Any
 * uncaught throwable's stack trace is formatted into a "Caught: " report and passed to the
 * activity's error reporter, and then the process ends.
 */
package cz.zenrarex.justtalk.Utils;

import cz.zenrarex.justtalk.Activity.Activity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Activity activity;

    public ExceptionHandler(Activity activity) {
        this.activity = activity;
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);

        e.printStackTrace(printWriter);
        String errorReport = "Caught: " + result.toString();

        try {
            activity.errorReport(errorReport, true);
        } catch (Exception ex) {
            // Any failure in reporting is only printed, so the exit below still happens.
            ex.printStackTrace();
        }

        // The process exits with status 0 after the report attempt.
        System.exit(0);
    }
}
