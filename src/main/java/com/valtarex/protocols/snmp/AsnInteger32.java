/*
 * Keeps an ASN.1 integer as a BigInteger, so decoded values of any width fit. Encoding writes
 * BigInteger's shortest two's complement bytes, and decoding rebuilds the value from exactly the
 * bytes of the length field.
 */
package com.valtarex.protocols.snmp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;

/**
 * ASN.1 INTEGER (2); decoded replies also give Counter32 (65), Gauge32 (66),
 * TimeTicks (67) and Counter64 (70) in this form. The value field is the
 * shortest two's complement form of the value, most significant byte first.
 */
public class AsnInteger32 extends AsnObject {
	private BigInteger value;

	public AsnInteger32(int value) {
		super(2);
		this.value = BigInteger.valueOf(value);
	}

	public int getIntegerValue() {
		// intValue keeps only the low 32 bits, so wide values wrap: a Counter32 of 4294967295
		// arrives as 00 FF FF FF FF, decodes to 4294967295 and comes back here as -1.
		return value.intValue();
	}

	@Override
	public String getStringValue() {
		return value.toString();
	}

	@Override
	public void encodeValue(DataOutputStream out) throws IOException {
		// Writes the same byte array whose length getSizeOfValueField reports, so the length field
		// that AsnSequence writes matches these bytes.
		out.write(value.toByteArray());
	}

	@Override
	public int getSizeOfValueField() {
		return value.toByteArray().length;
	}

	@Override
	public void decodeValue(DataInputStream in, int length) throws IOException, ExceptionSnmpInvalidMessage {
		// An empty value field is rejected here, because new BigInteger on an empty array throws
		// NumberFormatException.
		if (length == 0)
			throw new ExceptionSnmpInvalidMessage();
		byte[] b = new byte[length];
		in.readFully(b);
		value = new BigInteger(b);
	}
}
