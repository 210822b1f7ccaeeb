/*
 * Carries one force flag, set at construction and read through isForce.
 */
package de.brabevia.android.checkpoint.events;

public class GetCheckpointsEvent {

    private boolean force;

    public GetCheckpointsEvent(boolean force) {
        this.force = force;
    }

    public boolean isForce() {
        return force;
    }
}
