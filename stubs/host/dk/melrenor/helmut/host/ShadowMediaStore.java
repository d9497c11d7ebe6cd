package dk.melrenor.helmut.host;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;

/**
 * Stands in for the system's media store: the images table at
 * MediaStore.Images.Media.EXTERNAL_CONTENT_URI, in an in-memory SQLite database, a new one for
 * every test. Queries pass their projection, selection, arguments and sort order to SQL as
 * given; a delete by id also deletes the row's file, as the system's provider does. Rows come from
 * ShadowMediaScanner. Other uris go to Robolectric's ContentResolver. Robolectric runs only,
 * registered in robolectric.properties.
 */
@Implements(ContentResolver.class)
public class ShadowMediaStore extends ShadowContentResolver {
    private static final String IMAGES = "images";
    private static Application application;
    private static SQLiteDatabase images;

    private static synchronized SQLiteDatabase images() {
        // each test has an application of its own, and a new, empty table
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            if (images != null) {
                images.close();
            }
            images = SQLiteDatabase.create(null);
            images.execSQL("CREATE TABLE " + IMAGES + " (" + MediaStore.Images.Media._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + MediaStore.Images.Media.DATA + " TEXT, " + MediaStore.Images.Media.BUCKET_ID + " INTEGER, "
                    + MediaStore.Images.Media.DATE_ADDED + " INTEGER)");
        }
        return images;
    }

    /** Adds a scanned file, as the system's media scanner does, and returns its uri. */
    static Uri add(File file) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        // the bucket is the folder: the hash of its lower-cased path
        values.put(MediaStore.Images.Media.BUCKET_ID, file.getParent().toLowerCase().hashCode());
        // seconds, taken from the file so that a test can order its pictures
        values.put(MediaStore.Images.Media.DATE_ADDED, file.lastModified() / 1000);
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, images().insert(IMAGES, null, values));
    }

    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!MediaStore.AUTHORITY.equals(uri.getAuthority())) {
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
        return images().query(IMAGES, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Implementation
    protected int delete(Uri uri, String where, String[] selectionArgs) {
        if (!MediaStore.AUTHORITY.equals(uri.getAuthority())) {
            return super.delete(uri, where, selectionArgs);
        }
        String[] id = {String.valueOf(ContentUris.parseId(uri))};
        Cursor cursor = images().query(IMAGES, new String[] {MediaStore.Images.Media.DATA}, MediaStore.Images.Media._ID + " = ?", id, null, null, null);
        while (cursor.moveToNext()) {
            new File(cursor.getString(0)).delete();
        }
        cursor.close();
        return images().delete(IMAGES, MediaStore.Images.Media._ID + " = ?", id);
    }
}
