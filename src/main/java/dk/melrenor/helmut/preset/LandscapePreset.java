/*
 * Pushes fixed landscape values into whichever controls were supplied: master levels, contrast, a
 * magenta-green midtone balance and green saturation. Unsharp mask and gamma are left untouched.
 */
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

public class LandscapePreset extends SimplePreset {

    public LandscapePreset(LevelsControl levels,
                           ContrastControl contrast,
                           ColorBalanceControl colorBalance,
                           SaturationControl saturation,
                           UnsharpMaskControl unsharpMask,
                           GammaControl gamma) {
        super(HelmutApplication.getContext().getString(R.string.landscape),
                levels, contrast, colorBalance, saturation, unsharpMask, gamma);
    }

    @Override
    public void apply() {
        // Any control may be null. A missing one is skipped, so the preset still applies to the
        // rest.
        if (levels != null) {
            // All three levels calls target the master channel, so per-colour levels keep whatever
            // values they already had.
            levels.setValue(LevelsMode.MASTER, LightMode.HIGHLIGHTS, 25);
            levels.setValue(LevelsMode.MASTER, LightMode.MIDTONES, 11);
            levels.setValue(LevelsMode.MASTER, LightMode.SHADOWS, 42);
        }

        if (contrast != null) {
            contrast.setValue(18, 89);
        }

        // apply itself resets no other entries; for example, a midtone cyan-red of 49 set by
        // PortraitPreset is not cleared by anything here.
        if (colorBalance != null) {
            colorBalance.setValue(LightMode.MIDTONES, ColorBalanceMode.MAGENTA_GREEN, 12);
        }

        if (saturation != null) {
            saturation.setValue(RainbowColor.GREEN, SaturationMode.SATURATION, 64);
        }
    }


}
