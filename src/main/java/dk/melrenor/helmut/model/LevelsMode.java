/*
 * Lists the levels channels, master plus red, green and blue. Each label is read from string
 * resources once at enum class initialization, which needs the application context to be set up
 * already.
 */
package dk.melrenor.helmut.model;

import dk.melrenor.helmut.HelmutApplication;
import dk.melrenor.helmut.R;

public enum LevelsMode {
    MASTER(HelmutApplication.getContext().getString(R.string.master)),
    RED(HelmutApplication.getContext().getString(R.string.red)),
    GREEN(HelmutApplication.getContext().getString(R.string.green)),
    BLUE(HelmutApplication.getContext().getString(R.string.blue));

    private final String displayName;

    LevelsMode(final String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
