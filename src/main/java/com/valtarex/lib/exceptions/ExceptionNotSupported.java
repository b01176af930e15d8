/*
 * Checked exception without a message, which a request handler may throw for a request it does not
 * support.
 */
package com.valtarex.lib.exceptions;

/**
 * The operation or request is not supported.
 */
public class ExceptionNotSupported extends Exception
{
    private static final long serialVersionUID = 1L;

    public ExceptionNotSupported()
    {
    }
}
