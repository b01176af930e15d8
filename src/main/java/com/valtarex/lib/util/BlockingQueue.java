/*
 * Passes objects between threads in arrival order, guarded by the queue's own monitor. add appends
 * and wakes all waiters, and remove takes the head, waiting on that monitor until an element comes
 * or the timeout runs out.
 */
package com.valtarex.lib.util;

import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;

import java.util.Vector;

/**
 * A first-in first-out queue used as a Vector: add() puts at the tail and
 * wakes a waiter, remove(timeout) takes the head, waiting for one to come.
 */
public class BlockingQueue
{
    private final Vector<Object> elements = new Vector<Object>();

    public synchronized int size()
    {
        return elements.size();
    }

    public synchronized Object elementAt(int index)
    {
        return elements.elementAt(index);
    }

    public synchronized boolean removeElement(Object o)
    {
        return elements.removeElement(o);
    }

    public synchronized void add(Object o)
    {
        elements.addElement(o);
        // notifyAll wakes every waiting taker; each one rechecks the queue in its loop, so a taker
        // that finds the queue emptied again simply waits on.
        notifyAll();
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
        // The deadline is fixed once, so a wait after an early wake-up uses only the time left: a
        // 500 ms timeout woken at 200 ms with nothing there waits 300 ms more.
        long end = System.currentTimeMillis() + timeoutMillis;
        long left = timeoutMillis;
        while (elements.isEmpty())
        {
            // A zero timeout on an empty queue fails at once, without waiting.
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
                // Restores the interrupt flag for the caller before reporting that no value came.
                Thread.currentThread().interrupt();
                throw new ExceptionNoValue();
            }
            left = end - System.currentTimeMillis();
        }
        return elements.remove(0);
    }
}
