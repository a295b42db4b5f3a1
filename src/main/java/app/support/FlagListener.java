/*
 * Single callback reporting only whether a request succeeded, with no data.
 */
package app.support;

/**
 * Result of a request that only succeeds or fails.
 */
public interface FlagListener {
    void onToggle(boolean success);
}
