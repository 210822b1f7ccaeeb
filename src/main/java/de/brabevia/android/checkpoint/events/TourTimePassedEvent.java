/*
 * Field-less event; receivers react to the instance type alone.
 */
package de.brabevia.android.checkpoint.events;

public class TourTimePassedEvent {

    public TourTimePassedEvent() {}
}
