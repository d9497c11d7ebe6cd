/*
 * Shows one stored JPEG picture, chosen by the "filename" intent extra, and offers share, info and
 * delete actions plus menu links to the other screens. onCreate wires the buttons and starts
 * DecodeBitmapTask, which decodes the file on a background thread behind a loading dialog and
 * hands the bitmap to showPicture. Delete asks for confirmation, then runs DeleteFileTask and goes
 * back to the capture screen. Both tasks and the confirm button share the progressDialog field
 * through showLoadingDialog and hideLoadingDialog, and every action reads the filename field set
 * in onCreate.
 */
package dk.melrenor.helmut;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import dk.melrenor.log.Logger;

import java.util.Locale;

public class PictureActivity extends BaseHelmutActivity {

    private ImageView picture;
    private Button info;
    private Button share;
    private Button delete;
    /**
     * Stays null when the intent carries no "filename" extra; the decode task then skips decoding
     * and the picture shows nothing.
     */
    private String filename;

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.i(String.format(Locale.US, "PictureActivity#onCreate()"));

        setContentView(R.layout.picture_activity);
        picture = findViewById(R.id.picture);

        share = findViewById(R.id.share);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                share();
            }
        });
        // 250 pixels are added to every side of the button's hit rectangle, so a 100x50 button
        // answers touches over a 600x550 area.
        extendTouchableArea(share, 250);

        info = findViewById(R.id.info);
        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                info();
            }
        });
        extendTouchableArea(info, 250);

        delete = findViewById(R.id.delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delete();
            }
        });
        extendTouchableArea(delete, 250);


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Only a non-null extra overwrites the field. The decode task below is passed the same
        // extra but reads the field.
        String filename = getIntent().getStringExtra("filename");
        if (filename != null) {
            this.filename = filename;
        }

        // The task's onPreExecute shows the loading dialog on the main thread before the
        // background decode starts, and its onPostExecute hides the dialog through showPicture.
        new DecodeBitmapTask().execute(getIntent().getStringExtra("filename"));
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A decode or delete still running, as when the screen turns, finishes after this screen
        // is gone. Its loading dialog goes with the screen; the later dismiss then does nothing.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.picture_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up opens the capture screen and finishes this one, so Back will not return here;
                // the two other items keep this screen on the stack.
                startActivity(new Intent(this, CaptureActivity.class));
                finish();
                consumed = true;
                break;
            case R.id.action_about:
                Logger.i(String.format(Locale.US, "PictureActivity# Options item about selected"));
                startActivity(new Intent(this, AboutActivity.class));
                consumed = true;
                break;
            case R.id.action_all_scans:
                Logger.i(String.format(Locale.US, "PictureActivity#onOptionsItemSelected() All scans action"));
                startActivity(new Intent(this, GalleryActivity.class));
                consumed = true;
                break;

            default:
                // Item ids not handled here go to the superclass.
                consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    private void showPicture(Bitmap bitmap) {
        // The bitmap is null when there was no filename or the file could not be decoded, which
        // leaves the view empty.
        picture.setImageBitmap(bitmap);
        hideLoadingDialog();
    }

    private void share() {
        Logger.i(String.format(Locale.US, "PictureActivity#share"));

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        // FileProvider.getUriForFile throws IllegalArgumentException if the file lies outside the
        // paths configured for this authority. The content URI lets the chosen app read the
        // picture without a file path.
        shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "dk.melrenor.helmut.provider", Storage.getPublicPathAsFile(filename)));
        shareIntent.setType("image/jpeg");
        startActivity(Intent.createChooser(shareIntent, "Share"));
    }

    private void info() {
        Logger.i(String.format(Locale.US, "PictureActivity#info"));
        new AlertDialog.Builder(this).setMessage(Storage.getPublicFileInfo(filename)).create().show();
    }

    private void delete() {
        Logger.i(String.format(Locale.US, "PictureActivity#delete"));

        // Not cancelable, so the dialog closes only through the yes or no button, not with Back or
        // an outside touch.
        new AlertDialog.Builder(this, R.style.HelmutAlertDialogTheme)
                .setMessage(getString(R.string.confirm_delete)).setCancelable(false)
                .setNegativeButton(R.string.delete_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Logger.i(String.format(Locale.US, "PictureActivity#delete denied"));
                    }
                })
                .setPositiveButton(R.string.delete_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Logger.i(String.format(Locale.US, "PictureActivity#delete confirmed"));
                        showLoadingDialog();
                        // The file is deleted on a background thread; the loading dialog stays up
                        // until finishedDeletingFile dismisses it.
                        new DeleteFileTask().execute(filename);
                    }
                }).create().show();

    }


    private void showLoadingDialog() {
        // Each call makes a new dialog and overwrites the reference that hideLoadingDialog
        // dismisses, so one still showing from an earlier call is dismissed first.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(this, R.style.HelmutProgressDialogTheme);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
    }

    private void hideLoadingDialog() {
        // Dismisses only the dialog most recently made by showLoadingDialog.
        progressDialog.dismiss();
    }

    private void finishedDeletingFile() {
        // finish only schedules this screen's destruction, so the dialog is still attached when it
        // is dismissed right after.
        startActivity(new Intent(this, CaptureActivity.class));
        finish();
        hideLoadingDialog();
    }

    /**
     * A scale of 0 leaves inSampleSize at its default and decodes full size. A scale of 4 decodes
     * a quarter of each side, so a 4000x3000 file becomes 1000x750, a sixteenth of the pixels.
     * inScaled false turns off density scaling. decodeFile returns null if the file cannot be
     * decoded.
     */
    private static Bitmap getScaledBitmap(String filename, int scale) {
        Logger.i(String.format(Locale.US, "PictureActivity#getScaledBitmap Filename [%s], scale [%d]", filename, scale));

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;

        if (scale > 0) {
            options.inSampleSize = scale;
        }

        String filepath = Storage.getPublicPath(filename);
        return BitmapFactory.decodeFile(filepath, options);
    }

    private class DeleteFileTask extends AsyncTask<String, String, Void> {

        @Override
        protected void onPreExecute() {
            showLoadingDialog();
        }

        @Override
        protected Void doInBackground(String... path) {
            Logger.i(String.format(Locale.US, "PictureActivity#DeleteFileTask#doInBackground"));
            // Only the first argument is used.
            String filename = path[0];
            Storage.deletePublicFile(PictureActivity.this, filename);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            finishedDeletingFile();
        }

    }

    private class DecodeBitmapTask extends AsyncTask<String, String, Bitmap> {

        @Override
        protected void onPreExecute() {
            showLoadingDialog();
        }

        @Override
        protected Bitmap doInBackground(String... path) {
            Logger.i(String.format(Locale.US, "PictureActivity#DecodeBitmapTask#doInBackground"));
            Bitmap bitmap = null;

            // The check is on the field, the same value the decode below reads.
            if (filename != null) {
                boolean keepTrying = true;
                // The scale goes 0, 2, 4, 8 across retries, each step cutting the pixel count to a
                // quarter. The loop ends only when a decode finishes without OutOfMemoryError,
                // whether or not it returns a bitmap.
                int scale = 0;

                // On out-of-memory, retry with a doubled sample size
                while (keepTrying) {
                    try {
                        bitmap = getScaledBitmap(PictureActivity.this.filename, scale);
                        keepTrying = false;
                    } catch (OutOfMemoryError e) {
                        Logger.e("PictureActivity#DecodeBitmapTask OutOfMemoryError", e);
                        // Requests a collection so memory freed by the failed attempt can be
                        // reused before the next, smaller decode.
                        System.gc();

                        keepTrying = true;

                        if (scale == 0) {
                            scale = 2;
                        } else {
                            scale *= 2;
                        }
                    }
                }
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            showPicture(bitmap);
        }

    }


    private void extendTouchableArea(final View view, final int extraSpace) {
        // The work is posted to the root view so it runs after layout. Before layout the hit
        // rectangle would still hold zero bounds.
        final View rootView = view.getRootView();
        rootView.post(new Runnable() {
            public void run() {
                final Rect delegateArea = new Rect();
                // getHitRect gives the view's bounds in its parent's coordinates, which is the
                // frame a TouchDelegate set on that parent expects.
                view.getHitRect(delegateArea);

                delegateArea.top -= extraSpace;
                delegateArea.right += extraSpace;
                delegateArea.bottom += extraSpace;
                delegateArea.left -= extraSpace;

                TouchDelegate touchDelegate = new TouchDelegate(delegateArea, view);

                // A parent that is not a View, as at the top of the hierarchy, cannot hold a touch
                // delegate, so the enlargement is skipped there.
                if (view.getParent() instanceof View) {
                    ((View) view.getParent()).setTouchDelegate(touchDelegate);
                }
            }
        });
    }

}
