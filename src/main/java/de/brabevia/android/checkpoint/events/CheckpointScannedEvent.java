/*
 * Holds a scanned checkpoint id together with an integer type.
 */
package de.brabevia.android.checkpoint.events;

public class CheckpointScannedEvent {

    private int checkpointId;
    private int type;

    /**
     * Delegates with type 1, so CheckpointScannedEvent(7) carries the same values as
     * CheckpointScannedEvent(7, 1).
     */
    public CheckpointScannedEvent(int checkpointId) {
        this(checkpointId, 1);
    }

    public CheckpointScannedEvent(int checkpointId, int type) {
        this.checkpointId = checkpointId;
        this.type = type;
    }

    public int getCheckpointId() {
        return checkpointId;
    }

    public int getType() {
        return type;
    }
}
