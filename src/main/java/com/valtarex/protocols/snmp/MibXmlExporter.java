/*
 * Serialises a subtree of the shared MIB tree as XML through StAX. export parses the OID string,
 * looks up the node with MibNode.forOid and wraps it in a module element; writeNode then recurses
 * through the children in number order. Every element and attribute name, and every enumerated
 * value, is a MibXmlLoader string chosen by index, so a change to MibXmlLoader's string table
 * changes this output. Attributes with a null value are left out instead of being written empty.
 */
package com.valtarex.protocols.snmp;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes a subtree of the MIB tree as MIB XML, the form MibXmlLoader reads,
 * with the element and attribute names and values of MibXmlLoader's strings.
 */
public class MibXmlExporter {
	// MibXmlLoader string of each MibNode type (0 to 9) and of each status (1 to 5)
	private static final int[] types = { 47, 32, 21, 40, 14, 33, 6, 7, 42, 29 };
	/**
	 * Entry 0 is never used, because writeNode only looks up statuses above 0.
	 */
	private static final int[] statuses = { -1, 43, 38, 16, 8, 25 };

	/**
	 * Off by default, so description elements are written only after setExportDescriptions(true).
	 */
	private boolean exportDescriptions;

	public void setExportDescriptions(boolean exportDescriptions) {
		this.exportDescriptions = exportDescriptions;
	}

	/**
	 * Writes the node of the object identifier and all nodes below it, in a
	 * module element that gives the OID above the node and the node's object
	 * and module names.
	 */
	public void export(String oid, OutputStream out) throws IOException {
		String[] parts = oid.split("\\.");
		int[] value = new int[parts.length];
		for (int i = 0; i < parts.length; i++)
			value[i] = Integer.parseUnsignedInt(parts[i]);
		int[] parent = new int[value.length - 1];
		System.arraycopy(value, 0, parent, 0, parent.length);
		// forOid creates the node and any missing ancestors in the shared tree if the OID was not
		// loaded.
		MibNode node = MibNode.forOid(new AsnObjectIdentifier(value));
		try {
			XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
			writer.writeStartElement(MibXmlLoader.stringAt(24));
			attribute(writer, 41, node.getObjectName());
			attribute(writer, 28, new AsnObjectIdentifier(parent).getStringValue());
			attribute(writer, 34, node.getModuleName());
			writeNode(writer, node);
			writer.writeEndElement();
			// writeEndDocument closes any element still open, and flush pushes the output without
			// closing the caller's stream.
			writer.writeEndDocument();
			writer.flush();
		} catch (XMLStreamException e) {
			// Only the message text of the XMLStreamException is kept.
			throw new IOException(e.toString());
		}
	}

	private void writeNode(XMLStreamWriter writer, MibNode node) throws XMLStreamException {
		int[] oid = node.getOid().getOidValue();
		writer.writeStartElement(MibXmlLoader.stringAt(39));
		// The node element carries only its last arc, so nesting rebuilds the full OID.
		attribute(writer, 5, Integer.toUnsignedString(oid[oid.length - 1]));
		attribute(writer, 22, node.getName());
		// Types outside 0 to 9, including the default 255, write no type attribute.
		if (node.getType() >= 0 && node.getType() < types.length)
			attribute(writer, 20, MibXmlLoader.stringAt(types[node.getType()]));
		if (node.isReadable() || node.isWritable())
			attribute(writer, 10, MibXmlLoader.stringAt(!node.isWritable() ? 46 : !node.isReadable() ? 30 : 44));
		attribute(writer, 3, node.getUnits());
		if (node.getStatus() > 0 && node.getStatus() < statuses.length)
			attribute(writer, 35, MibXmlLoader.stringAt(statuses[node.getStatus()]));
		if (exportDescriptions && node.getDescription() != null) {
			writer.writeStartElement(MibXmlLoader.stringAt(11));
			writer.writeCharacters(node.getDescription());
			writer.writeEndElement();
		}
		// String and byte-array length constraints share one element and attribute names; a
		// constraint of any other class is skipped.
		for (Iterator it = node.getConstraints().iterator(); it.hasNext();) {
			Object c = it.next();
			if (c instanceof IntMibConstraint)
				element(writer, 45, 31, ((IntMibConstraint) c).getValue(), -1, 0);
			else if (c instanceof IntRangeMibConstraint)
				element(writer, 12, 23, ((IntRangeMibConstraint) c).getLow(), 36, ((IntRangeMibConstraint) c).getHigh());
			else if (c instanceof StringLengthMibConstraint)
				element(writer, 27, 4, ((StringLengthMibConstraint) c).getMinLength(), 18, ((StringLengthMibConstraint) c).getMaxLength());
			else if (c instanceof ByteArrayLengthMibConstraint)
				element(writer, 27, 4, ((ByteArrayLengthMibConstraint) c).getMinLength(), 18, ((ByteArrayLengthMibConstraint) c).getMaxLength());
		}
		for (Iterator it = node.getIndexes().iterator(); it.hasNext();) {
			// The attribute that follows attaches to the empty element just started, so the two
			// calls must stay in this order.
			writer.writeEmptyElement(MibXmlLoader.stringAt(17));
			attribute(writer, 26, ((MibNode) it.next()).getOid().getStringValue());
		}
		for (Iterator it = node.getNamedValues().entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			writer.writeEmptyElement(MibXmlLoader.stringAt(9));
			attribute(writer, 37, (String) entry.getKey());
			// String.valueOf writes "null" for a null value instead of leaving the attribute out.
			attribute(writer, 19, String.valueOf(entry.getValue()));
		}
		// Children are written inside this node's element, before it is closed, which makes the
		// XML follow the tree.
		for (Iterator it = node.getChildren().iterator(); it.hasNext();)
			writeNode(writer, (MibNode) it.next());
		writer.writeEndElement();
	}

	private static void element(XMLStreamWriter writer, int name, int attribute1, int value1, int attribute2, int value2)
			throws XMLStreamException {
		writer.writeEmptyElement(MibXmlLoader.stringAt(name));
		attribute(writer, attribute1, Integer.toString(value1));
		// -1 marks an element with one attribute; value2 is then ignored.
		if (attribute2 != -1)
			attribute(writer, attribute2, Integer.toString(value2));
	}

	private static void attribute(XMLStreamWriter writer, int name, String value) throws XMLStreamException {
		// A null value writes no attribute, so optional fields such as units or module name
		// disappear instead of being written empty.
		if (value != null)
			writer.writeAttribute(MibXmlLoader.stringAt(name), value);
	}
}
