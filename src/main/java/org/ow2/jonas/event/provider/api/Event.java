package org.ow2.jonas.event.provider.api;

/**
 * An event: its type is the name of an {@link EventLevel}, and a message.
 */
public class Event {

    /**
     * The event type, the name of its level.
     */
    private final String type;

    /**
     * The event message.
     */
    private final String message;

    /**
     * @param type the event type, the name of its level
     * @param message the event message
     */
    public Event(final String type, final String message) {
        this.type = type;
        this.message = message;
    }

    /**
     * @return the event type
     */
    public String getType() {
        return type;
    }

    /**
     * @return the event message
     */
    public String getMessage() {
        return message;
    }
}
