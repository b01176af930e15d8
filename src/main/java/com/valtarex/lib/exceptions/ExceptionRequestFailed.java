/*
 * Unchecked exception for a failed request, so callers need not declare it in their throws
 * clauses.
 */
package com.valtarex.lib.exceptions;

/**
 * A request could not be carried out.
 */
public class ExceptionRequestFailed extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public ExceptionRequestFailed()
    {
    }
}
