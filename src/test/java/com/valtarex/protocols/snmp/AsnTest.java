/*
 * Checks the SNMP ASN.1 codec. ber() writes an object as hex, and decode() reads a hex SEQUENCE
 * back into an AsnSequence whose elements are fetched by index and expected tag. The tests cover
 * length forms, two's-complement integers, base-128 OID arcs, SNMP application types, malformed
 * input, varbind lists and MIB value constraints.
 */
package com.valtarex.protocols.snmp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.HexFormat;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

/** BER rules, as SnmpRequestSender encodes and SnmpResponseReceiver decodes; varbind lists; MIB constraints. */
class AsnTest {
	/**
	 * Tag, length, value is the order of a BER TLV, so the hex can be compared byte for byte with
	 * a known encoding.
	 */
	static String ber(AsnObject obj) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		obj.encodeTag(out);
		AsnObject.encodeLength(out, obj.getSizeOfValueField());
		obj.encodeValue(out);
		return HexFormat.of().formatHex(bytes.toByteArray());
	}

	/** Decodes a SEQUENCE as the receiver does. */
	static AsnSequence decode(String hex) throws Exception {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(HexFormat.of().parseHex(hex)));
		assertEquals(48, AsnObject.decodeTag(in));
		AsnSequence seq = new AsnSequence();
		seq.decodeValue(in, AsnObject.decodeLength(in));
		return seq;
	}

	@Test
	void lengthsIntegersAndSubIdentifiers() throws Exception {
		// 127 fits the short length form (7f). 200 needs one length byte after 0x81 (81c8), and
		// 300 needs two after 0x82 (82012c).
		assertTrue(ber(new AsnOctetString(new byte[127])).startsWith("047f00"));
		assertTrue(ber(new AsnOctetString(new byte[200])).startsWith("0481c800"));
		assertTrue(ber(new AsnOctetString(new byte[300])).startsWith("0482012c00"));
		// 30820130 opens a SEQUENCE of 0x130 = 304 bytes: the 4-byte octet string header 0482012c
		// plus 300 content bytes.
		assertEquals(300, decode("30820130" + "0482012c" + "00".repeat(300)).asnobjectAt(0, 4).getSizeOfValueField());
		assertEquals("020100", ber(new AsnInteger32(0)));
		// 128 takes two bytes, 0080, because a lone 0x80 would read as negative; -129 is ff7f, and
		// Integer.MIN_VALUE keeps all four bytes.
		assertEquals("02020080", ber(new AsnInteger32(128)));
		assertEquals("0201ff", ber(new AsnInteger32(-1)));
		assertEquals("0202ff7f", ber(new AsnInteger32(-129)));
		assertEquals("020480000000", ber(new AsnInteger32(Integer.MIN_VALUE)));
		assertEquals(-129, ((AsnInteger32) decode("30040202ff7f").asnobjectAt(0, 2)).getIntegerValue());
		AsnObjectIdentifier oid = new AsnObjectIdentifier(new int[] { 1, 3, 6, 1, 4, 1, 311, 16384, 127 });
		// The first two arcs share one byte, 40*1+3 = 43 = 0x2b. 311 becomes 82 37 (2*128+55), and
		// 16384 becomes 81 80 00, with every byte but the last carrying its top bit.
		assertEquals("060b2b0601040182378180007f", ber(oid));
		assertEquals("1.3.6.1.4.1.311.16384.127", decode("300d" + ber(oid)).asnobjectAt(0, 6).getStringValue());
		// Under a first arc of 2, the second arc may exceed 39: 8837 is 8*128+55 = 1079, and
		// 1079-80 = 999.
		assertEquals("2.999.1", decode("30050603883701").asnobjectAt(0, 6).getStringValue());
	}

	@Test
	void agentTypesDecodeWithTheirSyntaxAndValue() throws Exception {
		AsnSequence seq = decode("3033" + "410500ffffffff" + "420105" + "43020100" + "40047f000001" + "44020102"
			+ "460900ffffffffffffffff" + "0500" + "8000" + "8100" + "8200" + "a206020107020100");
		// Counter32, Gauge32, TimeTicks, IpAddress, Opaque and Counter64, then NULL, the three
		// exception values and a GetResponse PDU. The leading 00 keeps the all-ones Counter32 and
		// Counter64 contents unsigned.
		int[] tags = { 65, 66, 67, 64, 68, 70, 5, 128, 129, 130, 162 };
		String[] values = { "4294967295", "5", "256", "127.0.0.1", "\1\2", "18446744073709551615", "", "", "", "", "" };
		for (int i = 0; i < tags.length; i++)
			assertEquals(values[i], seq.asnobjectAt(i, tags[i]).getStringValue());
		assertEquals(7, ((AsnInteger32) ((AsnSequence) seq.asnobjectAt(10, 162)).asnobjectAt(0, 2)).getIntegerValue());
		assertEquals(5, new VarBind(new AsnObjectIdentifier(new int[] { 1, 3 }), null).getSyntax());
	}

	@Test
	void malformedMessagesAreRejected() throws Exception {
		assertThrows(ExceptionSnmpInvalidMessage.class, () -> decode("30020200"));        // INTEGER without content
		assertThrows(ExceptionSnmpInvalidMessage.class, () -> decode("30030601" + "81")); // unfinished sub-identifier
		assertThrows(ExceptionSnmpInvalidMessage.class, () -> decode("3080"));           // indefinite length
		// Asking for the INTEGER at index 0 with the OCTET STRING tag 4 is a type mismatch,
		// whereas a missing index 1 gives NoSuchElementException instead.
		assertThrows(ExceptionSnmpInvalidMessage.class, () -> decode("3003020101").asnobjectAt(0, 4));
		assertThrows(NoSuchElementException.class, () -> decode("3003020101").asnobjectAt(1, 0));
		assertThrows(ExceptionSnmpInvalidMessage.class, () -> ber(new AsnObjectIdentifier(new int[] { 1 })));
		// An OID needs at least two arcs, and after a first arc of 0 or 1 the second arc must be
		// below 40.
		assertThrows(ExceptionSnmpInvalidMessage.class, () -> ber(new AsnObjectIdentifier(new int[] { 1, 40 })));
	}

	@Test
	void varBindListIndexesAndMibNames() throws Exception {
		VarBindList vbl = new VarBindList();
		MibNode.forOid(new AsnObjectIdentifier(new int[] { 2, 999, 5 })).setName("tester");
		vbl.addVarBind(new VarBind(new AsnObjectIdentifier(new int[] { 2, 999, 5, 7 }), null));
		vbl.addVarBind(new VarBind(new AsnObjectIdentifier(new int[] { 1, 3, 6 }), null));
		assertThrows(ExceptionInvalidIndex.class, () -> vbl.varbindAt(-1));
		assertThrows(ExceptionInvalidIndex.class, () -> vbl.varbindAt(2));
		assertThrows(ExceptionInvalidIndex.class, () -> vbl.removeVarBindAt(2));
		// The node name stands in for the arcs up to the named node, and the arcs after it print
		// as an index in brackets.
		assertEquals("2.999.tester[7]", vbl.varbindAt(0).getName());
		vbl.removeVarBindAt(0);
		assertEquals("1.3.6", vbl.varbindAt(0).getName());
		assertEquals(1, vbl.size());
		// a name relative to an OID (its separator is hidden, so the name is one number)
		assertEquals("1.3.6.5", MibObjectName.oidOf(new MibObjectName(new AsnObjectIdentifier(new int[] { 1, 3, 6 }), "5", null)).getStringValue());
	}

	@Test
	void mibConstraints() {
		IntMibConstraint is5 = new IntMibConstraint(5);
		// A value may come as a String or as a number; any other object, or text that is not a
		// number, is simply invalid rather than an error.
		assertTrue(is5.isValid("5") && is5.isValid(5L) && !is5.isValid("6") && !is5.isValid(new Object()));
		IntRangeMibConstraint range = new IntRangeMibConstraint(-2, 3);
		assertTrue(range.isValid(-2) && range.isValid("3") && !range.isValid(4) && !range.isValid("-3") && !range.isValid("x"));
		StringLengthMibConstraint text = new StringLengthMibConstraint(1, 2);
		// Length bounds are inclusive: 1 to 2 accepts "ab" but neither "" nor "abc", and a
		// non-String such as 12 fails.
		assertTrue(text.isValid("ab") && !text.isValid("") && !text.isValid("abc") && !text.isValid(12));
		ByteArrayLengthMibConstraint bytes = new ByteArrayLengthMibConstraint(0, 1);
		assertTrue(bytes.isValid(new byte[1]) && !bytes.isValid(new byte[2]));
	}
}
