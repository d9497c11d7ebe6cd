/*
 * Reads an Android raw resource into a String by decoding it as UTF-8 line by line, and turns any
 * IOException into a RuntimeException that names the resource id.
 */
package dk.melrenor.filmimageprocessing.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class ResourceReader {

    /**
     * Returns a raw resource as text, each line ended by a newline.
     */
    public static String readContentsFromResource(Context context, int resourceId) {
        StringBuilder body = new StringBuilder();
        try {
            InputStream inputStream = context.getResources().openRawResource(resourceId);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("UTF-8")));
            try {
                String line;
                // readLine drops the line terminator, whether \n, \r or \r\n, so each line, the
                // last one included, ends in exactly one '\n', and an empty resource gives an
                // empty string.
                while ((line = reader.readLine()) != null) {
                    body.append(line).append('\n');
                }
            } finally {
                // Closing the reader also closes the raw resource's stream, even when a read
                // fails.
                reader.close();
            }
        } catch (IOException e) {
            throw new RuntimeException("Could not read resource " + resourceId, e);
        }
        return body.toString();
    }
}
