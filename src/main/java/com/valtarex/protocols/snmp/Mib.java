/*
 * Keeps one shared static map of loaded modules, keyed by top OID string with MibReference values,
 * and can print each module and, optionally, every node that its getTree returns.
 */
package com.valtarex.protocols.snmp;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The MIB modules loaded into the MIB tree, each a MibReference under the
 * object identifier of the module's top node.
 */
public class Mib {
	/**
	 * LinkedHashMap keeps insertion order, so dumpLoadedMibs lists modules in the order they were
	 * added.
	 */
	static final Map mibs = new LinkedHashMap();

	private Mib() {
	}

	/**
	 * @return the MibReference of each loaded module by the OID string of its top node
	 */
	public static Map getAllMibs() {
		// Returns the live map itself, so changes through it change the loaded set.
		return mibs;
	}

	/**
	 * Prints the top OID and the name of each loaded module and, with nodes,
	 * the OID and the name of each node the module defines.
	 */
	public static void dumpLoadedMibs(boolean nodes) {
		for (Iterator it = mibs.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			MibReference mib = (MibReference) entry.getValue();
			System.out.println(entry.getKey() + " " + mib.name);
			MibNode[] tree = mib.getTree();
			// The nodes test sits in the loop condition, so getTree is still called when nodes is
			// false.
			for (int i = 0; nodes && i < tree.length; i++)
				System.out.println("  " + tree[i].getOid().getStringValue() + " " + tree[i].getName());
		}
	}
}
