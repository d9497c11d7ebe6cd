// Replaces CropImageActivity of the unserved com.theartofdev.edmodo.cropper library; own code
// written from its callers.
package com.theartofdev.edmodo.cropper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the picked picture turned by the asked degrees under the asked title, with a crop window,
 * and a "Crop" button that writes the cropped picture as a JPEG file into the cache and returns
 * its file: uri. A picture that can't be read or written returns
 * {@link CropImage#CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE} with the exception; Back returns
 * RESULT_CANCELED.
 */
public class CropImageActivity extends AppCompatActivity {
    private CropImageView cropImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        setTitle(intent.getCharSequenceExtra(CropImage.EXTRA_TITLE));

        Bitmap bitmap;
        try {
            bitmap = readTurned((Uri) intent.getParcelableExtra(CropImage.EXTRA_SOURCE), intent.getIntExtra(CropImage.EXTRA_ROTATION, 0));
        } catch (IOException e) {
            finishWithError(e);
            return;
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        cropImageView = new CropImageView(this);
        cropImageView.setImage(bitmap, intent.getFloatExtra(CropImage.EXTRA_PADDING_RATIO, 0));
        layout.addView(cropImageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        AppCompatButton crop = new AppCompatButton(this);
        crop.setText("Crop");
        crop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                crop();
            }
        });
        layout.addView(crop, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
    }

    private Bitmap readTurned(Uri uri, int degrees) throws IOException {
        InputStream in = getContentResolver().openInputStream(uri);
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
        if (bitmap == null) {
            throw new IOException("Not a picture: " + uri);
        }
        // Android turns clockwise for positive degrees, as setRotationDegrees asks.
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private void crop() {
        try {
            File file = File.createTempFile("cropped", ".jpg", getCacheDir());
            FileOutputStream out = new FileOutputStream(file);
            try {
                if (!cropImageView.getCroppedImage().compress(Bitmap.CompressFormat.JPEG, 95, out)) {
                    throw new IOException("Cannot write " + file);
                }
            } finally {
                out.close();
            }
            Intent result = new Intent();
            result.putExtra(CropImage.EXTRA_RESULT, Uri.fromFile(file));
            setResult(RESULT_OK, result);
            finish();
        } catch (IOException e) {
            finishWithError(e);
        }
    }

    private void finishWithError(Exception e) {
        Intent result = new Intent();
        result.putExtra(CropImage.EXTRA_ERROR, e);
        setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result);
        finish();
    }
}
