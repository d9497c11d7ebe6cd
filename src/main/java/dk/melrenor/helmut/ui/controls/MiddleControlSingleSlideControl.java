/*
 * A midtone slider that stays within the span set by its shadow and highlight sliders. It
 * remembers where the user last put it as a fraction of that span. The shadow and highlight
 * sliders read that fraction when they move and reposition this slider, so the midtone keeps its
 * relative place.
 */
package dk.melrenor.helmut.ui.controls;

import android.content.Context;
import android.widget.SeekBar;

import dk.melrenor.helmut.R;

public class MiddleControlSingleSlideControl extends SingleSlideControl {

    /**
     * This is a fraction of the span from shadow to highlight. It starts at the centre and changes
     * only when the user drags this slider.
     */
    float lastSetUserProportionalValue = 0.5f;

    private ShadowHighlightSingleSlideControl shadowControl;
    private ShadowHighlightSingleSlideControl highlightControl;

    public MiddleControlSingleSlideControl(Context context, ShadowHighlightSingleSlideControl shadowControl, ShadowHighlightSingleSlideControl highlightControl) {
        super(context);
        this.shadowControl = shadowControl;
        this.highlightControl = highlightControl;
    }

    @Override
    protected void initViews(Context context) {
        initRootView(context);

        label = findViewById(R.id.label);
        seekValue = findViewById(R.id.seekValue);

        seekValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are clamped and recorded. Programmatic moves made by the
                // neighbouring sliders skip this, so they don't overwrite the stored fraction.
                if (fromUser) {
                    if (progress < shadowControl.seekValue.getProgress()) {
                        // Snapping back calls this callback again with fromUser false. That second
                        // call notifies the listener with the clamped value.
                        seekBar.setProgress(shadowControl.seekValue.getProgress());
                        return;
                    }
                    if (progress > highlightControl.seekValue.getProgress()) {
                        seekBar.setProgress(highlightControl.seekValue.getProgress());
                        return;
                    }
                    int shadowValue = shadowControl.seekValue.getProgress();
                    int highlightValue = highlightControl.seekValue.getProgress();
                    int range = highlightValue - shadowValue;
                    int relativeMiddleValue = progress - shadowValue;

                    // For example, with shadow at 50 and highlight at 150, a drag to 100 gives
                    // range 100, relative value 50 and fraction 0.5.
                    lastSetUserProportionalValue = relativeMiddleValue / (float) range;
                }

                if (listener != null) {
                    listener.onValueChanged(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // do nothing
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // do nothing
            }
        });
    }
}
