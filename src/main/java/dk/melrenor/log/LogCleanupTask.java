/*
 * A background task that deletes Logger's file once it grows past 5 MB, and logs what it found. It
 * does nothing when Logger has no directory, that is, before Logger.init or when no external files
 * directory was available.
 */
package dk.melrenor.log;

import android.os.AsyncTask;

import java.io.File;
import java.util.Locale;

public class LogCleanupTask extends AsyncTask<Void, Void, Void> {
    /**
     * 5 × 1024 × 1024 bytes.
     */
    private static final int MAX_LOGFILE_SIZE = 5242880; //5 MB

    @Override
    protected Void doInBackground(Void... params) {
        if (Logger.LOG_DIRECTORY != null) {
            File f = new File(Logger.LOG_DIRECTORY, Logger.LOGFILE_NAME);
            if (f.exists()) {
                long fsize = f.length();
                // Strictly greater: a file of exactly 5242880 bytes is kept.
                if (fsize > MAX_LOGFILE_SIZE) {
                    if (f.delete()) {
                        // Logger appends to the same path, so this line starts a fresh log file.
                        Logger.i("Log file deleted");
                    } else {
                        Logger.i("Could not delete the log file");
                    }
                } else {
                    Logger.i(String.format(Locale.US, "No need to delete the log file, its size is [%d]", f.length()));
                }
            } else {
                Logger.i("Log file does not exist");
            }
        }
        return null;
    }
}
