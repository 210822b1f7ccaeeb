/*
 * Reports a tour download as either a list of tours or an error code with an occasion. The list
 * constructor sets SUCCESS, while the error constructor nulls the list. isSuccess tests the list
 * rather than the code. ErrorCode restricts the int values through Android lint checks.
 */
package de.brabevia.android.checkpoint.events;

import androidx.annotation.IntDef;

import de.brabevia.android.checkpoint.models.ModelOccasion;
import de.brabevia.android.checkpoint.models.ModelTour;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public class ToursDownloadedEvent {

    public static final int SUCCESS = -1;
    public static final int ERROR_UNKNOWN = 0;
    public static final int ERROR_NO_TMS = 1;
    public static final int ERROR_NO_TOURS = 2;
    public static final int ERROR_WRONG_ORDER = 3;

    private int errorCode;
    private List<ModelTour> tours;
    private ModelOccasion occasion;

    public ToursDownloadedEvent(List<ModelTour> tours) {
        this.tours = tours;
        errorCode = SUCCESS;
    }

    public ToursDownloadedEvent(@ErrorCode int errorCode, ModelOccasion occasion) {
        tours = null;
        this.errorCode = errorCode;
        this.occasion = occasion;
    }

    /**
     * Tests the list, not errorCode: a null list given to the first constructor yields code
     * SUCCESS yet isSuccess false, and SUCCESS given to the second constructor still reports
     * failure.
     */
    public boolean isSuccess() {
        return tours != null;
    }

    public List<ModelTour> getTours() {
        return tours;
    }

    public ModelOccasion getOccasion() {
        return occasion;
    }

    /**
     * The only setter; the list constructor leaves occasion null, so this is how a successful
     * event gets one attached.
     */
    public void setOccasion(ModelOccasion occasion) {
        this.occasion = occasion;
    }

    @ErrorCode
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * SOURCE retention keeps this annotation only for compile-time checks; it is absent from the
     * built class.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({SUCCESS, ERROR_UNKNOWN, ERROR_NO_TMS, ERROR_NO_TOURS, ERROR_WRONG_ORDER})
    public @interface ErrorCode {}
}
