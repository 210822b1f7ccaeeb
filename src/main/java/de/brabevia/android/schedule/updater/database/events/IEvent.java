/*
 * Common contract for event objects: each one reports only whether its operation succeeded.
 */
package de.brabevia.android.schedule.updater.database.events;

public interface IEvent {
    boolean isSuccess();
}
