/*
 * Names the master channel and the red, green and blue channels. Their labels are looked up from
 * string resources once, at class initialization, so the application context must be ready before
 * first use.
 */
package dk.melrenor.helmut.model;

import dk.melrenor.helmut.HelmutApplication;
import dk.melrenor.helmut.R;

public enum RainbowColor {
    MASTER(HelmutApplication.getContext().getString(R.string.master)),
    RED(HelmutApplication.getContext().getString(R.string.red)),
    GREEN(HelmutApplication.getContext().getString(R.string.green)),
    BLUE(HelmutApplication.getContext().getString(R.string.blue));

    private final String displayName;

    RainbowColor(final String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
