/*
 * Checked exception without a message, thrown for a bad argument such as a negative timeout given
 * to BlockingQueue.remove.
 */
package com.valtarex.lib.exceptions;

/**
 * An argument is not valid for the call.
 */
public class ExceptionInvalidArgument extends Exception
{
    private static final long serialVersionUID = 1L;

    public ExceptionInvalidArgument()
    {
    }
}
