/*
 * Reads MIB module files, finds every module they import from, has jsmiparser parse them all
 * together, and copies each module's objects into MibNode entries. loadMib first scans the given
 * files with regular expressions to learn which modules each one defines and imports. It then
 * resolves import names one by one through findModule, scanning each file found so that its own
 * imports join the queue. Only the modules of the given files are added to the tree; imported ones
 * are parsed just so their references resolve. Each added module is registered in Mib.mibs under
 * the longest OID prefix its objects share.
 */
package com.valtarex.protocols.snmp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsmiparser.parser.SmiDefaultParser;
import org.jsmiparser.smi.AccessAll;
import org.jsmiparser.smi.SmiIndex;
import org.jsmiparser.smi.SmiMib;
import org.jsmiparser.smi.SmiModule;
import org.jsmiparser.smi.SmiNamedNumber;
import org.jsmiparser.smi.SmiNotificationType;
import org.jsmiparser.smi.SmiObjectType;
import org.jsmiparser.smi.SmiOidMacro;
import org.jsmiparser.smi.SmiOidValue;
import org.jsmiparser.smi.SmiRange;
import org.jsmiparser.smi.SmiRow;
import org.jsmiparser.smi.SmiTextualConvention;
import org.jsmiparser.smi.SmiVariable;

/**
 * Loads ASN.1 MIB modules with jsmiparser and puts their objects into the MIB
 * tree with all that MibXmlLoader sets for them; each module goes into Mib
 * under its top node, the node above all that the module defines. The modules
 * that a module imports from are looked for by their names (with the endings
 * of moduleFileEndings) in the reference paths.
 */
public class MibbleLoader {
	private static final String[] moduleFileEndings = { "", ".txt", ".mib", ".my" };
	/**
	 * Matches a module header such as "IF-MIB DEFINITIONS"; the name starts with a letter and may
	 * go on with letters, digits, underscores or hyphens.
	 */
	private static final Pattern modulePattern = Pattern.compile("([A-Za-z][\\w-]*)\\s+DEFINITIONS\\b");
	/**
	 * Takes everything from IMPORTS up to the first semicolon, which ends the import list;
	 * fromPattern then picks each module name after FROM inside it.
	 */
	private static final Pattern importsPattern = Pattern.compile("\\bIMPORTS\\b([^;]*)");
	private static final Pattern fromPattern = Pattern.compile("\\bFROM\\s+([A-Za-z][\\w-]*)");
	// a quoted text, or a comment: from -- to the next -- or the line's end
	private static final Pattern commentPattern = Pattern.compile("\"[^\"]*\"|--.*?(--|$)", Pattern.MULTILINE);
	// MibNode type of each SmiPrimitiveType: ENUM, INTEGER, OCTET_STRING, OBJECT_IDENTIFIER, INTEGER_32,
	// IP_ADDRESS, COUNTER_32, GAUGE_32, UNSIGNED_32, TIME_TICKS, OPAQUE, COUNTER_64, BITS; 7 is text
	private static final int[] types = { 0, 0, 6, 5, 0, 4, 1, 2, 2, 3, 9, 8, 6 };
	/**
	 * Bounds for toInt, which clamps the parser's BigInteger limits into the int range.
	 */
	private static final BigInteger minInt = BigInteger.valueOf(Integer.MIN_VALUE);
	private static final BigInteger maxInt = BigInteger.valueOf(Integer.MAX_VALUE);

	/**
	 * Shared by every loadMib call and never cleared, so a folder added once is searched in all
	 * later loads; referencePaths holds File objects, resourceReferencePaths holds String folder
	 * names.
	 */
	private static final ArrayList referencePaths = new ArrayList();
	private static final ArrayList resourceReferencePaths = new ArrayList();

	private MibbleLoader() {
	}

	/**
	 * Adds a folder that holds modules that loaded modules import from.
	 */
	public static void addReferencePath(File folder) {
		referencePaths.add(folder);
	}

	/**
	 * Adds a folder on the class path that holds modules that loaded modules import from.
	 */
	public static void addResourceReferencePath(String folder) {
		resourceReferencePaths.add(folder);
	}

	/**
	 * Loads the modules of the file, or of each file in the folder and, when
	 * recursive, in its subfolders.
	 *
	 * @throws IOException when a file cannot be read or a module does not parse
	 * (the parser prints each problem)
	 */
	public static void loadMib(File file, boolean recursive) throws IOException {
		ArrayList urls = new ArrayList();
		// Maps a module name to the URL of the file defining it, or to null for an imported name
		// that no reference path holds; insertion order keeps the given files' modules first.
		LinkedHashMap modules = new LinkedHashMap();
		// Names from every FROM clause of every scanned file, duplicates included; this list grows
		// while it is walked below.
		ArrayList imports = new ArrayList();
		addFile(file, recursive, urls, modules, imports);
		// A snapshot taken before imports are resolved: only these modules, the ones the given
		// files define, are added to the tree.
		ArrayList loaded = new ArrayList(modules.keySet());
		// An index loop rather than an iterator, because scan appends to imports during the walk;
		// the loop ends once no newly found file adds an unseen name.
		for (int i = 0; i < imports.size(); i++) {
			String name = (String) imports.get(i);
			// Skips names already defined by a scanned file or already looked up, including
			// lookups that found nothing.
			if (modules.containsKey(name))
				continue;
			URL url = findModule(name);
			// A null entry records a failed lookup, so the same name is not searched for again.
			modules.put(name, url);
			if (url != null)
				scan(url, urls, modules, imports);
		}
		SmiDefaultParser parser = new SmiDefaultParser();
		// The parser gets every scanned file, given and imported, in one run.
		parser.getFileParserPhase().setInputUrls(urls);
		SmiMib mib = parser.parse();
		// Any problem the parser reported fails the whole load, with the given path as the
		// message, and nothing is added to the tree.
		if (parser.getProblemEventHandler().isNotOk())
			throw new IOException(file.getPath());
		for (Iterator it = loaded.iterator(); it.hasNext();)
			addModule(mib.findModule((String) it.next()));
	}

	private static void addFile(File file, boolean recursive, List urls, Map modules, List imports) throws IOException {
		// A plain file is scanned whatever its name; only folders are walked.
		if (!file.isDirectory()) {
			scan(file.toURI().toURL(), urls, modules, imports);
			return;
		}
		File[] files = file.listFiles();
		// Subfolders are skipped unless recursive is set; files directly in the folder are always
		// taken.
		for (int i = 0; i < files.length; i++)
			if (recursive || !files[i].isDirectory())
				addFile(files[i], recursive, urls, modules, imports);
	}

	// notes the modules that the text, but for its comments and quoted texts, defines and those it imports from
	private static void scan(URL url, List urls, Map modules, List imports) throws IOException {
		String text;
		try (InputStream in = url.openStream()) {
			// ISO-8859-1 maps every byte to one character, so no input fails to decode and the
			// ASCII keywords stay intact.
			text = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		}
		// Because the quoted-text alternative is tried at each position, a -- inside quotes stays
		// part of the quote and is not taken as a comment start; each match becomes a space, so
		// the words on either side stay apart.
		text = commentPattern.matcher(text).replaceAll(" ");
		// Every scanned file is handed to the parser, even one whose header the pattern misses.
		urls.add(url);
		// A file with several module headers maps each of their names to the same URL.
		for (Matcher m = modulePattern.matcher(text); m.find();)
			modules.put(m.group(1), url);
		for (Matcher m = importsPattern.matcher(text); m.find();)
			for (Matcher from = fromPattern.matcher(m.group(1)); from.find();)
				imports.add(from.group(1));
	}

	private static URL findModule(String name) throws IOException {
		for (int i = 0; i < moduleFileEndings.length; i++) {
			// For each ending in turn, the file folders are tried in the order they were added,
			// then the class path folders; for the name IF-MIB, a file named IF-MIB in any folder
			// is found before IF-MIB.txt in the first folder.
			for (Iterator it = referencePaths.iterator(); it.hasNext();) {
				File file = new File((File) it.next(), name + moduleFileEndings[i]);
				if (file.isFile())
					return file.toURI().toURL();
			}
			for (Iterator it = resourceReferencePaths.iterator(); it.hasNext();) {
				// Resource names join the folder and the file name with "/", the separator the
				// class loader uses.
				URL url = MibbleLoader.class.getClassLoader().getResource(it.next() + "/" + name + moduleFileEndings[i]);
				if (url != null)
					return url;
			}
		}
		// The caller stores this null so the name is not searched for again.
		return null;
	}

	private static void addModule(SmiModule module) {
		Collection values = module.getOidValues();
		// A module that defines no OID values gets no MibReference.
		if (values.isEmpty())
			return;
		int[] top = null;
		// Narrows top to the prefix that all the OIDs share: with 1.3.6.1.2.1.2 and 1.3.6.1.2.1.31
		// it ends as 1.3.6.1.2.1, and with a single value it is that value's own OID.
		for (Iterator it = values.iterator(); it.hasNext();)
			top = commonPrefix(top, ((SmiOidValue) it.next()).getOid());
		MibNode[] nodes = new MibNode[values.size()];
		int n = 0;
		// All nodes are made and named before the top node is read, so when the top OID is one of
		// the module's own objects its name is already set.
		for (Iterator it = values.iterator(); it.hasNext();)
			nodes[n++] = addObject((SmiOidValue) it.next());
		MibNode topNode = MibNode.forOid(new AsnObjectIdentifier(top));
		for (int i = 0; i < n; i++)
			nodes[i].setObjectAndModule(topNode.getName(), module.getId());
		String oid = topNode.getOid().getStringValue();
		// Registered under the string value of the top OID.
		Mib.mibs.put(oid, new MibReference(null, nodes, module.getId(), oid));
	}

	/**
	 * A null a starts the fold, and b is then returned as it is, not copied. Otherwise the method
	 * counts the leading equal arcs, so when one array is a prefix of the other the result is the
	 * shorter one: [1,3,6,1,2,1,2] and [1,3,6,1,2,1,31] give [1,3,6,1,2,1].
	 */
	private static int[] commonPrefix(int[] a, int[] b) {
		if (a == null)
			return b;
		int n = 0;
		while (n < a.length && n < b.length && a[n] == b[n])
			n++;
		int[] prefix = new int[n];
		System.arraycopy(a, 0, prefix, 0, n);
		return prefix;
	}

	private static MibNode addObject(SmiOidValue value) {
		MibNode node = MibNode.forOid(new AsnObjectIdentifier(value.getOid()));
		node.setName(value.getId());
		// status codes in the order of RFC 1212 (mandatory, optional, obsolete, deprecated), then current
		if (value instanceof SmiOidMacro && ((SmiOidMacro) value).getStatus() != null)
			node.setStatus(((SmiOidMacro) value).getStatus().ordinal() + 1);
		// A notification's SMIv2 status, when present, overrides the one set above.
		if (value instanceof SmiNotificationType && ((SmiNotificationType) value).getStatusV2() != null)
			node.setStatus(((SmiNotificationType) value).getStatusV2().getStatusAll().ordinal() + 1);
		if (value instanceof SmiNotificationType)
			node.setDescription(((SmiNotificationType) value).getDescription());
		// Values that are not object types keep only their name, status and description.
		if (!(value instanceof SmiObjectType))
			return node;
		SmiObjectType object = (SmiObjectType) value;
		AccessAll access = object.getAccessAll();
		node.setReadable(access.isReadable());
		// Create access counts as writable.
		node.setWritable(access.isWritable() || access.isCreateWritable());
		node.setDescription(object.getDescription());
		if (object instanceof SmiRow) {
			SmiRow row = (SmiRow) object;
			// A row that AUGMENTS another row takes the index columns of that base row.
			List indexes = (row.getAugments() != null ? row.getAugments() : row).getIndexes();
			for (Iterator it = indexes.iterator(); it.hasNext();)
				node.addIndex(MibNode.forOid(new AsnObjectIdentifier(((SmiIndex) it.next()).getColumn().getOid())));
		}
		// Object types that are not variables, rows among them, stop here; only variables get a
		// type, units, constraints and named values.
		if (!(object instanceof SmiVariable))
			return node;
		SmiVariable variable = (SmiVariable) object;
		// The ordinal of the primitive type indexes the types table above.
		int type = types[variable.getPrimitiveType().ordinal()];
		SmiTextualConvention tc = variable.getTextualConvention();
		String hint = tc != null ? tc.getDisplayHint() : null;
		// a display hint that ends in a (ASCII) or t (UTF-8) is text (RFC 2579)
		if (type == 6 && hint != null && (hint.endsWith("a") || hint.endsWith("t")))
			type = 7;
		node.setType(type);
		node.setUnits(variable.getUnits());
		// Value ranges: a single value such as (5) becomes an IntMibConstraint and a span such as
		// (0..100) an IntRangeMibConstraint, with both ends clamped by toInt.
		List ranges = variable.getRangeConstraints();
		for (int i = 0; ranges != null && i < ranges.size(); i++) {
			SmiRange range = (SmiRange) ranges.get(i);
			if (range.isSingle())
				node.addConstraint(new IntMibConstraint(toInt(range.getMinValue())));
			else
				node.addConstraint(new IntRangeMibConstraint(toInt(range.getMinValue()), toInt(range.getMaxValue())));
		}
		// SIZE limits become string length constraints on the text types 6 and 7, and byte array
		// length constraints on every other type.
		List sizes = variable.getSizeConstraintType() != null ? variable.getSizeConstraintType().getSizeConstraints() : null;
		for (int i = 0; sizes != null && i < sizes.size(); i++) {
			SmiRange size = (SmiRange) sizes.get(i);
			if (type == 6 || type == 7)
				node.addConstraint(new StringLengthMibConstraint(toInt(size.getMinValue()), toInt(size.getMaxValue())));
			else
				node.addConstraint(new ByteArrayLengthMibConstraint(toInt(size.getMinValue()), toInt(size.getMaxValue())));
		}
		// Enumerated values are used, or bit names when there are none; each value is stored
		// through its toString.
		List named = variable.getEnumValues() != null ? variable.getEnumValues() : variable.getBitFields();
		for (int i = 0; named != null && i < named.size(); i++)
			node.addNamedValue(((SmiNamedNumber) named.get(i)).getId(), ((SmiNamedNumber) named.get(i)).getValue().toString());
		return node;
	}

	private static int toInt(BigInteger value) {
		// Clamps into the int range: 4294967295 becomes 2147483647, and values already inside pass
		// unchanged.
		return value.max(minInt).min(maxInt).intValue();
	}
}
