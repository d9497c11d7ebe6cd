/*
 * Image editing screen that decodes the file named by the "filename" extra on a background task
 * and hands the bitmap to an EditSurfaceView. It then turns changes from the levels,
 * brightness/contrast, gamma, saturation and unsharp mask controls into scaled calls on the view's
 * EditControls. A bottom navigation bar slides one control panel into view at a time. The top bar
 * offers presets, rotation, export and about; export saves the rendered bitmap to public storage
 * and opens PictureActivity with it. The "grayscale" and "filmType" extras shape both the controls
 * and the surface. editControls is set only once decoding finishes, and one progressDialog field
 * serves both the loading and the export waits.
 */
package dk.melrenor.helmut;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import dk.melrenor.filmimageprocessing.Color;
import dk.melrenor.filmimageprocessing.FilmType;
import dk.melrenor.filmimageprocessing.capture.SourceOrientation;
import dk.melrenor.filmimageprocessing.edit.EditControls;
import dk.melrenor.filmimageprocessing.edit.EditSurfaceView;
import dk.melrenor.filmimageprocessing.edit.OnExportReadyListener;
import dk.melrenor.filmimageprocessing.edit.OnFirstFrameHaveBeenFullyDrawnListener;
import dk.melrenor.helmut.model.ColorBalanceMode;
import dk.melrenor.helmut.model.LevelsMode;
import dk.melrenor.helmut.model.LightMode;
import dk.melrenor.helmut.model.RainbowColor;
import dk.melrenor.helmut.model.SaturationMode;
import dk.melrenor.helmut.preset.Presets;
import dk.melrenor.helmut.preset.SimplePreset;
import dk.melrenor.helmut.ui.controls.ColorBalanceControl;
import dk.melrenor.helmut.ui.controls.ContrastControl;
import dk.melrenor.helmut.ui.controls.GammaControl;
import dk.melrenor.helmut.ui.controls.LevelsControl;
import dk.melrenor.helmut.ui.controls.SaturationControl;
import dk.melrenor.helmut.ui.controls.UnsharpMaskControl;
import dk.melrenor.log.Logger;

import java.util.List;
import java.util.Locale;

public class EditActivity extends BaseHelmutActivity implements LevelsControl.Listener, ColorBalanceControl.Listener, SaturationControl.Listener, UnsharpMaskControl.Listener,
        ContrastControl.Listener, GammaControl.Listener, OnFirstFrameHaveBeenFullyDrawnListener {

    /**
     * Panel currently shown. It is null until the first activatePanel call, which initControls
     * makes for the levels panel.
     */
    private View activePanel;
    private ViewGroup panelLevels;
    private ViewGroup panelBrightnessContrast;
    private ViewGroup panelGamma;
    private ViewGroup panelSaturation;
    private ViewGroup panelUnsharpMask;

    /**
     * Taken from the surface view in initSurfaceView, after the bitmap is decoded. Every slider
     * callback and the rotate and save actions call into it.
     */
    private EditControls editControls;
    private LevelsControl levels;
    private ContrastControl contrast;
    private SaturationControl saturation;
    private UnsharpMaskControl unsharpMask;
    private GammaControl gamma;
    /**
     * A single field reused by both waits: showLoadingDialog replaces it with a new dialog on each
     * call, and hideLoadingDialog dismisses whichever dialog it holds at that moment.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.i("EditActivity#onCreate");
        setContentView(R.layout.edit_activity);

        // Controls are wired first. The surface view and editControls are set up later, in
        // DecodeBitmapTask.onPostExecute, once the file has been decoded off the main thread.
        initControls();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        new DecodeBitmapTask().execute(getIntent().getStringExtra("filename"));
    }

    private void initControls() {
        Logger.i("EditActivity#initControls");

        // The same "grayscale" extra is read again in initSurfaceView and initBottomNavigation. It
        // defaults to false when absent.
        final boolean grayscale = getIntent().getBooleanExtra("grayscale", false);

        panelLevels = findViewById(R.id.panel_levels);
        panelBrightnessContrast = findViewById(R.id.panel_brightness_contrast);
        panelGamma = findViewById(R.id.panel_gamma);
        panelSaturation = findViewById(R.id.panel_saturation);
        panelUnsharpMask = findViewById(R.id.panel_unsharp_mask);

        levels = findViewById(R.id.levels);
        levels.setGrayscale(grayscale);
        // Every channel starts neutral: shadows at 0, highlights at the slider maximum, and
        // midtones at 127, which onLevelsChanged turns into (127*2)/255 ≈ 0.996, close to 1.
        levels.setValue(LevelsMode.MASTER, LightMode.SHADOWS, 0);
        levels.setValue(LevelsMode.MASTER, LightMode.MIDTONES, 127);
        levels.setValue(LevelsMode.MASTER, LightMode.HIGHLIGHTS, LevelsControl.SLIDER_MAX_VALUE);
        levels.setValue(LevelsMode.RED, LightMode.SHADOWS, 0);
        levels.setValue(LevelsMode.RED, LightMode.MIDTONES, 127);
        levels.setValue(LevelsMode.RED, LightMode.HIGHLIGHTS, LevelsControl.SLIDER_MAX_VALUE);
        levels.setValue(LevelsMode.GREEN, LightMode.SHADOWS, 0);
        levels.setValue(LevelsMode.GREEN, LightMode.MIDTONES, 127);
        levels.setValue(LevelsMode.GREEN, LightMode.HIGHLIGHTS, LevelsControl.SLIDER_MAX_VALUE);
        levels.setValue(LevelsMode.BLUE, LightMode.SHADOWS, 0);
        levels.setValue(LevelsMode.BLUE, LightMode.MIDTONES, 127);
        levels.setValue(LevelsMode.BLUE, LightMode.HIGHLIGHTS, LevelsControl.SLIDER_MAX_VALUE);
        // The listener is registered only after the defaults are set. editControls is still null
        // at this stage.
        levels.setListener(this);

        contrast = findViewById(R.id.brightness_contrast);
        // In onContrastChanged, 50/50 maps to brightness 50*2/100 - 1 = 0 and contrast 50*2/100 =
        // 1.0.
        contrast.setValue(50, 50);
        contrast.setListener(this);

        gamma = findViewById(R.id.gamma_highlights_shadows);
        // In onGammaChanged, gamma 66 becomes 3.0 - 66*3/100 = 1.02, and highlights 100 and
        // shadows 0 become 1.0 and 0.0.
        gamma.setValue(66, 100, 0);
        gamma.setListener(this);

        saturation = findViewById(R.id.saturation);
        // Hue 50 maps to 50*360/100 - 180 = 0 degrees and saturation 50 maps to 50*2/100 = 1.0, so
        // each colour starts unchanged.
        saturation.setValue(RainbowColor.MASTER, SaturationMode.HUE, 50);
        saturation.setValue(RainbowColor.MASTER, SaturationMode.SATURATION, 50);
        saturation.setValue(RainbowColor.RED, SaturationMode.HUE, 50);
        saturation.setValue(RainbowColor.RED, SaturationMode.SATURATION, 50);
        saturation.setValue(RainbowColor.GREEN, SaturationMode.HUE, 50);
        saturation.setValue(RainbowColor.GREEN, SaturationMode.SATURATION, 50);
        saturation.setValue(RainbowColor.BLUE, SaturationMode.HUE, 50);
        saturation.setValue(RainbowColor.BLUE, SaturationMode.SATURATION, 50);
        saturation.setListener(this);

        unsharpMask = findViewById(R.id.unsharp_mask);
        unsharpMask.setListener(this);

        initBottomNavigation();

        // Opens the levels panel first. Because activePanel is still null, this call only shows
        // it.
        activatePanel(panelLevels);
    }

    private void initSurfaceView(Bitmap originalSource) {
        EditSurfaceView editSurfaceView = findViewById(R.id.editSurfaceView);

        final boolean grayscale = getIntent().getBooleanExtra("grayscale", false);
        // getSerializableExtra gives null when the extra is missing, and that null is passed on to
        // setFilm.
        final FilmType filmType = (FilmType) getIntent().getSerializableExtra("filmType");

        editSurfaceView.setFilm(this, originalSource, SourceOrientation._0, grayscale, filmType);
        // From here on editControls is non-null, and slider callbacks reach the surface view.
        editControls = editSurfaceView.getEditControls();
        editControls.setBackgroundColor(new Color(33, 33, 33));
    }

    private void initBottomNavigation() {
        BottomNavigationView bottomNavigationView = findViewById(R.id.edit_bottom_navigation);

        final boolean grayscale = getIntent().getBooleanExtra("grayscale", false);
        // In grayscale mode the saturation tab is removed, so panelSaturation can never be
        // activated.
        if (grayscale) {
            bottomNavigationView.getMenu().removeItem(R.id.action_saturation);
        }

        bottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_edit_levels: {
                                Logger.i(String.format(Locale.US, "EditActivity# Bottom navigation levels selected"));
                                activatePanel(panelLevels);
                                break;
                            }
                            case R.id.action_gamma: {
                                Logger.i(String.format(Locale.US, "EditActivity# Bottom navigation gamma selected"));
                                activatePanel(panelGamma);
                                break;
                            }
                            case R.id.action_brightness_contrast: {
                                Logger.i(String.format(Locale.US, "EditActivity# Bottom navigation brightness contrast selected"));
                                activatePanel(panelBrightnessContrast);
                                break;
                            }
                            case R.id.action_saturation: {
                                Logger.i(String.format(Locale.US, "EditActivity# Bottom navigation saturation selected"));
                                activatePanel(panelSaturation);
                                break;
                            }
                            case R.id.action_sharpen: {
                                Logger.i(String.format(Locale.US, "EditActivity# Bottom navigation unsharp mask selected"));
                                activatePanel(panelUnsharpMask);
                                break;
                            }
                        }
                        // Returning true for every item, including ones no case matches, marks the
                        // tapped item as selected in the bar.
                        return true;
                    }
                }
        );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.edit_top_bar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                Logger.i(String.format(Locale.US, "EditActivity# Options item home selected"));
                // Up starts a fresh CaptureActivity and finishes this screen, rather than
                // returning through the back stack.
                startActivity(new Intent(this, CaptureActivity.class));
                finish();
                break;
            case R.id.action_auto:
                Logger.i(String.format(Locale.US, "EditActivity# Options item auto selected"));
                showPresetsDialog();
                break;
            case R.id.action_rotate:
                Logger.i(String.format(Locale.US, "EditActivity# Options item rotate selected"));
                editControls.rotate();
                break;
            case R.id.action_save:
                Logger.i(String.format(Locale.US, "EditActivity# Options item save selected"));
                // Export is asynchronous. When the bitmap is ready, the listener saves it
                // publicly, opens PictureActivity with the saved filename, dismisses the dialog
                // and finishes this screen.
                editControls.export(new OnExportReadyListener() {
                    @Override
                    public void onExportReady(Bitmap bitmap) {

                        String filename = Storage.savePublicFile(EditActivity.this, bitmap);
                        Intent intent = new Intent(EditActivity.this, PictureActivity.class);
                        intent.putExtra("filename", filename);
                        startActivity(intent);
                        hideLoadingDialog();
                        finish();
                    }
                });
                // Shown right after the export request, the dialog stays up until onExportReady
                // hides it.
                showLoadingDialog();
                break;
            case R.id.action_about:
                Logger.i(String.format(Locale.US, "EditActivity# Options item about selected"));
                startActivity(new Intent(this, AboutActivity.class));
                break;
            default:
                Logger.i(String.format(Locale.US, "EditActivity# Options item default action selected. Should not happen."));
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Shows one panel at a time. The first call only shows the given panel. A different panel
     * hides the current one and shows the new one. Picking the current panel again leaves it as it
     * is. Panels are compared by view id.
     */
    private void activatePanel(View panel) {
        if (activePanel == null) {
            togglePanel(panel);
        } else if (panel.getId() != activePanel.getId()) {
            togglePanel(activePanel);
            togglePanel(panel);
        }
        activePanel = panel;
    }

    private void togglePanel(final View panel) {
        // Flips visibility with a slide animation. Hiding uses INVISIBLE rather than GONE, so the
        // panel keeps its layout space.
        if (panel.getVisibility() != View.VISIBLE) {
            Animation bottomUp = AnimationUtils.loadAnimation(this, R.anim.bottom_up);
            panel.startAnimation(bottomUp);
            panel.setVisibility(View.VISIBLE);
        } else {
            Animation bottomDown = AnimationUtils.loadAnimation(this, R.anim.bottom_down);
            panel.startAnimation(bottomDown);
            panel.setVisibility(View.INVISIBLE);
        }
    }

    private void showPresetsDialog() {
        Logger.i(String.format(Locale.US, "EditActivity#showPresetsDialog"));

        // Presets are built over the live control views. The names array keeps their list order,
        // so the tapped index picks the matching preset.
        final List<SimplePreset> presets = Presets.getPresets(levels, contrast, null, saturation, unsharpMask, gamma);
        String[] names = new String[presets.size()];
        for (int i = 0; i < presets.size(); i++) {
            names[i] = presets.get(i).getName();
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.choose_preset)
                .setSingleChoiceItems(names, -1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        presets.get(which).apply();
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    @Override
    public void onLevelsChanged(LevelsMode levelsMode, LightMode lightMode, int value) {
        // Shadows and highlights pass the value unchanged, while midtones are scaled by 2/255: 0
        // gives 0, 127 gives about 0.996 and 255 gives 2.0. Any combination not listed here is
        // ignored.
        if (levelsMode == LevelsMode.MASTER && lightMode == LightMode.SHADOWS) {
            editControls.setLevelsMinimum(value);
        } else if (levelsMode == LevelsMode.MASTER && lightMode == LightMode.MIDTONES) {
            editControls.setLevelsMiddle((value * 2) / 255f);
        } else  if (levelsMode == LevelsMode.MASTER && lightMode == LightMode.HIGHLIGHTS) {
            editControls.setLevelsMaximum(value);
        } else  if (levelsMode == LevelsMode.RED && lightMode == LightMode.SHADOWS) {
            editControls.setRedLevelsMinimum(value);
        } else  if (levelsMode == LevelsMode.RED && lightMode == LightMode.MIDTONES) {
            editControls.setRedLevelsMiddle((value * 2) / 255f);
        } else if (levelsMode == LevelsMode.RED && lightMode == LightMode.HIGHLIGHTS) {
            editControls.setRedLevelsMaximum(value);
        } else if (levelsMode == LevelsMode.GREEN && lightMode == LightMode.SHADOWS) {
            editControls.setGreenLevelsMinimum(value);
        } else if (levelsMode == LevelsMode.GREEN && lightMode == LightMode.MIDTONES) {
            editControls.setGreenLevelsMiddle((value * 2) / 255f);
        } else if (levelsMode == LevelsMode.GREEN && lightMode == LightMode.HIGHLIGHTS) {
            editControls.setGreenLevelsMaximum(value);
        } else if (levelsMode == LevelsMode.BLUE && lightMode == LightMode.SHADOWS) {
            editControls.setBlueLevelsMinimum(value);
        } else if (levelsMode == LevelsMode.BLUE && lightMode == LightMode.MIDTONES) {
            editControls.setBlueLevelsMiddle((value * 2) / 255f);
        } else if (levelsMode == LevelsMode.BLUE && lightMode == LightMode.HIGHLIGHTS) {
            editControls.setBlueLevelsMaximum(value);
        }
    }

    @Override
    public void onColorBalanceChanged(LightMode lightMode, ColorBalanceMode colorBalanceMode, int value) {

    }

    @Override
    public void onSaturationChanged(RainbowColor color, SaturationMode saturationMode, int value) {
        if (color == RainbowColor.MASTER && saturationMode == SaturationMode.HUE) {
            // Hue maps to (int)(value*3.6) - 180, and the cast truncates before the subtraction: 0
            // gives -180, 33 gives 118 - 180 = -62, 50 gives 0 and 100 gives 180. Saturation maps
            // to value*2/100, so 0 gives 0 and 100 gives 2.0.
            editControls.setHue((int) (value * 360f / 100f) - 180);
        } else if (color == RainbowColor.MASTER && saturationMode == SaturationMode.SATURATION) {
            editControls.setSaturation(value * 2f / 100f);
        } else if (color == RainbowColor.RED && saturationMode == SaturationMode.HUE) {
            editControls.setRedHue((int) (value * 360f / 100f) - 180);
        } else if (color == RainbowColor.RED && saturationMode == SaturationMode.SATURATION) {
            editControls.setRedSaturation(value * 2f / 100f);
        } else if (color == RainbowColor.GREEN && saturationMode == SaturationMode.HUE) {
            editControls.setGreenHue((int) (value * 360f / 100f) - 180);
        } else if (color == RainbowColor.GREEN && saturationMode == SaturationMode.SATURATION) {
            editControls.setGreenSaturation(value * 2f / 100f);
        } else if (color == RainbowColor.BLUE && saturationMode == SaturationMode.HUE) {
            editControls.setBlueHue((int) (value * 360f / 100f) - 180);
        } else if (color == RainbowColor.BLUE && saturationMode == SaturationMode.SATURATION) {
            editControls.setBlueSaturation(value * 2f / 100f);
        }
    }

    @Override
    public void onUnsharpMaskChanged(int blurRadius, int intensity) {
        editControls.setUnsharpMaskBlurRadius(blurRadius);
        // Intensity 0 gives 1.0, 10 gives 1.5, 20 gives 2.0.
        editControls.setUnsharpMaskIntensity(1.0f + intensity / 20.0f);
    }

    @Override
    public void onContrastChanged(int brightness, int contrast) {
        // Brightness 0, 50 and 100 give -1, 0 and 1. Contrast 0 gives 0 and 100 gives 2.0.
        editControls.setBrightness(brightness * 2f / 100f - 1f);
        editControls.setContrast(contrast * 2f / 100f);
    }

    @Override
    public void onGammaChanged(int gamma, int highlights, int shadows) {
        // Gamma runs inverted: 0 gives 3.0 and 100 gives 0.0. Highlights and shadows are divided
        // by 100, so 100 becomes 1.0.
        editControls.setGamma(3.0f - gamma * 3f / 100f);
        editControls.setHighlightsShadows(highlights / 100f, shadows / 100f);
    }

    private void showLoadingDialog() {
        // With setCancelable(false) the user can't close the dialog, so only hideLoadingDialog
        // closes it.
        progressDialog = new ProgressDialog(this, R.style.HelmutProgressDialogTheme);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
    }

    private void hideLoadingDialog() {
        // Dismisses whatever dialog the field holds, so it relies on showLoadingDialog having run
        // first.
        progressDialog.dismiss();
    }


    @Override
    public void onFirstFrameHasBeenFullyDrawn() {
        // Closes the dialog opened in DecodeBitmapTask.onPreExecute, so the loading message stays
        // until the image is first fully drawn, not merely decoded.
        hideLoadingDialog();
    }

    /**
     * Decodes the file named by the first argument on a worker thread and hands the bitmap to
     * initSurfaceView back on the main thread.
     */
    private class DecodeBitmapTask extends AsyncTask<String, String, Bitmap> {

        @Override
        protected void onPreExecute() {
            showLoadingDialog();
        }

        @Override
        protected Bitmap doInBackground(String... path) {
            Logger.i(String.format(Locale.US, "EditActivity#DecodeBitmapTask#doInBackground"));
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inScaled false the decoded bitmap keeps the file's pixel dimensions instead of
            // being scaled for screen density.
            options.inScaled = false;
            Bitmap image = null;
            String filename = path[0];
            Logger.i(String.format(Locale.US, "EditActivity#DecodeBitmapTask#doInBackground Filename [%s]", filename));
            // A null filename skips decoding and leaves image null, and decodeFile also returns
            // null when the file can't be decoded. In either case onPostExecute passes the null on
            // to initSurfaceView.
            if (filename != null) {
                String filepath = Storage.getPrivatePath(EditActivity.this, filename);
                image = BitmapFactory.decodeFile(filepath, options);
            }
            return image;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Runs on the main thread, so the surface view is configured there.
            initSurfaceView(bitmap);
        }

    }


}
