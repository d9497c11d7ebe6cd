/*
 * Describes each runtime permission the app needs: its manifest key, rationale and denial
 * messages, and a request code. An activity checks isGranted and may show the rationale when
 * shouldShowRequestRationale says so, then calls request. The result callback maps the request
 * code back with getByRequestCode and reads the outcome with wasGranted. The messages are read
 * from string resources once, at enum initialization.
 */
package dk.melrenor.helmut.model;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import dk.melrenor.helmut.HelmutApplication;
import dk.melrenor.helmut.R;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum RequiredAppPermission {

    CAMERA(
            Manifest.permission.CAMERA,
            HelmutApplication.getContext().getString(R.string.permission_rationale_camera),
            HelmutApplication.getContext().getString(R.string.permission_denied_error_camera),
            1),
    WRITE_STORAGE(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            HelmutApplication.getContext().getString(R.string.permission_rationale_write_storage),
            HelmutApplication.getContext().getString(R.string.permission_denied_error_write_storage),
            2);

    private final String key;
    private final String rationale;
    private final String deniedError;
    /**
     * Must be unique across constants, because getByRequestCode returns the first constant whose
     * code matches.
     */
    private final int requestCode;

    RequiredAppPermission(@NotNull String key,
                          @NotNull String rationale,
                          @NotNull String deniedError,
                          int requestCode) {
        this.key = key;
        this.rationale = rationale;
        this.deniedError = deniedError;
        this.requestCode = requestCode;
    }

    public String getKey() {
        return key;
    }

    public String getRationale() {
        return rationale;
    }

    public String getDeniedError() {
        return deniedError;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public boolean isGranted(Activity activity) {
        return PackageManager.PERMISSION_GRANTED
                == ContextCompat.checkSelfPermission(activity, key);
    }

    public boolean shouldShowRequestRationale(Activity activity) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, key);
    }

    public void request(Activity activity) {
        // Asks for this single permission only, so the callback's result array holds one entry and
        // carries this constant's request code.
        ActivityCompat.requestPermissions(activity, new String[]{key}, requestCode);
    }

    /**
     * An empty array, which the platform delivers when the request is interrupted, yields false.
     * Only the first entry is checked, which matches the single-key request.
     */
    public static boolean wasGranted(@NotNull int[] grantResults) {
        return grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns null for a code that no constant uses, such as one from another request.
     */
    @Nullable
    public static RequiredAppPermission getByRequestCode(int requestCode) {
        for (RequiredAppPermission p : values()) {
            if (p.getRequestCode() == requestCode) {
                return p;
            }
        }

        return null;
    }
}
