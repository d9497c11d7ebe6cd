/*
 * Builds AboutActivity under Robolectric and checks its action bar title, the asset URL its
 * WebView last loaded, and that the bundled about.html can be opened and read.
 */
package dk.melrenor.helmut;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    @Test
    public void showsTheVersionedTitleAndTheBundledPage() throws Exception {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();

        assertEquals("Helmut v1.0", activity.getSupportActionBar().getTitle().toString());
        WebView webView = (WebView) activity.findViewById(R.id.webView);
        assertEquals("file:///android_asset/about.html", shadowOf(webView).getLastLoadedUrl());
        // read() returns the first byte, or -1 at the end, so this fails for an empty asset.
        assertTrue(activity.getAssets().open("about.html").read() > 0);
    }
}
