package dk.melrenor.helmut.host;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for a device's GL render thread (GLSurfaceView's GLThread), which Robolectric never
 * runs, so a Renderer is never called there. Here the Renderer is called on the main looper, one
 * frame every FRAME_MILLIS of its clock while the view is attached: onSurfaceCreated once the view
 * has a size, onSurfaceChanged with that size and again whenever it changes, then onDrawFrame every
 * frame in RENDERMODE_CONTINUOUSLY, and after requestRender or queueEvent in RENDERMODE_WHEN_DIRTY.
 * GL calls stay Robolectric's. Robolectric runs only, registered in robolectric.properties.
 */
@Implements(GLSurfaceView.class)
public class ShadowGLRenderThread extends ShadowGLSurfaceView {
    private static final long FRAME_MILLIS = 16;

    @RealObject
    private GLSurfaceView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Runnable> events = new ArrayList<>();
    private GLSurfaceView.Renderer renderer;
    private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private boolean renderRequested;
    private boolean surfaceCreated;
    private int width, height;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (view.getWidth() > 0 && view.getHeight() > 0) {
                if (!surfaceCreated) {
                    renderer.onSurfaceCreated(null, null);
                    surfaceCreated = true;
                }
                if (view.getWidth() != width || view.getHeight() != height) {
                    width = view.getWidth();
                    height = view.getHeight();
                    renderer.onSurfaceChanged(null, width, height);
                    // a new surface size is always drawn, as on a device
                    renderRequested = true;
                }
                while (!events.isEmpty()) {
                    events.remove(0).run();
                }
                if (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY || renderRequested) {
                    renderRequested = false;
                    renderer.onDrawFrame(null);
                }
            }
            handler.postDelayed(this, FRAME_MILLIS);
        }
    };

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                handler.post(frame);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // the surface goes with the window; a new attach creates it again
                handler.removeCallbacks(frame);
                surfaceCreated = false;
                width = 0;
                height = 0;
            }
        });
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
    }

    @Implementation
    protected int getRenderMode() {
        return renderMode;
    }

    @Implementation
    protected void requestRender() {
        renderRequested = true;
    }

    @Implementation
    protected void queueEvent(Runnable r) {
        events.add(r);
        renderRequested = true;
    }
}
