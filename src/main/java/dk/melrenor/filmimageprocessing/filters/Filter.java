/*
 * Base for GL filters that lets other threads queue work for the GL thread. Setters wrap glUniform
 * calls in Runnables on a locked queue, and runPendingOnDrawTasks later drains them in insertion
 * order when a subclass calls it. Subclasses supply init, screen-size updates and onDraw; the
 * no-argument init passes a null runner context.
 */
package dk.melrenor.filmimageprocessing.filters;

import android.opengl.GLES20;

import dk.melrenor.filmimageprocessing.runners.FilterRunnerContext;
import dk.melrenor.log.Logger;

import java.nio.FloatBuffer;
import java.util.LinkedList;

public abstract class Filter {
    protected static final int POSITION_COMPONENT_COUNT = 2;
    protected static final int TEXTURE_COORDINATES_COMPONENT_COUNT = 2;

    /**
     * FIFO of deferred GL calls, also used as the lock by both the adding and the draining
     * methods.
     */
    private final LinkedList<Runnable> runOnDraw = new LinkedList<>();

    public abstract void init(FilterRunnerContext runnerContext);

    public void init() {
        this.init(null);
    }

    protected void runPendingOnDrawTasks() {
        synchronized (runOnDraw) {
            // Only run the tasks queued so far; each one is removed as it runs.
            int timesToRun = runOnDraw.size();
            for (int i = 0; i < timesToRun; i++) {
                try {
                    runOnDraw.removeFirst().run();
                } catch (Exception e) {
                    Logger.e("Cannot run 'run-on-draw' operation", e);
                }
            }
        }
    }

    protected void runOnDraw(final Runnable runnable) {
        this.runOnDraw(runnable, false);
    }

    protected void runOnDraw(final Runnable runnable, final boolean replace) {
        try {
            synchronized (runOnDraw) {
                // Replacing drops every task still pending, queued uniform updates included.
                if (replace) {
                    runOnDraw.clear();
                }
                runOnDraw.addLast(runnable);
            }
        } catch (Exception e) {
            Logger.e("#runOnDraw Cannot add runnable", e);
        }
    }

    public abstract void updateScreenSize();

    /**
     * Location and value are captured now; glUniform1f runs only when the queue is next drained,
     * so that must happen while this filter's program is current.
     */
    protected void setFloat(final int location, final float value) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform1f(location, value);
            }
        });
    }

    protected void setFloat(final int location, final float valueOne, final float valueTwo, final float valueThree, final float valueFour) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform4f(location, valueOne, valueTwo, valueThree, valueFour);
            }
        });
    }

    protected void setVector(final int location, final Vec3 vector) {
        setVector(location, vector.getValueOne(), vector.getValueTwo(), vector.getValueThree());
    }

    private void setVector(final int location, final float valueOne, final float valueTwo, final float valueThree) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                // Builds a fresh three-element array on each run and passes count 1 for a single
                // vec3.
                GLES20.glUniform3fv(location, 1, new float[]{valueOne, valueTwo, valueThree}, 0);
            }
        });
    }

    public abstract void onDraw(final int textureId, final FloatBuffer cubeBuffer,
                                final FloatBuffer textureBuffer, final float[] transformMatrix);
}
