/*
 * Carries the number of items a multiple-assignment confirmation left unchanged; it reports
 * success only when that count is zero.
 */
package de.brabevia.android.schedule.updater.database.events;

public class EventConfirmMultipleAssignments implements IEvent {
    private int notChangedItemsCount;

    public EventConfirmMultipleAssignments(int notChangedItemsCount) {
        this.notChangedItemsCount = notChangedItemsCount;
    }

    @Override
    public boolean isSuccess() {
        // Any positive count is a failure, e.g. 3 unchanged items gives false.
        return notChangedItemsCount == 0;
    }

    public int getNotChangedItemsCount() {
        return notChangedItemsCount;
    }
}
