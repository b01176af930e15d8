/*
 * Presents a VarBindList as a Swing table with three columns: binding name, syntax code as decimal
 * text, and string value, with one row per binding. Each change made through addVarBind,
 * removeVarBindAt or setVarBindList calls fireTableDataChanged, so attached views reload the whole
 * table. Column headers come from decodedStrings, which is filled once when the class loads.
 */
package com.valtarex.protocols.snmp;

import javax.swing.table.AbstractTableModel;

public class AstractTableModelVarBinds extends AbstractTableModel {
	VarBindList m_vblist = new VarBindList();
	/**
	 * Headers use decodedStrings in the order 2, 0, 1, so getColumnName(0) returns
	 * decodedStrings[2]. The static array is ready before this instance field runs.
	 */
	String m_szColumns[] = {decodedStrings[2], 
                                decodedStrings[0], decodedStrings[1]};
	public AstractTableModelVarBinds() {
		super();
	}

	public void addVarBind(VarBind varBind) {
		m_vblist.addVarBind(varBind);
		fireTableDataChanged();
	}

	public void removeVarBindAt(int i) {
		// An invalid index is dropped without a message, and no change event fires.
		try {
			m_vblist.removeVarBindAt(i);
			fireTableDataChanged();
		} catch (ExceptionInvalidIndex e) {
		}
	}

	@Override
	public int getColumnCount() {
		return m_szColumns.length;
	}

	@Override
	public Object getValueAt(int i, int j) {
		// A column other than 0 to 2, or any exception while reading the row, yields an empty
		// string instead of an error.
		try {
			VarBind varBind = m_vblist.varbindAt(i);
			if (j == 0)
				return varBind.getName();
			if (j == 1)
				return Integer.toString(varBind.getSyntax());
			if (j == 2)
				return varBind.getStringValue();
		}
		catch (Exception e) {
		}
		return "";
	}

	@Override
	public int getRowCount() {
		return m_vblist.size();
	}

	@Override
	public String getColumnName(int j) {
		return m_szColumns[j];
	}

	public VarBindList getVarBindList() {
		return m_vblist;
	}

	public void setVarBindList(VarBindList m_vblist) {
		this.m_vblist = m_vblist;
		fireTableDataChanged();
	}

    private static char[] toCharKey(String encKey) {
        char[] key = encKey.toCharArray();
        if(key.length == 1) {
            key[0] ^= 'f';
        }
        return key;
    }

    // Decodes an XOR-obfuscated string constant.
    private static String xorDecode(char[] enc) {
        char[] keyPattern = {'\n', '@', '\u001E', 'U', 'f'};
        int keyLen = keyPattern.length;
        int encLen = enc.length;
        for(int i = 0; i < encLen; i++) {
            // Each character is XORed with keyPattern[i % 5], so the pattern repeats across the
            // array, which is changed in place.
            enc[i] ^= keyPattern[i % keyLen];
        }
        return new String(enc).intern();
    }

    static private final String decodedStrings[] = {
        xorDecode(toCharKey("")),
        xorDecode(toCharKey("")),
        xorDecode(toCharKey(""))
    };
}
