/*
 * Tests IPv6Socket on a throwaway network built with the ip command, which needs Linux, iproute2
 * and root. ip() runs one ip command with its output passed through and returns its exit status,
 * and every setup step requires that status to be 0.
 */
package com.valtarex.protocols.socket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

class IPv6SocketTest
{
    static final String NS = "ipv6sockettest";

    static int ip(String... args) throws Exception
    {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "ip";
        System.arraycopy(args, 0, cmd, 1, args.length);
        return new ProcessBuilder(cmd).inheritIO().start().waitFor();
    }

    /**
     * Gives this machine a unique local address of its own, on the near end of
     * a veth pair whose far end is in a network namespace made for the test,
     * and connects to a server there. A tun device beside it has an address
     * but no hardware address.
     */
    @Test
    void connectsFromTheInterfaceAddressItPicks() throws Exception
    {
        // The namespace is made before the try, so if this step fails, finally does not try to
        // delete a namespace that was never made.
        assertEquals(0, ip("netns", "add", NS));
        try
        {
            assertEquals(0, ip("link", "add", "v6st0", "type", "veth", "peer", "name", "v6st1", "netns", NS));
            // nodad skips duplicate address detection, so the address is usable at once instead of
            // staying tentative for a while.
            assertEquals(0, ip("addr", "add", "fd5e:7e57::1/64", "dev", "v6st0", "nodad"));
            assertEquals(0, ip("link", "set", "v6st0", "up"));
            assertEquals(0, ip("-n", NS, "addr", "add", "fd5e:7e57::2/64", "dev", "v6st1", "nodad"));
            assertEquals(0, ip("-n", NS, "link", "set", "v6st1", "up"));
            assertEquals(0, ip("tuntap", "add", "dev", "v6st2", "mode", "tun"));
            assertEquals(0, ip("addr", "add", "fd5e:7e58::1/64", "dev", "v6st2", "nodad"));
            InetAddress own = InetAddress.getByName("fd5e:7e57::1");
            try (ServerSocket server = new ServerSocket(0, 1, own);
                    IPv6Socket socket = new IPv6Socket(own, server.getLocalPort(), 5000);
                    Socket peer = server.accept())
            {
                assertTrue(socket.isConnected());
                // The server sees the connection come from the very address the socket reports as
                // its local one.
                assertEquals(peer.getInetAddress(), socket.getLocalAddress());
            }
            // the far end refuses only when the socket is bound to the address on its link
            assertThrows(ConnectException.class,
                    () -> new IPv6Socket(InetAddress.getByName("fd5e:7e57::2"), 9, 5000).close());
        }
        finally
        {
            // Exit statuses are ignored here so that every cleanup step runs. Deleting the
            // namespace removes v6st1, and with it its veth peer v6st0.
            ip("link", "del", "v6st2");
            ip("netns", "del", NS);
        }
    }
}
