/*
 * Holds an object identifier as an int array and converts it to and from BER. Sub-identifiers are
 * treated as unsigned 32-bit values throughout: >>> when encoding and unsigned conversion when
 * printing. Decoding splits the first encoded number back into two arcs.
 */
package com.valtarex.protocols.snmp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.snmp4j.asn1.BER;

/**
 * ASN.1 OBJECT IDENTIFIER (6). The first two sub-identifiers go out as one
 * (40 * first + second); each is written in base 128, seven bits a byte,
 * the high bit set on all bytes but the last.
 */
public class AsnObjectIdentifier extends AsnObject {
	private int[] value;

	public AsnObjectIdentifier(int[] value) {
		super(6);
		this.value = value;
	}

	public int[] getOidValue() {
		return value;
	}

	@Override
	public String getStringValue() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < value.length; i++)
			sb.append(i > 0 ? "." : "").append(Integer.toUnsignedString(value[i]));
		return sb.toString();
	}

	@Override
	public void encodeValue(DataOutputStream out) throws IOException, ExceptionSnmpInvalidMessage {
		// The first arc must be 0, 1 or 2, and under 0 or 1 the second arc must be 0 to 39, since
		// only then can 40 * first + second be split back apart.
		if (value.length < 2 || value[0] < 0 || value[0] > 2 || (value[0] < 2 && (value[1] < 0 || value[1] > 39)))
			throw new ExceptionSnmpInvalidMessage();
		// For example 1.3 is written as the single number 43.
		encodeSubId(out, value[0] * 40 + value[1]);
		for (int i = 2; i < value.length; i++)
			encodeSubId(out, value[i]);
	}

	private static void encodeSubId(DataOutputStream out, int subId) throws IOException {
		int shift = 28;
		// Skips leading zero groups. For 300, shift falls from 28 to 7, where 300 >>> 7 = 2, so
		// 0x82 is written and then 300 & 127 = 0x2C.
		while (shift > 0 && (subId >>> shift) == 0)
			shift -= 7;
		for (; shift > 0; shift -= 7)
			out.writeByte(128 | ((subId >>> shift) & 127));
		out.writeByte(subId & 127);
	}

	@Override
	public int getSizeOfValueField() {
		// The length comes from the snmp4j BER helper and must equal the byte count that
		// encodeValue writes.
		return BER.getOIDLength(value);
	}

	@Override
	public void decodeValue(DataInputStream in, int length) throws IOException, ExceptionSnmpInvalidMessage {
		// One extra slot is needed because the first encoded number yields two arcs.
		int[] subIds = new int[length + 1];
		int n = 0;
		int subId = 0;
		int b = 0;
		for (int i = 0; i < length; i++) {
			b = in.readUnsignedByte();
			subId = (subId << 7) | (b & 127);
			if ((b & 128) != 0)
				continue;
			if (n == 0) {
				// Every first number of 80 or more belongs to arc 2; for example 180 gives min(4,
				// 2) = 2, leaving 180 - 80 = 100 as the second arc.
				subIds[n++] = Math.min(Integer.divideUnsigned(subId, 40), 2);
				subId -= subIds[0] * 40;
			}
			subIds[n++] = subId;
			subId = 0;
		}
		// Rejects an empty value and one whose last byte still has the continuation bit set.
		if (length == 0 || (b & 128) != 0)
			throw new ExceptionSnmpInvalidMessage();
		value = new int[n];
		System.arraycopy(subIds, 0, value, 0, n);
	}
}
