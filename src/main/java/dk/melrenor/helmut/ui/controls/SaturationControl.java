/*
 * Builds a mode-switching panel with one mode per RainbowColor value, each listing one slider per
 * SaturationMode with a maximum of 100. Sliders are tagged with their color and saturation mode.
 * User moves are reported through a per-slider closure that adds that pair, and setValue finds
 * sliders again by comparing those tags. initControls runs after the superclass constructor has
 * inflated the selector and container that addMode fills.
 */
package dk.melrenor.helmut.ui.controls;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;

import dk.melrenor.helmut.R;
import dk.melrenor.helmut.model.RainbowColor;
import dk.melrenor.helmut.model.SaturationMode;

import java.util.ArrayList;
import java.util.List;

public class SaturationControl extends MultiModeControl {

    public static final int SLIDER_MAX_VALUE = 100;
    private Listener listener;

    public SaturationControl(Context context) {
        super(context);
        initControls();
    }

    public SaturationControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        initControls();
    }

    public SaturationControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initControls();
    }

    private void initControls() {
        for (RainbowColor color : RainbowColor.values()) {
            addMode(color.getDisplayName(), getViewsForColor(color));
        }
    }

    private List<View> getViewsForColor(final RainbowColor color) {
        List<View> saturationViews = new ArrayList<>();
        for (SaturationMode saturationMode : SaturationMode.values()) {
            SingleSlideControl control = new SingleSlideControl(getContext());
            control.setLabel(saturationMode.getDisplayName());
            control.setMaxValue(SLIDER_MAX_VALUE);
            // Each slider gets its own listener bound to its pair. All of them forward to the
            // single listener field, which is read when the event happens, so setListener may be
            // called after construction.
            control.setListener(getListenerForSaturation(color, saturationMode));

            // These tags are the only link setValue uses to find a slider.
            control.setTag(R.id.tag_rainbow_color, color);
            control.setTag(R.id.tag_saturation_mode, saturationMode);
            saturationViews.add(control);
        }
        return saturationViews;
    }

    private SingleSlideControl.Listener getListenerForSaturation(final RainbowColor color, final SaturationMode saturationMode) {
        return new SingleSlideControl.Listener() {
            @Override
            public void onValueChanged(int value) {
                // When no listener is set, the change is dropped.
                if (listener != null) {
                    listener.onSaturationChanged(color, saturationMode, value);
                }
            }
        };
    }

    public void setListener(@NonNull Listener listener) {
        this.listener = listener;
    }

    /**
     * The cost grows with colors times saturation modes. Every slider whose pair matches is set,
     * and a pair with no match changes nothing.
     */
    public void setValue(@NonNull RainbowColor color, @NonNull SaturationMode saturationMode, int value) {
        // find the view of choice
        // TODO: how slow is this?
        for (View control : getAllModesControls()) {
            if (color == control.getTag(R.id.tag_rainbow_color) && saturationMode == control.getTag(R.id.tag_saturation_mode)) {
                SingleSlideControl singleSlideControl = (SingleSlideControl) control;
                singleSlideControl.setValue(value);
            }
        }
    }

    public interface Listener {
        void onSaturationChanged(RainbowColor color, SaturationMode saturationMode, int value);
    }
}
