package org.ow2.jonas.lib.execution;

/**
 * A piece of work run by {@link RunnableHelper}.
 * @param <T> the type of its result
 */
public interface IExecution<T> {

    /**
     * @return the result
     * @throws Exception any failure
     */
    T execute() throws Exception;
}
