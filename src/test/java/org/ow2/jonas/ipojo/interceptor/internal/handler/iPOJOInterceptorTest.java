/*
 * Drives the interceptor handler directly through state changes and errors. It checks the start,
 * shutdown and up times across a valid period, and that the reported throwables are kept once
 * each, in arrival order.
 */
package org.ow2.jonas.ipojo.interceptor.internal.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.apache.felix.ipojo.ComponentInstance;
import org.junit.jupiter.api.Test;

class iPOJOInterceptorTest {

    private final iPOJOInterceptor interceptor = new iPOJOInterceptor();

    @Test
    void aValidPeriodEndsAtShutdownAndUptimeStaysFixed() throws Exception {
        interceptor.stateChanged(ComponentInstance.INVALID);
        // There is no up time before the instance has been valid.
        assertNull(interceptor.getUpTime());
        interceptor.stateChanged(ComponentInstance.VALID);
        assertNotNull(interceptor.getStartTime());
        assertNull(interceptor.getShutdownTime());
        // The sleeps make the times differ, so an up time still counting from now would outgrow
        // the frozen one.
        Thread.sleep(5);
        interceptor.stateChanged(ComponentInstance.STOPPED);
        long upTime = interceptor.getShutdownTime().getTime() - interceptor.getStartTime().getTime();
        Thread.sleep(5);
        // After a stop, the up time is the shutdown time minus the start time.
        assertEquals(upTime, interceptor.getUpTime());
        interceptor.stateChanged(ComponentInstance.VALID);
        // Becoming valid again clears the shutdown time.
        assertNull(interceptor.getShutdownTime());
        // A state value not among the handled constants is rejected.
        assertThrows(IllegalArgumentException.class, () -> interceptor.stateChanged(3));
    }

    @Test
    void keepsTheThrowablesInTheOrderTheyCame() {
        IllegalStateException first = new IllegalStateException("same");
        IllegalStateException second = new IllegalStateException("same");
        interceptor.onError(null, null, first);
        interceptor.onError(null, null, second);
        interceptor.onError(null, null, first);
        // Distinct throwables with equal messages are both kept, and a repeat of the first neither
        // adds an entry nor moves it.
        assertEquals(List.of(first, second), List.copyOf(interceptor.getThrowables().keySet()));
    }
}
