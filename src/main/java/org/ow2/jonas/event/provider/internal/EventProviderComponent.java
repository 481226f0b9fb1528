/*
 * Keeps recent events in memory, one list per event level, with each list capped at a window size
 * read from configuration. start() loads the window sizes from conf/event-provider.properties
 * under the jonas.base directory. addEvent routes an event to the list that matches its type
 * string and then drops that list's oldest entries beyond the level's window. getEvents joins the
 * lists for the requested levels into a new list. start() must run before addEvent, because
 * addEvent reads the properties object that start() creates.
 */
package org.ow2.jonas.event.provider.internal;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import org.ow2.jonas.event.provider.api.Event;
import org.ow2.jonas.event.provider.api.EventLevel;
import org.ow2.jonas.event.provider.api.IEventProvider;
import org.ow2.jonas.log.provider.api.ILogProvider;
import org.ow2.util.log.Log;
import org.ow2.util.log.LogFactory;

/**
 * The Class {@link EventProviderComponent} allows to manage an amount of
 * events.
 */
public class EventProviderComponent implements IEventProvider {

    /**
     * The jonas base directory path.
     */
    public static final String JONAS_BASE = System.getProperty("jonas.base");

    /**
     * Directory where the configuration files are.
     */
    public static final String CONF_DIR = "conf";

    /**
     * Properties file name for event provider.
     */
    public static final String EVENT_PROVIDER_FILE = "event-provider.properties";

    /**
     * Logger instance.
     */
    public static final Log logger = LogFactory.getLog(EventProviderComponent.class);

    /**
     * Information event window property name.
     */
    public static final String INFO_EVENT_WINDOW_TOKEN = "jonas.service.event.info.window";

    /**
     * Fine event window property name.
     */
    public static final String FINE_EVENT_WINDOW_TOKEN = "jonas.service.event.fine.window";

    /**
     * Finest event window property name.
     */
    public static final String FINEST_EVENT_WINDOW_TOKEN = "jonas.service.event.finest.window";

    /**
     * Finer event window property name.
     */
    public static final String FINER_EVENT_WINDOW_TOKEN = "jonas.service.event.finer.window";

    /**
     * Warning event window property name.
     */
    public static final String WARNING_EVENT_WINDOW_TOKEN = "jonas.service.event.warning.window";

    /**
     * Severe event window property name.
     */
    public static final String SEVERE_EVENT_WINDOW_TOKEN = "jonas.service.event.severe.window";

    /**
     * Exception event window property name.
     */
    public static final String EXCEPTION_EVENT_WINDOW_TOKEN = "jonas.service.event.exception.window";

    /**
     * Default event window value.
     */
    public static final int DEFAULT_WINDOW_VALUE = 25;

    /**
     * The logger service.
     */
    private ILogProvider logProvider;

    /**
     * The event properties.
     */
    private Properties eventProviderProperties;

    /**
     * Non-severe information events.
     */
    private List<Event> infoEvents;

    /**
     * Fine details information.
     */
    private List<Event> finestEvents;

    /**
     * Tracing information.
     */
    private List<Event> fineEvents;

    /**
     * Detailed tracing information.
     */
    private List<Event> finerEvents;

    /**
     * Potential problems and error.
     */
    private List<Event> warningEvents;

    /**
     * Error and exception.
     */
    private List<Event> severEvents;

    /**
     * Fatal error and exception.
     */
    private List<Event> exceptionEvents;

    /**
     * Empty constructor.
     */
    public  EventProviderComponent() {
        // Every level list starts empty, so getEvents returns an empty list until addEvent has
        // stored events.
        infoEvents = new ArrayList<Event>();
        exceptionEvents = new ArrayList<Event>();
        warningEvents = new ArrayList<Event>();
        finerEvents = new ArrayList<Event>();
        finestEvents = new ArrayList<Event>();
        fineEvents = new ArrayList<Event>();
        severEvents = new ArrayList<Event>();
    }

    /**
     * Method for starting the event provider.
     */
    public void start() {
        // JONAS_BASE is read from the jonas.base system property when the class loads; if that
        // property is unset, the File(String, String) constructor takes the null parent as absent
        // and resolves conf against the working directory.
        File confDir = new File(JONAS_BASE, CONF_DIR);
        File eventProviderFile = new File(confDir, EVENT_PROVIDER_FILE);
        eventProviderProperties = new Properties();
        // If the file is missing or unreadable, the error is logged and loading goes on, so any
        // window whose property was not loaded falls back to DEFAULT_WINDOW_VALUE of 25.
        try (FileInputStream inputStream = new FileInputStream(eventProviderFile)) {
            eventProviderProperties.load(inputStream);
        } catch (IOException e) {
            logger.error("Cannot load properties of file " + eventProviderFile.getAbsolutePath(), e);
        }
    }

    /**
     * {@inheritDoc}
     * @see org.ow2.jonas.event.provider.api.IEventProvider#getEvents(java.util.List)
     */
    public List<Event> getEvents(List<EventLevel> types) {
        List<Event> foundEvents = new ArrayList<Event>();
        // ALL anywhere in the requested list overrides the other entries, so this branch adds each
        // stored event once, in the order exception, info, severe, warning, fine, finer, finest.
        if (types.contains(EventLevel.ALL)) {
            foundEvents.addAll(exceptionEvents);
            foundEvents.addAll(infoEvents);
            foundEvents.addAll(severEvents);
            foundEvents.addAll(warningEvents);
            foundEvents.addAll(fineEvents);
            foundEvents.addAll(finerEvents);
            foundEvents.addAll(finestEvents);
        } else {
            // Lists are appended in the order the levels are requested, and a repeated level is
            // added again, so [INFO, INFO] returns every info event twice; an empty request
            // returns an empty list.
            for (EventLevel type : types) {
                switch (type) {
                    case EXCEPTION:
                        foundEvents.addAll(exceptionEvents);
                        break;
                    case INFO:
                        foundEvents.addAll(infoEvents);
                        break;
                    case SEVERE:
                        foundEvents.addAll(severEvents);
                        break;
                    case WARNING:
                        foundEvents.addAll(warningEvents);
                        break;
                    case FINE:
                        foundEvents.addAll(fineEvents);
                        break;
                    case FINER:
                        foundEvents.addAll(finerEvents);
                        break;
                    case FINEST:
                        foundEvents.addAll(finestEvents);
                        break;
                    // Any level without its own case above adds nothing.
                    default:
                }
            }
        }
        // The result is a new list, so a caller changing it leaves the stored lists alone, but the
        // Event objects in it are the same instances.
        return foundEvents;
    }

    /**
     * {@inheritDoc}
     * @see org.ow2.jonas.event.provider.api.IEventProvider#getLevel(org.ow2.jonas.event.provider.api.EventLevel)
     */
    public Level getLevel(EventLevel level) {
        // Matching is by string: a Level is returned when its name equals the EventLevel's string
        // form, and any string form that matches none of these six names gives null.
        if (Level.INFO.toString().equals(level.toString())) return Level.INFO;
        if (Level.FINEST.toString().equals(level.toString())) return Level.FINEST;
        if (Level.FINER.toString().equals(level.toString())) return Level.FINER;
        if (Level.FINE.toString().equals(level.toString())) return Level.FINE;
        if (Level.SEVERE.toString().equals(level.toString())) return Level.SEVERE;
        if (Level.WARNING.toString().equals(level.toString())) return Level.WARNING;

        return null;
    }

    /**
     * {@inheritDoc}
     * @see org.ow2.jonas.event.provider.api.IEventProvider#addEvent(org.ow2.jonas.event.provider.api.Event)
     */
    public void addEvent(Event e) {
        // A null event is ignored, and so is an event whose type string matches none of the seven
        // level names. Each branch returns, so an event is stored in one list at most.
        if (e != null) {
            if (EventLevel.INFO.toString().equals(e.getType())) {
                infoEvents.add(e);
                // Trimming right after the add keeps this list no longer than its window once the
                // call ends. If start() has not run, eventProviderProperties is still null and
                // this lookup throws NullPointerException.
                checkWindowValidity(eventProviderProperties.getProperty(INFO_EVENT_WINDOW_TOKEN), infoEvents);
                return;
            }
            if (EventLevel.EXCEPTION.toString().equals(e.getType())) {
                exceptionEvents.add(e);
                checkWindowValidity(eventProviderProperties.getProperty(EXCEPTION_EVENT_WINDOW_TOKEN) , exceptionEvents);
                return;
            }
            if (EventLevel.SEVERE.toString().equals(e.getType())) {
                severEvents.add(e);
                checkWindowValidity(eventProviderProperties.getProperty(SEVERE_EVENT_WINDOW_TOKEN), severEvents);
                return;
            }
            if (EventLevel.FINE.toString().equals(e.getType())) {
                fineEvents.add(e);
                checkWindowValidity(eventProviderProperties.getProperty(FINE_EVENT_WINDOW_TOKEN), fineEvents);
                return;
            }
            if (EventLevel.FINER.toString().equals(e.getType())) {
                finerEvents.add(e);
                checkWindowValidity(eventProviderProperties.getProperty(FINER_EVENT_WINDOW_TOKEN), finerEvents);
                return;
            }
            if (EventLevel.FINEST.toString().equals(e.getType())) {
                finestEvents.add(e);
                checkWindowValidity(eventProviderProperties.getProperty(FINEST_EVENT_WINDOW_TOKEN), finestEvents);
                return;
            }
            if (EventLevel.WARNING.toString().equals(e.getType())) {
                warningEvents.add(e);
                checkWindowValidity(eventProviderProperties.getProperty(WARNING_EVENT_WINDOW_TOKEN), warningEvents);
                return;
            }
        }
    }

    /**
     * Check the validity of a window value.
     * @param window the window token
     * @param list the list of event to check
     */
    private void checkWindowValidity(final String window, List<Event> list) {
        // A null window means the property is absent, and the default window is used in that case.
        Integer intWindow = null;
        if (window != null) {
            // A non-numeric value such as "abc" makes Integer.valueOf throw NumberFormatException,
            // which leaves addEvent with the new event already appended but the list left
            // untrimmed.
            intWindow = Integer.valueOf(window);
        }
        if (intWindow == null) {
            intWindow = DEFAULT_WINDOW_VALUE;
        }
        // The count to drop is the overflow past the window. For example, with a window of 25 and
        // 26 events, i is 1 and one event is removed. With 10 events, i is -15 and nothing is
        // removed. A window of 0 empties the list.
        int i = list.size() - intWindow;
        if (i > 0) {
            for (int j = 0; j < i; j++) {
                // Removing index 0 drops the oldest event, because addEvent always appends new
                // events at the end.
                list.remove(0);
            }
        }
    }

    /**
     * IPOJO callback on LogProvider bind.
     * @param logProvider the injected LogProvider
     */
    public void bindLogProvider(final ILogProvider logProvider) {
        // Stores the provider that iPOJO injects. The shown code only assigns and clears this
        // field.
        this.logProvider = logProvider;
    }

    /**
     * IPOJO callback on LogProvider unbind.
     * @param logProvider the injected LogProvider
     */
    public void unbindLogProvider(final ILogProvider logProvider) {
        // Clears the field whichever provider is passed in.
        this.logProvider = null;
    }

}
