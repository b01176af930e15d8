package com.valtarex.protocols.snmp;

/**
 * The definition of a MIB, as MibReference holds it.
 */
public interface MibDefInterface {
}
