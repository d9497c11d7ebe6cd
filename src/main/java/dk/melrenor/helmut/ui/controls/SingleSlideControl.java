/*
 * A compound control that inflates a label and a SeekBar into this LinearLayout and passes every
 * progress change to one optional listener. Each constructor inflates the views first. The
 * constructors that receive XML attributes then apply the optional slideLabel and slideMaxValue
 * attributes through the public setters.
 */
package dk.melrenor.helmut.ui.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import dk.melrenor.helmut.R;

/**
 * Represent a single slide control with a label and a seek bar
 */
public class SingleSlideControl extends LinearLayout {
    /**
     * Fallback passed to getInteger, which only runs after hasValue has confirmed that the
     * attribute is set.
     */
    private static final int DEFAULT_MAX_VALUE = 100;
    protected TextView label;
    protected SeekBar seekValue;

    protected Listener listener;

    public SingleSlideControl(Context context) {
        // With no AttributeSet there is nothing to read, so the label and maximum stay as the
        // inflated layout defines them.
        super(context);
        initViews(context);
    }

    public SingleSlideControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
        // Must come after initViews, because setLabel and setMaxValue write into label and
        // seekValue, which stay null until initViews has looked them up.
        initAttributes(context, attrs);
    }

    public SingleSlideControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.SingleSlideControl, 0, 0);

        try {
            // index 0: label text, index 1: maximum value
            if (a.hasValue(R.styleable.SingleSlideControl_slideLabel)) {
                setLabel(a.getString(R.styleable.SingleSlideControl_slideLabel));
            }

            if (a.hasValue(R.styleable.SingleSlideControl_slideMaxValue)) {
                setMaxValue(a.getInteger(R.styleable.SingleSlideControl_slideMaxValue, DEFAULT_MAX_VALUE));
            }
        } finally {
            // In finally, so the TypedArray is recycled even if a setter throws.
            a.recycle();
        }
    }

    public void setLabel(String labelText) {
        label.setText(labelText);
    }

    public void setValue(int value) {
        // SeekBar clamps the value into 0..max and fires onProgressChanged only when the progress
        // actually changes, so setting the current value again notifies nobody.
        seekValue.setProgress(value);
    }

    public int getValue() {
        return seekValue.getProgress();
    }

    public void setListener(@NonNull Listener listener) {
        this.listener = listener;
    }

    public void setMaxValue(int maxValue) {
        // Lowering the maximum below the current progress also clamps the progress down, which can
        // fire the listener.
        seekValue.setMax(maxValue);
    }

    protected void initViews(Context context) {
        // The single_slide_control layout must contain views with the ids label and seekValue, or
        // the lookups return null and the listener call below fails.
        initRootView(context);

        label = findViewById(R.id.label);
        seekValue = findViewById(R.id.seekValue);
        seekValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every change reaches the listener, user drags and setValue alike. The listener
                // stays null until setListener is called.
                if (listener != null) {
                    listener.onValueChanged(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Passing this as the root attaches the inflated children directly to this control.
     */
    protected void initRootView(Context context) {
        LayoutInflater
                .from(context)
                .inflate(R.layout.single_slide_control, this);
    }

    /**
     * Receives the new progress, already clamped to 0..max.
     */
    public interface Listener {
        void onValueChanged(int value);
    }
}
