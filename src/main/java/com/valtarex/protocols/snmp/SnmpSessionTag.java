/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.valtarex.protocols.snmp;

class SnmpSessionTag {
}
