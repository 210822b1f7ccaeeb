/*
 * Wraps a list of checkpoint details given at construction; getCheckpoints returns that same list
 * reference, so sender and receivers share it.
 */
package de.brabevia.android.checkpoint.events;

import de.brabevia.android.checkpoint.models.ModelCheckpointDetails;

import java.util.List;

public class TourFinishedEvent {

    private List<ModelCheckpointDetails> checkpoints;

    public TourFinishedEvent(List<ModelCheckpointDetails> checkpoints) {
        this.checkpoints = checkpoints;
    }

    public List<ModelCheckpointDetails> getCheckpoints() {
        return checkpoints;
    }
}
