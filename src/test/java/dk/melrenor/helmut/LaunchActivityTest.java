/*
 * Tests LaunchActivity's permission steps and storage check. Camera is asked for first and
 * WRITE_EXTERNAL_STORAGE second, one request at a time. Once both are granted on mounted storage,
 * the activity finishes, starts CaptureActivity and shows the all-requirements-met text. A denial
 * shows the camera error, and Try Again issues a new camera request. With both permissions already
 * granted but storage unmounted, the storage error appears and the activity stays open.
 */
package dk.melrenor.helmut;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private ShadowActivity.PermissionsRequest grant(LaunchActivity activity) {
        // Answers the latest request and returns it, so callers can check what was asked.
        return Jobs.answerPermission(activity, true);
    }

    @Test
    public void grantingEachPermissionInTurnOpensCapture() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();

        assertEquals(Manifest.permission.CAMERA, grant(activity).requestedPermissions[0]);
        // Granting the first request makes the activity ask for the second permission.
        ShadowActivity.PermissionsRequest second = grant(activity);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, second.requestedPermissions[0]);
        // The storage permission is asked for alone.
        assertEquals(1, second.requestedPermissions.length);

        // The storage check runs off the main thread, so the test waits until the activity
        // finishes.
        Jobs.await("the storage check", () -> activity.isFinishing());
        assertEquals(CaptureActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(app.getString(R.string.all_app_requirements_met),
                ((TextView) activity.findViewById(R.id.info)).getText().toString());
    }

    @Test
    public void aDenialShowsItsErrorAndTryAgainAsksAgain() {
        // Storage is not mounted here; the denial happens before any storage check.
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = Jobs.answerPermission(activity, false);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.error_container).getVisibility());
        assertEquals(app.getString(R.string.permission_denied_error_camera),
                ((TextView) activity.findViewById(R.id.error_error)).getText().toString());

        activity.findViewById(R.id.try_again).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.error_container).getVisibility());
        ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        // Try Again must make a new request, not leave the denied one as the latest.
        assertNotSame(request, again);
        assertEquals(Manifest.permission.CAMERA, again.requestedPermissions[0]);
    }

    @Test
    public void aFailedStorageCheckShowsItsError() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With both permissions already granted, no request is made and the activity goes straight
        // to the storage check.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();

        final TextView error = (TextView) activity.findViewById(R.id.error_error);
        // The error text fills in once the check completes; an empty text means it is still
        // running.
        Jobs.await("the storage error", () -> error.getText().length() > 0);
        assertEquals(app.getString(R.string.external_storage_error), error.getText().toString());
        assertTrue(!activity.isFinishing());
    }
}
