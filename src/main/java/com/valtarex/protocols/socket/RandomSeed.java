/*
 * Gives seed bytes and random bytes from one SecureRandom per instance: getBytesBlocking asks it
 * for seed material and getBytes for ordinary output. The device names and the progress flag are
 * accepted but not used.
 */
package com.valtarex.protocols.socket;

import java.security.SecureRandom;

/**
 * Seed bytes for SSHHelper's random source, from the JDK's own seed source.
 */
public class RandomSeed
{
    // The JDK's seed generator does not meter its entropy: it gives a full
    // 20-byte seed whenever asked.
    private static final int AVAILABLE_BITS = 20 * 8;

    /**
     * Built with the JDK's default algorithm; both kinds of bytes come from this one instance.
     */
    private final SecureRandom random = new SecureRandom();

    /**
     * @param blockingDevice the system's blocking seed device
     * @param device the system's non-blocking seed device; the JDK reads its
     *            own seed source, which it is configured with, so neither is
     *            opened here
     */
    public RandomSeed(String blockingDevice, String device)
    {
    }

    /**
     * @param count the number of bytes
     * @param progress whether to show progress while gathering; the JDK
     *            gathers in one call, with none to show
     * @return seed bytes from the JDK's seed generator, waiting for them where
     *         it must
     */
    public byte[] getBytesBlocking(int count, boolean progress)
    {
        return random.generateSeed(count);
    }

    public byte[] getBytesBlocking(int count)
    {
        return getBytesBlocking(count, false);
    }

    public int getAvailableBits()
    {
        // Always 160, however much has been drawn.
        return AVAILABLE_BITS;
    }

    /**
     * @param count the number of bytes
     * @return bytes from the JDK's seeded generator, without waiting
     */
    public byte[] getBytes(int count)
    {
        // A negative count fails here with NegativeArraySizeException; zero gives an empty array.
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }
}
