/*
 * Holds the target viewport size that FilterRunner writes in updateScreenSize, just before calling
 * each filter's updateScreenSize, so filters handed this object at init read the current size.
 */
package dk.melrenor.filmimageprocessing.runners;

/**
 * Filter context which contains data needed for each filters.
 */
public class FilterRunnerContext {

    /**
     * Stays 0 until the first updateScreenSize call.
     */
    private int targetViewportWidth;
    private int targetViewportHeight;

    public int getTargetViewportWidth() {
        return this.targetViewportWidth;
    }

    /**
     * Package-private, so only code in the runners package can change the size, while filters only
     * read it.
     */
    void setTargetViewportWidth(int targetViewportWidth) {
        this.targetViewportWidth = targetViewportWidth;
    }

    public int getTargetViewportHeight() {
        return this.targetViewportHeight;
    }

    void setTargetViewportHeight(int targetViewportHeight) {
        this.targetViewportHeight = targetViewportHeight;
    }

}
