/*
 * Tests whether one value satisfies a rule attached to a MibNode.
 */
package com.valtarex.protocols.snmp;

/**
 * A rule that the values of a MIB type must keep.
 */
public interface MibConstraint {
	public boolean isValid(Object value);
}
