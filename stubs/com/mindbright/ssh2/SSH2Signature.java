/*
 * A small replacement of MindTerm's com.mindbright.ssh2.SSH2Signature, an
 * outside library that is not served; written from this project's calls
 * (HelperSSH2TransportEventAdapter). Only the called members: the server's
 * host key, as the SSH library (Apache MINA SSHD) verified it in the key
 * exchange.
 */
package com.mindbright.ssh2;

import java.security.PublicKey;

public class SSH2Signature
{
    private final PublicKey publicKey;

    public SSH2Signature(PublicKey publicKey)
    {
        this.publicKey = publicKey;
    }

    public PublicKey getPublicKey()
    {
        return publicKey;
    }
}
