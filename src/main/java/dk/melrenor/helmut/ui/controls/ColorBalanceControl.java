/*
 * Builds a mode-switching panel with one mode per LightMode value, each holding one slider per
 * ColorBalanceMode with a maximum of 100. Every slider is tagged with its light mode and color
 * balance mode pair. User changes go out through a per-slider listener that adds that pair, and
 * setValue walks all sliders to find a matching pair. Each constructor runs initControls after the
 * superclass constructor has built the mode selector and container, so addMode has somewhere to
 * put the views.
 */
package dk.melrenor.helmut.ui.controls;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;

import dk.melrenor.helmut.R;
import dk.melrenor.helmut.model.ColorBalanceMode;
import dk.melrenor.helmut.model.LightMode;

import java.util.ArrayList;
import java.util.List;

public class ColorBalanceControl extends MultiModeControl {

    public static final int SLIDER_MAX_VALUE = 100;
    private Listener listener;

    public ColorBalanceControl(Context context) {
        super(context);
        initControls();
    }

    public ColorBalanceControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        initControls();
    }

    public ColorBalanceControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initControls();
    }

    private void initControls() {
        for (LightMode lightMode : LightMode.values()) {
            addMode(lightMode.getDisplayName(), getViewsForLightMode(lightMode));
        }
    }

    private List<View> getViewsForLightMode(LightMode lightMode) {
        List<View> colorBalanceViews = new ArrayList<>();
        for (ColorBalanceMode colorBalanceMode : ColorBalanceMode.values()) {
            SingleSlideControl control = new SingleSlideControl(getContext());
            control.setLabel(colorBalanceMode.getDisplayName());
            control.setMaxValue(SLIDER_MAX_VALUE);
            // The closure captures this slider's pair, so the single listener field can serve
            // every slider and may be set after construction.
            control.setListener(getListenerForColorBalance(lightMode, colorBalanceMode));

            // setValue matches on these tags with ==, so the enum constants themselves are stored
            // as the tag values.
            control.setTag(R.id.tag_light_mode, lightMode);
            control.setTag(R.id.tag_color_balance_mode, colorBalanceMode);
            colorBalanceViews.add(control);
        }
        return colorBalanceViews;
    }

    private SingleSlideControl.Listener getListenerForColorBalance(final LightMode lightMode, final ColorBalanceMode colorBalanceMode) {
        return new SingleSlideControl.Listener() {
            @Override
            public void onValueChanged(int value) {
                // Changes made before setListener is called are dropped.
                if (listener != null) {
                    listener.onColorBalanceChanged(lightMode, colorBalanceMode, value);
                }
            }
        };
    }

    public void setListener(@NonNull Listener listener) {
        this.listener = listener;
    }

    /**
     * Scans every slider of every mode, so the cost grows with modes times sliders. Every slider
     * whose pair matches is updated, and a pair with no slider changes nothing.
     */
    public void setValue(@NonNull LightMode lightMode, @NonNull ColorBalanceMode colorBalanceMode, int value) {
        // find the view of choice
        // TODO: how slow is this?
        for (View control : getAllModesControls()) {
            if (lightMode == control.getTag(R.id.tag_light_mode) && colorBalanceMode == control.getTag(R.id.tag_color_balance_mode)) {
                SingleSlideControl singleSlideControl = (SingleSlideControl) control;
                singleSlideControl.setValue(value);
            }
        }
    }

    public interface Listener {
        void onColorBalanceChanged(LightMode lightMode, ColorBalanceMode colorBalanceMode, int value);
    }
}
