// Replaces the close listener of the unserved uk.co.talnonia.android_fab library; own code
// written from its callers.
package uk.co.talnonia.android_fab;

public interface SpeedDialMenuCloseListener {
    void onClose(FloatingActionButton floatingActionButton);
}
