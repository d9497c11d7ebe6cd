package dk.melrenor.helmut.model;

import dk.melrenor.helmut.HelmutApplication;
import dk.melrenor.helmut.R;

public enum LightMode {
    /**
     * Like LevelsMode, the names are read once, when the enum is first initialised, from
     * HelmutApplication's context.
     */
    SHADOWS(HelmutApplication.getContext().getString(R.string.shadows)),
    MIDTONES(HelmutApplication.getContext().getString(R.string.midtones)),
    HIGHLIGHTS(HelmutApplication.getContext().getString(R.string.highlights));

    private final String displayName;

    LightMode(final String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
