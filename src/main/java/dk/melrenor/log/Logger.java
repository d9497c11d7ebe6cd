/*
 * A static file logger. init sets the directory; i, w and e pass a level tag to log, which builds
 * one timestamped line, echoes it to logcat and appends it, with any exception details, to
 * helmut.log. Calls made before init, or when no directory was available, are silently dropped.
 */
package dk.melrenor.log;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Logger {
    /**
     * Package-private so LogCleanupTask can find the same file. Null until init, and still null if
     * getExternalFilesDir returns null.
     */
    static File LOG_DIRECTORY;
    static final String LOGFILE_NAME = "helmut.log";

    /**
     * Shared by every call; log is synchronized to guard it.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    public static void init(Context context) {
        LOG_DIRECTORY = context.getExternalFilesDir(null);
    }

    public static void i(String message) {
        log("INFO", message, null);
    }

    public static void w(String message) {
        log("WARN", message, null);
    }

    public static void e(String message, Throwable e) {
        log("ERROR", message, e);
    }

    /**
     * Synchronized, since the shared date format is not safe to use from two threads at once.
     */
    private static synchronized void log(String prefixTag, String message, Throwable e) {
        if (LOG_DIRECTORY == null) {
            //not yet initialized then...
            return;
        }

        // For example: "[WARN] [yyyy-MM-dd HH:mm:ss.SSS] message", ending in a newline.
        String msg = String.format("[%s] [%s] %s\n",
                prefixTag,
                sdf.format(new Date()),
                message);

        // Logcat gets only the header line, always at info priority, before any exception details
        // are added.
        Log.i("Logger", msg);

        if (e != null) {
            // The file gets the exception message, then each stack frame on its own tab-indented
            // line.
            msg += String.format(Locale.US, "%s\n", e.getMessage());

            if (e.getStackTrace() != null) {
                for (StackTraceElement ste : e.getStackTrace()) {
                    msg += String.format(Locale.US, "\t%s\n", ste);
                }
            }
        }

        File f = new File(LOG_DIRECTORY, LOGFILE_NAME);
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;

        try {
            // Opens in append mode, so the file is created if it is absent and extended otherwise.
            fos = new FileOutputStream(f, true);
            osw = new OutputStreamWriter(fos);
            osw.append(msg);
            // Closing the writer flushes its buffered text into the file.
            osw.close();
            fos.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            // These closes cover the case where an exception cut the try short before the streams
            // were closed.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

            if (osw != null) {
                try {
                    osw.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
