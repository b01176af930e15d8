/*
 * Lets threads block until the server reports that startup or execution has finished. Both flags
 * are guarded by this object's monitor. The waiting methods loop on wait() until their flag is
 * true, and startupComplete and executionComplete set the flag and call notifyAll. The flags only
 * ever go from false to true, so a waiter arriving late returns at once. executionComplete also
 * marks startup done, which releases startup waiters even when startupComplete was never called.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;

class StartupMonitor
{
    public StartupMonitor(Adsap2Server server)
    {
        this.server = server;
        startupDone = false;
        executionDone = false;
    }

    /**
     * The loop re-checks the flag after every wakeup, since notifyAll from executionComplete and
     * spurious wakeups also end wait(). On interruption it logs and keeps waiting when flag is
     * zero; otherwise it returns even though startup is not done.
     */
    public synchronized void waitUntilStartupComplete()
    {
        int flag = Adsap2Message.loopBreakFlag;
        Trace.logInfo(strings[14], strings[15]);
        while(!startupDone)
        {
            try
            {
                Trace.logInfo(strings[11], strings[13]);
                wait();
            }
            catch(InterruptedException interruptedexception)
            {
                Trace.logInfo(strings[17], strings[10]);
                if(flag != 0)
                    break;
            }
        }
        Trace.logInfo(strings[16], strings[12]);
    }

    /**
     * Mirrors waitUntilStartupComplete, but waits on executionDone. The same interrupt handling
     * applies.
     */
    public synchronized void waitUntilExcecutionComplete()
    {
        int flag = Adsap2Message.loopBreakFlag;
        Trace.logInfo(strings[7], strings[2]);
        while(!executionDone)
        {
            try
            {
                Trace.logInfo(strings[8], strings[3]);
                wait();
            }
            catch(InterruptedException interruptedexception)
            {
                Trace.logInfo(strings[9], strings[6]);
                if(flag != 0)
                    break;
            }
        }
        Trace.logInfo(strings[5], strings[4]);
    }

    public synchronized void startupComplete()
    {
        Trace.logInfo(strings[1], strings[0]);
        // notifyAll rather than notify, because startup and execution waiters share this monitor
        // and each must re-check its own flag.
        startupDone = true;
        notifyAll();
    }

    public synchronized void executionComplete()
    {
        Trace.logInfo(strings[21], strings[20]);
        // Execution ending before startup was reported is logged as an error. startupDone is still
        // set so that startup waiters are not left blocked forever.
        if(!startupDone)
        {
            Trace.logError(strings[19], strings[18]);
            startupDone = true;
        }
        executionDone = true;
        notifyAll();
    }

    /**
     * Only a one-character string is XORed before decoding; others pass through unchanged.
     */
    private static char[] prepare(String s)
    {
        char ac[] = s.toCharArray();
        if(ac.length == 1)
            ac[0] ^= 0x4e;
        return ac;
    }

    /**
     * XORs each character with a key chosen by index mod 5, then interns the result.
     */
    private static String decode(char ac[])
    {
        int i = ac.length;
        for(int j = 0; i > j; j++)
        {
            char c = ac[j];
            int k;
            switch(j % 5)
            {
            case 0: // '\0'
                k = 52;
                break;

            case 1: // '\001'
                k = 19;
                break;

            case 2: // '\002'
                k = 26;
                break;

            case 3: // '\003'
                k = 63;
                break;

            default:
                k = 78;
                break;
            }
            ac[j] = (char)(c ^ k);
        }

        return (new String(ac)).intern();
    }

    /**
     * Both flags are read and written only inside this object's synchronized methods.
     */
    private boolean startupDone;
    private boolean executionDone;
    final Adsap2Server server;
    private static final String strings[] = {
        decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), 
        decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), 
        decode(prepare("")), decode(prepare(""))
    };
}
