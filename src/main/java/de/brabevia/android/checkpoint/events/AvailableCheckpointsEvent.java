/*
 * Reports available checkpoint details or an error, with errorCode -1 meaning success. The list
 * constructor turns a null list into error code 0, while the second constructor records a given
 * code and occasion and leaves the list null.
 */
package de.brabevia.android.checkpoint.events;

import de.brabevia.android.checkpoint.models.ModelCheckpointDetails;
import de.brabevia.android.checkpoint.models.ModelOccasion;

import java.util.ArrayList;

public class AvailableCheckpointsEvent {

    private ArrayList<ModelCheckpointDetails> checkpoints;
    /**
     * -1 is the value isSuccess checks for; any other code, including the 0 set for a null list,
     * means failure.
     */
    private int errorCode = -1;
    private ModelOccasion occasion;

    public AvailableCheckpointsEvent(ArrayList<ModelCheckpointDetails> checkpoints) {
        if (checkpoints == null) {
            errorCode = 0;
        } else {
            this.checkpoints = checkpoints;
        }
    }

    /**
     * Passing -1 here gives isSuccess true with a null checkpoint list.
     */
    public AvailableCheckpointsEvent(int errorCode, ModelOccasion occasion) {
        this.errorCode = errorCode;
        this.occasion = occasion;
    }

    public ArrayList<ModelCheckpointDetails> getCheckpoints() {
        return checkpoints;
    }

    public boolean isSuccess() {
        return errorCode == -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public ModelOccasion getOccasion() {
        return occasion;
    }
}
