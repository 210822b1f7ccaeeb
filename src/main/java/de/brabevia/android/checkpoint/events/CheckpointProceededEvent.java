/*
 * Carries a list of checkpoint details plus an order-warning flag that starts false; the
 * boolean-argument showOrderWarning sets the flag and the no-argument overload reads it.
 */
package de.brabevia.android.checkpoint.events;

import de.brabevia.android.checkpoint.models.ModelCheckpointDetails;

import java.util.ArrayList;

public class CheckpointProceededEvent {

    private ArrayList<ModelCheckpointDetails> checkpoints;
    private boolean showOrderWarning;

    public CheckpointProceededEvent(ArrayList<ModelCheckpointDetails> checkpoints) {
        this.checkpoints = checkpoints;
        showOrderWarning = false;
    }

    /**
     * Shares its name with the getter, so the argument alone picks this setter overload; call it
     * before the event is read.
     */
    public void showOrderWarning(boolean showOrderWarning) {
        this.showOrderWarning = showOrderWarning;
    }

    public boolean showOrderWarning() {
        return showOrderWarning;
    }

    public ArrayList<ModelCheckpointDetails> getCheckpoints() {
        return checkpoints;
    }
}
