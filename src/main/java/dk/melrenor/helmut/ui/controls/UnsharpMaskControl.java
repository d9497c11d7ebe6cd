/*
 * Combines two SingleSlideControl children, radius and intensity, into one control. It subscribes
 * itself to both sliders and, whenever either one changes, reads both current values and passes
 * the pair to its own listener. Changes made before setListener is called are dropped.
 */
package dk.melrenor.helmut.ui.controls;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import dk.melrenor.helmut.R;

/**
 * Represent Unsharp Mask parameters controls (Radius and Amount)
 */
public class UnsharpMaskControl extends LinearLayout implements SingleSlideControl.Listener {
    private SingleSlideControl radius;
    private SingleSlideControl intensity;

    /**
     * Null until setListener; onValueChanged checks for this.
     */
    private Listener listener;

    public UnsharpMaskControl(Context context) {
        super(context);
        initViews(context);
    }

    public UnsharpMaskControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Unlike SingleSlideControl, no XML attributes are read here.
        initViews(context);
    }

    public UnsharpMaskControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * The unsharp_mask_control layout must hold two SingleSlideControl children with the ids
     * radius and intensity, or the lookups and setListener calls fail.
     */
    protected void initViews(Context context) {
        initRootView(context);

        radius = findViewById(R.id.radius);
        // Both sliders share this object as their listener; onValueChanged does not need to know
        // which slider moved.
        radius.setListener(this);

        intensity = findViewById(R.id.intensity);
        intensity.setListener(this);
    }

    protected void initRootView(Context context) {
        LayoutInflater
                .from(context)
                .inflate(R.layout.unsharp_mask_control, this);
    }

    public void setListener(@NonNull Listener listener) {
        this.listener = listener;
    }

    /**
     * Each slider's change reaches the listener with both current values.
     */
    public void setValue(int radius, int intensity) {
        // The updates happen one at a time, so the listener can see a mixed pair: going from (1,1)
        // to (5,7) reports (5,1) and then (5,7).
        this.radius.setValue(radius);
        this.intensity.setValue(intensity);
    }

    /**
     * The single value is ignored and both sliders are read fresh, so the reported pair always
     * reflects their current state.
     */
    @Override
    public void onValueChanged(int value) {
        if (listener != null) {
            listener.onUnsharpMaskChanged(
                    radius.getValue(),
                    intensity.getValue()
            );
        }
    }

    /**
     * Callback
     */
    public interface Listener {
        /**
         * Receives the current radius and intensity slider values.
         */
        void onUnsharpMaskChanged(int radius, int intensity);
    }
}
