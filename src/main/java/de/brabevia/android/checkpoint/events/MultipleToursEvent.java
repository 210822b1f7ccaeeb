/*
 * Pairs a tours response with an occasion. The constructor takes tours first and occasion second,
 * the reverse of the field order, so argument order matters at call sites.
 */
package de.brabevia.android.checkpoint.events;

import de.brabevia.android.checkpoint.models.ModelOccasion;
import de.brabevia.android.downloader.response.ResponseTours;

public class MultipleToursEvent {

    private ModelOccasion occasion;
    private ResponseTours tours;

    public MultipleToursEvent(ResponseTours tours, ModelOccasion occasion) {
        this.occasion = occasion;
        this.tours = tours;
    }

    public ModelOccasion getOccasion() {
        return occasion;
    }

    public ResponseTours getTours() {
        return tours;
    }
}
