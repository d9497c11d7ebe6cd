/*
 * Feeds a speed-dial floating action button with one entry per ColorMode value, in enum
 * declaration order. The menu library asks getCount for the size, getMenuItem for the entry at
 * each position, and onMenuItemClick when one is tapped. Every position indexes the same
 * colorModes array, so item order, labels, icons and the mode reported to the Listener stay
 * aligned.
 */
package dk.melrenor.helmut.adapter;

import android.content.Context;
import android.support.annotation.DrawableRes;

import dk.melrenor.filmimageprocessing.capture.ColorMode;
import dk.melrenor.helmut.R;

import org.jetbrains.annotations.NotNull;

import uk.co.talnonia.android_fab.SpeedDialMenuAdapter;
import uk.co.talnonia.android_fab.SpeedDialMenuItem;

public class CaptureFabAdapter extends SpeedDialMenuAdapter {

    public interface Listener {
        void onColorModePicked(ColorMode colorMode);
    }

    private final Listener listener;
    /**
     * Cached once because values() returns a fresh copy on every call. Positions 0 through length
     * minus one map directly onto it; any other position throws an index exception.
     */
    static final ColorMode[] colorModes = ColorMode.values();

    public CaptureFabAdapter(@NotNull Listener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return colorModes.length;
    }

    @NotNull
    @Override
    public SpeedDialMenuItem getMenuItem(Context context, int position) {
        final ColorMode colorMode = colorModes[position];

        String description = colorMode.toString();
        @DrawableRes int icon = getIcon(colorMode);

        return new SpeedDialMenuItem(context, icon, description);
    }

    @Override
    public boolean onMenuItemClick(int position) {
        listener.onColorModePicked(colorModes[position]);
        return true;
    }

    @SuppressWarnings("CyclomaticComplexity")
    @DrawableRes
    private static int getIcon(ColorMode colorMode) {
        @DrawableRes int icon;
        switch (colorMode) {
            case COLOR:
                icon = R.drawable.icon_negative;
                break;
            case E6:
                icon = R.drawable.icon_positive;
                break;
            case BW:
                icon = R.drawable.icon_bw;
                break;
            // Any ColorMode other than COLOR, E6 and BW falls back to the info icon rather than
            // failing.
            default:
                icon = R.drawable.icon_info;
                break;
        }
        return icon;
    }
}
