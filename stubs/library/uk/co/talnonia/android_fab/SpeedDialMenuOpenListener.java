// Replaces the open listener of the unserved uk.co.talnonia.android_fab library; own code
// written from its callers.
package uk.co.talnonia.android_fab;

public interface SpeedDialMenuOpenListener {
    void onOpen(FloatingActionButton floatingActionButton);
}
