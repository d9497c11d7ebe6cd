/*
 * Checks off the UI thread whether external storage is writable and passes a write test, then
 * reports the outcome to the listener on the UI thread. The write test runs only when the
 * writability check succeeds, because && short-circuits.
 */
package dk.melrenor.helmut.task;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import dk.melrenor.helmut.util.StorageUtil;
import dk.melrenor.log.Logger;

import java.util.Locale;

public class ExternalStorageWriteTestTask extends AsyncTask<Void, Void, Boolean> {

    public interface Listener {
        void onExternalStorageWriteTestSucceeded();
        void onExternalStorageWriteTestFailed();
    }

    private final Listener listener;

    public ExternalStorageWriteTestTask(@NonNull Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Logger.i(String.format(Locale.US, "ExternalStorageWriteTestTask#doInBackground()"));

        // Runs on the AsyncTask background thread, and the boolean returned here becomes the
        // argument of onPostExecute.
        return StorageUtil.isExternalStorageWritable()
            && StorageUtil.externalStoragePassedWriteTest();
    }

    @Override
    protected void onPostExecute(Boolean storageWritable) {
        Logger.i(String.format(Locale.US, "ExternalStorageWriteTestTask#onPostExecute()"));

        if (storageWritable)
            listener.onExternalStorageWriteTestSucceeded();
        else
            listener.onExternalStorageWriteTestFailed();
    }
}
