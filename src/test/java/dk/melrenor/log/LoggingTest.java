/*
 * Tests the file log under Robolectric, where HelmutApplication has already initialised Logger and
 * started one LogCleanupTask. Both tests read helmut.log from the app's external files directory.
 * The clean-up test pads that file to sizes around 5242880 bytes and reads the clean-up's own log
 * lines to see which sizes it deletes.
 */
package dk.melrenor.log;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {
    private final File logFile = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "helmut.log");

    /**
     * get() waits for the background work, and idling the main looper runs what the task posts
     * there, so the file is read only after the clean-up is done.
     */
    private String runCleanup() throws Exception {
        new LogCleanupTask().execute().get();
        shadowOf(Looper.getMainLooper()).idle();
        return new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void theStartedAppLogsToItsFile() throws Exception {
        // HelmutApplication has initialised the Logger.
        Logger.i("hello log");
        String log = new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("[INFO]") && log.contains("hello log"));
    }

    @Test
    public void cleanupDeletesTheLogPastFiveMegabytesOnly() throws Exception {
        // the clean-up that HelmutApplication started runs first, on the same serial executor
        runCleanup();
        try (RandomAccessFile file = new RandomAccessFile(logFile, "rw")) {
            // A file of exactly 5242880 bytes is kept, and the clean-up's log line then makes it
            // longer.
            file.setLength(5242880);
        }
        assertTrue(runCleanup().contains("No need to delete the log file"));
        assertTrue(logFile.length() > 5242880);

        try (RandomAccessFile file = new RandomAccessFile(logFile, "rw")) {
            // At 100 bytes past the limit the file is deleted, so only lines written after the
            // deletion remain.
            file.setLength(5242881 + 100);
        }
        String log = runCleanup();
        assertTrue(log, log.contains("Log file deleted"));
        assertFalse(logFile.length() > 5242880);
    }
}
