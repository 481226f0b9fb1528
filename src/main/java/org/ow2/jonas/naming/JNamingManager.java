package org.ow2.jonas.naming;

/**
 * The naming manager service.
 */
public interface JNamingManager {
}
