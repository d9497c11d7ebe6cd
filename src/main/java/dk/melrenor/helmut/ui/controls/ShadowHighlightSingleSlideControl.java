/*
 * A shadow or highlight slider that keeps a gap of at least three steps from its partner and moves
 * the midtone slider along with it. When it moves, it pushes the partner away if they come closer
 * than three. It then places the midtone at the stored fraction of the new span, measured from the
 * shadow value. setOtherControls must be called before any progress change reaches this callback.
 */
package dk.melrenor.helmut.ui.controls;

import android.content.Context;
import android.widget.SeekBar;

import dk.melrenor.helmut.R;
import dk.melrenor.helmut.model.LightMode;

public class ShadowHighlightSingleSlideControl extends SingleSlideControl {

    private MiddleControlSingleSlideControl middleControl;
    private ShadowHighlightSingleSlideControl otherControl;
    private LightMode lightMode;

    public ShadowHighlightSingleSlideControl(Context context, LightMode lightMode) {
        super(context);
        this.lightMode = lightMode;
    }

    public void setOtherControls(ShadowHighlightSingleSlideControl otherControl, MiddleControlSingleSlideControl middleControl) {
        this.otherControl = otherControl;
        this.middleControl = middleControl;
    }

    @Override
    protected void initViews(Context context) {
        initRootView(context);

        label = findViewById(R.id.label);
        seekValue = findViewById(R.id.seekValue);

        seekValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The shadow slider may go no higher than max minus 3, so the highlight slider
                // always has room above it. With max 255, the limit is 252.
                if (lightMode == LightMode.SHADOWS) {
                    // three is a boundary value to avoid crossing of shadow and highlight lines
                    if (progress > seekBar.getMax() - 3) {
                        seekBar.setProgress(seekBar.getMax() - 3);
                        return;
                    }
                    if (progress > otherControl.seekValue.getProgress() - 3) {
                        // For example, a shadow at 200 with the highlight at 201 pushes the
                        // highlight to 203. That setProgress re-enters the highlight's callback,
                        // which repositions the midtone and notifies its own listener.
                        otherControl.seekValue.setProgress(progress + 3);
                    }
                    // update middle control
                    int range = otherControl.seekValue.getProgress() - progress;
                    // For example, with shadow at 70, highlight at 150 and fraction 0.5, the range
                    // is 80 and the offset is 40, so the midtone is set to 110. The cast truncates
                    // toward zero.
                    int middleValue = (int) (range * middleControl.lastSetUserProportionalValue);
                    middleControl.setValue(progress + middleValue);
                }
                else if (lightMode == LightMode.HIGHLIGHTS) {
                    // The highlight slider may go no lower than 3, which mirrors the bound on the
                    // shadow slider.
                    if (progress < 3) {
                        seekBar.setProgress(3);
                        return;
                    }
                    if (progress < otherControl.seekValue.getProgress() + 3) {
                        otherControl.seekValue.setProgress(progress - 3);
                    }
                    // update middle control
                    int range = progress - otherControl.seekValue.getProgress();
                    int middleValue = (int) (range * middleControl.lastSetUserProportionalValue);
                    // The offset is measured from the shadow value, which is read after any push
                    // above.
                    middleControl.setValue(otherControl.seekValue.getProgress() + middleValue);
                }

                // After a clamp, the method returned early. The call that setProgress triggers is
                // the one that notifies the listener with the clamped value.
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
