package dk.melrenor.filmimageprocessing;

/**
 * Static constants only; no instance state is kept here.
 */
public class Constants {

    /** Global Constant defining number of bytes (4) for a float to put into FloatBuffers */
    public static final int BYTES_PER_FLOAT = 4;
}
