package org.ow2.jonas.service;

/**
 * The server is already started.
 */
public class JonasAlreadyStartedException extends ServiceException {

    public JonasAlreadyStartedException() {
        super("The server is already started");
    }
}
