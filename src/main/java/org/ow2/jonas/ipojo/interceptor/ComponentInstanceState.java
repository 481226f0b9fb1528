package org.ow2.jonas.ipojo.interceptor;

/**
 * States of an iPOJO component instance.
 */
public enum ComponentInstanceState {
    DISPOSED, STOPPED, INVALID, VALID
}
