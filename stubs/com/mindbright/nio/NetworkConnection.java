/*
 * A small replacement of MindTerm's com.mindbright.nio.NetworkConnection, an
 * outside library that is not served; written from this project's calls
 * (SSHHelper). Only the called members; the SSH library behind SSH2Transport
 * (Apache MINA SSHD) makes the TCP connection when the transport boots.
 */
package com.mindbright.nio;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

public class NetworkConnection
{
    private final InetSocketAddress address;

    private NetworkConnection(InetSocketAddress address)
    {
        this.address = address;
    }

    /**
     * Resolves the server's address for a connection to it.
     *
     * @throws IOException where the host cannot be resolved
     */
    public static NetworkConnection open(String host, int port) throws IOException
    {
        InetSocketAddress address = new InetSocketAddress(host, port);
        if (address.isUnresolved())
            throw new UnknownHostException(host);
        return new NetworkConnection(address);
    }

    public InetSocketAddress getAddress()
    {
        return address;
    }
}
