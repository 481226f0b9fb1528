package org.ow2.jonas.log.provider.api;

/**
 * The logger service.
 */
public interface ILogProvider {
}
