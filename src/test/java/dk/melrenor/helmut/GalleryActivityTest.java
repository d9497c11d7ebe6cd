/*
 * Tests GalleryActivity's grid over the shared album. scan writes a 16x16 JPEG into the album,
 * sets its modification time and has the media scanner index it, so that the activity's look-up
 * finds it. The first test checks newest-first order and that tapping a tile starts an ACTION_VIEW
 * for that file's provider URI. The second holds the look-up back, recreates the activity, checks
 * that no loading dialog is left showing, then runs the look-up and expects the recreated grid to
 * fill.
 */
package dk.melrenor.helmut;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Writes a picture into the album with the given age and has it scanned. */
    private File scan(String name, long modified) throws Exception {
        File file = new File(Storage.getHelmutPathInGallery(), name);
        // The album folder does not exist on new storage, so it is created first.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The modification time decides the order; "older" is set 3 600 000 ms, one hour, before
        // "newer".
        file.setLastModified(modified);
        MediaScannerConnection.scanFile(app, new String[] {file.getAbsolutePath()}, null, null);
        return file;
    }

    private static boolean loaded(RecyclerView grid, int position) {
        // A tile counts as loaded once its ImageView holds a BitmapDrawable.
        return ((ImageView) grid.getChildAt(position).findViewById(R.id.grid_image)).getDrawable() instanceof BitmapDrawable;
    }

    @Test
    public void showsThePicturesNewestFirstAndATapAsksAViewerForThatOne() throws Exception {
        // The album must sit where FileProvider's external path points, with its cache cleared,
        // for the provider URIs to resolve.
        Jobs.mountStorageWithSharedAlbum();
        long now = System.currentTimeMillis();
        File older = scan("older.jpg", now - 3600000);
        File newer = scan("newer.jpg", now);

        final GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        final RecyclerView grid = (RecyclerView) activity.findViewById(R.id.picturesRecyclerView);
        Jobs.await("the tiles", () -> grid.getChildCount() == 2 && loaded(grid, 0) && loaded(grid, 1));

        // Newest first: grid child 0 must be the file scanned with the current time.
        File[] expected = {newer, older};
        for (int i = 0; i < expected.length; i++) {
            grid.getChildAt(i).findViewById(R.id.grid_image).performClick();
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            // The URI is built from the provider authority, the "album" path and the file name.
            assertEquals(Uri.parse("content://dk.melrenor.helmut.provider/album/" + expected[i].getName()), view.getData());
        }
    }

    @Test
    public void turningTheScreenWhileThePicturesAreLookedUpLeavesNoDialogBehind() throws Exception {
        Jobs.mountStorageWithSharedAlbum();
        scan("picture.jpg", System.currentTimeMillis());
        // the look-up stays unfinished until the screen has turned
        List<Runnable> lookUps = new ArrayList<>();
        // AsyncTask work is collected into the list instead of being run, so the look-up stays
        // unfinished.
        ShadowPausedAsyncTask.overrideExecutor(lookUps::add);
        ActivityController<GalleryActivity> controller = Robolectric.buildActivity(GalleryActivity.class).setup();
        // The dialog is read from the first activity's private field before that activity is
        // recreated.
        Dialog loading = ReflectionHelpers.getField(controller.get(), "progressDialog");
        controller.recreate();
        // After recreation, the first activity's dialog must not still be showing.
        assertFalse(loading.isShowing());

        // The default executor comes back first, then the collected look-ups run by hand;
        // controller.get() now returns the recreated activity, whose grid must show the result.
        ShadowPausedAsyncTask.overrideExecutor(null);
        for (Runnable lookUp : lookUps) {
            lookUp.run();
        }
        final RecyclerView grid = (RecyclerView) controller.get().findViewById(R.id.picturesRecyclerView);
        Jobs.await("the tile", () -> grid.getChildCount() == 1 && loaded(grid, 0));
    }
}
