/*
 * Builds a screen for adjusting one decoded film image. onCreate reads a file name and a grayscale
 * flag from the launching intent, decodes the file, hands the bitmap to the surface view, and then
 * wires every seek bar, check box and button to the EditControls object that view returns. Each
 * seek bar reports progress 0 to 100, which the static range helper maps linearly onto the span a
 * given setter takes before the value is passed on. Export and save both ask editControls for a
 * bitmap through a callback: export shows it in an overlay image, and save writes it through
 * Storage while a working label is visible.
 */
package dk.melrenor.helmut;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import dk.melrenor.filmimageprocessing.Color;
import dk.melrenor.filmimageprocessing.FilmType;
import dk.melrenor.filmimageprocessing.capture.CropMode;
import dk.melrenor.filmimageprocessing.capture.SourceOrientation;
import dk.melrenor.filmimageprocessing.edit.EditControls;
import dk.melrenor.filmimageprocessing.edit.EditSurfaceView;
import dk.melrenor.filmimageprocessing.edit.OnExportReadyListener;
import dk.melrenor.filmimageprocessing.edit.OnFirstFrameHaveBeenFullyDrawnListener;
import dk.melrenor.log.Logger;

/**
 * Activity hosting the film edit surface and its adjustment controls; it implements the
 * first-frame listener interface with an empty callback.
 */
@Deprecated
public class FilmActivity extends AppCompatActivity implements OnFirstFrameHaveBeenFullyDrawnListener {

    /**
     * Fetched from the edit surface view in onCreate and shared by every listener below. Each
     * listener reads this field when it fires, so it must be set before any user input arrives,
     * which the assignment near the top of onCreate ensures.
     */
    private EditControls editControls;
    private static final String TAG = "FilmActivity";
    /**
     * Label shown while a save is in progress. It is looked up only at the end of onCreate; this
     * works because the save click listener reads the field on click, after onCreate has returned.
     */
    private TextView workingTextView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.i("FilmActivity#onCreate");

        // The layout must be set before any findViewById call below, or every lookup returns null.
        setContentView(R.layout.film_activity);

        // Asks for storage permission and returns at once; the user's answer arrives later, so the
        // decode below runs whether or not access has been granted yet.
        verifyStoragePermissions(this);

        EditSurfaceView editSurfaceView = findViewById(R.id.filmSurfaceView);
        // With inScaled off, BitmapFactory keeps the decoded pixel size instead of rescaling it
        // for screen density, so the edit surface receives the file's own dimensions.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;

        // Without a filename extra no film is given to the surface view, but the controls are
        // still fetched and wired below.
        String filename = getIntent().getStringExtra("filename");
        if (filename != null) {
            CropMode cropMode = (CropMode) getIntent().getSerializableExtra("cropmode");
            // The bare file name from the intent is turned into a path by Storage.getPrivatePath
            // before decoding.
            String filepath = Storage.getPrivatePath(this, filename);
            Bitmap originalSource = BitmapFactory.decodeFile(filepath, options);

            // Grayscale defaults to false when the launching intent did not supply the extra.
            boolean grayscale = getIntent().getBooleanExtra("grayscale", false);

            // Orientation and film type are fixed here rather than read from the intent; only the
            // bitmap and the grayscale flag vary per launch.
            editSurfaceView.setFilm(this, originalSource, SourceOrientation._0, grayscale, FilmType.NEGATIVE);
        }

        // Fetched outside the filename check, so the controls are obtained even when no film was
        // loaded.
        editControls = editSurfaceView.getEditControls();
        editControls.setBackgroundColor(new Color(33, 33, 33));

        // Each seek bar below follows the same pattern: set the starting progress, then attach a
        // listener that maps progress through range and passes the result to one editControls
        // setter. Because the starting progress is set before the listener exists, it is not sent
        // to editControls; only later changes are.
        final SeekBar contrastSeekBar = findViewById(R.id.contrastSeekBar);
        contrastSeekBar.setProgress(50);
        contrastSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Contrast spans 0 to 2: the starting progress 50 maps to (2 × 50) / 100 + 0 =
                // 1.0, and progress 100 maps to 2.0.
                float contrast = range(contrastSeekBar.getProgress(), 0, 2);
                editControls.setContrast(contrast);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Brightness is centred on zero: progress 50 gives (2 × 50) / 100 − 1 = 0, progress 0
        // gives −1 and progress 100 gives 1.
        final SeekBar brightnessSeekBar = findViewById(R.id.brightnessSeekBar);
        brightnessSeekBar.setProgress(50);
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float brightness = range(brightnessSeekBar.getProgress(), -1, 1);
                editControls.setBrightness(brightness);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Switches which of the four levels panels is visible. After any of the four handled ids
        // exactly one container is VISIBLE and the other three GONE; any other id leaves the
        // panels as they were.
        RadioGroup levelsButtons = findViewById(R.id.levelsButtons);
        levelsButtons.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                if (checkedId == R.id.allLevelsButton) {
                    findViewById(R.id.allLevelsContainer).setVisibility(View.VISIBLE);
                    findViewById(R.id.redLevelsContainer).setVisibility(View.GONE);
                    findViewById(R.id.greenLevelsContainer).setVisibility(View.GONE);
                    findViewById(R.id.blueLevelsContainer).setVisibility(View.GONE);
                } else if (checkedId == R.id.redLevelsButton) {
                    findViewById(R.id.allLevelsContainer).setVisibility(View.GONE);
                    findViewById(R.id.redLevelsContainer).setVisibility(View.VISIBLE);
                    findViewById(R.id.greenLevelsContainer).setVisibility(View.GONE);
                    findViewById(R.id.blueLevelsContainer).setVisibility(View.GONE);
                } else if (checkedId == R.id.greenLevelsButton) {
                    findViewById(R.id.allLevelsContainer).setVisibility(View.GONE);
                    findViewById(R.id.redLevelsContainer).setVisibility(View.GONE);
                    findViewById(R.id.greenLevelsContainer).setVisibility(View.VISIBLE);
                    findViewById(R.id.blueLevelsContainer).setVisibility(View.GONE);
                } else if (checkedId == R.id.blueLevelsButton) {
                    findViewById(R.id.allLevelsContainer).setVisibility(View.GONE);
                    findViewById(R.id.redLevelsContainer).setVisibility(View.GONE);
                    findViewById(R.id.greenLevelsContainer).setVisibility(View.GONE);
                    findViewById(R.id.blueLevelsContainer).setVisibility(View.VISIBLE);
                }
            }
        });
        // Called after the listener is attached so that the listener runs and hides the red, green
        // and blue panels for the initial state. Checking an id that the layout already marks as
        // selected would not fire the listener.
        levelsButtons.check(R.id.allLevelsButton);

        // Levels take a minimum, a middle and a maximum, both for all channels together and for
        // red, green and blue separately. Minimum and maximum span 0 to 1 and middle spans 0 to 2,
        // so the starting progress values 0, 50 and 100 map to 0, 1.0 and 1.0.
        final SeekBar allLevelsMinimumSeekBar = findViewById(R.id.allLevelsMinimumSeekBar);
        allLevelsMinimumSeekBar.setProgress(0);
        allLevelsMinimumSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 25 gives (1 × 25) / 100 + 0 = 0.25.
                float minimum = range(allLevelsMinimumSeekBar.getProgress(), 0, 1);
                editControls.setLevelsMinimum(minimum);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        final SeekBar allLevelsMiddleSeekBar = findViewById(R.id.allLevelsMiddleSeekBar);
        allLevelsMiddleSeekBar.setProgress(50);
        allLevelsMiddleSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Middle uses a wider span than minimum and maximum: progress 75 gives (2 × 75) /
                // 100 = 1.5.
                float middle = range(allLevelsMiddleSeekBar.getProgress(), 0, 2);
                editControls.setLevelsMiddle(middle);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        final SeekBar allLevelsMaximumSeekBar = findViewById(R.id.allLevelsMaximumSeekBar);
        allLevelsMaximumSeekBar.setProgress(100);
        allLevelsMaximumSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Starts at progress 100, which maps to 1.0, the top of this span.
                float maximum = range(allLevelsMaximumSeekBar.getProgress(), 0, 1);
                editControls.setLevelsMaximum(maximum);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The red, green and blue levels bars repeat the all-channels mapping exactly, each
        // calling its own channel setter; the radio group above decides which channel's panel is
        // visible.
        final SeekBar redLevelsMinimumSeekBar = findViewById(R.id.redLevelsMinimumSeekBar);
        redLevelsMinimumSeekBar.setProgress(0);
        redLevelsMinimumSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float minimum = range(redLevelsMinimumSeekBar.getProgress(), 0, 1);
                editControls.setRedLevelsMinimum(minimum);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Same 0 to 2 span as the all-channels middle bar, feeding the red channel only.
        final SeekBar redLevelsMiddleSeekBar = findViewById(R.id.redLevelsMiddleSeekBar);
        redLevelsMiddleSeekBar.setProgress(50);
        redLevelsMiddleSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float middle = range(redLevelsMiddleSeekBar.getProgress(), 0, 2);
                editControls.setRedLevelsMiddle(middle);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Red maximum over 0 to 1, starting at 1.0.
        final SeekBar redLevelsMaximumSeekBar = findViewById(R.id.redLevelsMaximumSeekBar);
        redLevelsMaximumSeekBar.setProgress(100);
        redLevelsMaximumSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float maximum = range(redLevelsMaximumSeekBar.getProgress(), 0, 1);
                editControls.setRedLevelsMaximum(maximum);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        // Green channel levels use the same three spans and starting positions as red and pass
        // their values to the green setters.
        final SeekBar greenLevelsMinimumSeekBar = findViewById(R.id.greenLevelsMinimumSeekBar);
        greenLevelsMinimumSeekBar.setProgress(0);
        greenLevelsMinimumSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float minimum = range(greenLevelsMinimumSeekBar.getProgress(), 0, 1);
                editControls.setGreenLevelsMinimum(minimum);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        final SeekBar greenLevelsMiddleSeekBar = findViewById(R.id.greenLevelsMiddleSeekBar);
        greenLevelsMiddleSeekBar.setProgress(50);
        greenLevelsMiddleSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float middle = range(greenLevelsMiddleSeekBar.getProgress(), 0, 2);
                editControls.setGreenLevelsMiddle(middle);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        final SeekBar greenLevelsMaximumSeekBar = findViewById(R.id.greenLevelsMaximumSeekBar);
        greenLevelsMaximumSeekBar.setProgress(100);
        greenLevelsMaximumSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float maximum = range(greenLevelsMaximumSeekBar.getProgress(), 0, 1);
                editControls.setGreenLevelsMaximum(maximum);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        // Blue channel levels use the same spans and starting positions as red and green.
        final SeekBar blueLevelsMinimumSeekBar = findViewById(R.id.blueLevelsMinimumSeekBar);
        blueLevelsMinimumSeekBar.setProgress(0);
        blueLevelsMinimumSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float minimum = range(blueLevelsMinimumSeekBar.getProgress(), 0, 1);
                editControls.setBlueLevelsMinimum(minimum);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        final SeekBar blueLevelsMiddleSeekBar = findViewById(R.id.blueLevelsMiddleSeekBar);
        blueLevelsMiddleSeekBar.setProgress(50);
        blueLevelsMiddleSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float middle = range(blueLevelsMiddleSeekBar.getProgress(), 0, 2);
                editControls.setBlueLevelsMiddle(middle);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        final SeekBar blueLevelsMaximumSeekBar = findViewById(R.id.blueLevelsMaximumSeekBar);
        blueLevelsMaximumSeekBar.setProgress(100);
        blueLevelsMaximumSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float maximum = range(blueLevelsMaximumSeekBar.getProgress(), 0, 1);
                editControls.setBlueLevelsMaximum(maximum);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        // Saturation bars, overall and per channel, all span 0 to 2 and start at 50, which maps to
        // 1.0.
        final SeekBar saturationSeekBar = findViewById(R.id.saturationSeekBar);
        saturationSeekBar.setProgress(50);
        saturationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 20 gives (2 × 20) / 100 = 0.4.
                float saturation = range(saturationSeekBar.getProgress(), 0, 2);
                editControls.setSaturation(saturation);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Per-channel saturation for red; the green and blue bars below are built the same way
        // with their own setters.
        final SeekBar redSaturationSeekBar = findViewById(R.id.redSaturationSeekBar);
        redSaturationSeekBar.setProgress(50);
        redSaturationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float redSaturation = range(redSaturationSeekBar.getProgress(), 0, 2);
                editControls.setRedSaturation(redSaturation);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        final SeekBar greenSaturationSeekBar = findViewById(R.id.greenSaturationSeekBar);
        greenSaturationSeekBar.setProgress(50);
        greenSaturationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float greenSaturation = range(greenSaturationSeekBar.getProgress(), 0, 2);
                editControls.setGreenSaturation(greenSaturation);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        final SeekBar blueSaturationSeekBar = findViewById(R.id.blueSaturationSeekBar);
        blueSaturationSeekBar.setProgress(50);
        blueSaturationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float blueSaturation = range(blueSaturationSeekBar.getProgress(), 0, 2);
                editControls.setBlueSaturation(blueSaturation);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Hue bars map onto −180 to 180 and start at 50, which maps to (360 × 50) / 100 − 180 = 0.
        final SeekBar hueSeekBar = findViewById(R.id.hueSeekBar);
        hueSeekBar.setProgress(50);
        hueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float hue = range(hueSeekBar.getProgress(), -180f, 180);
                // The float is truncated toward zero before reaching the int setter. Progress 51
                // gives 3.6 and is passed as 3, and progress 49 gives −3.6 and is passed as −3, so
                // values just either side of the centre shrink toward 0.
                editControls.setHue((int) hue);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Per-channel hue bars use the same −180 to 180 span and the same truncation as the
        // overall hue bar.
        final SeekBar redHueSeekBar = findViewById(R.id.redHueSeekBar);
        redHueSeekBar.setProgress(50);
        redHueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float redHue = range(redHueSeekBar.getProgress(), -180, 180);
                editControls.setRedHue((int) redHue);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        final SeekBar greenHueSeekBar = findViewById(R.id.greenHueSeekBar);
        greenHueSeekBar.setProgress(50);
        greenHueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float greenHue = range(greenHueSeekBar.getProgress(), -180, 180);
                editControls.setGreenHue((int) greenHue);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        final SeekBar blueHueSeekBar = findViewById(R.id.blueHueSeekBar);
        blueHueSeekBar.setProgress(50);
        blueHueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float blueHue = range(blueHueSeekBar.getProgress(), -180, 180);
                editControls.setBlueHue((int) blueHue);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        // Blur radius spans 0 to 10 and is truncated to an int, so it changes only once every ten
        // progress steps: progress 37 maps to 3.7 and is sent as 3, and the radius reaches 10 only
        // at progress 100.
        final SeekBar gaussianBlurSeekBar = findViewById(R.id.gaussianBlurSeekBar);
        gaussianBlurSeekBar.setProgress(0);
        gaussianBlurSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float gaussianBlur = range(gaussianBlurSeekBar.getProgress(), 0, 10);
                editControls.setGaussianBlurRadius((int) gaussianBlur);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Unsharp masking is driven by two bars, an intensity and a separate blur radius.
        final SeekBar unsharpMaskIntensitySeekBar = findViewById(R.id.unsharpMaskIntensitySeekBar);
        unsharpMaskIntensitySeekBar.setProgress(0);
        unsharpMaskIntensitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Intensity stays a float over 0 to 4: progress 25 gives (4 × 25) / 100 = 1.0.
                float intensity = range(unsharpMaskIntensitySeekBar.getProgress(), 0, 4);
                editControls.setUnsharpMaskIntensity(intensity);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        final SeekBar unsharpMaskBlurRadiusSeekBar = findViewById(R.id.unsharpMaskBlurRadiusSeekBar);
        unsharpMaskBlurRadiusSeekBar.setProgress(0);
        unsharpMaskBlurRadiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The radius is truncated in the same way as the Gaussian blur radius, so progress
                // 0 to 9 all send 0.
                float blurRadius = range(unsharpMaskBlurRadiusSeekBar.getProgress(), 0, 10);
                editControls.setUnsharpMaskBlurRadius((int) blurRadius);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Gamma spans 0 to 2 and starts at progress 50, which maps to 1.0.
        final SeekBar gammaSeekBar = findViewById(R.id.gammaSeekBar);
        gammaSeekBar.setProgress(50);
        gammaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float gamma = range(gammaSeekBar.getProgress(), 0, 2);
                editControls.setGamma(gamma);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Highlights start at the top of their 0 to 1 span (progress 100 gives 1.0) and shadows at
        // the bottom (progress 0 gives 0), so the two begin at opposite ends.
        final SeekBar highlightsSeekBar = findViewById(R.id.highlightsSeekBar);
        highlightsSeekBar.setProgress(100);
        highlightsSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float highlights = range(highlightsSeekBar.getProgress(), 0, 1);
                editControls.setHighlights(highlights);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        final SeekBar shadowsSeekBar = findViewById(R.id.shadowsSeekBar);
        shadowsSeekBar.setProgress(0);
        shadowsSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float shadows = range(shadowsSeekBar.getProgress(), 0, 1);
                editControls.setShadows(shadows);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The overlay image view is captured as final so that the export callback below can show
        // the result in it.
        final ImageView exportImageView = findViewById(R.id.exportImageView);
        Button exportButton = findViewById(R.id.exportButton);
        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // export takes a callback instead of returning a bitmap; the result arrives later
                // through onExportReady.
                editControls.export(new OnExportReadyListener() {
                    @Override
                    public void onExportReady(final Bitmap bitmap) {
                        // The view changes are posted to the UI thread because Android views may
                        // only be changed there, and nothing here fixes which thread delivers the
                        // callback.
                        FilmActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                exportImageView.setVisibility(View.VISIBLE);
                                exportImageView.setImageBitmap(bitmap);

                            }
                        });
                    }
                });
            }
        });

        // Tapping the overlay hides it again; the bitmap stays on the view until the next export
        // replaces it.
        exportImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
            }
        });

        Button saveButton = findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The working label is shown before the export starts and hidden only after the
                // file has been written, so it stays up for the whole save.
                workingTextView.setVisibility(View.VISIBLE);
                editControls.export(new OnExportReadyListener() {
                    @Override
                    public void onExportReady(Bitmap bitmap) {
                        // The file write runs on whatever thread delivers the callback, and it
                        // finishes before the label is hidden.
                        Storage.savePublicFile(FilmActivity.this, bitmap);
                        // Posting to the main looper lets the label be hidden from a callback that
                        // may not run on the UI thread; this has the same effect as runOnUiThread
                        // in the export path.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                workingTextView.setVisibility(View.GONE);
                            }
                        });
                    }
                });

            }
        });

        CheckBox histogramEqualizationCheckbox = findViewById(R.id.historamEqualizationCheckbox);
        histogramEqualizationCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });

        // The checkbox state is passed straight to editControls, with no mapping step.
        CheckBox colorInvertCheckbox = findViewById(R.id.colorInvertCheckbox);
        colorInvertCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editControls.setColorInvert(isChecked);
            }
        });

        // This checkbox is separate from the grayscale intent extra used when the film was set,
        // and its listener reports only later toggles.
        CheckBox grayscaleCheckbox = findViewById(R.id.grayscaleCheckbox);
        grayscaleCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editControls.setGrayscale(isChecked);
            }
        });

        // Starts the preview screen with no extras, so nothing about the current edit travels in
        // the intent.
        Button previewButton = findViewById(R.id.previewButton);
        previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), PreviewActivity.class);
                v.getContext().startActivity(intent);
            }
        });

        // Hidden at the start; only the save button's listener makes it visible.
        workingTextView = findViewById(R.id.workingTextView);
        workingTextView.setVisibility(View.GONE);
    }

    // ranges value from 0 - 100 and maps to the given range
    private static float range(int percentage, float start, float end) {
        // The arithmetic is all float because end − start is a float, so nothing is truncated
        // here: percentage 30 with −1 to 1 gives (2 × 30) / 100 − 1 = −0.4. The result equals
        // start at 0 and end at 100; any percentage outside that range is extrapolated along the
        // same line.
        return ((end - start) * percentage) / 100 + start;
    }

    // Storage Permissions
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Both permissions are requested together under the request code REQUEST_EXTERNAL_STORAGE, so
     * the user sees them in a single prompt.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Checks if the app has permission to write to device storage
     * If the app does not has permission then the user will be prompted to grant permissions
     */
    public static void verifyStoragePermissions(Activity activity) {
        Logger.i("FilmActivity#verifyStoragePermissions");
        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Only write access is checked. If it is already granted no request is made at all,
        // including for the read permission in the array.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
    }

    /**
     * Required by the first-frame listener interface; nothing happens when it runs.
     */
    @Override
    public void onFirstFrameHasBeenFullyDrawn() {
    }
}
