package org.ow2.jonas.event.provider.api;

import java.util.List;
import java.util.logging.Level;

/**
 * Keeps the latest events of each level.
 */
public interface IEventProvider {

    /**
     * @param types the levels wanted
     * @return the events kept for these levels
     */
    List<Event> getEvents(List<EventLevel> types);

    /**
     * @param level an event level
     * @return the logging level of the same name, or null
     */
    Level getLevel(EventLevel level);

    /**
     * @param e the event to keep
     */
    void addEvent(Event e);
}
