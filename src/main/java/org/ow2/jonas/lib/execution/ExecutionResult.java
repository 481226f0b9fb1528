package org.ow2.jonas.lib.execution;

/**
 * The result of an {@link IExecution}, or the exception it threw.
 * @param <T> the type of the result
 */
public class ExecutionResult<T> {

    private final T result;

    private final Exception exception;

    ExecutionResult(final T result, final Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public T getResult() {
        return result;
    }

    public boolean hasException() {
        return exception != null;
    }

    public Exception getException() {
        return exception;
    }
}
