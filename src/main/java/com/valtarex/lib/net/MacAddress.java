package com.valtarex.lib.net;

/**
 * A MAC address.
 */
public class MacAddress
{
    private final byte[] address;

    public MacAddress(byte[] address)
    {
        this.address = address;
    }
}
