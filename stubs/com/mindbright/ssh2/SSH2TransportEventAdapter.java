/*
 * A small replacement of MindTerm's com.mindbright.ssh2.SSH2TransportEventAdapter,
 * an outside library that is not served; written from this project's calls
 * (HelperSSH2TransportEventAdapter). Only the called members.
 */
package com.mindbright.ssh2;

public class SSH2TransportEventAdapter
{
    /**
     * Called in the key exchange with the server's host key; the exchange
     * goes on only where this returns true. The adapter accepts every host.
     */
    public boolean kexAuthenticateHost(SSH2Transport transport, SSH2Signature signature)
    {
        return true;
    }
}
