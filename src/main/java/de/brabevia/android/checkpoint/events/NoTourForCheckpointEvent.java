/*
 * Carries a single occasion reference, set at construction and returned unchanged by getOccasion.
 */
package de.brabevia.android.checkpoint.events;

import de.brabevia.android.checkpoint.models.ModelOccasion;

public class NoTourForCheckpointEvent {

    private ModelOccasion occasion;

    public NoTourForCheckpointEvent(ModelOccasion occasion) {
        this.occasion = occasion;
    }

    public ModelOccasion getOccasion() {
        return occasion;
    }
}
