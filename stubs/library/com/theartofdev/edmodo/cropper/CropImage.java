// Replaces CropImage of the unserved com.theartofdev.edmodo.cropper library; own code written
// from its callers.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts {@link CropImageActivity} and reads its result.
 */
public final class CropImage {
    // apart from CaptureActivity's PICK_IMAGE (1)
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 2;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = Activity.RESULT_FIRST_USER;

    static final String EXTRA_SOURCE = "cropper.source";
    static final String EXTRA_ROTATION = "cropper.rotation";
    static final String EXTRA_PADDING_RATIO = "cropper.paddingRatio";
    static final String EXTRA_TITLE = "cropper.title";
    static final String EXTRA_RESULT = "cropper.result";
    static final String EXTRA_ERROR = "cropper.error";

    private CropImage() {
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /**
     * @return null when the cropper returned no data, as on Back
     */
    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) {
            return null;
        }
        return new ActivityResult((Uri) data.getParcelableExtra(EXTRA_RESULT), (Exception) data.getSerializableExtra(EXTRA_ERROR));
    }

    public static final class ActivityBuilder {
        private final Intent intent = new Intent();

        private ActivityBuilder(Uri uri) {
            intent.putExtra(EXTRA_SOURCE, uri);
        }

        /**
         * Accepted for the callers; this cropper draws no guidelines.
         */
        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            return this;
        }

        /**
         * Accepted for the callers; this cropper offers no flipping.
         */
        public ActivityBuilder setAllowFlipping(boolean allowFlipping) {
            return this;
        }

        /**
         * Turns the picture clockwise by the given degrees; negative ones turn it to the left.
         */
        public ActivityBuilder setRotationDegrees(int rotationDegrees) {
            intent.putExtra(EXTRA_ROTATION, rotationDegrees);
            return this;
        }

        /**
         * The crop window starts inset by this share of the picture's width and height on each
         * side; 0 starts on the whole picture.
         */
        public ActivityBuilder setInitialCropWindowPaddingRatio(float initialCropWindowPaddingRatio) {
            intent.putExtra(EXTRA_PADDING_RATIO, initialCropWindowPaddingRatio);
            return this;
        }

        public ActivityBuilder setActivityTitle(CharSequence activityTitle) {
            intent.putExtra(EXTRA_TITLE, activityTitle);
            return this;
        }

        public void start(Activity activity) {
            intent.setClass(activity, CropImageActivity.class);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult {
        private final Uri uri;
        private final Exception error;

        ActivityResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        /**
         * @return the cropped JPEG as a file: uri
         */
        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }
}
