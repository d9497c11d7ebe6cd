/*
 * Builds the list of built-in presets, portrait first and then landscape. Both are wired to the
 * same control instances, so either one writes into the same controls.
 */
package dk.melrenor.helmut.preset;

import dk.melrenor.helmut.ui.controls.ColorBalanceControl;
import dk.melrenor.helmut.ui.controls.ContrastControl;
import dk.melrenor.helmut.ui.controls.GammaControl;
import dk.melrenor.helmut.ui.controls.LevelsControl;
import dk.melrenor.helmut.ui.controls.SaturationControl;
import dk.melrenor.helmut.ui.controls.UnsharpMaskControl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Presets {

    /**
     * The private constructor keeps this a static-only holder.
     */
    private Presets() {}

    public static List<SimplePreset> getPresets(LevelsControl levels,
                                                ContrastControl contrast,
                                                ColorBalanceControl colorBalance,
                                                SaturationControl saturation,
                                                UnsharpMaskControl unsharpMask,
                                                GammaControl gamma) {
        // Copying into an ArrayList gives callers a resizable list, since Arrays.asList alone is
        // fixed-size. Each call creates new preset objects.
        return new ArrayList<>(Arrays.asList(
                new PortraitPreset(levels, contrast, colorBalance, saturation, unsharpMask, gamma),
                new LandscapePreset(levels, contrast, colorBalance, saturation, unsharpMask, gamma)
        ));
    }


}
