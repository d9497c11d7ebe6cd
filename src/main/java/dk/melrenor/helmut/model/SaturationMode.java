package dk.melrenor.helmut.model;

import dk.melrenor.helmut.HelmutApplication;
import dk.melrenor.helmut.R;

public enum SaturationMode {
    /**
     * Labels come from resources once, at enum initialisation. This requires HelmutApplication's
     * context to exist first.
     */
    HUE(HelmutApplication.getContext().getString(R.string.hue)),
    SATURATION(HelmutApplication.getContext().getString(R.string.saturation));

    private final String displayName;

    SaturationMode(final String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
