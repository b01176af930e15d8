package com.valtarex.lib.util;

import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;

import java.util.Vector;

/**
 * A first-in first-out queue on a Vector: add() puts at the tail and wakes a
 * waiter, remove(timeout) takes the head, waiting for one to come.
 */
public class BlockingQueue extends Vector<Object>
{
    private static final long serialVersionUID = 1L;

    public synchronized boolean add(Object o)
    {
        addElement(o);
        notifyAll();
        return true;
    }

    /**
     * Takes the head of the queue, waiting up to the timeout for one.
     *
     * @param timeoutMillis the longest wait
     * @return the head of the queue
     * @throws ExceptionNoValue when nothing came in time, or the wait was interrupted
     * @throws ExceptionInvalidArgument for a negative timeout
     */
    public synchronized Object remove(long timeoutMillis)
        throws ExceptionNoValue, ExceptionInvalidArgument
    {
        if (timeoutMillis < 0)
        {
            throw new ExceptionInvalidArgument();
        }
        long end = System.currentTimeMillis() + timeoutMillis;
        long left = timeoutMillis;
        while (isEmpty())
        {
            if (left <= 0)
            {
                throw new ExceptionNoValue();
            }
            try
            {
                wait(left);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                throw new ExceptionNoValue();
            }
            left = end - System.currentTimeMillis();
        }
        Object head = elementAt(0);
        removeElementAt(0);
        return head;
    }
}
