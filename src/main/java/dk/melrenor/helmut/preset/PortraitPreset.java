package dk.melrenor.helmut.preset;

import dk.melrenor.helmut.HelmutApplication;
import dk.melrenor.helmut.R;
import dk.melrenor.helmut.model.ColorBalanceMode;
import dk.melrenor.helmut.model.LevelsMode;
import dk.melrenor.helmut.model.LightMode;
import dk.melrenor.helmut.model.RainbowColor;
import dk.melrenor.helmut.model.SaturationMode;
import dk.melrenor.helmut.ui.controls.ColorBalanceControl;
import dk.melrenor.helmut.ui.controls.ContrastControl;
import dk.melrenor.helmut.ui.controls.GammaControl;
import dk.melrenor.helmut.ui.controls.LevelsControl;
import dk.melrenor.helmut.ui.controls.SaturationControl;
import dk.melrenor.helmut.ui.controls.UnsharpMaskControl;

/**
 * Pushes fixed portrait values into whichever controls were supplied: master levels, contrast, two
 * midtone colour-balance axes and red saturation. Unsharp mask and gamma are left as they are.
 */
public class PortraitPreset extends SimplePreset {

    public PortraitPreset(LevelsControl levels,
                          ContrastControl contrast,
                          ColorBalanceControl colorBalance,
                          SaturationControl saturation,
                          UnsharpMaskControl unsharpMask,
                          GammaControl gamma) {
        super(HelmutApplication.getContext().getString(R.string.portrait),
                levels, contrast, colorBalance, saturation, unsharpMask, gamma);
    }

    @Override
    public void apply() {
        // Null controls are skipped one by one, so a preset built with only some controls still
        // sets the others.
        if (levels != null) {
            levels.setValue(LevelsMode.MASTER, LightMode.HIGHLIGHTS, 185);
            levels.setValue(LevelsMode.MASTER, LightMode.MIDTONES, 89);
            levels.setValue(LevelsMode.MASTER, LightMode.SHADOWS, 32);
        }

        if (contrast != null) {
            contrast.setValue(64, 42);
        }

        if (colorBalance != null) {
            // Both calls target midtones on different axes, cyan-red at 49 and magenta-green at
            // 12, so neither overwrites the other. The magenta-green value equals the landscape
            // preset's.
            colorBalance.setValue(LightMode.MIDTONES, ColorBalanceMode.CYAN_RED, 49);
            colorBalance.setValue(LightMode.MIDTONES, ColorBalanceMode.MAGENTA_GREEN, 12);
        }

        // Only the red channel's saturation is set here. Master, green and blue saturation, and
        // all hue settings, are not touched by this method.
        if (saturation != null) {
            saturation.setValue(RainbowColor.RED, SaturationMode.SATURATION, 22);
        }
    }
}
