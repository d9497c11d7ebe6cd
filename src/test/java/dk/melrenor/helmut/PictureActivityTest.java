/*
 * Tests PictureActivity on a picture saved into the shared album through Storage.savePublicFile.
 * One test checks the info dialog text, the share chooser, the top-bar menu and the delete dialog
 * in turn. started and select read the next started intent from the shadow. Each read takes that
 * intent off the queue, so the checks must follow the order in which the actions started
 * activities.
 */
package dk.melrenor.helmut;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PictureActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private String started(PictureActivity activity) {
        // getNextStartedActivity removes the intent it returns, so each call sees the next
        // activity started.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private String select(PictureActivity activity, int menuId) {
        Menu menu = ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
        // The action is asserted as handled before the started activity is read.
        assertTrue(activity.onOptionsItemSelected(menu.findItem(menuId)));
        return started(activity);
    }

    @Test
    public void infoShareDeleteAndTheMenuActOnTheSavedPicture() throws Exception {
        Jobs.mountStorageWithSharedAlbum();
        String filename = Storage.savePublicFile(app, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        File file = Storage.getPublicPathAsFile(filename);
        final PictureActivity activity = Robolectric.buildActivity(PictureActivity.class,
                new Intent(app, PictureActivity.class).putExtra("filename", filename)).setup().get();
        final ImageView picture = (ImageView) activity.findViewById(R.id.picture);
        // The picture loads asynchronously; a null drawable means it is not shown yet.
        Jobs.await("the picture", () -> picture.getDrawable() != null);

        activity.findViewById(R.id.info).performClick();
        TextView info = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // A blank 40x30 JPEG is small enough to show as 0.0 MB.
        assertEquals("Album: Helmut\nFile name: " + filename + "\nSize: 0.0 MB\nResolution: 40x30", info.getText().toString());

        activity.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared stream is the provider URI for the file in the album, not a file path.
        assertEquals(Uri.parse("content://dk.melrenor.helmut.provider/album/" + filename), send.getParcelableExtra(Intent.EXTRA_STREAM));

        assertEquals(AboutActivity.class.getName(), select(activity, R.id.action_about));
        assertEquals(GalleryActivity.class.getName(), select(activity, R.id.action_all_scans));

        activity.findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(file.exists());
        activity.findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The delete runs asynchronously and finishes the activity once done.
        Jobs.await("the delete", () -> activity.isFinishing());
        assertFalse(file.exists());
        // After a delete, the activity returns to capture.
        assertEquals(CaptureActivity.class.getName(), started(activity));
    }
}
