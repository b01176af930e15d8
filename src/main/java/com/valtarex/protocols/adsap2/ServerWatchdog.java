/*
 * Runs the server's inactivity check from performTask unless the watchdog is suspended.
 * suspendThread and resumeThread only toggle that flag and log the change, so the thread keeps
 * running and simply skips the check while suspended. The sleep interval is passed to the
 * ThreadContinuous base.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.util.ThreadContinuous;

class ServerWatchdog extends ThreadContinuous
{
    ServerWatchdog(Adsap2Server server, long sleepMillis)
    {
        // The sleep interval is handed straight to the base class.
        super(sleepMillis);
        suspended = false;
        this.server = server;
    }

    protected void performTask()
    {
        // While suspended, a call does nothing, so no connection is checked until resumeThread.
        if(!suspended)
            Adsap2Server.runInactivityCheck(server);
    }

    public void suspendThread()
    {
        Trace.logInfo(strings[3], strings[2]);
        suspended = true;
    }

    public void resumeThread()
    {
        Trace.logInfo(strings[0], strings[1]);
        suspended = false;
    }

    /**
     * Same scheme as decode's caller elsewhere: only a one-character string is altered before
     * decoding.
     */
    private static char[] prepare(String s)
    {
        char ac[] = s.toCharArray();
        if(ac.length == 1)
            ac[0] ^= 0x72;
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
                k = 107;
                break;

            case 1: // '\001'
                k = 28;
                break;

            case 2: // '\002'
                k = 83;
                break;

            case 3: // '\003'
                k = 119;
                break;

            default:
                k = 114;
                break;
            }
            ac[j] = (char)(c ^ k);
        }

        return (new String(ac)).intern();
    }

    /**
     * Written by suspendThread and resumeThread, read by performTask.
     */
    private boolean suspended;
    final Adsap2Server server;
    private static final String strings[] = {
        decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare(""))
    };
}
