/*
 * Runs a camera preview screen built in code: a CaptureSurfaceView shows the back camera, with
 * crop and rotation radio groups, a grayscale switch, buttons to take a picture or open
 * FilmActivity, and a guideline overlay on top. The surface view calls initAndStartCamera with a
 * GL texture; the activity wraps it in a SurfaceTexture shared by the renderer and the camera, and
 * startCamera opens and configures the camera. Each frame triggers a render, and the crop mode
 * plus the size reported through onPictureSizeUpdated decide the guideline. A captured JPEG is
 * saved through Storage, and its filename and crop mode are passed to FilmActivity.
 */
package dk.melrenor.helmut;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dk.melrenor.filmimageprocessing.Size;
import dk.melrenor.filmimageprocessing.capture.CameraStarter;
import dk.melrenor.filmimageprocessing.capture.CaptureControls;
import dk.melrenor.filmimageprocessing.capture.CaptureRenderer;
import dk.melrenor.filmimageprocessing.capture.CaptureSurfaceView;
import dk.melrenor.filmimageprocessing.capture.CropMode;
import dk.melrenor.filmimageprocessing.capture.CropSize;
import dk.melrenor.filmimageprocessing.capture.OnSizeOfPictureInOpenGLViewChangedListener;
import dk.melrenor.filmimageprocessing.capture.SourceOrientation;
import dk.melrenor.log.Logger;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

@Deprecated
public class PreviewActivity extends Activity implements SurfaceTexture.OnFrameAvailableListener, CameraStarter, OnSizeOfPictureInOpenGLViewChangedListener {

    /**
     * Created once in onCreate; the renderer and controls below are taken from it, and it is also
     * the target of requestRender and queueEvent.
     */
    private CaptureSurfaceView captureSurfaceView;
    private CaptureRenderer captureRenderer;
    /**
     * Receives the crop mode, source orientation and grayscale flag chosen in the UI, each pushed
     * the moment its widget changes.
     */
    private CaptureControls captureControls;

    private TextView workingTextView;
    private GuidelineView guidelineView;
    /**
     * Null until startCamera first runs. onPause releases the camera but keeps the reference, so a
     * non-null value in onResume means a camera was opened before and must be reopened.
     */
    private Camera camera;
    /**
     * Built from the texture id in initAndStartCamera; the same object is given to the renderer
     * and, in startCamera, to the camera as its preview target.
     */
    private SurfaceTexture surfaceTexture;
    private RadioGroup guidelineRadioGroup;
    private RadioGroup rotationRadioGroup;

    /**
     * Set from the display rotation in onCreate and from the rotation radio group afterwards;
     * onConfigurationChanged compares it with the new display rotation.
     */
    private SourceOrientation sourceOrientation;
    /**
     * Null until a guideline radio button is checked, which first happens when initAndStartCamera
     * posts a check of the 35 button. It is read at capture time for saving and for the
     * FilmActivity extra.
     */
    private CropMode cropMode;
    /**
     * The last size reported to onPictureSizeUpdated, possibly null; updateGuideline needs it
     * together with cropMode.
     */
    private Size lastKnownPictureSize;
    /**
     * The texture the surface handed over before the camera permission was granted; the camera
     * starts on it once the permission is granted.
     */
    private Integer textureWaitingForCameraPermission;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.i("PreviewActivity#onCreate");

        //request permission to use the camera
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // The request is asynchronous, so onCreate carries on and the surface may hand over
            // its texture before the user answers; that is why textureWaitingForCameraPermission
            // exists. onRequestPermissionsResult does not read the request code 1.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    1);
        }

        //check for external storage
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(PreviewActivity.this);
            builder.setMessage("Cannot access external media");
            // Back presses and outside touches don't dismiss this dialog and no button is added to
            // it, but the rest of the screen is still built beneath it.
            builder.setCancelable(false);
            builder.create().show();
        }

        //main layout
        RelativeLayout mainLayout = new RelativeLayout(this);
        {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            // The layout is set as the content view while still empty; every view added to
            // mainLayout below shows up in it.
            setContentView(mainLayout, layoutParams);
        }

        //camera surface view
        {
            // The activity is handed over three times, as it is the Context, the CameraStarter and
            // the picture size listener the surface view calls back.
            captureSurfaceView = new CaptureSurfaceView(
                    this,
                    this,
                    this);

            captureRenderer = captureSurfaceView.getRenderer();
            captureControls = captureSurfaceView.getPreviewControls();


            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            // Added first, so every view added later is drawn on top of the camera preview.
            mainLayout.addView(captureSurfaceView, layoutParams);
        }
        //guideline radio group
        {
            guidelineRadioGroup = new RadioGroup(this);
            // The id lets the rotation group be placed BELOW this group with the rule set further
            // down.
            guidelineRadioGroup.setId(R.id.guidelines_radio_group);
            guidelineRadioGroup.setOrientation(RadioGroup.HORIZONTAL);

            // Each button here has a matching branch in the listener below that maps its id to a
            // CropMode; a button without such a branch would leave cropMode unchanged.
            RadioButton _35radioButton = new RadioButton(this);
            _35radioButton.setText("35");
            _35radioButton.setId(R.id._35_radio_button);
            guidelineRadioGroup.addView(_35radioButton);

            RadioButton _66radioButton = new RadioButton(this);
            _66radioButton.setText("66");
            _66radioButton.setId(R.id._66_radio_button);
            guidelineRadioGroup.addView(_66radioButton);

            RadioButton _67radioButton = new RadioButton(this);
            _67radioButton.setText("67");
            _67radioButton.setId(R.id._67_radio_button);
            guidelineRadioGroup.addView(_67radioButton);

            RadioButton _69radioButton = new RadioButton(this);
            _69radioButton.setText("69");
            _69radioButton.setId(R.id._69_radio_button);
            guidelineRadioGroup.addView(_69radioButton);

            RadioButton _45radioButton = new RadioButton(this);
            _45radioButton.setText("45");
            _45radioButton.setId(R.id._45_radio_button);
            guidelineRadioGroup.addView(_45radioButton);

            RadioButton _58radioButton = new RadioButton(this);
            _58radioButton.setText("58");
            _58radioButton.setId(R.id._58_radio_button);
            guidelineRadioGroup.addView(_58radioButton);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            mainLayout.addView(guidelineRadioGroup, layoutParams);

            // Stores the chosen crop mode, pushes it to the controls, then redraws the guideline.
            // An unmatched id, such as the -1 a cleared group reports, keeps the previous cropMode
            // but still pushes it.
            guidelineRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, @IdRes int id) {
                    if (id == R.id._35_radio_button) {
                        PreviewActivity.this.cropMode = CropMode._35;
                    } else if (id == R.id._66_radio_button) {
                        PreviewActivity.this.cropMode = CropMode._66;
                    } else if (id == R.id._67_radio_button) {
                        PreviewActivity.this.cropMode = CropMode._67;
                    } else if (id == R.id._69_radio_button) {
                        PreviewActivity.this.cropMode = CropMode._69;
                    } else if (id == R.id._45_radio_button) {
                        PreviewActivity.this.cropMode = CropMode._45;
                    } else if (id == R.id._58_radio_button) {
                        PreviewActivity.this.cropMode = CropMode._58;
                    }
                    captureControls.setCropMode(cropMode);
                    updateGuideline();
                }
            });
        }
        //rotation radio group
        {
            // Built like the guideline group: each button id maps to one SourceOrientation in the
            // listener set below.
            rotationRadioGroup = new RadioGroup(this);
            rotationRadioGroup.setId(R.id.rotations_radio_group);
            rotationRadioGroup.setOrientation(RadioGroup.HORIZONTAL);

            RadioButton _0rotationRadioButton = new RadioButton(this);
            _0rotationRadioButton.setText("0");
            _0rotationRadioButton.setId(R.id._0_rotation_radio_button);
            rotationRadioGroup.addView(_0rotationRadioButton);

            RadioButton _90rotationRadioButton = new RadioButton(this);
            _90rotationRadioButton.setText("90");
            _90rotationRadioButton.setId(R.id._90_rotation_radio_button);
            rotationRadioGroup.addView(_90rotationRadioButton);

            RadioButton _180rotationRadioButton = new RadioButton(this);
            _180rotationRadioButton.setText("180");
            _180rotationRadioButton.setId(R.id._180_rotation_radio_button);
            rotationRadioGroup.addView(_180rotationRadioButton);

            RadioButton _270rotationRadioButton = new RadioButton(this);
            _270rotationRadioButton.setText("270");
            _270rotationRadioButton.setId(R.id._270_rotation_radio_button);
            rotationRadioGroup.addView(_270rotationRadioButton);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Relies on the id given to the guideline group; without it the rule would not place
            // this group under it.
            layoutParams.addRule(RelativeLayout.BELOW, R.id.guidelines_radio_group);
            mainLayout.addView(rotationRadioGroup, layoutParams);

            // Mirrors the crop listener: stores the orientation, sends it to the controls and
            // redraws the guideline.
            rotationRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, @IdRes int id) {
                    if (id == R.id._0_rotation_radio_button) {
                        PreviewActivity.this.sourceOrientation = SourceOrientation._0;
                    } else if (id == R.id._90_rotation_radio_button) {
                        PreviewActivity.this.sourceOrientation = SourceOrientation._90;
                    } else if (id == R.id._180_rotation_radio_button) {
                        PreviewActivity.this.sourceOrientation = SourceOrientation._180;
                    } else if (id == R.id._270_rotation_radio_button) {
                        PreviewActivity.this.sourceOrientation = SourceOrientation._270;
                    }
                    captureControls.setSourceOrientation(sourceOrientation);
                    updateGuideline();
                }
            });

            // Preselects the button matching the display rotation. Since the listener above is
            // already set, check() also runs it, which sets the same field and controls and calls
            // updateGuideline; that does nothing yet, as cropMode is still null here. For example
            // ROTATION_90 checks the 90 button and gives SourceOrientation._90.
            if (getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_0) {
                sourceOrientation = SourceOrientation._0;
                rotationRadioGroup.check(R.id._0_rotation_radio_button);
                captureControls.setSourceOrientation(sourceOrientation);
            } else if (getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_90) {
                sourceOrientation = SourceOrientation._90;
                rotationRadioGroup.check(R.id._90_rotation_radio_button);
                captureControls.setSourceOrientation(sourceOrientation);
            } else if (getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_180) {
                sourceOrientation = SourceOrientation._180;
                rotationRadioGroup.check(R.id._180_rotation_radio_button);
                captureControls.setSourceOrientation(sourceOrientation);
            } else if (getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_270) {
                sourceOrientation = SourceOrientation._270;
                rotationRadioGroup.check(R.id._270_rotation_radio_button);
                captureControls.setSourceOrientation(sourceOrientation);
            }
        }
        //grayscale
        {
            CheckBox grayscaleCheckbox = new CheckBox(this);
            // The film and take picture buttons below are placed BELOW this id.
            grayscaleCheckbox.setId(R.id.grayscale_checkbox);
            grayscaleCheckbox.setText("Grayscale");
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.rotations_radio_group);
            mainLayout.addView(grayscaleCheckbox, layoutParams);

            grayscaleCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // Only the controls are told; no activity state keeps the grayscale choice.
                    captureControls.setGrayscale(isChecked);
                }
            });
        }
        //film button
        {
            Button filmActivityButton = new Button(this);
            // The take picture button is placed RIGHT_OF this id.
            filmActivityButton.setId(R.id.film_button);
            filmActivityButton.setText("Film");

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            layoutParams.addRule(RelativeLayout.BELOW, R.id.grayscale_checkbox);
            mainLayout.addView(filmActivityButton, layoutParams);

            filmActivityButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens FilmActivity without extras, unlike the capture path, which adds the
                    // saved filename and crop mode.
                    Intent intent = new Intent(view.getContext(), FilmActivity.class);
                    view.getContext().startActivity(intent);
                }
            });
        }
        //take picture button

        {
            Button takePictureButton = new Button(this);
            takePictureButton.setText("Take Picture");

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.film_button);
            // Together with the rule above, this puts the button on the same row as the film
            // button, to its right.
            layoutParams.addRule(RelativeLayout.BELOW, R.id.grayscale_checkbox);
            mainLayout.addView(takePictureButton, layoutParams);

            takePictureButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Before startCamera has run, camera is null and a tap does nothing.
                    if (camera != null) {
                        // Disabled until the picture is handled, since a second takePicture
                        // during a capture throws.
                        view.setEnabled(false);

                        //show working
                        workingTextView.setVisibility(View.VISIBLE);
                        //take picture callback
                        camera.takePicture(new Camera.ShutterCallback() {
                            @Override
                            public void onShutter() {
                                // Shown again at the shutter, even though the click handler has
                                // already made it visible.
                                workingTextView.setVisibility(View.VISIBLE);
                            }
                        }, new Camera.PictureCallback() {
                            @Override
                            public void onPictureTaken(byte[] bytes, Camera camera) {
                            }
                        }, new Camera.PictureCallback() {
                            // Receives the JPEG bytes at the picture size, quality 100 and
                            // rotation set in startCamera. cropMode is read now, not at the tap,
                            // so a crop change made between the tap and this callback is what gets
                            // saved and sent on.
                            @Override
                            public void onPictureTaken(byte[] bytes, Camera camera) {
                                //save the image to private storage
                                String saveFilename = Storage.savePrivateFile(
                                        PreviewActivity.this,
                                        bytes,
                                        cropMode,
                                        0);
                                //hide working
                                workingTextView.setVisibility(View.GONE);
                                //re-start camera preview
                                camera.startPreview();
                                // Re-enabled only here, after the preview has restarted; if this
                                // callback never runs, the button stays disabled.
                                takePictureButton.setEnabled(true);
                                //open the film activity if storage was successful
                                if (saveFilename != null) {
                                    // The filename returned by Storage and the crop mode travel
                                    // under the keys filename and cropmode.
                                    Intent intent = new Intent(PreviewActivity.this, FilmActivity.class);
                                    intent.putExtra("filename", saveFilename);
                                    intent.putExtra("cropmode", cropMode);
                                    startActivity(intent);
                                } else {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(PreviewActivity.this);
                                    builder.setMessage("Cannot save the image");
                                    // Unlike the storage warning in onCreate, this dialog can be
                                    // dismissed.
                                    builder.setCancelable(true);
                                    builder.create().show();
                                }
                            }
                        });
                    }
                }
            });
        }

        //working text
        {
            // Hidden until a capture starts and hidden again once the JPEG has been handled.
            workingTextView = new TextView(this);
            workingTextView.setText("Working..");
            workingTextView.setTextSize(40);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            // CENTER_IN_PARENT alone centers the text both ways; the two rules after it ask for
            // the same.
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            workingTextView.setVisibility(View.GONE);
            mainLayout.addView(workingTextView, layoutParams);

        }

        //guideline last such that we draw over everything.
        {
            // Only drawn after updateGuideline has given it a crop size; until then it has nothing
            // set through this activity.
            guidelineView = new GuidelineView(this, GuidelineView.GuidelineType.DARK_OVERLAY);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            mainLayout.addView(guidelineView, layoutParams);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.i("PreviewActivity#onResume");

        // On the first resume no camera exists yet and the camera waits for initAndStartCamera. On
        // later resumes the released camera's reference is still set, so startCamera opens a fresh
        // one on the existing surfaceTexture.
        if (camera != null) {
            startCamera();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.i("PreviewActivity#onPause");
        if (camera != null) {
            Logger.i("PreviewActivity#onPause releasing camera");
            camera.stopPreview();
            // The reference is not cleared, which is what onResume relies on to know a camera
            // should be reopened.
            camera.release();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Runs only for configuration changes the activity declares it handles itself; for any
        // other change it is recreated and onCreate runs again.
        super.onConfigurationChanged(newConfig);

        Logger.i("PreviewActivity#onConfigurationChanged");
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            // Each branch applies only when the display now differs from sourceOrientation, and
            // maps it with the same table as startCamera: 0 to 90, 90 to 0, 180 to 270, 270 to
            // 180. Example: sourceOrientation _0 and the device turned to ROTATION_90 gives
            // setRotation(0). If the display still matches sourceOrientation, no branch runs.
            if (sourceOrientation != SourceOrientation._0 && getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_0) {
                Logger.i(String.format(Locale.US, "PreviewActivity#onConfigurationChanged rotation [%s]", Surface.ROTATION_0));
                parameters.setRotation(90);
                camera.setParameters(parameters);
            } else if (sourceOrientation != SourceOrientation._90 && getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_90) {
                Logger.i(String.format(Locale.US, "PreviewActivity#onConfigurationChanged rotation [%s]", Surface.ROTATION_90));
                parameters.setRotation(0);
                camera.setParameters(parameters);
            } else if (sourceOrientation != SourceOrientation._180 && getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_180) {
                Logger.i(String.format(Locale.US, "PreviewActivity#onConfigurationChanged rotation [%s]", Surface.ROTATION_180));
                parameters.setRotation(270);
                camera.setParameters(parameters);
            } else if (sourceOrientation != SourceOrientation._270 && getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_270) {
                Logger.i(String.format(Locale.US, "PreviewActivity#onConfigurationChanged rotation [%s]", Surface.ROTATION_270));
                parameters.setRotation(180);
                camera.setParameters(parameters);
            }

            // Runs on the main thread after this callback returns, using the same tests; checking
            // the button makes the rotation listener update sourceOrientation, the controls and
            // the guideline. Like the camera update, it is only posted when a camera exists.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (sourceOrientation != SourceOrientation._0 && getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_0) {
                        rotationRadioGroup.check(R.id._0_rotation_radio_button);
                    } else if (sourceOrientation != SourceOrientation._90 && getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_90) {
                        rotationRadioGroup.check(R.id._90_rotation_radio_button);
                    } else if (sourceOrientation != SourceOrientation._180 && getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_180) {
                        rotationRadioGroup.check(R.id._180_rotation_radio_button);
                    } else if (sourceOrientation != SourceOrientation._270 && getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_270) {
                        rotationRadioGroup.check(R.id._270_rotation_radio_button);
                    }
                }
            });
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Each new camera frame asks the surface view for one more render, so drawing is driven by
        // the frames coming in.
        captureSurfaceView.requestRender();
    }

    @Override
    public void initAndStartCamera(int textureID) {

        Logger.i(String.format(Locale.US, "PreviewActivity#initAndStartCamera"));
        {
            //create the surface texture from the given texture id
            surfaceTexture = new SurfaceTexture(textureID);
            surfaceTexture.setOnFrameAvailableListener(this);
            //send the texture to the renderer
            captureRenderer.setSurfaceTexture(surfaceTexture);
            // Without the camera permission the camera cannot be opened yet, see
            // onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // The surface texture and renderer are already set up, so only the id is kept;
                // onRequestPermissionsResult calls this method again with it.
                textureWaitingForCameraPermission = textureID;
                return;
            }
            startCamera();

            // The log and the call below both give the preview size as height first, then width.
            Logger.i(String.format(Locale.US, "PreviewActivity#initAndStartCamera Updating camera preview size to [%d x %d]", camera.getParameters().getPreviewSize().height, camera.getParameters().getPreviewSize().width));
            //send preview size to the renderer
            captureRenderer.updateCameraPreviewSize(camera.getParameters().getPreviewSize().height, camera.getParameters().getPreviewSize().width);

            //The guidelines should match the enabled crop mode
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    guidelineRadioGroup.check(R.id._35_radio_button);
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The camera starts on the GL thread, as initAndStartCamera does when the surface is made.
        if (textureWaitingForCameraPermission != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            final int textureID = textureWaitingForCameraPermission;
            // Cleared before queuing, so a later result cannot queue a second start for the same
            // texture.
            textureWaitingForCameraPermission = null;
            // Queued to the GL thread, where the texture id is valid and where initAndStartCamera
            // normally runs.
            captureSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    // The surface texture made while waiting gives way to the one made here.
                    surfaceTexture.release();
                    initAndStartCamera(textureID);
                }
            });
        }
    }

    /**
     * Called from initAndStartCamera and from onResume; both need surfaceTexture set, which
     * initAndStartCamera does before any camera exists.
     */
    private void startCamera() {
        Logger.i(String.format(Locale.US, "PreviewActivity#startCamera"));
        {
            {
                //open camera

                {
                    // A camera released in onPause is not used again; one is opened anew below.
                    camera = null;
                    // Scans the camera ids in order and opens the first one facing back.
                    for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                        Camera.getCameraInfo(i, cameraInfo);
                        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                            Logger.i(String.format(Locale.US, "PreviewActivity#startCamera Opening camera facing back"));
                            camera = Camera.open(i);
                            // The first back camera is the main one, and only one is opened.
                            break;
                        }
                    }
                    //fall back to the default camera
                    if (camera == null) {
                        Logger.i(String.format(Locale.US, "PreviewActivity#startCamera Could not find camera facing back, opening default one"));
                        // Camera.open() gives null without a back camera, so the first camera
                        // is opened.
                        camera = Camera.open(0);
                    }

                    // A failure to attach the texture is only logged; the parameter setup below
                    // still runs on the opened camera.
                    try {
                        Logger.i(String.format(Locale.US, "PreviewActivity#startCamera Setting preview texture and starting the preview"));
                        camera.setPreviewTexture(surfaceTexture);
                        camera.startPreview();
                    } catch (IOException ioe) {
                        Logger.i(String.format(Locale.US, "PreviewActivity#startCamera Failed to launch the camera"));
                    }
                }

                //enhance the camera parameters
                Camera.Parameters parameters = camera.getParameters();

                //enable continuous autofocus
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);

                //find picture size with aspect ratio matching the preview
                final Camera.Size cameraPreviewSize = parameters.getPreviewSize();
                // Width over height, for example 1920 x 1080 gives 1.7778.
                float cameraPreviewAspectRatio = (float) cameraPreviewSize.width / cameraPreviewSize.height;
                Logger.i(String.format(Locale.US, "PreviewActivity#startCamera Preview size is [%d x %d]", cameraPreviewSize.width, cameraPreviewSize.height));
                {
                    // Relative tolerance on the ratio of ratios. With a 1.7778 preview, 4160 x
                    // 2340 (1.7778) gives 0 and is accepted, while 4000 x 3000 (1.3333) gives
                    // |0.75 - 1| = 0.25 and is rejected.
                    float allowedAspectRatioDiff = 0.05f;
                    Integer bestMatchingPictureSizeIndex = null;
                    Integer closestMatchingPictureSizeIndex = 0;
                    List<Camera.Size> supportedPictureSizes = parameters.getSupportedPictureSizes();
                    for (int i = 0; i < supportedPictureSizes.size(); i++) {
                        float supportedPictureAspectRatio = (float) supportedPictureSizes.get(i).width / supportedPictureSizes.get(i).height;
                        long supportedPixels = supportedPictureSizes.get(i).width * supportedPictureSizes.get(i).height;
                        Logger.i(String.format(Locale.US, "PreviewActivity#startCamera Supported picture size number [%d] with the size [%d x %d]", i, supportedPictureSizes.get(i).width, supportedPictureSizes.get(i).height));
                        //if it is acceptable?
                        if ((Math.abs((supportedPictureAspectRatio / cameraPreviewAspectRatio) - 1) <= allowedAspectRatioDiff)) {
                            // Among accepted sizes the one with most pixels wins; on a tie the
                            // earlier index is kept. The continue skips the fallback test for an
                            // entry just taken as best.
                            if (bestMatchingPictureSizeIndex == null) {
                                bestMatchingPictureSizeIndex = i;
                                continue;
                            } else {
                                //If better resolution: update the index to the better
                                if (supportedPixels > supportedPictureSizes.get(bestMatchingPictureSizeIndex).width * supportedPictureSizes.get(bestMatchingPictureSizeIndex).height) {
                                    bestMatchingPictureSizeIndex = i;
                                    continue;
                                }
                            }
                        }
                        // The fallback index tracks the size whose width/height ratio is closest to
                        // the preview's among entries not just taken as best. It starts at index
                        // 0, and so it is only read when no size fell within tolerance.
                        if (Math.abs(supportedPictureAspectRatio - cameraPreviewAspectRatio) < Math.abs((float) supportedPictureSizes.get(closestMatchingPictureSizeIndex).width / supportedPictureSizes.get(closestMatchingPictureSizeIndex).height - cameraPreviewAspectRatio)) {
                            closestMatchingPictureSizeIndex = i;
                        }
                    }
                    // No size was within 5 percent, so the size with the nearest ratio is used;
                    // with an empty list this index stays 0.
                    if (bestMatchingPictureSizeIndex == null) {
                        Logger.i(String.format(Locale.US, "PreviewActivity#startCamera Did not find a supported camera picture size with a suitable aspect ratio, using closest one on index [%d]", closestMatchingPictureSizeIndex));
                        bestMatchingPictureSizeIndex = closestMatchingPictureSizeIndex;
                    } else {
                        Logger.i(String.format(Locale.US, "PreviewActivity#startCamera Found a supported camera picture on index [%d] size with suitable aspect ratio for the preview", bestMatchingPictureSizeIndex));
                    }
                    parameters.setPictureSize(supportedPictureSizes.get(bestMatchingPictureSizeIndex).width, supportedPictureSizes.get(bestMatchingPictureSizeIndex).height);
                }

                // Equals (90 - display degrees + 360) % 360, for example ROTATION_180 gives (90 -
                // 180 + 360) % 360 = 270; onConfigurationChanged uses the same table.
                if (getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_0) {
                    Logger.i(String.format(Locale.US, "PreviewActivity#startCamera Identified rotation is [%s]", Surface.ROTATION_0));
                    parameters.setRotation(90);
                } else if (getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_90) {
                    Logger.i(String.format(Locale.US, "PreviewActivity#startCamera Identified rotation is [%s]", Surface.ROTATION_90));
                    parameters.setRotation(0);
                } else if (getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_180) {
                    Logger.i(String.format(Locale.US, "PreviewActivity#startCamera Identified rotation is [%s]", Surface.ROTATION_180));
                    parameters.setRotation(270);
                } else if (getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_270) {
                    Logger.i(String.format(Locale.US, "PreviewActivity#startCamera Identified rotation is [%s]", Surface.ROTATION_270));
                    parameters.setRotation(180);
                }
                // 100 is the highest JPEG quality the camera accepts.
                parameters.setJpegQuality(100);
                // None of the focus, picture size, rotation or quality changes above take effect
                // until this call.
                camera.setParameters(parameters);
            }
        }
    }

    @Override
    public void onPictureSizeUpdated(Size size) {
        if (size != null) {
            Logger.i(String.format(Locale.US, "PreviewActivity#onPictureSizeUpdated Picture size updated to [%d x %d]", size.getWidth(), size.getHeight()));
        }
        lastKnownPictureSize = size;
        updateGuideline();
    }

    private void updateGuideline() {
        Logger.i(String.format(Locale.US, "PreviewActivity#updateGuideline"));
        // Needs both a picture size from the renderer and a crop mode from the radio group;
        // otherwise it returns without touching the overlay. For example, before the 35 button is
        // checked, cropMode is null and nothing is drawn.
        if (lastKnownPictureSize != null && cropMode != null) {
            CropSize cropSize = cropMode.getCropSize(lastKnownPictureSize.getWidth(), lastKnownPictureSize.getHeight());
            guidelineView.set(cropSize);
            // The redraw is posted to the main looper so it is requested on the UI thread
            // whichever thread called this method.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    guidelineView.invalidate();
                }
            });
        }
    }
}
