/*
 * Base for named presets: it stores a display name and references to the six adjustment controls,
 * and subclasses implement apply to write their fixed values into those controls. Controls may be
 * null, so each subclass shown checks every one before use.
 */
package dk.melrenor.helmut.preset;

import dk.melrenor.helmut.ui.controls.ColorBalanceControl;
import dk.melrenor.helmut.ui.controls.ContrastControl;
import dk.melrenor.helmut.ui.controls.GammaControl;
import dk.melrenor.helmut.ui.controls.LevelsControl;
import dk.melrenor.helmut.ui.controls.SaturationControl;
import dk.melrenor.helmut.ui.controls.UnsharpMaskControl;

public abstract class SimplePreset {

    private final String name;

    /**
     * Shared with subclasses and stored as given, so a preset changes the same control objects the
     * caller passed in.
     */
    protected final LevelsControl levels;
    protected final ContrastControl contrast;
    protected final ColorBalanceControl colorBalance;
    protected final SaturationControl saturation;
    protected final UnsharpMaskControl unsharpMask;
    protected final GammaControl gamma;

    public SimplePreset(String name,
                        LevelsControl levels,
                        ContrastControl contrast,
                        ColorBalanceControl colorBalance,
                        SaturationControl saturation,
                        UnsharpMaskControl unsharpMask,
                        GammaControl gamma) {
        this.name = name;
        this.levels = levels;
        this.contrast = contrast;
        this.colorBalance = colorBalance;
        this.saturation = saturation;
        this.unsharpMask = unsharpMask;
        this.gamma = gamma;
    }

    public String getName() {
        return name;
    }

    public abstract void apply();

    /**
     * Returns the name, so any view that renders items through toString shows the preset's label.
     */
    @Override
    public String toString() {
        return name;
    }
}
