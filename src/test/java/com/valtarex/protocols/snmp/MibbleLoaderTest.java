/*
 * Loads a test MIB module once into the shared MIB tree and checks what it holds: the module's Mib
 * entry, node names, access, types, status, units, constraints, indexes and named values. Loading
 * runs in @BeforeAll, so every test reads the same static state. The reference path added there is
 * where the module's imports are resolved. The file also checks that modules that do not parse
 * throw, and that MibXmlExporter writes the subtree, with descriptions only when asked.
 */
package com.valtarex.protocols.snmp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** MibbleLoader on a test module (its comment names another module) whose imports come from a reference path; Mib; MibXmlExporter. */
class MibbleLoaderTest {
	static final String TOP = "1.3.6.1.4.1.99999";

	@BeforeAll
	static void load() throws Exception {
		// new File(URI) needs a file: URI, so the resources' mibs folder must lie on disk, not
		// inside a jar.
		File mibs = new File(MibbleLoaderTest.class.getResource("/mibs").toURI());
		MibbleLoader.addReferencePath(mibs);
		MibbleLoader.loadMib(new File(mibs, "VALTAREX-TEST-MIB"), false);
	}

	@Test
	void treeHoldsTheModulesObjects() {
		MibNode top = MibNode.forOid(new AsnObjectIdentifier(new int[] { 1, 3, 6, 1, 4, 1, 99999 }));
		MibReference mib = (MibReference) Mib.getAllMibs().get(TOP);
		assertEquals("VALTAREX-TEST-MIB", mib.name);
		assertTrue(mib.compareOid(TOP + ".1") && mib.compareOid(new AsnObjectIdentifier(new int[] { 1, 3, 6, 1, 4, 1, 99999, 1 })));
		// compareOid is a prefix test: the OID under "2." contains TOP but does not begin with it.
		assertFalse(mib.compareOid("2." + TOP) || mib.compareOid(new AsnObjectIdentifier(new int[] { 2, 1, 3, 6, 1, 4, 1, 99999 })));
		assertEquals("vtxTestMIB", top.getName());
		MibNode name = top.getChild(1), level = top.getChild(2), entry = top.getChild(3).getChild(1);
		assertEquals("vtxName", name.getName());
		assertEquals("vtxTestMIB", name.getObjectName());
		assertEquals("VALTAREX-TEST-MIB", name.getModuleName());
		assertTrue(name.isReadable() && name.isWritable());
		assertEquals(7, name.getType());
		assertEquals(5, name.getStatus());
		assertEquals("chars", name.getUnits());
		assertEquals(List.of(new StringLengthMibConstraint(0, 32)), name.getConstraints());
		assertTrue(level.isReadable() && !level.isWritable());
		assertEquals(0, level.getType());
		assertEquals(4, level.getStatus());
		assertEquals(List.of(new IntRangeMibConstraint(1, 10)), level.getConstraints());
		assertEquals("vtxEntry", entry.getName());
		// The entry's index list holds a node equal to its first column.
		assertEquals(List.of(entry.getChild(1)), entry.getIndexes());
		assertFalse(entry.getChild(1).isReadable());
		assertEquals(Map.of("up", "1", "down", "2"), entry.getChild(2).getNamedValues());
		assertEquals(6, entry.getChild(3).getType());
		assertEquals(List.of(new StringLengthMibConstraint(4, 4)), entry.getChild(3).getConstraints());
		assertEquals("vtxStateChange", top.getChild(4).getName());
		assertEquals(5, top.getChild(4).getStatus());
	}

	@Test
	void moduleThatDoesNotParseFails(@TempDir Path dir) throws Exception {
		// The first module's object lacks every clause but its OID and names a parent y that is
		// defined nowhere. The second module imports from a module that no reference path holds.
		// Both loads must throw IOException.
		Files.writeString(dir.resolve("BROKEN-MIB"), "BROKEN-MIB DEFINITIONS ::= BEGIN x OBJECT-TYPE ::= { y } END");
		assertThrows(IOException.class, () -> MibbleLoader.loadMib(dir.resolve("BROKEN-MIB").toFile(), false));
		Files.writeString(dir.resolve("BROKEN-MIB"), "BROKEN-MIB DEFINITIONS ::= BEGIN IMPORTS x FROM NOWHERE-MIB; END");
		assertThrows(IOException.class, () -> MibbleLoader.loadMib(dir.toFile(), true));
	}

	@Test
	void exportWritesTheSubtreeWithDescriptionsOnRequest() throws Exception {
		MibXmlExporter exporter = new MibXmlExporter();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		exporter.export(TOP, out);
		String xml = out.toString("UTF-8");
		// Each value must appear as a whole quoted XML attribute value, so a match inside text or
		// inside a longer value does not count.
		for (String value : new String[] { "1.3.6.1.4.1", "VALTAREX-TEST-MIB", "99999", "vtxAddr", "32", TOP + ".3.1.1", "down" })
			assertTrue(xml.contains("=\"" + value + "\""), value);
		assertFalse(xml.contains("Level."));
		// Emptying the stream lets the next check see only the second export.
		out.reset();
		exporter.setExportDescriptions(true);
		exporter.export(TOP, out);
		// The description text is written with &, < and > escaped as XML entities.
		assertTrue(out.toString("UTF-8").contains("Name &amp; &lt;text&gt;."));
	}
}
