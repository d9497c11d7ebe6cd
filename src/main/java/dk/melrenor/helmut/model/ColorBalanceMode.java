/*
 * Names the three colour-balance axes. Each label is read from string resources once, when the
 * enum class first initializes, so the application context must exist by then and the labels never
 * refresh later.
 */
package dk.melrenor.helmut.model;

import dk.melrenor.helmut.HelmutApplication;
import dk.melrenor.helmut.R;

public enum ColorBalanceMode {
    CYAN_RED(HelmutApplication.getContext().getString(R.string.cyan_red)),
    MAGENTA_GREEN(HelmutApplication.getContext().getString(R.string.magenta_green)),
    YELLOW_BLUE(HelmutApplication.getContext().getString(R.string.yellow_blue));

    private final String displayName;

    ColorBalanceMode(final String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
