/*
 * Holds three mutable floats for a vec3 uniform, with a getter and setter for each component and
 * setAll to give all three one value.
 */
package dk.melrenor.filmimageprocessing.filters;

/**
 * Three floats for a vec3 uniform. All start at 0.
 */
public class Vec3 {

    private float valueOne;
    private float valueTwo;
    private float valueThree;

    public float getValueOne() {
        return valueOne;
    }

    public void setValueOne(float valueOne) {
        this.valueOne = valueOne;
    }

    public float getValueTwo() {
        return valueTwo;
    }

    public void setValueTwo(float valueTwo) {
        this.valueTwo = valueTwo;
    }

    public float getValueThree() {
        return valueThree;
    }

    public void setValueThree(float valueThree) {
        this.valueThree = valueThree;
    }

    /**
     * Sets all three components at once, so setAll(1f) gives (1, 1, 1).
     */
    public void setAll(float value) {
        this.valueOne = value;
        this.valueTwo = value;
        this.valueThree = value;
    }
}
