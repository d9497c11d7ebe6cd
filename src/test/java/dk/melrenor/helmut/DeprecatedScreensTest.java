/*
 * Checks the two capture screens in Robolectric. The first test runs PreviewActivity through its
 * camera permission, picks the 6x6 crop and presses "Take Picture", then follows the started
 * FilmActivity intent to the saved file. The second writes a private 40x30 film, opens
 * FilmActivity on it, exports it into the ImageView and saves it into the album. Both rely on
 * mountStorage running first and on frames() to let posted main-looper work run between steps.
 */
package dk.melrenor.helmut;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import dk.melrenor.filmimageprocessing.capture.CropMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeprecatedScreensTest {
    @Before
    public void mountStorage() {
        // Every test begins with external storage reported as mounted, so the screens' storage
        // calls see a usable volume.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static void frames() {
        // Advances the shadow main looper by 50 ms, running everything posted to it that falls due
        // in that window, delayed posts included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static Bitmap decode(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // The path is the assertion message, so a failed decode names the file that could not be
        // read.
        assertNotNull(path, bitmap);
        return bitmap;
    }

    @Test
    public void takePictureSavesTheSceneCroppedToTheSelectedModeAndOpensFilm() {
        PreviewActivity activity = Robolectric.buildActivity(PreviewActivity.class).setup().get();
        frames();
        // the camera waits for its permission, then starts
        assertNull(ReflectionHelpers.getField(activity, "camera"));
        // The grant goes through the activity's own permission-result dispatch, and the following
        // frames() lets the camera start.
        Jobs.answerPermission(activity, true);
        frames();
        // The chosen crop mode travels on to FilmActivity; it is checked as CropMode._66 in the
        // started intent.
        activity.findViewById(R.id._66_radio_button).performClick();

        // The button is found by its label among the film button's siblings, and every Button
        // there with that text is clicked.
        ViewGroup layout = (ViewGroup) activity.findViewById(R.id.film_button).getParent();
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof Button && "Take Picture".equals(((Button) child).getText().toString())) {
                child.performClick();
            }
        }

        Intent film = shadowOf(activity).getNextStartedActivity();
        assertEquals(FilmActivity.class.getName(), film.getComponent().getClassName());
        assertEquals(CropMode._66, film.getSerializableExtra("cropmode"));
        // the 400x300 scene, 6x6 fits 85% of its height
        Bitmap saved = decode(Storage.getPrivatePath(activity, film.getStringExtra("filename")));
        // 300 × 0.85 = 255 for the height, and the square crop makes the width equal to it.
        assertEquals(255, saved.getWidth());
        assertEquals(255, saved.getHeight());
    }

    @Test
    public void filmDrawsExportsIntoItsImageViewAndSavesIntoTheAlbum() throws Exception {
        // FilmActivity is given only the file name, so the film must sit in the app's private
        // Pictures folder under that name.
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        try (FileOutputStream out = new FileOutputStream(new File(dir, "film.jpg"))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FilmActivity.class)
                .putExtra("filename", "film.jpg").putExtra("cropmode", CropMode._35);
        FilmActivity activity = Robolectric.buildActivity(FilmActivity.class, intent).setup().get();
        frames();

        activity.findViewById(R.id.exportButton).performClick();
        frames();
        ImageView exported = (ImageView) activity.findViewById(R.id.exportImageView);
        assertEquals(View.VISIBLE, exported.getVisibility());
        Bitmap bitmap = ((BitmapDrawable) exported.getDrawable()).getBitmap();
        // The exported bitmap must keep the film's 40x30 size in 35 mode.
        assertEquals(40, bitmap.getWidth());
        assertEquals(30, bitmap.getHeight());

        activity.findViewById(R.id.saveButton).performClick();
        frames();
        File[] album = Storage.getHelmutPathInGallery().listFiles();
        // Exactly one file may be in the album; this holds only because each test starts from new
        // storage.
        assertEquals(1, album.length);
        assertEquals(40, decode(album[0].getPath()).getWidth());
        // The working indicator must be hidden again once the save has run.
        assertEquals(View.GONE, activity.findViewById(R.id.workingTextView).getVisibility());
    }
}
