/*
 * Carries a list of checkpoints where null marks failure: isSuccess is true whenever the list is
 * non-null, even when it is empty.
 */
package de.brabevia.android.checkpoint.events;

import de.brabevia.android.checkpoint.models.ModelCheckpoint;

import java.util.List;

public class AllCheckpointsEvent {

    private List<ModelCheckpoint> checkpoints;

    public AllCheckpointsEvent(List<ModelCheckpoint> checkpoints) {
        this.checkpoints = checkpoints;
    }

    public List<ModelCheckpoint> getCheckpoints() {
        return checkpoints;
    }

    public boolean isSuccess() {
        return checkpoints != null;
    }
}
