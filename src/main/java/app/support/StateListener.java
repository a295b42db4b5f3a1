/*
 * Two-step callback: a bare notice first, then the request's success flag.
 */
package app.support;

/**
 * onDone comes first, right after the request is queued; onStatus follows with the outcome.
 */
public interface StateListener {
    void onDone();

    void onStatus(boolean success);
}
