/*
 * Shows an about screen whose action bar title carries the app name plus the installed version
 * name, with a bundled HTML page rendered below in a WebView that has JavaScript turned off. The
 * up arrow in the action bar acts like the back button.
 */
package dk.melrenor.helmut;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import dk.melrenor.log.Logger;

import java.util.Locale;

public class AboutActivity extends BaseHelmutActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.i(String.format(Locale.US, "AboutActivity#onCreate()"));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Kept if the package lookup fails, so the title then reads the app name followed by "
        // v0.0".
        String appVersionName = "0.0";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e("App version name not found", e);
        }
        getSupportActionBar().setTitle(getString(R.string.app_name) + " v" + appVersionName);
        setContentView(R.layout.about_activity);

        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(false);
        webView.loadUrl("file:///android_asset/about.html");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow returns to the previous screen through the back stack instead of
                // starting a new activity.
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }


}
