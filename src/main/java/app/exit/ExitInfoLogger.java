/*
 * On Android 11 (API 30) and later, the constructor reads the app's recorded process exits from
 * ActivityManager. It rewrites lastappexit.log in the public Documents directory with every entry
 * whose process name equals the package name, one per line, and logs each one. It then takes the
 * first matching entry and, only for an ANR or native crash with a trace stream, copies that trace
 * into tracestack.log. Any exception in this work is caught and logged, so it never escapes the
 * constructor.
 */
package app.exit;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import core.AppAccess;

import runtime.KotlinIntrinsics;

import streams.StreamUtils;

public final class ExitInfoLogger {
    public final Duration exitTimeout;
    /**
     * Initialised to Instant.MIN, earlier than any real timestamp.
     */
    public Instant lastExitTime;

    public ExitInfoLogger() {
        Instant MIN = Instant.MIN;
        KotlinIntrinsics.checkNotNullExpressionValue(MIN, "MIN");
        this.lastExitTime = MIN;
        Duration exitTimeout2 = Duration.ofSeconds(15);
        KotlinIntrinsics.checkNotNullExpressionValue(exitTimeout2, "ofSeconds(...)");
        this.exitTimeout = exitTimeout2;
        ActivityManager activityManager = AppAccess.getContext().getSystemService(ActivityManager.class);
        // getHistoricalProcessExitReasons needs API 30, so on older versions nothing is read or
        // written.
        if (Build.VERSION.SDK_INT >= 30) {
            try {
                // A pid of 0 and a maxNum of 0 ask for all recorded exits of the package, which
                // the platform lists newest first. A null ActivityManager leaves the list null, so
                // no entries are written and the reason check below returns.
                List<ApplicationExitInfo> exitInfos = activityManager != null ? activityManager.getHistoricalProcessExitReasons(AppAccess.getContext().getPackageName(), 0, 0) : null;
                File destination = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                KotlinIntrinsics.checkNotNullExpressionValue(destination, "getExternalStoragePublicDirectory(...)");
                destination.mkdirs();
                File file = new File(destination, "lastappexit.log");
                // Deleting first makes each construction rebuild the log instead of adding to the
                // previous run's entries.
                if (file.exists()) {
                    file.delete();
                }
                if (exitInfos != null) {
                    List<ApplicationExitInfo> appExitInfos = new ArrayList<>();
                    for (ApplicationExitInfo obj : exitInfos) {
                        if (KotlinIntrinsics.areEqual(obj.getProcessName(), AppAccess.getContext().getPackageName())) {
                            appExitInfos.add(obj);
                        }
                    }
                    for (Object obj : appExitInfos) {
                        ApplicationExitInfo appExitInfo = (ApplicationExitInfo) obj;
                        Log.i("a", appExitInfo.toString());

                        String infoStr = appExitInfo.toString();
                        KotlinIntrinsics.checkNotNullExpressionValue(infoStr, "toString(...)");
                        AppAccess.appendText(file, infoStr);
                        String lineSeparator = System.lineSeparator();
                        KotlinIntrinsics.checkNotNullExpressionValue(lineSeparator, "lineSeparator(...)");
                        AppAccess.appendText(file, lineSeparator);
                    }
                }
                ApplicationExitInfo applicationExitInfo = null;
                if (exitInfos != null) {
                    // Same process-name filter as above, but it stops at the first match, which is
                    // the most recent exit of the main process.
                    for (Object obj : exitInfos) {
                        ApplicationExitInfo exitInfo = (ApplicationExitInfo) obj;
                        if (KotlinIntrinsics.areEqual(exitInfo.getProcessName(), AppAccess.getContext().getPackageName())) {
                            applicationExitInfo = exitInfo;
                            break;
                        }
                    }
                }
                // Traces are only collected for ANRs (6) and native crashes (5)
                if ((applicationExitInfo == null || applicationExitInfo.getReason() != 6)
                        && (applicationExitInfo == null || applicationExitInfo.getReason() != 5)) {
                    return;
                }
                InputStream inputStream = applicationExitInfo.getTraceInputStream();
                if (inputStream == null) {
                    return;
                }
                try {
                    File file2 = new File(destination, "tracestack.log");
                    FileOutputStream it = new FileOutputStream(file2);
                    try {
                        // Copies in 8 KiB chunks. read returns -1 at end of stream, which ends the
                        // loop, and the FileOutputStream has already truncated any existing
                        // tracestack.log.
                        byte[] bytes = new byte[8192];
                        int read = inputStream.read(bytes);
                        while (read >= 0) {
                            it.write(bytes, 0, read);
                            read = inputStream.read(bytes);
                        }
                    } catch (Throwable th) {
                        // Closes the output while carrying the failure, then rethrows so the input
                        // stream is closed too and the outer catch logs the message.
                        StreamUtils.closeFinally(it, th);
                        throw th;
                    }
                    it.close();
                } catch (Throwable th2) {
                    StreamUtils.closeFinally(inputStream, th2);
                    throw th2;
                }
                inputStream.close();
            } catch (Exception exc) {
                Log.e("a", String.format("Failed saving lastappexit logs to file, message: %s", Arrays.copyOf(new Object[]{exc.getMessage()}, 1)));
            }
        }
    }
}
