/*
 * Callback that receives the finished Bitmap when an export is ready.
 */
package dk.melrenor.filmimageprocessing.edit;

import android.graphics.Bitmap;

public interface OnExportReadyListener {
    void onExportReady(final Bitmap bitmap);
}
