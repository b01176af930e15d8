/*
 * Keeps variable bindings in insertion order in a Vector and turns out-of-range indexes into
 * ExceptionInvalidIndex.
 */
package com.valtarex.protocols.snmp;

import java.util.Vector;

/**
 * An ordered list of variable bindings.
 */
public class VarBindList {
	private Vector m_varbinds = new Vector();

	public void addVarBind(VarBind varBind) {
		m_varbinds.add(varBind);
	}

	public VarBind varbindAt(int i) throws ExceptionInvalidIndex {
		if (i < 0 || i >= m_varbinds.size())
			throw new ExceptionInvalidIndex();
		return (VarBind) m_varbinds.elementAt(i);
	}

	public void removeVarBindAt(int i) throws ExceptionInvalidIndex {
		// Called only for its range check, so a bad index throws ExceptionInvalidIndex before
		// anything is removed; after a removal, later entries shift down by one.
		varbindAt(i);
		m_varbinds.removeElementAt(i);
	}

	public int size() {
		return m_varbinds.size();
	}
}
