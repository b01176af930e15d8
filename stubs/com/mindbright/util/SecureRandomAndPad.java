/*
 * A small replacement of MindTerm's com.mindbright.util.SecureRandomAndPad, an
 * outside library that is not served; written from this project's calls
 * (SSHHelper). Only the called members: the random source that SSH2Transport
 * hands on to the SSH library (Apache MINA SSHD), which draws its packet
 * padding from that same source, so the pad seed is mixed into it.
 */
package com.mindbright.util;

import java.security.SecureRandom;

public class SecureRandomAndPad
{
    private final SecureRandom random;

    public SecureRandomAndPad(SecureRandom random)
    {
        this.random = random;
    }

    public void setSeed(byte[] seed)
    {
        random.setSeed(seed);
    }

    public void setPadSeed(byte[] seed)
    {
        random.setSeed(seed);
    }

    public void nextBytes(byte[] bytes)
    {
        random.nextBytes(bytes);
    }

    public int nextInt(int bound)
    {
        return random.nextInt(bound);
    }
}
