package com.torneno.features.sail;

/**
 * Listener notified after toggle values are updated.
 *
 * Use after the toggles are updated to reset any singletons or listeners.
 */
public interface PostSetToggleListener {

    /**
     * Called once the new toggle values are in place, so anything cached from the old values can
     * be rebuilt.
     */
    void afterTogglesUpdated();
}
