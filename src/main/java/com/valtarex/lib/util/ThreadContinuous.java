/*
 * Repeats performTask on its own thread until the volatile stopped flag is set, sleeping between
 * passes. A finally block runs cleanup however the loop ends, including after a runtime exception
 * from performTask. stopThreadAndWait sets the flag, interrupts any sleep in progress and joins
 * with a time limit.
 */
package com.valtarex.lib.util;

/**
 * A thread that calls performTask() again and again, sleeping the given time
 * between calls, until stopThread() is called.  cleanup() is called once the
 * thread ends.
 */
public abstract class ThreadContinuous extends Thread
{
    private final long sleepMillis;

    private volatile boolean stopped = false;

    public ThreadContinuous(long sleepMillis)
    {
        this.sleepMillis = sleepMillis;
    }

    /**
     * One pass of the thread's work.
     */
    protected abstract void performTask();

    /**
     * Called once when the thread ends.
     */
    protected void cleanup()
    {
    }

    public void run()
    {
        try
        {
            while (!stopped)
            {
                performTask();
                // Rechecking the flag skips a needless sleep when stopThread was called during
                // performTask; a zero or negative sleep time loops with no pause.
                if (!stopped && sleepMillis > 0)
                {
                    Thread.sleep(sleepMillis);
                }
            }
        }
        catch (InterruptedException e)
        {
            // stopped while sleeping
        }
        finally
        {
            cleanup();
        }
    }

    public void stopThread()
    {
        stopped = true;
    }

    /**
     * Stops the thread and waits up to the given time for it to end.
     */
    public void stopThreadAndWait(long millis)
    {
        stopThread();
        // A thread that stops itself skips the interrupt and the join, which would otherwise wait
        // for its own end.
        if (Thread.currentThread() != this)
        {
            interrupt();
            try
            {
                join(millis);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
    }
}
