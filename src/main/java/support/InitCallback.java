/*
 * Callback with one method, invoked once startup work is done.
 */
package support;

/**
 * Called on the main thread once the startup work has finished.
 */
public interface InitCallback {
    void onReady();
}
