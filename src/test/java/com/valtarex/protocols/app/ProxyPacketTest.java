/*
 * Builds raw proxy packets by hand, sends them through a loopback channel, and checks what
 * ProxyPacket reads from them: the fields, the error code for each malformed case, and the bytes
 * toByteArray writes. A body is a run of fields, each an id byte, a two-byte length, the data and
 * a 0xFF end mark.
 */
package com.valtarex.protocols.app;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import org.junit.jupiter.api.Test;

class ProxyPacketTest
{
    /** Header: SOH, four protocol-identifier bytes (hidden, so not checked), command, body length. */
    static byte[] packet(int soh, int cmd, byte[] body, int trailer)
    {
        // 11 bytes cover the SOH, the 4 identifier bytes, the command, the 4-byte body length and
        // the trailer.
        ByteBuffer b = ByteBuffer.allocate(11 + body.length);
        b.put((byte) soh).put(new byte[4]).put((byte) cmd).putInt(body.length).put(body).put((byte) trailer);
        return b.array();
    }

    /** Writes the bytes to a loopback channel, closes it, and reads one packet from the other end. */
    static ProxyPacket read(byte[] bytes) throws Exception
    {
        try (ServerSocketChannel server = ServerSocketChannel.open())
        {
            server.bind(new InetSocketAddress("127.0.0.1", 0));
            try (SocketChannel out = SocketChannel.open(server.getLocalAddress());
                 SocketChannel in = server.accept())
            {
                out.write(ByteBuffer.wrap(bytes));
                // Shutting down output lets the reader see end of stream, which the cut-packet
                // case needs; isComplete must also turn true on errors, or this loop would not
                // end.
                out.shutdownOutput();
                ProxyPacket packet = new ProxyPacket();
                while (!packet.isComplete())
                {
                    packet.read(in);
                }
                return packet;
            }
        }
    }

    @Test
    void readsAPacketWithFields() throws Exception
    {
        // Field 1 holds "hi", and field 7 is empty: its length is 0 and 0xFF follows at once.
        byte[] body = { 1, 0, 2, 'h', 'i', (byte) 0xFF, 7, 0, 0, (byte) 0xFF };
        ProxyPacket p = read(packet(1, AppConstants.OPEN_TUNNEL_REPLY, body, 0x0D));
        assertTrue(p.isValid());
        assertEquals(AppConstants.OPEN_TUNNEL_REPLY, p.getCmd());
        assertArrayEquals("hi".getBytes(), p.getField(1));
        assertArrayEquals(new byte[0], p.getField(7));
        assertFalse(p.containsField(2));
    }

    @Test
    void readSetsEachErrorCode() throws Exception
    {
        byte[] field = { 1, 0, 1, 'x', (byte) 0xFF };
        // A 2 in place of the SOH gives a bad header, and 0x0A in place of 0x0D a bad trailer.
        assertEquals(ProxyPacket.ERROR_BAD_HEADER, read(packet(2, 1, field, 0x0D)).getErrorCode());
        assertEquals(ProxyPacket.ERROR_BAD_TRAILER, read(packet(1, 1, field, 0x0A)).getErrorCode());
        // A field length of 9 with only one data byte, and a trailing 7 that starts a field the
        // body cannot hold, must both be reported as too long.
        assertEquals(ProxyPacket.ERROR_FIELD_TOO_LONG,
            read(packet(1, 1, new byte[] { 1, 0, 9, 'x', (byte) 0xFF }, 0x0D)).getErrorCode());
        assertEquals(ProxyPacket.ERROR_FIELD_TOO_LONG,
            read(packet(1, 1, new byte[] { 1, 0, 1, 'x', (byte) 0xFF, 7 }, 0x0D)).getErrorCode());
        // Only ten bytes: the header ends with the length 0x80000000, which must be refused as too
        // long before any body is read.
        assertEquals(ProxyPacket.ERROR_BODY_TOO_LONG,
            read(new byte[] { 1, 0, 0, 0, 0, 1, (byte) 0x80, 0, 0, 0 }).getErrorCode());
        // A 0 stands where the 0xFF end mark belongs.
        assertEquals(ProxyPacket.ERROR_FIELD_NOT_TERMINATED,
            read(packet(1, 1, new byte[] { 1, 0, 1, 'x', 0 }, 0x0D)).getErrorCode());
        byte[] cut = packet(1, 1, field, 0x0D);
        // Dropping the last 3 bytes removes the data byte, the end mark and the trailer, so the
        // stream ends in the middle of the packet.
        ProxyPacket eos = read(java.util.Arrays.copyOf(cut, cut.length - 3));
        assertEquals(ProxyPacket.ERROR_EOS, eos.getErrorCode());
        assertFalse(eos.isValid());
    }

    @Test
    void toByteArrayWritesHeaderFieldsAndTrailer()
    {
        ProxyPacket p = new ProxyPacket(AppConstants.OPEN_TUNNEL_REQUEST);
        p.addField(AppConstants.OPEN_TUNNEL_REQUEST_FIELD_SESSION_ID, new byte[] { 5, 6 });
        // SOH, the protocol identifier (a hidden string, so empty), command, length, field, CR
        assertArrayEquals(new byte[] { 1, 1, 0, 0, 0, 6, 1, 0, 2, 5, 6, (byte) 0xFF, 0x0D }, p.toByteArray());
    }
}
