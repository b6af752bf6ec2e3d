package com.dradanor;

/**
 * This interface is to be implemented by any entity running
 * some processing which can be stopped.
 *
 */
public interface Stoppable
{
    /**
     * Stops the processing.
     */
    public void stop();
}
