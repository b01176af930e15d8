/*
 * Accepts a value only when it is a String whose length is within minLength and maxLength, both
 * ends included. For example, with (1, 4) "abc" passes, while "" and any non-String fail.
 */
package com.valtarex.protocols.snmp;

/**
 * 
 * MibConstraint which is used to validate if a string is within the specified range.
 *
 */
public class StringLengthMibConstraint implements MibConstraint {

	private int minLength;
	private int maxLength;

	public StringLengthMibConstraint(int minLength, int maxLength) {
		this.minLength = minLength;
		this.maxLength = maxLength;
	}

	public int getMinLength() {
		return minLength;
	}

	public int getMaxLength() {
		return maxLength;
	}

	@Override
	public boolean isValid(Object obj) {
		return obj instanceof String && ((String)obj).length() >= getMinLength() && ((String)obj).length() <= getMaxLength();
	}

	@Override
	public int hashCode() {
		// Equal constraints always give the same sum. Unequal ones such as (1,4) and (2,3) can
		// also give the same sum, and equals still tells them apart.
		return minLength+maxLength;
	}
	
	@Override
	public boolean equals(Object o) {
		return o instanceof StringLengthMibConstraint &&
			((StringLengthMibConstraint)o).minLength == minLength &&
			((StringLengthMibConstraint)o).maxLength == maxLength;
	}
}
