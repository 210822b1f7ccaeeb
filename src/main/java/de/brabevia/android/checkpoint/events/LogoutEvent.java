/*
 * Field-free marker event; posting an instance is the whole message.
 */
package de.brabevia.android.checkpoint.events;

public class LogoutEvent {

    public LogoutEvent() {}
}
