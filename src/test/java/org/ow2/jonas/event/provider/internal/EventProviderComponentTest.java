/*
 * Tests an event provider whose per-level windows come from a properties file. A level keeps its
 * newest events up to its window, or 25 when it has none. ALL gives every level in a fixed order,
 * while listed levels come in the order listed. getLevel maps by name alone.
 */
package org.ow2.jonas.event.provider.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.ow2.jonas.event.provider.api.Event;
import org.ow2.jonas.event.provider.api.EventLevel;

/**
 * The windows come from src/test/jonas-base/conf/event-provider.properties: INFO 2, WARNING "many".
 */
class EventProviderComponentTest {

    private EventProviderComponent provider;

    @BeforeEach
    void start() {
        // A new provider for each test, so no events carry over between tests.
        provider = new EventProviderComponent();
        provider.start();
    }

    /**
     * Collects the messages in the order getEvents returns them for the given levels.
     */
    private List<String> messages(EventLevel... levels) {
        List<String> messages = new ArrayList<String>();
        for (Event event : provider.getEvents(List.of(levels))) {
            messages.add(event.getMessage());
        }
        return messages;
    }

    @Test
    void keepsTheNewestEventsOfALevelWithinItsWindow() {
        provider.addEvent(new Event("INFO", "one"));
        provider.addEvent(new Event("INFO", "two"));
        provider.addEvent(new Event("INFO", "three"));
        // The INFO window is 2, so the third add drops the oldest, "one", and the rest stay in
        // arrival order.
        assertEquals(List.of("two", "three"), messages(EventLevel.INFO));
    }

    @Test
    void aLevelWithoutWindowKeepsTwentyFive() {
        // SEVERE has no window: of 26 adds, s0 is dropped and s1 to s25 are kept.
        for (int i = 0; i < 26; i++) {
            provider.addEvent(new Event("SEVERE", "s" + i));
        }
        List<String> kept = messages(EventLevel.SEVERE);
        assertEquals(25, kept.size());
        assertEquals("s1", kept.get(0));
    }

    @Test
    void allGivesEveryLevelInItsFixedOrderAndListedLevelsInTheirOrder() {
        for (String level : List.of("FINEST", "FINER", "FINE", "SEVERE", "INFO", "EXCEPTION")) {
            provider.addEvent(new Event(level, level));
        }
        // A null event is accepted without throwing and adds nothing to either list below.
        provider.addEvent(null);
        // The WARNING window is no integer: the add throws, after the event is kept.
        assertThrows(NumberFormatException.class, () -> provider.addEvent(new Event("WARNING", "WARNING")));
        // Listing FINE with ALL does not repeat FINE's event, and ALL's order ignores the order
        // the events were added.
        assertEquals(List.of("EXCEPTION", "INFO", "SEVERE", "WARNING", "FINE", "FINER", "FINEST"),
                messages(EventLevel.FINE, EventLevel.ALL));
        // A level listed twice does give its events twice.
        assertEquals(List.of("FINEST", "INFO", "FINEST"), messages(EventLevel.FINEST, EventLevel.INFO, EventLevel.FINEST));
    }

    @Test
    void getLevelMatchesByNameOnly() {
        assertEquals(Level.FINER, provider.getLevel(EventLevel.FINER));
        // ALL and EXCEPTION have no logging Level of the same name.
        assertNull(provider.getLevel(EventLevel.ALL));
        assertNull(provider.getLevel(EventLevel.EXCEPTION));
    }
}
