/*
 * Guards against running on the Swing event dispatch thread: isNotEventDispatchThread throws
 * IllegalStateException there and returns quietly on any other thread.
 */
package com.valtarex.lib.debug;

import javax.swing.SwingUtilities;

/**
 * Run-time assertions on the calling thread.
 */
public class Assert
{
    /**
     * Private, so the class serves only through its static check.
     */
    private Assert()
    {
    }

    /**
     * Fails when called on the Swing event dispatch thread, where blocking
     * network work must not run.
     *
     * @throws IllegalStateException on the event dispatch thread
     */
    public static void isNotEventDispatchThread()
    {
        if (SwingUtilities.isEventDispatchThread())
        {
            throw new IllegalStateException("called on the event dispatch thread");
        }
    }
}
