/*
 * Runs the capture screen. It shows a live back-camera preview drawn by an OpenGL surface view,
 * with spinners for crop mode and color mode, a gamma slider, a capture button, and a speed-dial
 * menu that leads to the gallery. The surface view calls back initAndStartCamera with a texture,
 * startCamera opens and configures the camera, and each new preview frame triggers a render. A
 * captured frame or a cropped gallery image is saved to a private file, and EditActivity is
 * started with that filename and the grayscale and film-type flags. The lifecycle methods, UI
 * listeners and camera callbacks share the camera, cameraReleased, cropMode, grayscale and
 * filmType fields; onPause releases the camera and onResume reopens it.
 */
package dk.melrenor.helmut;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jaredrummler.materialspinner.MaterialSpinner;
import com.jaredrummler.materialspinner.MaterialSpinnerAdapter;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import dk.melrenor.filmimageprocessing.FilmType;
import dk.melrenor.filmimageprocessing.Size;
import dk.melrenor.filmimageprocessing.capture.CameraStarter;
import dk.melrenor.filmimageprocessing.capture.CaptureControls;
import dk.melrenor.filmimageprocessing.capture.CaptureRenderer;
import dk.melrenor.filmimageprocessing.capture.CaptureSurfaceView;
import dk.melrenor.filmimageprocessing.capture.ColorMode;
import dk.melrenor.filmimageprocessing.capture.CropMode;
import dk.melrenor.filmimageprocessing.capture.CropSize;
import dk.melrenor.filmimageprocessing.capture.OnSizeOfPictureInOpenGLViewChangedListener;
import dk.melrenor.filmimageprocessing.capture.SourceOrientation;
import dk.melrenor.helmut.adapter.CaptureFabAdapter;
import dk.melrenor.log.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import uk.co.talnonia.android_fab.FloatingActionButton;
import uk.co.talnonia.android_fab.SpeedDialMenuCloseListener;
import uk.co.talnonia.android_fab.SpeedDialMenuOpenListener;

/**
 * Acts as the frame listener for the preview texture, as the camera starter and picture-size
 * listener, and as the speed-dial adapter's listener, so all those callbacks land on the fields
 * below.
 */
public class CaptureActivity extends BaseHelmutActivity implements SurfaceTexture.OnFrameAvailableListener, CameraStarter, OnSizeOfPictureInOpenGLViewChangedListener, CaptureFabAdapter.Listener {
    /**
     * Bounds used by updateGammaText, where their difference of 3 scales the slider progress into
     * the shown gamma; MIN is also the coefficient sent at progress 50.
     */
    static final float LUMINANCE_WEIGHTING_COEFFICIENT_VALUE_MIN = 1.0f;
    static final float LUMINANCE_WEIGHTING_COEFFICIENT_VALUE_MAX = 4.0f;
    /**
     * Request code that routes the gallery picker's result to the first branch of
     * onActivityResult.
     */
    private static final int PICK_IMAGE = 1;


    private SurfaceTexture surfaceTexture;
    private CaptureSurfaceView captureSurfaceView;
    private Camera camera;
    private CaptureControls captureControls;
    private TextView gamma;

    private CaptureRenderer captureRenderer;
    /**
     * Live-capture color settings, set from the color spinner and sent to EditActivity with a
     * captured frame; the gallery path uses cropImageColorMode instead.
     */
    private boolean grayscale = false;
    private FilmType filmType = FilmType.NEGATIVE;
    /**
     * True from onPause releasing the camera until a later start clears it; focus, rotation and
     * configuration handling leave the camera alone while it is set.
     */
    private boolean cameraReleased = false;
    private CropMode cropMode;
    private GuidelineView guidelineView;
    /**
     * Last size reported through onPictureSizeUpdated; it is null until the first report, and
     * updateGuideline does nothing while it is null.
     */
    private Size lastKnownPictureSize;
    /**
     * Index of the opened back-facing camera, read by getHardwareCameraPlacementDegrees; while it
     * is null, rotation falls back to fixed values per display rotation.
     */
    private Integer currentCameraId;
    private SourceOrientation sourceOrientation;
    private ProgressDialog pd;
    private View btnCapture;
    /**
     * Color mode picked in the speed-dial menu; it chooses the cropper title and the flags sent to
     * EditActivity for a gallery image.
     */
    private ColorMode cropImageColorMode;
    private TextView pickFromGalleryLabel;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.i("CaptureActivity#onCreate");
        setContentView(R.layout.capture_activity);
        // Set before initViews, which hands it to the capture controls; index 0 matches the crop
        // spinner's initial entry, because both come from CropMode.values().
        cropMode = CropMode.values()[0];
        initLuminanceWeightingCoefficientControls();
        initViews();
        getSupportActionBar().hide();
    }


    @Override
    protected void onResume() {
        super.onResume();
        Logger.i("CaptureActivity#onResume");
        // On the first resume camera is still null and opening waits for initAndStartCamera. After
        // a pause the field still holds the released camera, so a new one is opened here.
        if (camera != null) {
            startCamera();
            // The flag is cleared only after startCamera returns, so the rotation update inside
            // startCamera is skipped after a pause, and the call right after this one applies the
            // rotation instead.
            cameraReleased = false;
            updateCameraDegrees();
        }
        // Button placement and the progress dialog are reset on every resume; a capture or crop
        // that opened EditActivity leaves the dialog showing until the user comes back.
        updateCaptureButtonPosition();
        hideProgress();
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.i("CaptureActivity#onPause");
        // The field keeps the released camera so that onResume can tell a camera was opened before
        // and must be reopened.
        if (camera != null) {
            // Release the camera if previously acquired
            Logger.i("CaptureActivity#onPause releasing camera");
            camera.stopPreview();
            camera.release();
            cameraReleased = true;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A released camera must not be touched. The orientation and button updates are posted to
        // the main looper, so they run in a later message after this callback has returned.
        if (!cameraReleased) {
            Logger.i("CaptureActivity#onConfigurationChanged");
            updateCameraDegrees();
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateSourceOrientation();
                    updateCaptureButtonPosition();
                }
            });
        }
    }


    /**
     * The label is set from the slider's initial progress before any change. The listener uses
     * captureControls, which initViews assigns later in onCreate.
     */
    private void initLuminanceWeightingCoefficientControls() {
        gamma = findViewById(R.id.gamma);
        SeekBar luminanceWeightingCoefficientSeekBar = findViewById(R.id.luminance_weighting_coefficient);

        updateGammaText(luminanceWeightingCoefficientSeekBar.getProgress());

        luminanceWeightingCoefficientSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateGammaText(progress);
                // Maps progress linearly around 50: progress 50 sends 1.0, progress 100 sends 1.0
                // - 0.5 * 0.2 = 0.9, and progress 0 sends 1.1, so moving the slider right lowers
                // the coefficient.
                captureControls.setLuminanceWeightingCoefficient(CaptureActivity.LUMINANCE_WEIGHTING_COEFFICIENT_VALUE_MIN - (progress - 50) / 100f * 0.2f);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private void updateGammaText(float progress) {
        // Rounds progress * 3 / 10 to an integer, divides that by 10 and adds 1: progress 50 gives
        // round(15) = 15, so the label reads Gamma: 2.5, and progress 0 reads Gamma: 1.0.
        float g = 1 + Math.round(progress * (CaptureActivity.LUMINANCE_WEIGHTING_COEFFICIENT_VALUE_MAX - CaptureActivity.LUMINANCE_WEIGHTING_COEFFICIENT_VALUE_MIN) / 10) / 10f;
        gamma.setText("Gamma: " + g);
    }


    /**
     * Builds both spinners, the capture button, the GL preview view with the guideline overlay
     * above it, the touch-to-focus handler and the speed-dial menu. captureRenderer and
     * captureControls are assigned here, so code that uses them must run after this.
     */
    private void initViews() {
        pd = new ProgressDialog(this, R.style.HelmutProgressDialogTheme);
        MaterialSpinnerAdapter filmSizeAdapter = new MaterialSpinnerAdapter<>(this, Arrays.asList(CropMode.values()));
        filmSizeAdapter.setTextColor(Color.WHITE);
        MaterialSpinner filmSize = findViewById(R.id.film_size);
        filmSize.setAdapter(filmSizeAdapter);
        filmSize.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, Object item) {
                // The position indexes CropMode.values() because the adapter was built from the
                // same array in the same order.
                cropMode = CropMode.values()[position];
                captureControls.setCropMode(cropMode);
                updateGuideline();
            }
        });

        MaterialSpinnerAdapter filmColorAdapter = new MaterialSpinnerAdapter<>(this, Arrays.asList(ColorMode.values()));
        filmColorAdapter.setTextColor(Color.WHITE);
        MaterialSpinner filmColor = findViewById(R.id.film_color);
        filmColor.setAdapter(filmColorAdapter);
        filmColor.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, Object item) {
                ColorMode colorMode = ColorMode.values()[position];
                // ColorMode sets both flags: a non-color mode turns grayscale on, and only E6
                // gives a positive film type, so COLOR and BW both stay negative.
                grayscale = !colorMode.isColor();
                captureControls.setGrayscale(grayscale);
                filmType = colorMode == ColorMode.E6 ? FilmType.POSITIVE : FilmType.NEGATIVE;
                captureControls.setFilmType(filmType);
            }
        });

        btnCapture = findViewById(R.id.captureButton);
        btnCapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled before capturing so that a second tap cannot start another takePicture
                // while one is running; both outcomes of the picture callback turn it back on.
                setCaptureButtonEnabled(false);
                captureFrame();
            }
        });


        ViewGroup previewContainer = findViewById(R.id.preview_container);
        // The renderer and controls belong to this view and are read from it right after
        // construction. It is added first, so the guideline view added next draws on top of it.
        captureSurfaceView = new CaptureSurfaceView(this, this, this);
        captureRenderer = captureSurfaceView.getRenderer();
        captureControls = captureSurfaceView.getPreviewControls();
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        previewContainer.addView(captureSurfaceView, layoutParams);


        guidelineView = new GuidelineView(this, GuidelineView.GuidelineType.DARK_OVERLAY);
        RelativeLayout.LayoutParams guidelineLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        previewContainer.addView(guidelineView, guidelineLayoutParams);


        // On a press, a single auto-focus pass is requested only when continuous-picture focus is
        // missing and plain auto focus exists; startCamera already chose continuous mode when it
        // was supported. Returning false leaves the touch unconsumed.
        previewContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // --- touch to focus
                if (event.getAction() == MotionEvent.ACTION_DOWN && camera != null && !cameraReleased) {
                    List<String> supportedFocusModes = camera.getParameters().getSupportedFocusModes();
                    if (!supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                            camera.autoFocus(null);
                        }
                    }
                }
                return false;
            }
        });

        // Sends the crop mode chosen in onCreate once the controls exist, since the spinner
        // listener fires only on a later selection.
        captureControls.setCropMode(cropMode);

        pickFromGalleryLabel = findViewById(R.id.pick_from_gallery_label);

        initFab();
    }

    /**
     * Opening the speed-dial menu swaps the capture button for the gallery label, and closing it
     * swaps them back, so only one of the two is visible at a time.
     */
    private void initFab() {
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setSpeedDialMenuAdapter(new CaptureFabAdapter(this));
        fab.setContentCoverEnabled(true);
        fab.setContentCoverColour(Color.BLACK);
        fab.setOnSpeedMenuDialOpenListener(new SpeedDialMenuOpenListener() {
            @Override
            public void onOpen(FloatingActionButton floatingActionButton) {
                btnCapture.setVisibility(View.GONE);
                pickFromGalleryLabel.setVisibility(View.VISIBLE);
            }
        });

        fab.setOnSpeedDialMenuCloseListener(new SpeedDialMenuCloseListener() {
            @Override
            public void onClose(FloatingActionButton floatingActionButton) {
                btnCapture.setVisibility(View.VISIBLE);
                pickFromGalleryLabel.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Called from the speed-dial menu with the chosen color mode. The mode is stored for
     * onActivityResult, then a system chooser opens for an image of any type.
     */
    @Override
    public void onColorModePicked(ColorMode colorMode) {
        cropImageColorMode = colorMode;
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE);
    }

    /**
     * Works in two stages: the picked gallery image goes to the cropper, and the cropper's result
     * is copied into a private file and opened in EditActivity. A cancelled pick or crop matches
     * no branch and does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK
                && data != null) {
            Uri uri = data.getData();
            Logger.i(String.format("Picked image from the [%s]", uri));

            String cropImageTitle = "";
            // A null or unmatched mode leaves the title empty.
            if (cropImageColorMode == ColorMode.COLOR) {
                cropImageTitle = "Color";
            } else if (cropImageColorMode == ColorMode.BW) {
                cropImageTitle = "Black & White";
            } else if (cropImageColorMode == ColorMode.E6) {
                cropImageTitle = "Positive";
            }
            // The cropper opens the image turned by -90 degrees, with guidelines and flipping off
            // and a crop window that starts with no padding.
            CropImage.activity(uri)
                    .setGuidelines(CropImageView.Guidelines.OFF)
                    .setAllowFlipping(false)
                    .setRotationDegrees(-90)
                    .setInitialCropWindowPaddingRatio(0)
                    .setActivityTitle(cropImageTitle)
                    .start(this);
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Logger.i("Got successful result after picking the image in the cropping plugin");
                Uri resultUri = result.getUri();
                Logger.i(String.format("Uri from cropping plugin [%s]", resultUri));
                if (resultUri != null) {
                    // runOnUiThread shows the dialog at once when already on the main thread, and
                    // otherwise posts it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showProgress();
                        }
                    });
                    // A null result means the copy failed, which leads to the alert below.
                    String filename = Storage.copyToPrivateFile(this, resultUri);
                    if (filename != null) {
                        Intent intent = new Intent(this, EditActivity.class);
                        intent.putExtra("filename", filename);
                        intent.putExtra("grayscale", cropImageColorMode == ColorMode.BW);
                        // COLOR and BW map to NEGATIVE, while E6 and a null mode map to POSITIVE;
                        // grayscale is set only for BW.
                        intent.putExtra("filmType", cropImageColorMode == ColorMode.COLOR || cropImageColorMode == ColorMode.BW ? FilmType.NEGATIVE : FilmType.POSITIVE);
                        startActivity(intent);
                        setCaptureButtonEnabled(true);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage("Cannot save the cropped image");
                        builder.setCancelable(true);
                        builder.create().show();
                    }
                }

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // An error result is only logged, and the screen stays as it is.
                Exception error = result.getError();
                Logger.e("Problem picking the image in the cropping plugin", error);
            }
        }
    }

    private void setCaptureButtonEnabled(boolean isEnabled) {
        btnCapture.setEnabled(isEnabled);
    }

    /**
     * Shows the progress dialog and asks the camera for a picture. The shutter and raw callbacks
     * are empty; all saving happens in the third callback, which receives the JPEG bytes.
     */
    private void captureFrame() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgress();
            }
        });
        if (camera != null) {
            camera.takePicture(new Camera.ShutterCallback() {
                @Override
                public void onShutter() {

                }
            }, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {

                }
            }, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    String filename = null;
                    boolean keepTrying = true;
                    // 0 means no subsampling; after each OutOfMemoryError the size goes to 2, 4, 8
                    // and so on, with a garbage collection requested before the next try. A null
                    // return ends the loop at once without a retry.
                    int subsampleSize = 0;
                    // retry with an ever larger subsample size while decoding runs out of memory
                    while (keepTrying) {
                        try {
                            // cropMode is read when the picture arrives, so the crop applied is
                            // the one selected at that moment.
                            filename = Storage.savePrivateFile(CaptureActivity.this, data, cropMode, subsampleSize);
                            keepTrying = false;
                        } catch (OutOfMemoryError err) {
                            Logger.e("CaptureActivity#savePrivateFile OutOfMemoryError", err);
                            System.gc();
                            if (subsampleSize == 0) {
                                subsampleSize = 2;
                            } else {
                                subsampleSize *= 2;
                            }
                            keepTrying = true;
                        }
                    }

                    // On success the edit screen opens. On failure the screen is made ready for
                    // another capture: the progress goes, the button and the preview come back,
                    // and the dialog is shown.
                    if (filename != null) {
                        // The live-capture flags travel with the file; the progress dialog stays
                        // up and is dismissed by onResume.
                        Intent intent = new Intent(CaptureActivity.this, EditActivity.class);
                        intent.putExtra("filename", filename);
                        intent.putExtra("grayscale", grayscale);
                        intent.putExtra("filmType", filmType);
                        startActivity(intent);
                        setCaptureButtonEnabled(true);
                    } else {
                        hideProgress();
                        setCaptureButtonEnabled(true);
                        // takePicture stops the preview, so it must be restarted here before the
                        // next capture.
                        camera.startPreview();
                        AlertDialog.Builder builder = new AlertDialog.Builder(CaptureActivity.this);
                        builder.setMessage("Cannot save the image");
                        builder.setCancelable(true);
                        builder.create().show();
                    }
                }
            });
        }
    }


    /**
     * The message is set again each time before the shared dialog from initViews is shown.
     */
    private void showProgress() {
        pd.setMessage(getString(R.string.loading));
        pd.show();
    }

    /**
     * Does nothing when the dialog does not exist yet or is not showing.
     */
    private void hideProgress() {
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
    }

    /**
     * Each new preview frame asks the surface view to draw, so rendering keeps pace with the
     * camera's frame rate.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        captureSurfaceView.requestRender();
    }


    // ---------------- camera start stuff --------------- //

    @Override
    public void initAndStartCamera(int texture) {
        // Wraps the GL texture id from the surface view in a SurfaceTexture that receives preview
        // frames and hands it to the renderer. The texture must exist before startCamera, which
        // binds it as the preview target.
        Logger.i(String.format(Locale.US, "CaptureActivity#initAndStartCamera"));
        surfaceTexture = new SurfaceTexture(texture);
        surfaceTexture.setOnFrameAvailableListener(this);
        captureRenderer.setSurfaceTexture(surfaceTexture);
        startCamera();
        cameraReleased = false;

        Logger.i(String.format(Locale.US, "CaptureActivity#initAndStartCamera Updating camera preview size to [%d x %d]", camera.getParameters().getPreviewSize().height, camera.getParameters().getPreviewSize().width));
        // Passes the preview height as the first argument and the width as the second, in the same
        // order as the log line above.
        captureRenderer.updateCameraPreviewSize(camera.getParameters().getPreviewSize().height, camera.getParameters().getPreviewSize().width);
    }

    /**
     * Opens the first back-facing camera, or camera 0, binds the preview texture and starts the
     * preview. It then sets focus mode, focus area, picture size and JPEG quality in one parameter
     * update and finally applies the capture rotation.
     */
    private void startCamera() {
        Logger.i(String.format(Locale.US, "CaptureActivity#startCamera"));
        // A camera released in onPause is not used again; one is opened anew below.
        camera = null;
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                Logger.i(String.format(Locale.US, "CaptureActivity#startCamera Opening camera facing back"));
                camera = Camera.open(i);
                // currentCameraId is read later to compute rotation. It stays null when no
                // back-facing camera exists and the first camera is opened instead.
                currentCameraId = i;
                // The first back camera is the main one, and only one camera is opened.
                break;
            }
        }

        if (camera == null) {
            Logger.i(String.format(Locale.US, "CaptureActivity#startCamera Could not find camera facing back, opening default one"));
            // Camera.open() gives null without a back camera, so the first camera is opened.
            camera = Camera.open(0);
        }
        // The source orientation is sent to the controls before the preview starts, so the first
        // frames are drawn with it.
        updateSourceOrientation();
        try {
            Logger.i(String.format(Locale.US, "CaptureActivity#startCamera Setting preview texture and starting the preview"));
            camera.setPreviewTexture(surfaceTexture);
            camera.startPreview();
        } catch (IOException ioe) {
            // A failed preview start is only logged; the configuration below still runs on the
            // opened camera.
            Logger.i(String.format(Locale.US, "CaptureActivity#startCamera Failed to launch the camera"));
        }

        Camera.Parameters params = camera.getParameters();


        // Set focus mode
        List<String> supportedFocusModes = params.getSupportedFocusModes();
        // Continuous-picture focus is preferred and auto focus is the fallback; with neither, the
        // device default stays. The touch handler requests a focus pass only in the auto-focus
        // case.
        if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else {
            if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
        }

        // by default focus in center
        if (params.getMaxNumFocusAreas() > 0) {
            // Focus-area coordinates run from -1000 to 1000 on each axis, so this rectangle covers
            // the middle half of the frame in each direction; 1000 is the highest weight allowed.
            Rect rect = new Rect(-500, -500, 500, 500);
            Camera.Area a = new Camera.Area(rect, 1000);
            List<Camera.Area> list = new ArrayList<>();
            list.add(a);
            params.setFocusAreas(list);
        }


        // setting size - uses the largest picture size whose aspect ratio matches the preview
        Camera.Size previewSize = params.getPreviewSize();

        // For example, a 1920 x 1080 preview gives 1.7778.
        float previewSizeAspectRatio = (float)previewSize.width / previewSize.height;

        Logger.i(String.format(Locale.US, "CaptureActivity#startCamera Preview size is [%d x %d]", previewSize.width, previewSize.height));

        List<Camera.Size> supportedPictureSizes = params.getSupportedPictureSizes();

        float allowedAspectRatioDiff = 0.05f;

        Integer indexWithAspectRatio = null;
        Integer indexWithClosestAspectRatio = 0;
        float aspectRatioOfCandidate;
        long sizeOfCandidate;
        for (int i = 0; i < supportedPictureSizes.size(); i++) {
            aspectRatioOfCandidate = (float)supportedPictureSizes.get(i).width / supportedPictureSizes.get(i).height;
            sizeOfCandidate = supportedPictureSizes.get(i).width * supportedPictureSizes.get(i).height;

            Logger.i(String.format(Locale.US, "CaptureActivity#startCamera Supported picture size number [%d] with the size [%d x %d]", i,supportedPictureSizes.get(i).width, supportedPictureSizes.get(i).height));

            // Compares each candidate to the preview ratio with a 5% tolerance. Against 1.7778, a
            // 3840 x 2160 size gives 1.7778 and passes, while 4032 x 3024 gives 1.3333, a quotient
            // of 0.75 and a gap of 0.25, and is rejected.
            if ( Math.abs(aspectRatioOfCandidate / previewSizeAspectRatio - 1)  <= allowedAspectRatioDiff) {

                if (indexWithAspectRatio == null) {
                    indexWithAspectRatio = i;
                } else {
                    // Among passing sizes the one with more pixels wins; on equal pixel counts the
                    // earlier index is kept.
                    if (sizeOfCandidate > supportedPictureSizes.get(indexWithAspectRatio).width * supportedPictureSizes.get(indexWithAspectRatio).height) {
                        indexWithAspectRatio = i;
                    }
                }
            }
            // This fallback keeps the candidate whose width/height ratio is closest to the
            // preview's. It starts at index 0, so the list is assumed to have at least one entry.
            if (Math.abs(aspectRatioOfCandidate - previewSizeAspectRatio) < Math.abs((float)supportedPictureSizes.get(indexWithClosestAspectRatio).width / supportedPictureSizes.get(indexWithClosestAspectRatio).height - previewSizeAspectRatio)) {
                indexWithClosestAspectRatio = i;
            }
        }

        // When no size is within 5%, the size with the closest ratio is used, whatever its
        // resolution.
        if (indexWithAspectRatio == null) {
            Logger.i(String.format(Locale.US, "CaptureActivity#startCamera Did not find a supported camera picture size with a suitable aspect ratio, using closest one on index [%d]", indexWithClosestAspectRatio));
            indexWithAspectRatio = indexWithClosestAspectRatio;
        } else {
            Logger.i(String.format(Locale.US, "CaptureActivity#startCamera Found a supported camera picture on index [%d] size with suitable aspect ratio for the preview", indexWithAspectRatio));
        }

        params.setPictureSize(supportedPictureSizes.get(indexWithAspectRatio).width, supportedPictureSizes.get(indexWithAspectRatio).height);

        // maximum JPG quality
        params.setJpegQuality(100);

        // The changes made on params reach the camera only here, all at once.
        camera.setParameters(params);

        // Runs last, on a fresh read of the parameters, so the rotation is set on top of the
        // values just applied.
        updateCameraDegrees();
    }


    /**
     * Called with the size of the picture shown in the GL view. A null size is stored as well,
     * which stops guideline updates until a non-null size arrives.
     */
    @Override
    public void onPictureSizeUpdated(Size size) {
        if (size != null) {
            Logger.i(String.format(Locale.US, "CaptureActivity#onPictureSizeUpdated Picture size updated to [%d x %d]", size.getWidth(), size.getHeight()));
        }
        lastKnownPictureSize = size;
        updateGuideline();
    }

    /**
     * Recomputes the crop frame from the current crop mode and the last picture size; it runs both
     * on a size report and on a new crop-mode selection.
     */
    private void updateGuideline() {
        Logger.i(String.format(Locale.US, "CaptureActivity#updateGuideline"));
        if (lastKnownPictureSize != null && cropMode != null) {
            CropSize cropSize = cropMode.getCropSize(lastKnownPictureSize.getWidth(), lastKnownPictureSize.getHeight());
            guidelineView.set(cropSize);
            // The redraw is posted to the main looper so invalidate runs on the UI thread,
            // whichever thread reported the size.
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    guidelineView.invalidate();
                }
            });
        }
    }

    /**
     * <p>This is a helper function to query CameraInfo for camera's placement on the device.</p>
     *
     * @return camera's hardware position in the device in number of degrees OR null if no back-facing camera was opened.
     */
    private Integer getHardwareCameraPlacementDegrees() {
        if (currentCameraId == null) {
            return null;
        } else {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(currentCameraId, info);
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            int degrees = 0;
            switch (rotation) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
            }
            // Subtracts the display rotation from the sensor's mounting angle and wraps the result
            // into 0 to 359. A sensor at 90 gives 90 at ROTATION_0, 0 at ROTATION_90, 270 at
            // ROTATION_180 and 180 at ROTATION_270.
            return (info.orientation - degrees + 360) % 360;
        }
    }

    /**
     * This method will update the current source orientation in {@link #captureControls}.
     */
    private void updateSourceOrientation() {
        // Adds or subtracts 90 by display rotation and passes the absolute value. With a sensor at
        // 90, the placements 90, 0, 270 and 180 become angles 0, 90, 180 and 270 for rotations 0,
        // 90, 180 and 270. Without a back camera the display rotation is used directly.
        Integer hardwareCameraPlacementDegrees = getHardwareCameraPlacementDegrees();
        if (hardwareCameraPlacementDegrees != null) {
            if (getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_0) {
                sourceOrientation = SourceOrientation.getByAngle(Math.abs(hardwareCameraPlacementDegrees - 90));
                captureControls.setSourceOrientation(sourceOrientation);
            } else if (getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_90) {
                sourceOrientation = SourceOrientation.getByAngle(Math.abs(hardwareCameraPlacementDegrees + 90));
                captureControls.setSourceOrientation(sourceOrientation);
            } else if (getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_180) {
                sourceOrientation = SourceOrientation.getByAngle(Math.abs(hardwareCameraPlacementDegrees - 90));
                captureControls.setSourceOrientation(sourceOrientation);
            } else if (getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_270) {
                sourceOrientation = SourceOrientation.getByAngle(Math.abs(hardwareCameraPlacementDegrees + 90));
                captureControls.setSourceOrientation(sourceOrientation);
            }
        } else {
            if (getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_0) {
                sourceOrientation = SourceOrientation._0;
                captureControls.setSourceOrientation(sourceOrientation);
            } else if (getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_90) {
                sourceOrientation = SourceOrientation._90;
                captureControls.setSourceOrientation(sourceOrientation);
            } else if (getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_180) {
                sourceOrientation = SourceOrientation._180;
                captureControls.setSourceOrientation(sourceOrientation);
            } else if (getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_270) {
                sourceOrientation = SourceOrientation._270;
                captureControls.setSourceOrientation(sourceOrientation);
            }
        }
    }

    /**
     * Sets the rotation of captured pictures according to the display rotation.
     */
    private void updateCameraDegrees() {
        // With a back camera, the placement angle is applied for every display rotation. Only the
        // fallback camera uses fixed values: 90, 0, 270 and 180 for rotations 0, 90, 180 and 270.
        // Nothing happens while the camera is missing or released.
        Integer hardwareCameraPlacementDegrees = getHardwareCameraPlacementDegrees();
        if (camera != null && !cameraReleased) {
            Camera.Parameters parameters = camera.getParameters();
            // setRotation accepts {0, 90, 180, 270} degrees values only
            if (getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_0) {
                Logger.i(String.format(Locale.US, "CaptureActivity#updateCameraDegrees Identified rotation is [%s]", Surface.ROTATION_0));
                if (hardwareCameraPlacementDegrees == null) {
                    parameters.setRotation(90);
                } else {
                    parameters.setRotation(hardwareCameraPlacementDegrees);
                }
            } else if (getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_90) {
                Logger.i(String.format(Locale.US, "CaptureActivity#updateCameraDegrees Identified rotation is [%s]", Surface.ROTATION_90));
                if (hardwareCameraPlacementDegrees == null) {
                    parameters.setRotation(0);
                } else {
                    parameters.setRotation(hardwareCameraPlacementDegrees);
                }
            } else if (getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_180) {
                Logger.i(String.format(Locale.US, "CaptureActivity#updateCameraDegrees Identified rotation is [%s]", Surface.ROTATION_180));
                if (hardwareCameraPlacementDegrees == null) {
                    parameters.setRotation(270);
                } else {
                    parameters.setRotation(hardwareCameraPlacementDegrees);
                }
            } else if (getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_270) {
                Logger.i(String.format(Locale.US, "CaptureActivity#updateCameraDegrees Identified rotation is [%s]", Surface.ROTATION_270));
                if (hardwareCameraPlacementDegrees == null) {
                    parameters.setRotation(180);
                } else {
                    parameters.setRotation(hardwareCameraPlacementDegrees);
                }
            }
            // Writes the rotation back to the camera, where it applies to pictures taken from then
            // on.
            camera.setParameters(parameters);
        }
    }

    /**
     * Moves the capture button to the screen edge that matches the display rotation, centred along
     * that edge: bottom for 0, right for 90, top for 180 and left for 270.
     */
    private void updateCaptureButtonPosition() {
        View captureButton = findViewById(R.id.captureButton);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) captureButton.getLayoutParams();
        // clear all placement rules before applying the ones for the current rotation
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);

        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
        // Each rule set to 0 above is removed, so only the pair set in the matching branch
        // applies.
        if (getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_0) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        } else if (getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_90) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        } else if (getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_180) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        } else if (getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_270) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        }
    }
}
