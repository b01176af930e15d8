/*
 * Builds one shared tree of MIB nodes below a static root whose OID is empty. forOid walks the
 * tree from the root, creating any missing nodes, so two lookups of the same OID return the same
 * node. Each node stores children in a TreeMap keyed by sub-identifier, which gives ordered walks
 * for MibXmlExporter and findDescendent. The remaining fields are per-node attributes, filled in
 * through setters and returned without copying.
 */
package com.valtarex.protocols.snmp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A node of the MIB tree, one for each object identifier that a loaded MIB
 * defines. A node that no MIB has named yet is named by its number.
 */
public class MibNode {
	/**
	 * The root has an empty OID and an empty name; getFullName leaves it out.
	 */
	private static final MibNode root = new MibNode(null, new AsnObjectIdentifier(new int[0]), "");

	private MibNode parent;
	private AsnObjectIdentifier oid;
	private String name;
	private String objectName;
	private String moduleName;
	/**
	 * 255 lies outside the range MibXmlExporter maps to a type string, so a node whose type was
	 * never set gets no type attribute.
	 */
	private int type = 255;
	private boolean readable;
	private boolean writable;
	private int status;
	private String units;
	private String description;
	private ArrayList constraints = new ArrayList();
	private ArrayList indexes = new ArrayList();
	private LinkedHashMap namedValues = new LinkedHashMap();
	/**
	 * Children are sorted by Integer's signed order, so sub-identifiers of 2^31 and above sort
	 * before small ones.
	 */
	private TreeMap children = new TreeMap();

	private MibNode(MibNode parent, AsnObjectIdentifier oid, String name) {
		this.parent = parent;
		this.oid = oid;
		this.name = name;
	}

	public static MibNode getRoot() {
		return root;
	}

	/**
	 * @return the node of the object identifier, made with the nodes above it
	 * where the tree does not hold it yet
	 */
	public static synchronized MibNode forOid(AsnObjectIdentifier oid) {
		int[] value = oid.getOidValue();
		MibNode node = root;
		for (int i = 0; i < value.length; i++) {
			MibNode child = node.getChild(value[i]);
			if (child == null) {
				// A new node gets the prefix of the OID up to this depth; for 1.3.6 on an empty
				// tree, nodes 1, 1.3 and 1.3.6 are created, named "1", "3" and "6".
				int[] childOid = new int[i + 1];
				System.arraycopy(value, 0, childOid, 0, i + 1);
				// Integer.toString prints the number signed, unlike getStringValue, which prints
				// it unsigned.
				child = new MibNode(node, new AsnObjectIdentifier(childOid), Integer.toString(value[i]));
				node.children.put(Integer.valueOf(value[i]), child);
			}
			node = child;
		}
		return node;
	}

	public AsnObjectIdentifier getOid() {
		return oid;
	}

	public MibNode getChild(int number) {
		return (MibNode) children.get(Integer.valueOf(number));
	}

	/**
	 * @return the nodes right below this one, in the order of their numbers
	 */
	public Collection getChildren() {
		return children.values();
	}

	/**
	 * @return this node or the first node below it that has the name, or null
	 */
	public MibNode findDescendent(String name) {
		// Depth-first search: this node first, then each child subtree in number order, so the
		// lowest-numbered branch wins on a duplicate name.
		if (this.name.equals(name))
			return this;
		for (Iterator it = children.values().iterator(); it.hasNext();) {
			MibNode node = ((MibNode) it.next()).findDescendent(name);
			if (node != null)
				return node;
		}
		return null;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the names from the top of the tree down to this node, joined by periods
	 */
	public String getFullName() {
		// Stops before the root, so a node directly under it returns just its name, and a node
		// named org under iso gives "iso.org".
		if (parent == null || parent == root)
			return name;
		return parent.getFullName() + "." + name;
	}

	public String getObjectName() {
		return objectName;
	}

	public String getModuleName() {
		return moduleName;
	}

	public void setObjectAndModule(String objectName, String moduleName) {
		this.objectName = objectName;
		this.moduleName = moduleName;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isReadable() {
		return readable;
	}

	public void setReadable(boolean readable) {
		this.readable = readable;
	}

	public boolean isWritable() {
		return writable;
	}

	public void setWritable(boolean writable) {
		this.writable = writable;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getUnits() {
		return units;
	}

	public void setUnits(String units) {
		this.units = units;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * The list, set and map getters return the live collections, so callers can change a node's
	 * contents through them.
	 */
	public List getConstraints() {
		return constraints;
	}

	public void addConstraint(MibConstraint constraint) {
		constraints.add(constraint);
	}

	public List getIndexes() {
		return indexes;
	}

	public void addIndex(MibNode index) {
		indexes.add(index);
	}

	public Map getNamedValues() {
		return namedValues;
	}

	public void addNamedValue(String name, Object value) {
		namedValues.put(name, value);
	}
}
