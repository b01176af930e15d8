/*
 * Encodes and decodes BER tag-length-value objects. The static decode reads a tag and a length,
 * picks the subclass from the tag, forces that tag onto the new object and lets it read its value
 * field. Subclasses override getSizeOfValueField and encodeValue as a pair: AsnSequence writes
 * each child's tag, then a length from getSizeOfValueField, then encodeValue, so the two must
 * agree. Tags are written and read as one unsigned byte, so multi-byte tags are not handled.
 */
package com.valtarex.protocols.snmp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.snmp4j.asn1.BER;

/**
 * An ASN.1 object in its BER encoding: a tag, a length and a value field.
 * Used as it is for the values without content: NULL (5), noSuchObject (128),
 * noSuchInstance (129) and endOfMibView (130).
 */
public class AsnObject {
	public static boolean flag;
	public static boolean flagEnabled;
	public static boolean loopToggleFlag;

	protected int tag;

	/**
	 * Package-private, so objects with a bare tag are only made by decode or by subclasses.
	 */
	AsnObject(int tag) {
		this.tag = tag;
	}

	public void encodeTag(DataOutputStream out) throws IOException {
		// writeByte keeps only the low 8 bits of the tag.
		out.writeByte(tag);
	}

	public void encodeValue(DataOutputStream out) throws IOException, ExceptionSnmpInvalidMessage {
	}

	public int getSizeOfValueField() {
		return 0;
	}

	public void decodeValue(DataInputStream in, int length) throws IOException, ExceptionSnmpInvalidMessage {
		// Content-free types still consume their value bytes, which keeps the stream aligned on
		// the next object.
		in.readFully(new byte[length]);
	}

	public String getStringValue() {
		return "";
	}

	public static int decodeTag(DataInputStream in) throws IOException {
		return in.readUnsignedByte();
	}

	/**
	 * Reads a length in short form (one byte below 128) or long form
	 * (128 + number of bytes, then the bytes, most significant first).
	 */
	public static int decodeLength(DataInputStream in) throws IOException, ExceptionSnmpInvalidMessage {
		int length = in.readUnsignedByte();
		if (length < 128)
			return length;
		// The low seven bits give the count of length bytes; for example 0x82 0x01 0x00 gives n =
		// 2 and a length of 256.
		int n = length & 127;
		length = 0;
		for (int i = 0; i < n; i++)
			length = (length << 8) | in.readUnsignedByte();
		// n == 0 is the indefinite form, more than 4 bytes cannot fit an int, and a negative
		// result means 4 bytes with the top bit set; all three are rejected.
		if (n == 0 || n > 4 || length < 0)
			throw new ExceptionSnmpInvalidMessage();
		return length;
	}

	public static void encodeLength(DataOutputStream out, int length) throws IOException {
		BER.encodeLength(out, length);
	}

	/**
	 * Decodes the next object of a stream, of the type its tag names.
	 */
	static AsnObject decode(DataInputStream in) throws IOException, ExceptionSnmpInvalidMessage {
		int tag = decodeTag(in);
		int length = decodeLength(in);
		AsnObject obj;
		// Bit 32 marks the constructed form and is tested first, so 48 and the PDU tags 160 to 163
		// become AsnSequence before the tag >= 128 branch is reached.
		if ((tag & 32) != 0)
			obj = new AsnSequence(tag);
		else if (tag == 2 || (tag >= 65 && tag <= 67) || tag == 70) // INTEGER, Counter32, Gauge32, TimeTicks, Counter64
			obj = new AsnInteger32(0);
		else if (tag == 6)
			obj = new AsnObjectIdentifier(new int[0]);
		else if (tag == 5 || tag >= 128)
			obj = new AsnObject(tag);
		else // OCTET STRING, IpAddress, Opaque
			obj = new AsnOctetString(new byte[0]);
		// Replaces the fixed tag each constructor sets, so an IpAddress keeps 64 rather than 4 and
		// a Counter32 keeps 65 rather than 2.
		obj.tag = tag;
		obj.decodeValue(in, length);
		return obj;
	}
}
