/*
 * Wraps the brightness and contrast sliders from the contrast_control layout and acts as the
 * listener for both. Whichever slider moves, the outer listener receives both current values
 * together.
 */
package dk.melrenor.helmut.ui.controls;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import dk.melrenor.helmut.R;

public class ContrastControl extends LinearLayout implements SingleSlideControl.Listener {
    private SingleSlideControl brightness;
    private SingleSlideControl contrast;

    private Listener listener;

    public ContrastControl(Context context) {
        super(context);
        initViews(context);
    }

    public ContrastControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ContrastControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * The layout must be inflated before findViewById can find the two ids among this view's
     * children. If an id is missing, the field is null and the setListener calls fail.
     */
    protected void initViews(Context context) {
        initRootView(context);

        brightness = findViewById(R.id.brightness);
        contrast = findViewById(R.id.contrast);

        brightness.setListener(this);
        contrast.setListener(this);
    }
    protected void initRootView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.contrast_control, this);
    }

    public void setListener(@NonNull Listener listener) {
        this.listener = listener;
    }

    public void setValue(int brightness, int contrast) {
        this.brightness.setValue(brightness);
        this.contrast.setValue(contrast);
    }

    /**
     * The value argument is ignored, and both sliders are read again. For example, moving contrast
     * to 40 while brightness is at 60 reports (60, 40).
     */
    @Override
    public void onValueChanged(int value) {
        if (listener != null) {
            listener.onContrastChanged(brightness.getValue(), contrast.getValue());
        }
    }

    public interface Listener {
        void onContrastChanged(int brightness, int contrast);
    }
}
