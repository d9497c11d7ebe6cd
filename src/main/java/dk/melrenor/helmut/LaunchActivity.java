/*
 * Gates app start on required permissions and a storage write test, then opens the capture screen.
 * restartAppRequirementsCheck walks the permissions in enum order; at the first missing one it
 * requests it and stops. onRequestPermissionsResult restarts the whole check when a grant comes
 * back. Only when every permission is already granted does it run the storage write test, whose
 * listener callbacks either launch CaptureActivity and finish this screen or show an error with a
 * try again button that restarts the check.
 */
package dk.melrenor.helmut;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import dk.melrenor.helmut.model.RequiredAppPermission;
import dk.melrenor.helmut.task.ExternalStorageWriteTestTask;
import dk.melrenor.log.Logger;

import java.util.Locale;

public class LaunchActivity extends BaseHelmutActivity implements ExternalStorageWriteTestTask.Listener {

    private View progress;

    private View errorContainer;

    private TextView error;

    private TextView info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.i(String.format(Locale.US, "LaunchActivity#onCreate()"));

        setContentView(R.layout.launch_activity);

        getSupportActionBar().hide();

        initViews();
        restartAppRequirementsCheck();
    }

    private void initViews() {

        info = findViewById(R.id.info);
        errorContainer = findViewById(R.id.error_container);
        error = findViewById(R.id.error_error);
        progress = findViewById(R.id.progress);
        findViewById(R.id.try_again).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restartAppRequirementsCheck();
            }
        });
    }

    private void restartAppRequirementsCheck() {

        Logger.i(String.format(Locale.US, "LaunchActivity#restartAppRequirementsCheck()"));

        // Resets to the progress state before each pass, including a retry from the error screen.
        hideError();

        if (areAllRequiredPermissionsGranted()) {
            // When a permission is missing nothing more happens here; the flow resumes in
            // onRequestPermissionsResult.
            performExternalStorageTest();
        }
    }

    private void performExternalStorageTest() {

        Logger.i(String.format(Locale.US, "LaunchActivity#performExternalStorageTest()"));

        ExternalStorageWriteTestTask storageWriteTestTask = new ExternalStorageWriteTestTask(this);
        storageWriteTestTask.execute();
    }

    private void allAppRequirementsPassed() {

        Logger.i(String.format(Locale.US, "LaunchActivity#allAppRequirementsPassed()"));

        hideError();

        info.setText(R.string.all_app_requirements_met);

        launchCaptureActivity();
    }

    private void launchCaptureActivity() {

        Logger.i(String.format(Locale.US, "LaunchActivity#launchCaptureActivity()"));

        Intent intent = new Intent(this, CaptureActivity.class);
        startActivity(intent);

        // Finishing removes this screen from the back stack, so pressing back from capture does
        // not return here.
        finish();
    }

    private boolean areAllRequiredPermissionsGranted() {

        Logger.i(String.format(Locale.US, "LaunchActivity#areAllRequiredPermissionsGranted()"));

        // With no required permissions the loop never runs and the check passes.
        boolean allRequiredPermissionsGranted = true;

        for (RequiredAppPermission appPermission : RequiredAppPermission.values()) {

            // Overwritten on every pass, so the result is the status of the last permission
            // examined: the first missing one, or the last one if all are granted.
            allRequiredPermissionsGranted = isPermissionGranted(appPermission);

            if (!allRequiredPermissionsGranted) {
                // permission has been requested, stop at the first missing one
                break;
            }
        }

        return allRequiredPermissionsGranted;
    }

    private boolean isPermissionGranted(@NonNull RequiredAppPermission appPermission) {

        boolean isGranted = appPermission.isGranted(this);

        if (!isGranted) {

            boolean shouldShowRationale = appPermission.shouldShowRequestRationale(this);

            if (shouldShowRationale) {
                // The rationale text is shown on screen while the system dialog is up; the request
                // is made either way.
                showInfo(appPermission.getRationale());
            }

            appPermission.request(this);
        }

        return isGranted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // A grant restarts from the first permission, so each missing one is requested in turn.
        if (RequiredAppPermission.wasGranted(grantResults)) {
            restartAppRequirementsCheck();

        } else {
            RequiredAppPermission appPermission = RequiredAppPermission.getByRequestCode(requestCode);

            // An unknown request code shows no error and leaves the progress indicator up.
            if (appPermission != null) {
                showError(appPermission.getDeniedError());
            }
        }
    }

    @Override
    public void onExternalStorageWriteTestSucceeded() {
        allAppRequirementsPassed();
    }

    @Override
    public void onExternalStorageWriteTestFailed() {
        showError(getString(R.string.external_storage_error));
    }

    private void setProgressVisibility(boolean isVisible) {
        progress.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    private void hideError() {

        // Progress shows whenever the error is hidden; showError is the only place that turns it
        // off.
        setProgressVisibility(true);

        errorContainer.setVisibility(View.GONE);
        error.setText("");
    }

    private void showInfo(String rationale) {
        info.setVisibility(View.VISIBLE);
        info.setText(rationale);
    }

    private void showError(String error) {

        setProgressVisibility(false);

        info.setVisibility(View.GONE);

        errorContainer.setVisibility(View.VISIBLE);
        this.error.setText(error);
    }
}
