/*
 * Static checks of external storage. One reads the mount state; the other proves writability by
 * creating and deleting a marker file in the storage root. Both log each call through Logger.
 */
package dk.melrenor.helmut.util;

import android.os.Environment;

import dk.melrenor.log.Logger;

import java.io.File;
import java.util.Locale;

public class StorageUtil {
    /**
     * Only static methods; no instances.
     */
    private StorageUtil() {
    }

    /**
     * Checks if external storage is available for read and write
     */
    public static boolean isExternalStorageWritable() {
        // With no format arguments, this yields the string as written.
        Logger.i(String.format(Locale.US, "StorageUtil#isExternalStorageWritable()"));

        String state = Environment.getExternalStorageState();

        // Only the fully mounted state counts; a read-only mount returns false.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Test if we can write and delete a file in external storage
     */
    public static boolean externalStoragePassedWriteTest() {
        boolean result = false;

        Logger.i(String.format(Locale.US, "StorageUtil#externalStoragePassedWriteTest()"));

        try {

            String path = Environment.getExternalStorageDirectory().toString();
            File f = new File(path);
            // Creates the root if it is missing; if that fails, the test fails without trying a
            // file.
            if (!f.isDirectory()) {
                if (!f.mkdirs()) {
                    return false;
                }
            }

            File dummyTestFile = new File(path, "test.helmut");
            // createNewFile returns false for an existing file, so a leftover marker is removed
            // first; the delete result is ignored.
            if (dummyTestFile.exists()) {
                dummyTestFile.delete();
            }

            // Success rests on creation alone; the result stays true even if the delete fails.
            if (dummyTestFile.createNewFile()) {
                dummyTestFile.delete();
                result = true;
            }

        } catch (Exception e) {
            // Any exception, such as an IOException or a SecurityException, is logged and leaves
            // result false.
            Logger.e("External storage write test failed", e);
        }

        return result;
    }
}
