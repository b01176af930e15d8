/*
 * Holds an OID and its value, putting an ASN.1 object with tag 5 in place of a null value, and
 * renders the OID by name through the loaded MIB tree.
 */
package com.valtarex.protocols.snmp;

import com.valtarex.lib.exceptions.ExceptionNoValue;

/**
 * An SNMP variable binding: an object identifier and its value.
 */
public class VarBind {
	private AsnObjectIdentifier m_oid;
	private AsnObject m_value;

	/**
	 * @param oid the variable's object identifier
	 * @param value the variable's value; null for a get, which sends NULL
	 */
	public VarBind(AsnObjectIdentifier oid, AsnObject value) {
		m_oid = oid;
		m_value = (value != null) ? value : new AsnObject(5);
	}

	public AsnObjectIdentifier getOidName() throws ExceptionNoValue {
		if (m_oid == null)
			throw new ExceptionNoValue();
		return m_oid;
	}

	public AsnObject getAsnObject() {
		return m_value;
	}

	/**
	 * @return the MIB name of the object identifier as the loaded MIB tree
	 * gives it, or the numeric object identifier where no MIB node is loaded.
	 */
	public String getName() {
		MibNode root = MibNode.getRoot();
		// When the root has no child for the first arc, no MIB for this OID is loaded, so the
		// numeric form is returned without a lookup.
		if (root.getChild(m_oid.getOidValue()[0]) == null)
			return m_oid.getStringValue();
		try {
			return MibObjectName.formatNameFor(new MibObjectName(root, "", null), m_oid);
		} catch (ExceptionUnknownMibName e) {
			// When formatting fails with an unknown name, the numeric form is returned as well.
			return m_oid.getStringValue();
		}
	}

	/**
	 * @return the ASN.1 tag of the value
	 */
	public int getSyntax() {
		return m_value.tag;
	}

	public String getStringValue() {
		return m_value.getStringValue();
	}
}
