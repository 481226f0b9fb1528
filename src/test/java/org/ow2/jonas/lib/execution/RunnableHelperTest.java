/*
 * Checks that RunnableHelper.execute runs the lambda with the given loader as the thread's context
 * class loader, wraps a returned value or a thrown exception in an ExecutionResult, and puts the
 * caller's loader back even when the lambda throws.
 */
package org.ow2.jonas.lib.execution;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;

import org.junit.jupiter.api.Test;

class RunnableHelperTest {

    @Test
    void runsWithTheGivenLoaderAndRestoresThePreviousOneAfterAFailure() {
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        ClassLoader loader = new URLClassLoader(new URL[0]);
        ExecutionResult<ClassLoader> seen = RunnableHelper.execute(loader,
            () -> Thread.currentThread().getContextClassLoader());
        assertSame(loader, seen.getResult());
        assertFalse(seen.hasException());
        IllegalStateException failure = new IllegalStateException();
        // The thrown exception is captured in the result instead of propagating, and the result
        // value stays null.
        ExecutionResult<Void> failed = RunnableHelper.execute(loader, () -> {
            throw failure;
        });
        assertTrue(failed.hasException());
        assertSame(failure, failed.getException());
        assertNull(failed.getResult());
        assertSame(previous, Thread.currentThread().getContextClassLoader());
    }
}
