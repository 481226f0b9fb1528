package org.ow2.jonas.event.provider.api;

/**
 * Levels of the events kept by an {@link IEventProvider}. ALL stands for every level.
 */
public enum EventLevel {
    ALL, EXCEPTION, INFO, SEVERE, WARNING, FINE, FINER, FINEST
}
