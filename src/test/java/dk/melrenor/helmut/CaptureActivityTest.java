/*
 * Drives CaptureActivity under Robolectric through its settings spinners, its capture button, and
 * a gallery pick with its cropper, and checks what reaches the guideline, the saved file and
 * EditActivity. Effects inside the preview's filters are checked through the app's file log, where
 * logWhile keeps only the lines written during one action. The two capture tests set the
 * helmut.camera.scene system property to a file before start() and put the old value back in
 * finally. Most pictures are a 300x200 JPEG, half red and half blue, so where the red half ends up
 * shows the turn and the crop. A text file named .jpg is used to test failed saves and picks.
 */
package dk.melrenor.helmut;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jaredrummler.materialspinner.MaterialSpinner;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import dk.melrenor.filmimageprocessing.FilmType;
import dk.melrenor.filmimageprocessing.Size;
import dk.melrenor.filmimageprocessing.capture.ColorMode;
import dk.melrenor.filmimageprocessing.capture.CropMode;
import dk.melrenor.filmimageprocessing.capture.CropSize;
import dk.melrenor.filmimageprocessing.capture.SourceOrientation;
import dk.melrenor.filmimageprocessing.filters.Filter;
import dk.melrenor.filmimageprocessing.runners.CaptureFilterRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {
    /**
     * Robolectric's application. Its cache directory holds the test pictures and its external
     * files directory holds the app's log.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * logWhile reads this file whole, so an action that leaves it absent makes logWhile throw.
     */
    private final File logFile = new File(app.getExternalFilesDir(null), "helmut.log");

    /** Starts the screen; the preview's renderer then creates its surface and starts the camera. */
    private static CaptureActivity start() {
        // setup() runs create, start, post-create, resume and visible, so the views exist and the
        // activity is in the foreground.
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        // Advancing the paused main looper by 50 ms runs only the tasks due by then. Later ones
        // wait for the next idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return activity;
    }

    /** Opens the spinner and taps item index's row; the open list leaves out the selected item. */
    private static void choose(Activity activity, int spinnerId, int index) {
        MaterialSpinner spinner = (MaterialSpinner) activity.findViewById(spinnerId);
        spinner.expand();
        // The open list leaves out the selected item, so rows above it keep their index and rows
        // below it move up one. Example: with index 1 selected, index 3 is row 2 and index 0 stays
        // row 0. Asking for the selected index itself would tap the next item.
        int row = index > spinner.getSelectedIndex() ? index - 1 : index;
        // A null view is enough here, since the list's click listener gets the position and the
        // id, both set to the row.
        spinner.getListView().performItemClick(null, row, row);
    }

    /** What the app logs while action runs. */
    private String logWhile(Runnable action) throws Exception {
        // length() gives 0 when the file does not exist yet, and then the whole log counts as new.
        long offset = logFile.length();
        action.run();
        byte[] log = Files.readAllBytes(logFile.toPath());
        // Decoding starts at the old length in bytes, so only what the action appended is
        // returned.
        return new String(log, (int) offset, log.length - (int) offset, StandardCharsets.UTF_8);
    }

    /** A 300x200 JPEG, left half red, right half blue. */
    private File jpeg(String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        // Blue fills the whole bitmap first. The clip then limits the red fill to the 150 left
        // columns.
        bitmap.eraseColor(Color.BLUE);
        Canvas canvas = new Canvas(bitmap);
        canvas.clipRect(0, 0, 150, 200);
        canvas.drawColor(Color.RED);
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 95 shifts colours slightly, which is why red() tests thresholds
            // rather than exact values.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    private static boolean red(Bitmap bitmap, int x, int y) {
        // A pixel counts as red when its red channel is above 200 and its blue is below 60. This
        // leaves room for JPEG error and still tells the two halves apart. Green is not checked.
        return Color.red(bitmap.getPixel(x, y)) > 200 && Color.blue(bitmap.getPixel(x, y)) < 60;
    }

    /** Picks "Black & White" in the speed dial and uri in the picker; returns the cropper's intent. */
    private static Intent pickBlackAndWhite(CaptureActivity activity, Uri uri) {
        View fab = activity.findViewById(R.id.fab);
        fab.performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.captureButton).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pick_from_gallery_label).getVisibility());
        ViewGroup parent = (ViewGroup) fab.getParent();
        // The speed dial's menu is the last child of the button's parent, and its child 1 is the
        // entry whose first child is the label checked next, so a change to the dial's layout
        // breaks this lookup.
        ViewGroup item = (ViewGroup) ((ViewGroup) parent.getChildAt(parent.getChildCount() - 1)).getChildAt(1);
        assertEquals("Black & White", ((TextView) item.getChildAt(0)).getText().toString());
        item.performClick();

        // The entry starts a chooser. The test checks the GET_CONTENT intent wrapped in it, then
        // answers the chooser as if the uri had been picked.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        // Delivering the pick makes the activity start the cropper, which is the intent returned.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The picture of the EditActivity started for a Black & White negative. */
    private static Bitmap editedBlackAndWhite(CaptureActivity activity) {
        // getNextStartedActivity takes starts off a queue in order, so the EditActivity start must
        // be the first one not yet taken.
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getBooleanExtra("grayscale", false));
        assertEquals(FilmType.NEGATIVE, edit.getSerializableExtra("filmType"));
        // The filename extra is resolved under the app's private storage, and decoding that file
        // gives the saved picture.
        return BitmapFactory.decodeFile(Storage.getPrivatePath(activity, edit.getStringExtra("filename")));
    }

    @Test
    public void settingsReachTheGuidelineThePreviewFiltersAndTheGammaLabel() throws Exception {
        CaptureActivity activity = start();

        choose(activity, R.id.film_size, CropMode._66.ordinal());
        // The crop is measured on the picture size the activity last knew, read from its private
        // field.
        Size picture = ReflectionHelpers.getField(activity, "lastKnownPictureSize");
        CropSize expected = CropMode._66.getCropSize(picture.getWidth(), picture.getHeight());
        // the clear window in the dark overlay, through its middle
        View guideline = ((ViewGroup) activity.findViewById(R.id.preview_container)).getChildAt(1);
        // Drawing the overlay into a bitmap of its own size gives one bitmap pixel per view pixel.
        Bitmap drawn = Bitmap.createBitmap(guideline.getWidth(), guideline.getHeight(), Bitmap.Config.ARGB_8888);
        guideline.draw(new Canvas(drawn));
        int clearWidth = 0, clearHeight = 0;
        for (int x = 0; x < drawn.getWidth(); x++) {
            // Only fully transparent pixels, value 0, count as clear, so the counts give the
            // window's width along the middle row and its height along the middle column. They
            // match the crop only when the guideline is drawn at the picture's pixel size.
            clearWidth += drawn.getPixel(x, drawn.getHeight() / 2) == 0 ? 1 : 0;
        }
        for (int y = 0; y < drawn.getHeight(); y++) {
            clearHeight += drawn.getPixel(drawn.getWidth() / 2, y) == 0 ? 1 : 0;
        }
        assertEquals(expected.getWidth(), clearWidth);
        assertEquals(expected.getHeight(), clearHeight);

        String log = logWhile(() -> choose(activity, R.id.film_color, ColorMode.BW.ordinal()));
        // The log is the assertion message, so a failure shows which filter changes were logged.
        assertTrue(log, log.contains("ToggleFilter#turnOn [GrayscaleFilter]"));
        assertTrue(log, log.contains("ToggleFilter#turnOn [ColorInvertFilter]"));
        // Switching from BW to E6 must turn the inversion off again.
        log = logWhile(() -> choose(activity, R.id.film_color, ColorMode.E6.ordinal()));
        assertTrue(log, log.contains("ToggleFilter#turnOff [ColorInvertFilter]"));

        ((SeekBar) activity.findViewById(R.id.luminance_weighting_coefficient)).setProgress(100);
        // setProgress on the line above calls the bar's listener even though no user moved it. At
        // progress 100 the label must read 4.0.
        assertEquals("Gamma: 4.0", ((TextView) activity.findViewById(R.id.gamma)).getText().toString());
    }

    @Test
    public void aPictureIsSavedUprightCroppedAndOpensInEdit() throws Exception {
        File scene = jpeg("scene.jpg");
        ExifInterface exif = new ExifInterface(scene.getPath());
        // ROTATE_90 asks for a quarter turn clockwise, which moves the red left half to the top.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        String before = System.getProperty("helmut.camera.scene");
        System.setProperty("helmut.camera.scene", scene.getPath());
        try {
            CaptureActivity activity = start();
            choose(activity, R.id.film_color, ColorMode.BW.ordinal());
            // In BW mode the saved picture opens in EditActivity as a grayscale negative, and
            // editedBlackAndWhite checks for that.
            activity.findViewById(R.id.captureButton).performClick();

            // turned to 200x300, the red half on top, then cut to 35mm: 140x93 from the middle
            Bitmap saved = editedBlackAndWhite(activity);
            // 35mm takes 70% of a portrait width at 3:2, so 200 wide gives 140, and 140 * 2 / 3 =
            // 93.3 gives 93. The crop starts about (300 - 93) / 2 = 103 rows down.
            assertEquals(140, saved.getWidth());
            assertEquals(93, saved.getHeight());
            // Rows 0..149 of the turned picture are red, so crop rows up to about 46 are red and
            // the rest blue. That makes y 5 red and y 88 not red.
            assertTrue(red(saved, 70, 5));
            assertFalse(red(saved, 70, 88));
        } finally {
            System.setProperty("helmut.camera.scene", before);
        }
    }

    @Test
    public void aPictureThatCannotBeSavedLeavesTheScreenReadyForAnother() throws Exception {
        File notes = new File(app.getCacheDir(), "notes.jpg");
        // Text bytes under a .jpg name give the capture nothing it can save as a picture.
        Files.write(notes.toPath(), "no picture".getBytes(StandardCharsets.UTF_8));
        String before = System.getProperty("helmut.camera.scene");
        System.setProperty("helmut.camera.scene", notes.getPath());
        try {
            CaptureActivity activity = start();
            View capture = activity.findViewById(R.id.captureButton);
            capture.performClick();

            assertNull(shadowOf(activity).getNextStartedActivity());
            TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            assertEquals("Cannot save the image", message.getText().toString());
            // pd is the activity's progress dialog. It must be dismissed and the button enabled
            // again, so the user can try another capture.
            assertFalse(((Dialog) ReflectionHelpers.getField(activity, "pd")).isShowing());
            assertTrue(capture.isEnabled());
        } finally {
            System.setProperty("helmut.camera.scene", before);
        }
    }

    @Test
    public void aNewScreenSizeKeepsTheCropOfATurnedPreview() throws Exception {
        // The runner is built directly, with 640 and 480, no filters, and a 480x640 screen, before
        // the crop and the turn are set.
        CaptureFilterRunner runner = new CaptureFilterRunner(app, 640, 480, new ArrayList<Filter>());
        runner.init();
        runner.updateScreenSize(480, 640);
        runner.setCropMode(CropMode._35);
        runner.setSourceOrientation(SourceOrientation._90);

        // 600x450 of preview, the 35mm crop measured on it turned, as setCropMode does
        String log = logWhile(() -> runner.updateScreenSize(600, 800));
        // The expected line is built with CropSize.toString, so it matches only if the runner logs
        // the same sizes and offsets in the same format.
        String expected = "HistogramEqualizer#updateViewSize Size [600 x 450] [" + CropMode._35.getCropSize(450, 600).getRotated() + "]";
        assertTrue(log, log.contains(expected));
    }

    @Test
    public void aGalleryPickIsCroppedTurnedAndOpensInEdit() throws Exception {
        CaptureActivity activity = start();
        Intent cropping = pickBlackAndWhite(activity, Uri.fromFile(jpeg("picked.jpg")));
        // The cropper runs as its own Robolectric activity from the intent the pick produced, and
        // its result is handed back by hand.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, cropping).setup().get();
        assertEquals("Black & White", cropper.getTitle().toString());
        // The first child of the content view is the cropper's layout, and its child 1 is the
        // button whose text is Crop.
        ViewGroup layout = (ViewGroup) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0);
        TextView button = (TextView) layout.getChildAt(1);
        assertEquals("Crop", button.getText().toString());
        button.performClick();
        // The cropper's result code and intent go back under the same intent, so the capture
        // activity's result handling sees the crop.
        shadowOf(activity).receiveResult(cropping, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        // -90 turns to the left: the red left half ends at the bottom
        Bitmap copy = editedBlackAndWhite(activity);
        // The copy is the full 300x200 JPEG turned to 200x300, so nothing was cut from it.
        assertEquals(200, copy.getWidth());
        assertEquals(300, copy.getHeight());
        assertTrue(red(copy, 100, 290));
        assertFalse(red(copy, 100, 10));
    }

    @Test
    public void aPickThatIsNoPictureStartsNoEditAndLeavesTheScreenUsable() throws Exception {
        CaptureActivity activity = start();
        File notes = new File(app.getCacheDir(), "notes.jpg");
        Files.write(notes.toPath(), "no picture".getBytes(StandardCharsets.UTF_8));
        Intent cropping = pickBlackAndWhite(activity, Uri.fromFile(notes));
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, cropping).setup().get();
        // The cropper cannot load the text, so it finishes with its error code during setup,
        // before any button is tapped.
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, shadowOf(cropper).getResultCode());
        shadowOf(activity).receiveResult(cropping, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        assertNull(shadowOf(activity).getNextStartedActivity());
        View capture = activity.findViewById(R.id.captureButton);
        // isShown also needs the speed dial closed again, since opening it hid the capture button,
        // and the activity must stay open.
        assertTrue(capture.isShown() && capture.isEnabled() && !activity.isFinishing());
    }
}
