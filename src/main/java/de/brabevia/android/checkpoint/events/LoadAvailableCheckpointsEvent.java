/*
 * Holds no fields; only the type of the instance carries meaning.
 */
package de.brabevia.android.checkpoint.events;

public class LoadAvailableCheckpointsEvent {

    public LoadAvailableCheckpointsEvent() {}
}
