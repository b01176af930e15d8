/*
 * Command-line tool that loads a MIB tree from a root file with MibbleLoader, then writes one XML
 * file for each key of Mib.getAllMibs() using MibXmlExporter, and can also write a text descriptor
 * for each key. main parses the arguments first: some options arm a flag so that the next argument
 * is read as their value, and the one remaining argument becomes the root path. Loading, dumping
 * and exporting then run in that order. All printed text and file suffixes are taken from
 * stringTable by index. The public static stopRequested field is read by the parsing and export
 * loops and can end them early.
 */
package com.valtarex.protocols.snmp.tools;

import com.valtarex.lib.debug.Trace;
import com.valtarex.protocols.snmp.AsnObject;
import com.valtarex.protocols.snmp.Mib;
import com.valtarex.protocols.snmp.MibXmlExporter;
import com.valtarex.protocols.snmp.MibbleLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;
import java.util.Set;

public class AsnToMibXml {
  /**
   * When this is true, the argument loop and the export loop break after the current item. An
   * option that matched also does not skip ahead to the next argument, so the later checks run on
   * it as well.
   */
  public static boolean stopRequested = false;

  /**
   * Filled once when the class is initialized: each literal goes through toXorChars and then
   * xorDecode. Callers pick entries by position, so reordering entries changes which text each
   * call prints, and every index used below must stay inside the array.
   */
  private final static String[] stringTable = {
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")), xorDecode(toXorChars("")),
      xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
      xorDecode(toXorChars("")), xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")), xorDecode(toXorChars("")),
      xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")), xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")), xorDecode(toXorChars("")),
      xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")), xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")) };

  /**
   * Private, so no instance can be created; the class is used only through its static members.
   */
  private AsnToMibXml() {
  }

  /**
   * Prints the help lines and ends the JVM with the given code, so it never returns to its caller.
   * Code placed after a call to it does not run.
   */
  private static void printUsageAndExit(int exitcode) {
    System.out.println();
    System.out.println(stringTable[2]);
    System.out.println(stringTable[6]);
    System.out.println(stringTable[1] + AsnToMibXml.class.getName() + " " + stringTable[3]);
    System.out.println("");

    System.out.println(stringTable[0]);
    System.out.println(stringTable[4]);
    System.out.println(stringTable[5]);
    System.out.println(stringTable[7]);

    System.exit(exitcode);
  }

  public static void main(String[] args) throws Exception {
    Trace.startLogging(null);
    long start;

    String mibRoot = null;
    String mibName = null;
    boolean exportDescriptions = false;
    boolean nextValueIsMibRef = false;
    boolean nextValueIsResourceRef = false;
    boolean nextValueIsMibName = false;

    // Flag options return early through continue. A value that follows a flag option is handled by
    // the pending-flag checks, and anything else falls through to be taken as the root path.
    for (int i = 0; i < args.length; i++) {
      String arg = args[i];
      if (arg.equals(stringTable[19])) {
        exportDescriptions = true;
        System.out.println(stringTable[32]);
        if (!stopRequested) {
          continue;
        }
        AsnObject.flag = !AsnObject.flag;
      }
      if (arg.equals(stringTable[28])) {
        nextValueIsMibName = true;
        if (!stopRequested) {
          continue;
        }
      }
      if (arg.equals(stringTable[15])) {
        nextValueIsMibRef = true;
        if (!stopRequested) {
          continue;
        }
      }
      if (arg.equals(stringTable[20])) {
        nextValueIsResourceRef = true;
        if (!stopRequested) {
          continue;
        }
      }
      if (arg.equals(stringTable[14])) {
        printUsageAndExit(0);
        if (!stopRequested) {
          continue;
        }
      }
      if (arg.equals(stringTable[29])) {
        printUsageAndExit(0);
        if (!stopRequested) {
          continue;
        }
      }
      if (arg.startsWith("")) {
        System.out.println(stringTable[27]);
        printUsageAndExit(1);
        if (!stopRequested) {
          continue;
        }
      }
      if (nextValueIsMibRef) {
        nextValueIsMibRef = false;
        // The value may list several paths split by the platform path separator. Empty pieces are
        // skipped, so "a::b" on a ':' platform adds only a and b.
        String[] mibRefs = arg.split(File.pathSeparator);
        for (int j = 0; j < mibRefs.length; j++) {
          if (mibRefs[j].length() > 0) {
            MibbleLoader.addReferencePath(new File(mibRefs[j]));
            System.out.println(stringTable[18] + mibRefs[j]);
          }
          if (stopRequested) {
            break;
          }
        }
        if (!stopRequested) {
          continue;
        }
      }
      if (nextValueIsResourceRef) {
        nextValueIsResourceRef = false;
        // Works like the file-path case above, but each piece is registered as a resource path
        // rather than wrapped in a File.
        String[] mibRefs = arg.split(File.pathSeparator);
        for (int j = 0; j < mibRefs.length; j++) {
          if (mibRefs[j].length() > 0) {
            MibbleLoader.addResourceReferencePath(mibRefs[j]);
            System.out.println(stringTable[10] + mibRefs[j]);
          }
          if (stopRequested) {
            break;
          }
        }
        if (!stopRequested) {
          continue;
        }
      }
      if (nextValueIsMibName) {
        nextValueIsMibName = false;
        // The name may be given only once; a second one prints an error and exits with status 1.
        if (mibName != null) {
          System.out.println(stringTable[13]);
          printUsageAndExit(1);
        }
        mibName = arg;
        if (!stopRequested) {
          continue;
        }
      }
      // Only one positional argument is accepted. A second one prints an error and exits with
      // status 1.
      if (mibRoot != null) {
        System.out.println(stringTable[8]);
        printUsageAndExit(1);
      }
      mibRoot = arg;
      if (stopRequested) {
        break;
      }
    }

    // The root path is required. Without it the tool exits with status 1 before anything is
    // loaded.
    if (mibRoot == null) {
      System.out.println(stringTable[12]);
      printUsageAndExit(1);
    }

    // Load time is the wall-clock difference in milliseconds around loadMib. For example, a start
    // of 1000 and an end of 1350 prints 350.
    start = System.currentTimeMillis();
    System.out.println(stringTable[30] + mibRoot);
    MibbleLoader.loadMib(new File(mibRoot), true);
    long end = System.currentTimeMillis();
    System.out.println(stringTable[9] + (end - start) + stringTable[31]);

    Mib.dumpLoadedMibs(true);

    // The raw Map's keys are cast to Set<String> in the loop below without a check. Each key names
    // one output file and is passed to the exporter.
    Map oids = Mib.getAllMibs();
    Trace.logInfo(stringTable[24], stringTable[17] + oids);

    MibXmlExporter exporter = new MibXmlExporter();
    exporter.setExportDescriptions(exportDescriptions);
    start = System.currentTimeMillis();
    for (String oid : (Set<String>) oids.keySet()) {
      System.out.println(stringTable[11] + oid + stringTable[21]);
      // One output stream per key. The finally block closes it even if export throws, and the
      // exception still leaves main.
      FileOutputStream os = new FileOutputStream(oid + stringTable[16]);
      try {
        exporter.export(oid, os);
      } finally {
        os.close();
      }
      // The descriptor's file name depends only on mibName. When there are several keys, each pass
      // writes the same file again, so the file left at the end holds the last key's oid.
      if (mibName != null) {
        System.out.println(stringTable[26] + mibName);
        writeExportDescriptor(mibName, oid + stringTable[22]);
      }
      if (stopRequested) {
        break;
      }
    }
    end = System.currentTimeMillis();
    System.out.println(stringTable[25] + (end - start) + stringTable[23]);
  }

  private static void writeExportDescriptor(String name, String topMibOid) throws IOException {
    // Dots in the name become directory separators. For "a.b.Foo" on a '/' platform, the file is
    // a/b/Foo followed by the table suffix.
    String exportDescriptorFilename = name.replace('.', File.separatorChar) + stringTable[64];
    String filter = null;
    // Splits at the last dot: "a.b.Foo" gives the filter "a.b" and the name "Foo". With no dot,
    // filter stays null and the filter line is not written.
    int dotIndex = name.lastIndexOf('.');
    if (dotIndex != -1) {
      filter = name.substring(0, dotIndex);
      name = name.substring(dotIndex + 1);
    }
    File f = new File("" + File.separator + exportDescriptorFilename);
    // Creates any missing parent directories so that opening the stream does not fail for a nested
    // path.
    f.getParentFile().mkdirs();
    FileOutputStream os = new FileOutputStream(f);
    PrintWriter pw = new PrintWriter(os);
    pw.println(stringTable[41]);
    pw.println(stringTable[47] + f.getName());
    pw.println(stringTable[50]);
    pw.println(stringTable[40]);
    pw.println(stringTable[65]);
    pw.println(stringTable[52]);
    pw.println(stringTable[67]);
    if (filter != null) {
      pw.println(stringTable[37] + filter + "");
    }
    pw.println("");
    pw.println(stringTable[42]);
    pw.println("");
    pw.println(stringTable[77]);
    pw.println(stringTable[43]);
    pw.println("");
    pw.println(stringTable[36]);
    pw.println(stringTable[71]);
    pw.println(stringTable[38] + topMibOid + stringTable[84]);
    pw.println(stringTable[75]);
    pw.println(stringTable[78]);
    pw.println(stringTable[63]);
    pw.println(stringTable[66]);
    pw.println(stringTable[76]);
    pw.println("");
    pw.println(stringTable[82] + name);
    pw.println("");
    pw.println("");
    pw.println(stringTable[58]);
    pw.println(stringTable[74]);
    pw.println(stringTable[33]);
    pw.println(stringTable[35]);
    pw.println(stringTable[48]);
    pw.println(stringTable[72]);
    pw.println(stringTable[51]);
    // The short name and the top oid are put into the fixed template lines here and in the lines
    // below.
    pw.println(stringTable[44] + name + stringTable[81] + topMibOid + stringTable[53]);
    pw.println(stringTable[55] + name + stringTable[46] + topMibOid + stringTable[56]);
    pw.println(stringTable[34]);
    pw.println(stringTable[83] + name + stringTable[59] + topMibOid + stringTable[80]);
    pw.println(stringTable[45]);
    pw.println(stringTable[39]);
    pw.println(stringTable[60]);
    pw.println(stringTable[69] + name + stringTable[61] + topMibOid + stringTable[49]);
    pw.println(stringTable[85]);
    pw.println(stringTable[68]);
    pw.println(stringTable[70]);
    pw.println(stringTable[62] + name + stringTable[54] + topMibOid + stringTable[57]);
    pw.println(stringTable[79]);
    pw.println(stringTable[73]);
    pw.println("");
    // Only os is closed below, so this flush is what pushes the PrintWriter's buffered text to the
    // file. Without it, the descriptor could be left empty.
    pw.flush();
    os.close();
  }

  // Single-character strings get an extra XOR before the rolling key is applied.
  private static char[] toXorChars(String s) {
    // toCharArray returns a new array, so changing it here does not affect the string that was
    // passed in.
    char[] c = s.toCharArray();
    if (c.length == 1) {
      c[0] ^= 0x3E;
    }
    return c;
  }

  // Decodes a string with a five-byte rolling XOR key.
  private static String xorDecode(char[] c) {
    for (int i = 0, n = c.length; i < n; ++i) {
      int xorByte;
      // The key repeats every five positions. For example, index 7 gives 7 % 5 = 2, which selects
      // 0x77.
      switch (i % 5) {
      case 0:
        xorByte = 0x39;
        break;
      case 1:
        xorByte = 0x24;
        break;
      case 2:
        xorByte = 0x77;
        break;
      case 3:
        xorByte = 0x1E;
        break;
      default:
        xorByte = 0x3E;
        break;
      }
      // The array is changed in place, so the array passed in holds the decoded chars afterwards.
      c[i] = (char) (c[i] ^ xorByte);
    }
    // intern returns the shared instance for equal text, so equal entries in the table refer to
    // one string object.
    return new String(c).intern();
  }
}
