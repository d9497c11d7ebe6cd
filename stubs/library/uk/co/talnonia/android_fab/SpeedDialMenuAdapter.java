// Replaces the speed-dial adapter of the unserved uk.co.talnonia.android_fab library; own code
// written from its callers.
package uk.co.talnonia.android_fab;

import android.content.Context;

/**
 * Tells a {@link FloatingActionButton} which items its speed-dial menu shows and what a tap on
 * one does.
 */
public abstract class SpeedDialMenuAdapter {

    public abstract int getCount();

    public abstract SpeedDialMenuItem getMenuItem(Context context, int position);

    /**
     * @return true to close the menu after the tap
     */
    public abstract boolean onMenuItemClick(int position);
}
