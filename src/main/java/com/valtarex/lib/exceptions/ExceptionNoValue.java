/*
 * Checked exception without a message, signalling that nothing was available, such as when
 * BlockingQueue.remove runs out of time.
 */
package com.valtarex.lib.exceptions;

/**
 * No value is available, such as from an empty queue.
 */
public class ExceptionNoValue extends Exception
{
    private static final long serialVersionUID = 1L;

    public ExceptionNoValue()
    {
    }
}
