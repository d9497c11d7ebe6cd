/*
 * Wraps the gamma, highlights and shadows sliders from the gamma_control layout and listens to all
 * three. A change on any one slider is reported as the full triple of current values, so the
 * receiver does not need to track which slider moved.
 */
package dk.melrenor.helmut.ui.controls;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import dk.melrenor.helmut.R;

public class GammaControl extends LinearLayout implements SingleSlideControl.Listener {
    private SingleSlideControl gamma;
    private SingleSlideControl highlights;
    private SingleSlideControl shadows;

    private Listener listener;

    public GammaControl(Context context) {
        super(context);
        initViews(context);
    }

    public GammaControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public GammaControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Inflation has to come first so the three ids can be found among this view's children. A
     * missing id leaves a null field, and the setListener calls then fail.
     */
    protected void initViews(Context context) {
        initRootView(context);

        gamma = findViewById(R.id.gamma);
        highlights = findViewById(R.id.highlights);
        shadows = findViewById(R.id.shadows);

        gamma.setListener(this);
        highlights.setListener(this);
        shadows.setListener(this);

    }
    protected void initRootView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.gamma_control, this);
    }

    public void setListener(@NonNull Listener listener) {
        this.listener = listener;
    }

    /**
     * Sets the sliders in the order gamma, highlights, shadows. Each slider is set on its own,
     * with no clamping between them here.
     */
    public void setValue(int gamma, int highlights, int shadows) {
        this.gamma.setValue(gamma);
        this.highlights.setValue(highlights);
        this.shadows.setValue(shadows);
    }

    /**
     * Ignores value and reads all three sliders. For example, moving shadows to 20 with gamma at
     * 50 and highlights at 80 reports (50, 80, 20).
     */
    @Override
    public void onValueChanged(int value) {
        if (listener != null) {
            listener.onGammaChanged(gamma.getValue(), highlights.getValue(), shadows.getValue());
        }
    }

    public interface Listener {
        void onGammaChanged(int gamma, int highlights, int shadows);
    }
}
