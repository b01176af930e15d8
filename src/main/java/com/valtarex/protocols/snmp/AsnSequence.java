/*
 * Keeps child objects in insertion order and encodes them one after another as its value field.
 * Its reported size sums each child's tag byte, length field and value, so nesting works by
 * recursion through getSizeOfValueField and encodeValue. Decoding reads its whole value into a
 * buffer and then calls AsnObject.decode on it until the buffer is empty.
 */
package com.valtarex.protocols.snmp;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.Vector;

import org.snmp4j.asn1.BER;

/**
 * ASN.1 SEQUENCE (48) of ASN.1 objects, or an SNMP PDU, which is a sequence
 * under its own tag: 160 get, 161 get-next, 162 response, 163 set.
 */
public class AsnSequence extends AsnObject {
	/**
	 * Children in insertion order, which is also their wire order.
	 */
	private Vector items = new Vector();

	public AsnSequence() {
		this(48);
	}

	public AsnSequence(int tag) {
		super(tag);
	}

	public void add(AsnObject obj) {
		items.add(obj);
	}

	public int size() {
		return items.size();
	}

	/**
	 * @param index position in the sequence
	 * @param expectedTag tag the object must have, 0 for any
	 * @throws NoSuchElementException when the sequence has no object at index
	 * @throws ExceptionSnmpInvalidMessage when the object has another tag
	 */
	public AsnObject asnobjectAt(int index, int expectedTag) throws ExceptionSnmpInvalidMessage {
		// A bad index and a wrong tag fail with different exceptions, so callers can tell a short
		// sequence from a malformed one.
		if (index < 0 || index >= items.size())
			throw new NoSuchElementException(Integer.toString(index));
		AsnObject obj = (AsnObject) items.elementAt(index);
		if (expectedTag != 0 && obj.tag != expectedTag)
			throw new ExceptionSnmpInvalidMessage();
		return obj;
	}

	@Override
	public void encodeValue(DataOutputStream out) throws IOException, ExceptionSnmpInvalidMessage {
		for (int i = 0; i < items.size(); i++) {
			AsnObject obj = (AsnObject) items.elementAt(i);
			obj.encodeTag(out);
			// The length field is computed from the child's getSizeOfValueField, not from the
			// bytes encodeValue actually writes.
			encodeLength(out, obj.getSizeOfValueField());
			obj.encodeValue(out);
		}
	}

	@Override
	public int getSizeOfValueField() {
		int size = 0;
		for (int i = 0; i < items.size(); i++) {
			int n = ((AsnObject) items.elementAt(i)).getSizeOfValueField();
			// Counts one tag byte, the length field and the content; an INTEGER of 5 counts 1 + 1
			// + 1 = 3.
			size += 1 + BER.getBERLengthOfLength(n) + n;
		}
		return size;
	}

	@Override
	public void decodeValue(DataInputStream in, int length) throws IOException, ExceptionSnmpInvalidMessage {
		// Reading the whole value first bounds the children, so a malformed child fails with
		// EOFException instead of reading past the sequence.
		byte[] b = new byte[length];
		in.readFully(b);
		DataInputStream content = new DataInputStream(new ByteArrayInputStream(b));
		// available on a ByteArrayInputStream is the count of unread bytes, so the loop stops
		// exactly at the end of the value.
		while (content.available() > 0)
			items.add(decode(content));
	}
}
