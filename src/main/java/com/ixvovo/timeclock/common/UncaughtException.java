/*
 * Handles uncaught throwables by building a plain-text report of the time, locale, app version,
 * device build fields and stack trace, logging it, and opening a chooser to email it to the crash
 * report address. The constructor captures the default handler current at that moment, and after
 * reporting the crash is passed on to it.
 */
package com.ixvovo.timeclock.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;
import java.util.Locale;

public class UncaughtException implements Thread.UncaughtExceptionHandler {

    private final Context context;
    /**
     * Never an instance of this class, so delegation goes only one level deep; null when no
     * default handler was set.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler;

    public UncaughtException(Context ctx) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // A handler that an earlier activity installed is replaced, not chained, so one report goes.
        this.defaultHandler = current instanceof UncaughtException
                ? ((UncaughtException) current).defaultHandler : current;
        this.context = ctx;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        // The report is built in order: a header with the time, device and app details, the stack
        // trace, then an end marker.
        final StringBuilder errorReport = new StringBuilder();
        final Date curDate = new Date();
        errorReport.append("Error Report collected on : ")
                .append(curDate.toString()).append('\n').append('\n');
        errorReport.append("Informations :").append('\n');
        addInformation(errorReport);

        errorReport.append('\n').append('\n');
        errorReport.append("Stack:\n");
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        // printStackTrace writes into the StringWriter, so the trace with its causes ends up as
        // text in the report.
        exception.printStackTrace(printWriter);
        errorReport.append(result.toString());
        printWriter.close();
        errorReport.append('\n');
        errorReport.append("**** End of current Report ***");
        Log.e(UncaughtException.class.getName(), "Error while sendErrorMail" + errorReport);
        sendEmail(Const.CRASH_REPORT_EMAIL, errorReport.toString());
        // The saved handler then ends the process, once the report is on its way.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, exception);
        }
    }

    private void addInformation(StringBuilder message) {
        message.append("Locale: ").append(Locale.getDefault()).append('\n');
        // A failed package lookup is logged and replaced by a fallback line, so the rest of the
        // report is still written.
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            message.append("Version: ").append(pi.versionName).append('\n');
            message.append("Package: ").append(pi.packageName).append('\n');
        } catch (Exception e) {
            Log.e("CustomExceptionHandler", "Error", e);
            message.append("Could not get Version information for ").append(context.getPackageName());
        }
        message.append("Phone Model: ").append(Build.MODEL).append('\n');
        message.append("Android Version: ").append(Build.VERSION.RELEASE)
                .append('\n');
        message.append("Board: ").append(Build.BOARD).append('\n');
        message.append("Brand: ").append(Build.BRAND).append('\n');
        message.append("Device: ").append(Build.DEVICE).append('\n');
        message.append("Host: ").append(Build.HOST).append('\n');
        message.append("ID: ").append(Build.ID).append('\n');
        message.append("Model: ").append(Build.MODEL).append('\n');
        message.append("Product: ").append(Build.PRODUCT).append('\n');
        message.append("Type: ").append(Build.TYPE).append('\n');


    }

    /**
     * Uses ACTION_SEND typed message/rfc822 so that mail apps offer to handle it; EXTRA_EMAIL
     * takes an array, hence the one-element array for the recipient.
     */
    private void sendEmail(String to, String body) {
        Intent intent = new Intent(Intent.ACTION_SEND);

        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Crash report from " + new Date().toString());
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.setType("message/rfc822");

        context.startActivity(Intent.createChooser(intent, "Send Crash report"));
    }

    /**
     * Throws unconditionally, to exercise the crash handler.
     */
    public static void generateCrash() {
        throw new RuntimeException("This is a crash");
    }
}
