package com.valtarex.lib.net;

import java.net.InetAddress;

/**
 * An IPv4 or IPv6 address.
 */
public class IpAddress
{
    private final InetAddress address;

    public IpAddress(InetAddress address)
    {
        this.address = address;
    }
}
