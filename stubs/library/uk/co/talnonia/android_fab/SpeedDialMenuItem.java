// Replaces the speed-dial menu item of the unserved uk.co.talnonia.android_fab library; own code
// written from its callers.
package uk.co.talnonia.android_fab;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;

/**
 * One entry of the speed-dial menu, shown as its icon and label.
 */
public class SpeedDialMenuItem {
    final Drawable icon;
    final String label;

    public SpeedDialMenuItem(Context context, @DrawableRes int icon, String label) {
        this.icon = ContextCompat.getDrawable(context, icon);
        this.label = label;
    }
}
