/*
 * Lists the images in the app's media store folder and shows them as a three-column grid of
 * thumbnails that open in an external viewer when tapped. On create, GetScansPathsTask queries the
 * media store in the background behind a modal loading dialog, then hands the newest-first path
 * list to initPictureRecyclerView. Each bound grid cell starts its own LoadBitmapTask, which
 * decodes a downsampled bitmap off the main thread and passes it to setBitmap to cross-fade it in
 * over a pulsing placeholder. A cell's ViewHolder remembers its running task so that a rebind can
 * cancel it before starting the next one.
 */
package dk.melrenor.helmut;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import dk.melrenor.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GalleryActivity extends BaseHelmutActivity {

    /**
     * Assigned only once the path query finishes, and null until then.
     */
    private RecyclerView picturesRecyclerView;
    /**
     * Created in showLoadingDialog when the path query starts; both hideLoadingDialog and
     * onDestroy dismiss it.
     */
    private ProgressDialog progressDialog;

    /**
     * Bundles the target cell and the file path into the single argument that AsyncTask.execute
     * passes to LoadBitmapTask.
     */
    private class LoadBitmapTaskParameters {
        private ViewHolder viewHolder;
        private String scanPath;

        public LoadBitmapTaskParameters(ViewHolder viewHolder, String scanPath) {
            this.viewHolder = viewHolder;
            this.scanPath = scanPath;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.i(String.format(Locale.US, "GalleryActivity#onCreate()"));

        setContentView(R.layout.gallery_activity);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The grid is built only after this query returns, so until then the screen shows just the
        // loading dialog.
        new GetScansPathsTask().execute();

    }

    @Override
    protected void onDestroy() {
        // A path query still running, as when the screen turns, finishes after this screen is
        // gone. Its loading dialog goes with the screen; the later dismiss then does nothing.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                handled = true;
                break;

            default: {
                handled = super.onOptionsItemSelected(item);
            }
            break;
        }

        return handled;
    }

    private void initPictureRecyclerView(List<String> scansPaths) {
        Logger.i(String.format(Locale.US, "GalleryActivity#initPictureRecyclerView()"));

        picturesRecyclerView = findViewById(R.id.picturesRecyclerView);
        picturesRecyclerView.setHasFixedSize(false);


        // Three cells per row; the adapter's list order becomes the grid's reading order, newest
        // first.
        picturesRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));

        PicturesGridAdapter picturesGridAdapter = new PicturesGridAdapter(this, scansPaths);

        picturesRecyclerView.setAdapter(picturesGridAdapter);
    }

    /**
     * Owns the path list for the grid and keeps no bitmap cache, so every bind decodes its file
     * again.
     */
    private class PicturesGridAdapter extends RecyclerView.Adapter<ViewHolder> {

        private LayoutInflater layoutInflater;
        private List<String> scansPaths;

        public PicturesGridAdapter(Context context, List<String> scansPaths) {
            layoutInflater = LayoutInflater.from(context);
            this.scansPaths = scansPaths;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            ViewGroup viewGroup = (ViewGroup) layoutInflater.inflate(R.layout.grid_picture, parent, false);

            return new ViewHolder(viewGroup);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {

            // A recycled cell still holds the previous picture and its click handler. Clearing
            // both keeps it from showing or opening the old file while the new one decodes.
            viewHolder.imageView.setImageResource(android.R.color.transparent);
            viewHolder.imageView.setOnClickListener(null);

            viewHolder.setPlaceholderVisible(true);

            // try to kill the previous running task
            if (viewHolder.loadBitmapTask != null) {
                if (viewHolder.loadBitmapTask.getStatus() != AsyncTask.Status.FINISHED) {
                    // A cancelled AsyncTask skips onPostExecute, so the old task never writes its
                    // bitmap into this cell after the rebind.
                    viewHolder.loadBitmapTask.cancel(true);
                }
            }

            if (scansPaths.size() > position) {
                String scanPath = scansPaths.get(position);

                LoadBitmapTask loadBitmapTask = new LoadBitmapTask();
                // Stored before execute so that the next bind of this holder can find and cancel
                // it.
                viewHolder.loadBitmapTask = loadBitmapTask;
                loadBitmapTask.execute(new LoadBitmapTaskParameters(viewHolder, scanPath));
            }
        }

        @Override
        public int getItemCount() {
            return scansPaths.size();
        }
    }

    /**
     * Static, so it holds no reference to the activity; it tracks one cell's views and that cell's
     * pending decode.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView imageView;
        private View placeholder;
        /**
         * The most recent decode started for this cell, or null before the first bind.
         */
        public LoadBitmapTask loadBitmapTask;
        private Animation placeholderAnimation;
        /**
         * The platform short animation time in milliseconds, used for the fade from placeholder to
         * picture.
         */
        private final int crossFadeDuration;

        public ViewHolder(ViewGroup viewGroup) {

            super(viewGroup);

            imageView = viewGroup.findViewById(R.id.grid_image);
            placeholder = viewGroup.findViewById(R.id.placeholder);

            placeholderAnimation = AnimationUtils.loadAnimation(viewGroup.getContext(), R.anim.picture_placeholder_fade);

            crossFadeDuration = viewGroup.getResources().getInteger(android.R.integer.config_shortAnimTime);
        }

        /**
         * Switches the cell between placeholder and picture. Showing the placeholder is instant
         * through zero-length animations, while hiding it cross-fades over crossFadeDuration.
         */
        public void setPlaceholderVisible(boolean isVisible) {

            if (isVisible) {

                placeholder.setVisibility(View.VISIBLE);

                // The zero-length fade snaps the placeholder to full opacity, and its end callback
                // then starts the looping resource animation on it.
                placeholder.animate().alpha(1.0f).setDuration(0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        placeholder.startAnimation(placeholderAnimation);
                    }
                });

                // The picture drops to transparent at once and is then set GONE, so the
                // placeholder fills the cell.
                imageView.animate().alpha(0.0f).setDuration(0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        imageView.setVisibility(View.GONE);
                    }
                });


            } else {

                // Made visible before the fade starts, because a view left GONE by the placeholder
                // state would not be seen fading in.
                imageView.setVisibility(View.VISIBLE);

                // Passing null removes the listener installed by the placeholder branch, which
                // would otherwise set the picture GONE when this fade ends.
                imageView.animate().alpha(1.0f).setDuration(crossFadeDuration).setListener(null);

                // The placeholder leaves the layout and its looping animation stops only once the
                // fade-out completes.
                placeholder.animate().alpha(0.0f).setDuration(crossFadeDuration).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        placeholder.setVisibility(View.GONE);
                        placeholderAnimation.cancel();
                    }
                });
            }

        }
    }

    /**
     * Decodes one file for one cell. The holder and path are copied into fields in doInBackground
     * so that onPostExecute, which AsyncTask runs after it on the main thread, can deliver the
     * result.
     */
    private class LoadBitmapTask extends AsyncTask<LoadBitmapTaskParameters, Void, Bitmap> {

        private ViewHolder viewHolder;
        private String scanPath;

        @Override
        protected Bitmap doInBackground(LoadBitmapTaskParameters... parameters) {

            Logger.i(String.format(Locale.US, "GalleryActivity#LoadBitmapTask#doInBackground()"));

            Bitmap bitmap = null;

            viewHolder = parameters[0].viewHolder;
            scanPath = parameters[0].scanPath;

            File file = new File(scanPath);

            // A missing file leaves the bitmap null. onPostExecute still runs, and the cell shows
            // an empty picture with a working click handler.
            if (file.exists()) {

                boolean keepTrying = true;
                // Starts at a sample size of 8, so a 4000 by 3000 photo decodes to 500 by 375.
                int scale = 8;

                // Each OutOfMemoryError doubles the sample size and tries again, from 8 to 16 (250
                // by 187 for the same photo) to 32, until a decode returns.
                while (keepTrying) {
                    try {
                        bitmap = getScaledBitmap(file.getAbsolutePath(), scale);
                        keepTrying = false;

                    } catch (OutOfMemoryError e) {
                        Logger.e("GalleryActivity#LoadBitmapTask OutOfMemoryError", e);
                        // Asks the runtime to collect garbage before the retry at the smaller
                        // target size.
                        System.gc();

                        if (scale == 0) {
                            scale = 2;
                        } else {
                            scale *= 2;
                        }

                        // keep trying
                        keepTrying = true;
                    }
                }
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {

            setBitmap(viewHolder, scanPath, bitmap);
        }
    }

    /**
     * Runs the media store query off the main thread and hands the result back to the activity on
     * the main thread.
     */
    private class GetScansPathsTask extends AsyncTask<Void, Void, List<String>> {

        @Override
        protected void onPreExecute() {

            // Runs on the main thread before doInBackground, so progressDialog is set before
            // onPostExecute dismisses it.
            showLoadingDialog();
        }

        @Override
        protected List<String> doInBackground(Void... params) {

            Logger.i(String.format(Locale.US, "GalleryActivity#GetScansPathsTask#doInBackground()"));

            List<String> scanPaths = new ArrayList<String>();
            // Queries the external images table and keeps only the file path and date added
            // columns.
            Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

            String[] projection = new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED};
            String selection = MediaStore.Images.Media.BUCKET_ID + " = ?";
            // the media store bucket id is the hash of the lower-cased folder path
            String[] selectionArgs = new String[] {
                    String.valueOf(Storage.getHelmutPathInGallery().toString().toLowerCase().hashCode())
            };
            // Newest images first, which is the order the grid shows them in.
            String sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC";

            Cursor cursor = getContentResolver().query(contentUri, projection, selection, selectionArgs, sortOrder);
            // Throws if the DATA column is absent from the result rather than reading a bad index.
            int scansPathIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

            while (cursor.moveToNext()) {
                scanPaths.add(cursor.getString(scansPathIndex));
            }
            // Closed after the last row; the paths are plain strings already copied out of the
            // cursor.
            cursor.close();

            return scanPaths;
        }

        @Override
        protected void onPostExecute(List<String> scansPaths) {
            // Dismissed before the grid is built; an empty list gives an empty grid.
            hideLoadingDialog();
            initPictureRecyclerView(scansPaths);
        }
    }



    /**
     * Called on the main thread from LoadBitmapTask.onPostExecute. It shows the bitmap, fades out
     * the placeholder and makes the cell open that path when tapped.
     */
    private void setBitmap(ViewHolder viewHolder, final String scanPath, Bitmap bitmap) {

        viewHolder.imageView.setImageBitmap(bitmap);

        viewHolder.setPlaceholderVisible(false);

        viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);

                File imageFile = new File(scanPath);
                // The authority is the package name plus ".provider", which must match the
                // FileProvider declared for this app. getUriForFile throws if the file lies
                // outside that provider's configured paths.
                Uri imageUri = FileProvider.getUriForFile(GalleryActivity.this, getPackageName()+".provider" , imageFile);
                intent.setDataAndType(imageUri , "image/*");
                // Lets the viewer app read the content URI without any storage permission of its
                // own.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
            }
        });


    }

    private void showLoadingDialog() {

        progressDialog = new ProgressDialog(this, R.style.HelmutProgressDialogTheme);
        // Modal, so the back button cannot dismiss it while the query runs.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
    }

    /**
     * Relies on showLoadingDialog having run first, which onPreExecute ensures.
     */
    private void hideLoadingDialog() {
        progressDialog.dismiss();
    }

    /**
     * Decodes the file at its on-disk pixel size divided by the sample size; inScaled false means
     * no screen density scaling is applied on top.
     */
    private static Bitmap getScaledBitmap(String filepath, int scale) {

        Logger.i(String.format(Locale.US, "GalleryActivity#getScaledBitmap Filepath [%s], scale [%d]", filepath, scale));

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        // A zero or negative scale leaves inSampleSize unset, which the decoder treats as 1, so
        // the file decodes at full size.
        if (scale > 0) {
            options.inSampleSize = scale;
        }
        return BitmapFactory.decodeFile(filepath, options);
    }
}
