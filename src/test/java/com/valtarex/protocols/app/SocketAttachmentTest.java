/*
 * Checks SocketAttachment over a real loopback TCP pair. The test drives a Selector by hand,
 * handing each ready key to its attachment's handle(), while a plain blocking Socket plays the
 * peer. Two queued writes must reach the peer in order as one 11-byte stream. Bytes the peer sends
 * must then appear in the attachment's read buffer, ready to be read.
 */
package com.valtarex.protocols.app;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import org.junit.jupiter.api.Test;

class SocketAttachmentTest
{
    @Test
    void writesReachThePeerAndReadsLandInTheReadBuffer() throws Exception
    {
        // Port 0 takes a free ephemeral port, and a backlog of 1 is enough for the single client;
        // the same try also closes the selector.
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
             Selector selector = Selector.open())
        {
            SocketChannel channel = SocketChannel.open(
                new InetSocketAddress(server.getInetAddress(), server.getLocalPort()));
            try (Socket peer = server.accept())
            {
                peer.setSoTimeout(5000);
                // empty buffers in read mode: nothing to drain, nothing to send
                ByteBuffer readBuffer = ByteBuffer.allocate(64).flip();
                ByteBuffer writeBuffer = ByteBuffer.allocate(0).flip();
                SocketAttachment attachment = new SocketAttachment(channel, selector, new Object(),
                    readBuffer, writeBuffer);

                attachment.write("hello".getBytes());
                attachment.write(" world".getBytes());
                byte[] got = new byte[11];
                InputStream in = peer.getInputStream();
                for (int off = 0; off < got.length; )
                {
                    select(selector);
                    // Reads only bytes that have already arrived, so read never blocks; the
                    // 5-second socket timeout bounds it should it ever wait.
                    while (in.available() > 0 && off < got.length)
                    {
                        off += in.read(got, off, got.length - off);
                    }
                }
                assertEquals("hello world", new String(got));

                peer.getOutputStream().write("back".getBytes());
                // At most 50 rounds of the 100 ms select, about five seconds, for the 4 bytes of
                // "back" to arrive.
                for (int i = 0; i < 50 && attachment.getReadBuffer().remaining() < 4; i++)
                {
                    select(selector);
                }
                byte[] read = new byte[attachment.getReadBuffer().remaining()];
                attachment.getReadBuffer().get(read);
                assertEquals("back", new String(read));
            }
            finally
            {
                channel.close();
            }
        }
    }

    /**
     * Runs one selector round: waits up to 100 ms, then lets each ready key's attachment handle
     * it. The cast requires every key registered with this selector to carry a SocketAttachment.
     */
    static void select(Selector selector) throws Exception
    {
        selector.select(100);
        for (SelectionKey key : selector.selectedKeys())
        {
            ((SocketAttachment) key.attachment()).handle();
        }
        // The selector never removes handled keys itself, so without this clear they would be
        // handled again in the next round.
        selector.selectedKeys().clear();
    }
}
