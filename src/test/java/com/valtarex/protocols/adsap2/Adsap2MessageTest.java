/*
 * Tests Adsap2 messages in four ways: the bytes the factory methods build are parsed back field by
 * field, the field rules of isValid are checked, the request and reply pairing of isReplyValid is
 * checked, and the default request handler's answers are checked. The fixed certificate CERT is
 * decoded once, when the class loads, and used wherever a certificate field is needed.
 */
package com.valtarex.protocols.adsap2;

import static org.junit.jupiter.api.Assertions.*;

import com.valtarex.lib.exceptions.ExceptionNotSupported;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class Adsap2MessageTest
{
    static final X509Certificate CERT = cert();

    static X509Certificate cert()
    {
        try
        {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(
                    Base64.getDecoder().decode("MIIBMjCB2KADAgECAgkAkc7GDdr5W1IwCgYIKoZIzj0EAwIwDDEKMAgGA1UEAxMBYTAgFw0yNjEyMTUwMTQyMTNaGA8yMTI2MTEyMTAxNDIxM1owDDEKMAgGA1UEAxMBYTBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABHgtSJvjapHn4BRyqtkX38r1uP9ax2z+/pcZfRAE57Z023WLkKCe/Hg+y1+uV3ErgD4Qj7nilsgWr0ze4gd6Ch+jITAfMB0GA1UdDgQWBBSxV48fztmtXNAq9Z9xa7fONOlJuTAKBggqhkjOPQQDAgNJADBGAiEAgY7xaGH66eabXN4bZhYovNk6mgnk6wsGw5/CMdD/jTQCIQDlUdu+cBtsRoXQmqsYjJi59rcz23xBdecRQtlZZmUAgA==")));
        }
        catch (Exception e)
        {
            // Turns a certificate that fails to decode into a failure of class setup.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Each field holds the two bytes 0 and 1, enough for fields that are read as a short.
     */
    static Vector fields(int... ids)
    {
        Vector v = new Vector();
        for (int id : ids)
            v.add(new MessageField(id, new byte[] { 0, 1 }));
        return v;
    }

    /** Command id, then {field id, field length} pairs, read as readMessage reads them after the header. */
    static List<Integer> parse(Adsap2Message m) throws Exception
    {
        byte[] b = m.toByteArray();
        int recordLength = m.getRecordLength();
        assertEquals(1, b[0]);
        assertEquals(13, b[b.length - 1]);
        // Starts at the command byte: the command, the 4-byte length, the record and the trailer
        // end the array, so the command sits 6 + recordLength bytes from the end, and the stream
        // length of 5 + recordLength leaves the trailer out.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(b, b.length - 6 - recordLength, 5 + recordLength));
        List<Integer> out = new ArrayList<>();
        out.add(in.readUnsignedByte());
        assertEquals(recordLength, in.readInt());
        // Each field is an id byte, a two-byte length and that many data bytes; the loop stops
        // when only the terminator is left.
        while (in.available() > 1)
        {
            out.add(in.readUnsignedByte());
            int length = in.readUnsignedShort();
            out.add(length);
            in.skipBytes(length);
        }
        // A non-empty record ends in a 255 byte; an empty record has no terminator at all.
        assertEquals(recordLength == 0 ? 0 : 255, in.available() == 0 ? 0 : in.readUnsignedByte());
        return out;
    }

    @Test
    void builtMessagesAsReadMessageParsesThem() throws Exception
    {
        // c is the certificate's encoded size, expected as the length of field 1 in both
        // certificate requests, whose record is then 1 + 2 + c + 1 = c + 4 bytes; a status reply's
        // field 1 is two bytes.
        int c = CERT.getEncoded().length;
        assertEquals(List.of(2), parse(Adsap2ClearCertificatesRequest.createClearCertificatesRequest()));
        assertEquals(List.of(3, 1, c), parse(Adsap2PreauthorizeRequest.createPreauthorizeRequest(CERT)));
        assertEquals(List.of(4, 1, c), parse(Adsap2AuthorizeRequest.createAuthorizeRequest(CERT)));
        assertEquals(List.of(129, 1, 2), parse(Adsap2StatusReply.createSetCertificatesReply(7)));
        assertEquals(List.of(130, 1, 2), parse(Adsap2StatusReply.createClearCertificatesReply(7)));
        assertEquals(List.of(131, 1, 2), parse(Adsap2PreauthorizeReply.createPreauthorizeReply(7)));
        assertEquals(List.of(132, 1, 2), parse(Adsap2AuthorizeReply.createAuthorizeReply(7)));
        assertEquals(7, Adsap2AuthorizeReply.createAuthorizeReply(7).getFieldDataShort(1));
        // A null certificate is refused when the message is built.
        assertThrows(ExceptionRequestFailed.class, () -> Adsap2PreauthorizeRequest.createPreauthorizeRequest(null));
        assertThrows(ExceptionRequestFailed.class, () -> Adsap2AuthorizeRequest.createAuthorizeRequest((X509Certificate) null));
    }

    @Test
    void stopsAtHiddenStrings() throws Exception
    {
        // the header identifier is hidden: readMessage refuses what toByteArray wrote
        byte[] b = Adsap2StatusReply.createSetCertificatesReply(7).toByteArray();
        assertThrows(ExceptionRequestFailed.class, () -> Adsap2Message.readMessage(new DataInputStream(new ByteArrayInputStream(b))));
        // the private key formats are hidden: MessageField refuses the key
        assertThrows(ExceptionRequestFailed.class, () -> Adsap2SetCertificatesRequest.createSetCertificatesRequest(CERT, CERT,
                KeyPairGenerator.getInstance("EC").generateKeyPair().getPrivate()));
    }

    @Test
    void isValidRules()
    {
        // Expected rules: clear certificates takes no fields, preauthorize needs field 1, set
        // certificates needs fields 1, 2 and 3, and authorize accepts field 1 alone, or fields 2,
        // 3 and 5, or fields 2, 4, 5 and 6.
        assertTrue(new Adsap2ClearCertificatesRequest(null).isValid());
        assertFalse(new Adsap2ClearCertificatesRequest(fields(1)).isValid());
        assertTrue(new Adsap2PreauthorizeRequest(fields(1)).isValid());
        assertFalse(new Adsap2PreauthorizeRequest(fields(2)).isValid());
        assertTrue(new Adsap2SetCertificatesRequest(fields(1, 2, 3)).isValid());
        assertFalse(new Adsap2SetCertificatesRequest(fields(1, 2)).isValid());
        assertTrue(new Adsap2AuthorizeRequest(fields(1)).isValid());
        assertTrue(new Adsap2AuthorizeRequest(fields(2, 3, 5)).isValid());
        assertTrue(new Adsap2AuthorizeRequest(fields(2, 4, 5, 6)).isValid());
        assertFalse(new Adsap2AuthorizeRequest(fields(2, 5)).isValid());
        assertFalse(new Adsap2AuthorizeRequest(fields(2, 3)).isValid());
        // A status reply is valid with field 1 and invalid with no fields.
        assertTrue(new Adsap2StatusReply(129, fields(1)).isValid());
        assertFalse(new Adsap2StatusReply(130, null).isValid());
    }

    @Test
    void isReplyValidRules()
    {
        // These requests carry no fields, so isReplyValid is expected to judge the reply alone.
        Adsap2Message[] requests = { new Adsap2SetCertificatesRequest(null), new Adsap2ClearCertificatesRequest(null),
                new Adsap2PreauthorizeRequest(null), new Adsap2AuthorizeRequest(null) };
        // replyIds[i] is the reply command expected for requests[i].
        int[] replyIds = { 129, 130, 131, 132 };
        for (int i = 0; i < requests.length; i++)
        {
            Adsap2Message request = requests[i];
            assertFalse(request.isReplyValid(null));
            assertTrue(request.isReplyValid(new Adsap2StatusReply(replyIds[i], fields(1))));
            assertFalse(request.isReplyValid(new Adsap2StatusReply(replyIds[i], null)));
            // (i + 1) % 4 takes the next request's reply id and wraps at the end: for i = 3 it
            // gives 129, which the authorize request must reject.
            assertFalse(request.isReplyValid(new Adsap2StatusReply(replyIds[(i + 1) % 4], fields(1))));
        }
        // a reply has no reply
        assertFalse(new Adsap2AuthorizeReply(fields(1)).isReplyValid(new Adsap2AuthorizeReply(fields(1))));
    }

    @Test
    void handlerDispatchesEachCommand() throws Exception
    {
        // An empty anonymous subclass, so every answer comes from the handler's own defaults.
        AbstractAdsap2RequestHandler handler = new AbstractAdsap2RequestHandler() {};
        Adsap2Message[] requests = { new Adsap2SetCertificatesRequest(fields(1, 2, 3)), new Adsap2ClearCertificatesRequest(null),
                Adsap2PreauthorizeRequest.createPreauthorizeRequest(CERT), Adsap2AuthorizeRequest.createAuthorizeRequest(CERT) };
        for (Adsap2Message request : requests)
        {
            Adsap2Message reply = handler.handleRequest("CN=a", request);
            assertTrue(request.isReplyValid(reply));
            // Each default reply carries 256 in field 1.
            assertEquals(256, reply.getFieldDataShort(1));
        }
        // A reply passed in as a request is not supported, while a null request or an invalid one
        // (a preauthorize without field 1) fails.
        assertThrows(ExceptionNotSupported.class, () -> handler.handleRequest("CN=a", new Adsap2StatusReply(129, fields(1))));
        assertThrows(ExceptionRequestFailed.class, () -> handler.handleRequest("CN=a", null));
        assertThrows(ExceptionRequestFailed.class, () -> handler.handleRequest("CN=a", new Adsap2PreauthorizeRequest(null)));
    }
}
