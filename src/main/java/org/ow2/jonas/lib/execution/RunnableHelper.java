package org.ow2.jonas.lib.execution;

/**
 * Runs an {@link IExecution} with a given context class loader.
 */
public final class RunnableHelper {

    private RunnableHelper() {
    }

    /**
     * Runs the execution with the given loader as the thread's context class loader, then puts
     * the previous loader back.
     * @param classLoader the context class loader to use
     * @param execution the work to run
     * @param <T> the type of the result
     * @return the result, or the exception caught
     */
    public static <T> ExecutionResult<T> execute(final ClassLoader classLoader, final IExecution<T> execution) {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(classLoader);
        try {
            return new ExecutionResult<T>(execution.execute(), null);
        } catch (Exception e) {
            return new ExecutionResult<T>(null, e);
        } finally {
            thread.setContextClassLoader(previous);
        }
    }
}
