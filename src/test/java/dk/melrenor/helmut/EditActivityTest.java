/*
 * Tests EditActivity in Robolectric on a private 40x30 film. start writes the film, opens the
 * editor with the grayscale and film-type extras, and polls until the loading dialog closes.
 * select presses top-bar items, the slider helpers find SeekBars inside the editor's controls, and
 * log() reads helmut.log, where the filter setters record the values they get. save presses Save,
 * waits until the editor finishes, and follows the PictureActivity intent to the public file. The
 * tests cover the bottom panels, the grayscale menu, the slider-to-filter mapping, a new GL
 * context, rotation, the Auto presets and saving.
 */
package dk.melrenor.helmut;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import dk.melrenor.filmimageprocessing.FilmType;
import dk.melrenor.helmut.model.LevelsMode;
import dk.melrenor.helmut.model.LightMode;
import dk.melrenor.helmut.model.RainbowColor;
import dk.melrenor.helmut.model.SaturationMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the editor on a private 40x30 film, as CaptureActivity does, and lets it draw. */
    private EditActivity start(boolean grayscale) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Bitmap film = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // The editor gets only "film.jpg", so the file must be in the app's private Pictures
        // folder.
        FileOutputStream out = new FileOutputStream(new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "film.jpg"));
        film.compress(Bitmap.CompressFormat.JPEG, 90, out);
        // The stream is closed before the activity starts, so the editor reads a complete JPEG.
        out.close();
        Intent intent = new Intent(app, EditActivity.class).putExtra("filename", "film.jpg")
                .putExtra("grayscale", grayscale).putExtra("filmType", FilmType.NEGATIVE);
        EditActivity activity = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        // The latest dialog right after setup is taken as the loading dialog, and it is captured
        // before waiting so that later dialogs cannot replace it.
        final Dialog loading = ShadowDialog.getLatestDialog();
        // Each poll advances 16 ms, about one frame, so render callbacks run. Jobs.await also
        // idles, sleeps 10 ms between polls and fails after 20 seconds.
        Jobs.await("the first frame", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            return !loading.isShowing();
        });
        return activity;
    }

    private void select(EditActivity activity, int menuId) {
        // the top bar's own menu, as inflated from edit_top_bar
        Menu menu = ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
        // onOptionsItemSelected returns true only for items the activity handles, so an unknown id
        // fails here.
        assertTrue(activity.onOptionsItemSelected(menu.findItem(menuId)));
    }

    private SeekBar slider(View control, int id) {
        // Each slider control wraps its SeekBar under the id seekValue, so that id is looked up
        // inside the named control.
        return (SeekBar) control.findViewById(id).findViewById(R.id.seekValue);
    }

    /** A MultiModeControl's slider: its modes and their sliders follow their enums' order. */
    private SeekBar slider(View control, Enum<?> mode, Enum<?> which) {
        ViewGroup modes = (ViewGroup) control.findViewById(R.id.mode_container);
        // mode.ordinal() picks the mode's child and which.ordinal() picks the slider within it, so
        // reordering either enum or the layout children breaks this lookup.
        return (SeekBar) ((ViewGroup) modes.getChildAt(mode.ordinal())).getChildAt(which.ordinal()).findViewById(R.id.seekValue);
    }

    private String log() throws Exception {
        // The log is in the root of the app's external files folder and is read as UTF-8; tests
        // look for the setter lines as substrings.
        return new String(Files.readAllBytes(new File(app.getExternalFilesDir(null), "helmut.log").toPath()), "UTF-8");
    }

    /** Saves through the top bar and follows into the started PictureActivity's file. */
    private File save(EditActivity activity) throws Exception {
        select(activity, R.id.action_save);
        // The editor finishes itself once the export is written, so isFinishing marks the end of
        // the save.
        Jobs.await("the export", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            return activity.isFinishing();
        });
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PictureActivity.class.getName(), next.getComponent().getClassName());
        // The filename extra is resolved against the public album, which is where PictureActivity
        // reads it.
        return Storage.getPublicPathAsFile(next.getStringExtra("filename"));
    }

    @Test
    public void theBottomNavigationShowsOnePanelAtATime() throws Exception {
        EditActivity activity = start(false);
        BottomNavigationView navigation = (BottomNavigationView) activity.findViewById(R.id.edit_bottom_navigation);
        int[] items = {R.id.action_edit_levels, R.id.action_gamma, R.id.action_brightness_contrast, R.id.action_saturation, R.id.action_sharpen};
        // Items and panels are paired by index, so both arrays must keep the same order.
        int[] panels = {R.id.panel_levels, R.id.panel_gamma, R.id.panel_brightness_contrast, R.id.panel_saturation, R.id.panel_unsharp_mask};

        // Panel 0 is the one shown at start and needs no click; the order 0, 3, 1, 4, 2 reaches
        // every panel, never by stepping to the neighbouring item.
        for (int shown : new int[] {0, 3, 1, 4, 2}) {
            if (shown > 0) {
                navigation.findViewById(items[shown]).performClick();
            }
            for (int i = 0; i < panels.length; i++) {
                // A hidden panel must be INVISIBLE, not GONE.
                assertEquals(i == shown ? View.VISIBLE : View.INVISIBLE, activity.findViewById(panels[i]).getVisibility());
            }
        }
    }

    @Test
    public void aGrayscaleFilmHasNoSaturationItem() throws Exception {
        Menu menu = ((BottomNavigationView) start(true).findViewById(R.id.edit_bottom_navigation)).getMenu();
        assertNull(menu.findItem(R.id.action_saturation));
        // Of the five items, the grayscale film keeps four.
        assertEquals(4, menu.size());
    }

    @Test
    public void aSliderChangeReachesItsFilter() throws Exception {
        EditActivity activity = start(false);
        KeyEvent right = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);

        // one key step is 5 of 100: contrast 55 gives 1.10
        slider(activity.findViewById(R.id.brightness_contrast), R.id.contrast).onKeyDown(right.getKeyCode(), right);
        // The log is read without idling the looper, so the setter must log synchronously from the
        // slider's listener.
        assertTrue(log().contains("ContrastFilter#setContrast Value [1.10]"));

        // master saturation 55 gives 1.10
        slider(activity.findViewById(R.id.saturation), RainbowColor.MASTER, SaturationMode.SATURATION).onKeyDown(right.getKeyCode(), right);
        assertTrue(log().contains("SaturationFilter#setSaturation Value [1.10]"));
    }

    @Test
    public void aNewGlContextDrawsTheFiltersThatTheControlsSet() throws Exception {
        EditActivity activity = start(false);
        // the surface leaves the window and comes back, so its GL context is made anew
        View view = activity.findViewById(R.id.editSurfaceView);
        ViewGroup parent = (ViewGroup) view.getParent();
        int index = parent.indexOfChild(view);
        parent.removeView(view);
        // The view goes back at the same index so the layout order stays as it was.
        parent.addView(view, index);
        // The idle lets the surface callbacks for the new context run before the lists are
        // compared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));

        Object renderer = ReflectionHelpers.getField(view, "editRenderer");
        Object runner = ReflectionHelpers.getField(renderer, "editFilterRunner");
        List<?> chain = ReflectionHelpers.getField(renderer, "filters");
        List<?> drawn = ReflectionHelpers.getField(runner, "filters");
        // The runner's filters must equal the renderer's chain, element by element and in the same
        // order. The private fields are read by name, so renaming them breaks this test.
        assertEquals(chain, drawn);
    }

    @Test
    public void rotateTurnsTheSavedPictureAQuarter() throws Exception {
        EditActivity activity = start(false);
        select(activity, R.id.action_rotate);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));

        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the size, without decoding the pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(save(activity).getPath(), options);
        assertEquals(30, options.outWidth);
        // A quarter turn swaps the sides: 40x30 is saved as 30x40.
        assertEquals(40, options.outHeight);
    }

    @Test
    public void autoOffersThePresetsAndAChoiceSetsItsValues() throws Exception {
        EditActivity activity = start(false);
        select(activity, R.id.action_auto);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // Exactly two presets are offered, portrait first and landscape second.
        assertEquals(2, list.getCount());
        assertEquals(app.getString(R.string.portrait), list.getItemAtPosition(0));
        assertEquals(app.getString(R.string.landscape), list.getItemAtPosition(1));
        // Position 1 selects Landscape; the view argument may be null here.
        list.performItemClick(null, 1, 1);

        View contrast = activity.findViewById(R.id.brightness_contrast);
        assertEquals(18, slider(contrast, R.id.brightness).getProgress());
        assertEquals(89, slider(contrast, R.id.contrast).getProgress());
        assertEquals(64, slider(activity.findViewById(R.id.saturation), RainbowColor.GREEN, SaturationMode.SATURATION).getProgress());
        assertEquals(42, slider(activity.findViewById(R.id.levels), LevelsMode.MASTER, LightMode.SHADOWS).getProgress());
        // and the filters got them: brightness 18, contrast 89 and green saturation 64 as mapped
        String log = log();
        // The pairs here fit (value - 50) / 50 for brightness, giving (18 - 50) / 50 = -0.64, and
        // value / 50 for contrast and saturation, giving 89 / 50 = 1.78 and 64 / 50 = 1.28.
        assertTrue(log.contains("BrightnessFilter#setBrightness Value [-0.64]"));
        assertTrue(log.contains("ContrastFilter#setContrast Value [1.78]"));
        assertTrue(log.contains("IndividualColorSaturationFilter#setGreenSaturation Value [1.28]"));
    }

    @Test
    public void saveWritesTheFilteredPictureIntoTheAlbumAndShowsIt() throws Exception {
        File saved = save(start(false));

        // The file must land in the public Pictures/Helmut folder.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Helmut"), saved.getParentFile());
        Bitmap picture = BitmapFactory.decodeFile(saved.getPath());
        assertNotNull(picture);
        assertEquals(40, picture.getWidth());
        assertEquals(30, picture.getHeight());
        // Exactly one MediaStore row whose DATA is the saved path shows that the save registered
        // the file with the media store.
        Cursor row = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, MediaStore.Images.Media.DATA + " = ?", new String[] {saved.getAbsolutePath()}, null);
        assertEquals(1, row.getCount());
        row.close();
    }
}
