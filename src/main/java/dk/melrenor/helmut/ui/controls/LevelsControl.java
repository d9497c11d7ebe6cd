/*
 * Builds a mode-switching panel with one mode per LevelsMode value, each holding a linked trio of
 * shadow, midtone and highlight sliders with a maximum of 255. Within a mode, the shadow and
 * highlight sliders hold references to each other and to the midtone slider. They keep a gap
 * between shadow and highlight and reposition the midtone between them. Each slider carries its
 * levels mode and light mode as tags and reports changes through a listener that adds that pair.
 * setValue finds the slider again through those tags.
 */
package dk.melrenor.helmut.ui.controls;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;

import dk.melrenor.helmut.R;
import dk.melrenor.helmut.model.LevelsMode;
import dk.melrenor.helmut.model.LightMode;

import java.util.ArrayList;
import java.util.List;

public class LevelsControl extends MultiModeControl {

    public static final int SLIDER_MAX_VALUE = 255;
    private Listener listener;

    public LevelsControl(Context context) {
        super(context);
        initControls();
    }

    public LevelsControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        initControls();
    }

    public LevelsControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initControls();
    }

    private void initControls() {
        for (LevelsMode levelsMode : LevelsMode.values()) {
            addMode(levelsMode.getDisplayName(), getViewsForLevelsMode(levelsMode));
        }
    }

    private List<View> getViewsForLevelsMode(final LevelsMode levelsMode) {
        List<View> levelsViews = new ArrayList<>();
        // A new trio is created for each levels mode, so the constraints between sliders act only
        // within one mode.
        final ShadowHighlightSingleSlideControl shadowControl = new ShadowHighlightSingleSlideControl(getContext(), LightMode.SHADOWS);
        final ShadowHighlightSingleSlideControl highlightControl = new ShadowHighlightSingleSlideControl(getContext(), LightMode.HIGHLIGHTS);
        final MiddleControlSingleSlideControl middleControl = new MiddleControlSingleSlideControl(getContext(), shadowControl, highlightControl);
        // The midtone slider gets its neighbours in its constructor, but the other two get theirs
        // only here. Their seek bar callbacks dereference these references, so this wiring must
        // happen before any progress change reaches them.
        shadowControl.setOtherControls(highlightControl, middleControl);
        highlightControl.setOtherControls(shadowControl, middleControl);


        // Maps each light mode to the matching slider of the trio, so the list order follows
        // LightMode.values().
        for (LightMode lightMode : LightMode.values()) {
            SingleSlideControl control = null;
            if (lightMode == LightMode.SHADOWS) {
                control = shadowControl;
            }
            else if (lightMode == LightMode.MIDTONES) {
                control = middleControl;
            }
            else if (lightMode == LightMode.HIGHLIGHTS) {
                control = highlightControl;
            }
            control.setLabel(lightMode.getDisplayName());
            control.setMaxValue(SLIDER_MAX_VALUE);
            // This is the outer listener that each slider's seek bar callback calls after it has
            // adjusted its neighbours. Setting it does not change the linking itself.
            control.setListener(getListenerForLevel(levelsMode, lightMode));

            control.setTag(R.id.tag_levels_mode, levelsMode);
            control.setTag(R.id.tag_light_mode, lightMode);
            levelsViews.add(control);
        }
        return levelsViews;
    }

    private SingleSlideControl.Listener getListenerForLevel(final LevelsMode levelsMode, final LightMode lightMode) {
        return new SingleSlideControl.Listener() {
            @Override
            public void onValueChanged(int value) {
                if (listener != null) {
                    listener.onLevelsChanged(levelsMode, lightMode, value);
                }
            }
        };
    }

    public void setListener(@NonNull Listener listener) {
        this.listener = listener;
    }

    /**
     * Does a linear scan over every slider of every mode, and every slider whose tag pair matches
     * is set.
     */
    public void setValue(@NonNull LevelsMode levelsMode, @NonNull LightMode lightMode, int value) {
        // find the view of choice
        // TODO: how slow is this?
        for (View control : getAllModesControls()) {
            if (levelsMode == control.getTag(R.id.tag_levels_mode) && lightMode == control.getTag(R.id.tag_light_mode)) {
                SingleSlideControl singleSlideControl = (SingleSlideControl) control;
                singleSlideControl.setValue(value);
            }
        }
    }

    // TODO: ugly hack, add proper grayscale support
    public void setGrayscale(boolean grayscale) {
        // Only hides the mode selector, which still keeps its space in the layout. Passing false
        // leaves its visibility unchanged, and the sliders of the mode currently shown stay
        // usable.
        if (grayscale) {
            modeSelector.setVisibility(INVISIBLE);
        }
    }

    public interface Listener {
        void onLevelsChanged(LevelsMode levelsMode, LightMode lightMode, int value);
    }

}
