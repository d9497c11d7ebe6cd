/*
 * Base for the app's screens that wraps each activity's context with Calligraphy before it is
 * attached, so inflated views go through its font handling.
 */
package dk.melrenor.helmut;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public abstract class BaseHelmutActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

}
