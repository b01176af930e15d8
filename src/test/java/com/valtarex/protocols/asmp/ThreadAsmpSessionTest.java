package com.valtarex.protocols.asmp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ThreadAsmpSessionTest {

    @Test
    void startSessionWritesSetupFrameThenEndsFalseAsNoReplyIsTakenIn() throws Exception {
        // The fixed port must be free on the machine running the test; a backlog of 1 takes the
        // single session.
        try (ServerSocket server = new ServerSocket(Asmp.ASMP_PORT, 1, InetAddress.getByName("127.0.0.1"))) {
            ThreadAsmpSession session = new ThreadAsmpSession(server.getInetAddress(), false, 1000, 0, 0);
            FutureTask<Boolean> start = new FutureTask<>(session::startSession);
            new Thread(start).start();
            try (Socket appliance = server.accept()) {
                // the frame as ThreadAsmpTx writes it: start of header, header marker (hidden, so no bytes),
                // sequence, command, data length, data, terminator
                DataInputStream in = new DataInputStream(appliance.getInputStream());
                assertEquals(Asmp.SOH, in.readByte());
                int sequence = in.readUnsignedShort();
                assertEquals(Asmp.SESSION_SETUP_REQUEST, in.readUnsignedByte());
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                assertArrayEquals(new byte[] { Asmp.SESSION_SETUP_REQUEST_FIELD_CONN_TYPE, 0, 2, 0,
                        Asmp.SESSION_SETUP_TCP_CONNECTION, (byte) 255 }, data);
                assertEquals(Asmp.TERMINATOR, in.readByte());

                // a reply: ThreadAsmpRx takes no header marker as the hidden one, so it is dropped
                DataOutputStream out = new DataOutputStream(appliance.getOutputStream());
                out.writeByte(Asmp.SOH);
                out.writeInt(0);
                // Echoes the sequence read from the request, so the reply matches it in everything
                // but the header marker.
                out.writeShort(sequence);
                out.writeByte(Asmp.SESSION_SETUP_REPLY);
                out.writeInt(6);
                out.write(new byte[] { Asmp.SESSION_SETUP_REPLY_FIELD_STATUS, 0, 2, 0, 0, (byte) 255 });
                out.writeByte(Asmp.TERMINATOR);
                // The 5-second bound keeps a session that never returns from hanging the test.
                assertFalse(start.get(5, TimeUnit.SECONDS));
                assertNotEquals(2, session.getSessionStatus());
            } finally {
                // Runs even when an assertion fails, so the session's thread does not outlive the
                // test.
                session.stopThread();
            }
        }
    }

    @Test
    void borrowWhereNothingAnswersFailsAndLeavesNothingActive() {
        // nothing listens on 127.0.0.3
        AnonymousAsmpConnectionPool anonymous = AnonymousAsmpConnectionPool.getInstance();
        // Every 127.x.x.x address is loopback, so the connect is refused at once instead of timing
        // out. Zero active afterwards shows that the failed borrow is not counted.
        assertThrows(ConnectException.class, () -> anonymous.borrowObject("127.0.0.3"));
        assertEquals(0, anonymous.getNumActive("127.0.0.3"));

        AsmpConnectionPool pool = AsmpConnectionPool.getInstance();
        AsmpKey key = new AsmpKey("127.0.0.3", "user", "password");
        assertThrows(ConnectException.class, () -> pool.borrowObject(key));
        assertEquals(0, pool.getNumActive(key));
    }
}
