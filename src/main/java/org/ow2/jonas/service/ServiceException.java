/*
 * An unchecked exception for a failed service, with a message and optionally its cause.
 */
package org.ow2.jonas.service;

/**
 * A service failed.
 */
public class ServiceException extends RuntimeException {

    public ServiceException(final String message) {
        super(message);
    }

    public ServiceException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
