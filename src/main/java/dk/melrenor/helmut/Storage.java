package dk.melrenor.helmut;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import dk.melrenor.filmimageprocessing.capture.CropMode;
import dk.melrenor.filmimageprocessing.capture.CropSize;
import dk.melrenor.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Handle all storage
 */
public class Storage {
    private static final String ALBUM_NAME = "Helmut";
    /**
     * Locale.ENGLISH keeps the date digits ASCII in filenames on every device locale. Names are
     * the date, a dash and the epoch milliseconds.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);

    /**
     * Save a file privately, crop it, and returned the relative filepath
     *
     * @param resampleFactor Samples every nth pixel, set 0 for full resolution
     * @return filepath of saved or crop image file
     */
    public static String savePrivateFile(Context context, byte[] data, CropMode cropMode, int resampleFactor) {
        // save full size file
        String fullFilename = saveFullPrivateFile(context, data);
        // a failed write leaves nothing to crop
        if (fullFilename == null) {
            return null;
        }
        // crop and return file name
        return saveCroppedPrivateFile(context, fullFilename, cropMode, resampleFactor);
    }

    public static String copyToPrivateFile(Context context, Uri uriToCopy) {
        Logger.i(String.format(Locale.US, "Storage#copyToPrivateFile Uri [%s]", uriToCopy));
        try {
            File privateDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            // create file name
            String filename = String.format(Locale.ENGLISH, "%s-%d.jpg", sdf.format(new Date()), System.currentTimeMillis());
            Logger.i(String.format(Locale.US, "Storage#copyToPrivateFile Filename [%s]", filename));

            // point back to parent and other relevant directories
            final File fileToWrite = new File(privateDir, filename);
            // The Uri's path component is read as a local filesystem path.
            final File fileToRead = new File(uriToCopy.getPath());

            // copy files; both channels are closed when the copy ends, also when it fails
            try (FileChannel src = new FileInputStream(fileToRead).getChannel();
                 FileChannel dst = new FileOutputStream(fileToWrite).getChannel()) {
                // The source is copied from offset 0 for its full size as measured at this point.
                dst.transferFrom(src, 0, src.size());
            }

            // Only the bare name is returned. It is relative to the private pictures directory and
            // resolved with getPrivatePath.
            return filename;
        } catch (FileNotFoundException fnfe) {
            Logger.e("Problem copying file to private", fnfe);
        } catch (IOException ioe) {
            Logger.e("Problem copying file to private", ioe);
        }
        Logger.i(String.format(Locale.US, "Storage#copyToPrivateFile Could not copy file to private"));
        return null;
    }

    /**
     * Save a file privately and return the filename
     */
    private static String saveFullPrivateFile(Context context, byte[] data) {
        Logger.i(String.format(Locale.US, "Storage#saveFullPrivateFile"));

        // get suggested private dir, it is only available from app
        File privateDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // create file name
        String filename = String.format(Locale.ENGLISH, "%s-%d.jpg", sdf.format(new Date()), System.currentTimeMillis());
        Logger.i(String.format(Locale.US, "Storage#saveFullPrivateFile Filename [%s]", filename));

        // point back to parent and other relevant directories
        final File f = new File(privateDir, filename);
        FileOutputStream outStream = null;
        try {
            outStream = new FileOutputStream(f);
            // write byte array
            outStream.write(data);
            // A closed FileOutputStream ignores another close, so closing again in finally does no
            // harm.
            outStream.close();
        }
        catch (IOException e) {
            e.printStackTrace();
            // A null return is how callers learn that the write failed.
            filename = null;
        }
        finally {
            if (outStream != null) {
                try {
                    outStream.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return filename;
    }

    /**
     * Loads a file stored privati and crop it, then save it
     *
     * @param resampleFactor Samples every nth pixel, set 0 for full resolution
     * @return filepath of cropped image file
     */
    private static String saveCroppedPrivateFile(Context context, String fullFilename, CropMode cropMode, int resampleFactor) {
        // load the bitmap into memory
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Keeping system scaling off makes the decoded size follow only the file and inSampleSize,
        // so the crop rectangle matches real pixels.
        options.inScaled = false; // prevent system scaling
        // For example, a factor of 4 on a 4000x3000 file decodes about 1000x750. Zero or negative
        // leaves the decoder default of full resolution.
        if (resampleFactor > 0) {
            options.inSampleSize = resampleFactor;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(getPrivatePath(context, fullFilename), options);
        // data that is no picture decodes to null, and there is nothing to crop
        if (bitmap == null) {
            return null;
        }
        // read Exif orientation flag and rotate
        try {
            // EXIF is read from the saved file because the decoded Bitmap carries no orientation.
            // Rotation happens before cropping so the crop is worked out on the upright image.
            ExifInterface exif = new ExifInterface(getPrivatePath(context, fullFilename));
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            Integer postRotateByAngles = null;
            // Only the pure rotations are handled. Mirrored, normal and undefined orientations
            // leave the bitmap as decoded.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    postRotateByAngles = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    postRotateByAngles = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    postRotateByAngles = 270;
                    break;
            }
            if (postRotateByAngles != null) {
                Matrix mtx = new Matrix();
                mtx.postRotate(postRotateByAngles);
                // Rotating Bitmap
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mtx, true);
            }
        } catch (IOException e) {
            // An unreadable EXIF block only skips rotation, and the unrotated bitmap is still
            // cropped and saved.
            Logger.e("Cannot read Exif information or rotate image", e);
            // will continue without rotating
        }

        // Offsets and size come from the bitmap as it stands after rotation and resampling, not
        // from the file's stored dimensions.
        CropSize cropSize = cropMode.getCropSize(bitmap.getWidth(), bitmap.getHeight());
        // crop to desired ratio
        Bitmap newBitmap = Bitmap.createBitmap(bitmap, cropSize.getxOffset(), cropSize.getyOffset(), cropSize.getWidth(), cropSize.getHeight());
        // The "-cropped" suffix gives the cropped image its own name, so the full-size file stays
        // next to it.
        String croppedFilename = String.format(Locale.ENGLISH, "%s-%d-cropped.jpg", sdf.format(new Date()), System.currentTimeMillis());
        FileOutputStream outStream = null;
        try {
            outStream = new FileOutputStream(getPrivatePath(context, croppedFilename));
            // save cropped image to disk
            newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            Logger.i(String.format(Locale.US, "Storage#saveCroppedPrivateFile Successfully saved the image"));
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
            Logger.e(String.format(Locale.US, "Storage#saveCroppedPrivateFile Could not save cropped file"), e);
            // A null return tells the caller the cropped image was not saved.
            croppedFilename = null;
        }
        finally {
            try {
                if (outStream != null) {
                    outStream.close();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        return croppedFilename;
    }

    /**
     * The path is only built here; whether the file exists is never checked.
     */
    public static String getPrivatePath(Context context, String filename) {
        // get suggested private dir, it is only available from app
        File privateDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // point back to parent and other relevant directories
        final File f = new File(privateDir, filename);
        return f.getPath();
    }

    /**
     * Save a file publicly and return the filename
     */
    public static String savePublicFile(Context context, Bitmap bitmap) {
        Logger.i("Storage#savePublicFile");
        File picturesDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        // get suggested public dir, because that is get visible in gallery app
        File albumDir = new File(picturesDir, ALBUM_NAME);
        // create dir hierarchy
        boolean dirsMade = albumDir.mkdirs();
        // mkdirs also returns false when the album already exists, so this message appears on
        // every save after the first and is not by itself a failure.
        if (!dirsMade) {
            Logger.i("Storage#savePublicFile Could not create directories");
        }
        // create filename
        String filename = String.format(Locale.ENGLISH, "%s-%d.jpg", sdf.format(new Date()), System.currentTimeMillis());
        // create file handler
        File f = new File(albumDir, filename);
        // save file
        FileOutputStream outStream = null;
        try {
            outStream = new FileOutputStream(f);
            // save bitmap
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            Logger.i(String.format(Locale.US, "Storage#savePublicFile Successfully saved the image with filename [%s]", filename));

            // Notify the system that the media library has added the file as a media file that gallery files
            MediaScannerConnection.scanFile(context,
                    new String[] {f.getAbsolutePath()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            Logger.i(String.format(Locale.US, "Storage#savePublicFile successfully scanned saved image [%s]", uri));
                        }
                    });
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
            Logger.e("Storage#savePublicFile Could not save file", e);
            // A null return tells the caller the bitmap was not saved.
            filename = null;
        }
        finally {
            try {
                if (outStream != null) {
                    outStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return filename;
    }

    public static String getPublicPath(String filename) {
        File file = getPublicPathAsFile(filename);
        return file.getPath();
    }

    public static File getPublicPathAsFile(String filename) {
        File albumDir = getHelmutPathInGallery();
        return new File(albumDir, filename);
    }

    /**
     * This is the same album directory that savePublicFile writes into.
     */
    public static File getHelmutPathInGallery() {
        File picturesDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        return new File(picturesDir, ALBUM_NAME);
    }

    /**
     * Deletes a file from the public album
     */
    public static void deletePublicFile(Context context, String filename) {
        Logger.i(String.format(Locale.US, "Storage#deletePublicFile [%s]", filename));
        File file = getPublicPathAsFile(filename);
        if (!file.exists()) {
            // nothing to do here
            return;
        }
        // A file that exists but cannot be written is left in place, and the method returns
        // without a message.
        if (!file.canWrite()) {
            // policy prevent us from deleting this
            return;
        }

        // set up the where condition
        String selection = MediaStore.Images.Media.DATA + " = ?";
        String[] selectionArgs = new String[] {file.getAbsolutePath()};

        // query for the id
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.ImageColumns._ID},
                selection,
                selectionArgs,
                null
        );

        // Only the first matching row is removed from the media store.
        if (cursor.moveToFirst()) {
            // found the file
            // get file id
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID);
            long id = cursor.getLong(columnIndex);

            // remove entry from media store
            Uri imageUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            context.getContentResolver().delete(imageUri, null, null);
        }
        else {
            Logger.i(String.format(Locale.US, "Storage#deletePublicFile Cannot find file [%s]", filename));
        }
        cursor.close();
    }

    public static String getPublicFileInfo(String filename) {
        Logger.i(String.format(Locale.US, "Storage#getPublicFileInfo [%s]", filename));
        String result = "";
        File file = getPublicPathAsFile(filename);
        if (file == null) {
            // nothing to do here
            return result;
        }
        result += String.format(Locale.US, "Album: %s", ALBUM_NAME);
        result += "\n";
        result += String.format(Locale.US, "File name: %s", file.getName());
        result += "\n";
        // Float division gives megabytes with one decimal. For example, 3,670,016 bytes is shown
        // as 3.5 MB.
        result += String.format(Locale.US, "Size: %.1f MB", (float) file.length() / 1024 / 1024);

        // first, get the dimension of the image
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is decoded, so no pixel memory is allocated. If the file cannot be
        // decoded, outWidth and outHeight stay at -1.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int imageWidth = options.outWidth;
        int imageHeight = options.outHeight;
        result += "\n";
        result += String.format(Locale.US, "Resolution: %dx%d", imageWidth, imageHeight);
        return result;
    }
}
