/*
 * Reads MIB definitions from XML with a SAX parser and turns them into MibNode objects. loadMib
 * gives each input a fresh handler, whose startElement, characters and endElement share its state.
 * A strings[24] element sets the object name, module and base OID. Each nested strings[39] element
 * extends currentOid by one arc and pushes a node on nodeStack. Later child elements attach
 * constraints, indexes, named values and description text to the node on top of the stack. Element
 * and attribute names come from the strings table.
 */
package com.valtarex.protocols.snmp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MibXmlLoader extends DefaultHandler
{
    /**
     * Object and module names taken from the latest strings[24] element and copied onto every node
     * created after it.
     */
    private String objectName;
    private String moduleName;
    /**
     * OID of the node currently open; grows by one arc at each strings[39] start and shrinks by
     * one at each strings[1] end.
     */
    private AsnObjectIdentifier currentOid;
    /**
     * Nodes created and not yet closed; the last one is the target of constraint, index,
     * named-value and description elements.
     */
    private ArrayList nodeStack;
    /**
     * Non-null only while description text is being collected, between a strings[11] start and a
     * strings[2] end.
     */
    private String textBuffer;
    private static final String strings[] = {
        decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars(""))
        , decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars(""))
        , decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars(""))
        , decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars(""))
        , decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars(""))
    };

    /**
     * Private: instances exist only as handlers made by loadMib(InputStream), one per parse, so
     * state never carries over between inputs.
     */
    private MibXmlLoader()
    {
        objectName = null;
        moduleName = null;
        currentOid = null;
        nodeStack = new ArrayList();
        textBuffer = null;
    }

    public static void loadMib(File file)
        throws IOException
    {
        // For a directory, each file directly inside whose name ends with strings[0] is parsed as
        // a MIB; subdirectories are not descended into.
        if(file.isDirectory())
        {
            File afile[] = file.listFiles();
            int i = 0;
            do
            {
                if(i >= afile.length)
                    break;
                if(afile[i].getName().endsWith(strings[0]))
                    loadMib(new FileInputStream(afile[i]));
                i++;
            } while(AbstractMibAccess.controlFlag == 0);
            if(AbstractMibAccess.controlFlag == 0)
                return;
        }
        // A plain file is parsed whatever its name.
        loadMib(new FileInputStream(file));
    }

    public static void loadMib(InputStream inputstream)
        throws IOException
    {
        try
        {
            // A new factory and parser per call; the setFeature calls can throw
            // SAXNotRecognizedException or ParserConfigurationException, both caught below.
            SAXParserFactory saxparserfactory = SAXParserFactory.newInstance();
            // External entities are not resolved
            saxparserfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxparserfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser saxparser = saxparserfactory.newSAXParser();
            saxparser.parse(inputstream, new MibXmlLoader());
        }
        catch(ParserConfigurationException parserconfigurationexception)
        {
            parserconfigurationexception.printStackTrace();
            // Configuration and parse failures are printed and rethrown as IOException carrying
            // the original's toString text, so callers handle one checked type; a
            // NumberFormatException from a bad number in the XML is unchecked and passes through
            // unchanged.
            throw new IOException(parserconfigurationexception.toString());
        }
        catch(SAXException saxexception)
        {
            saxexception.printStackTrace();
            throw new IOException(saxexception.toString());
        }
        finally
        {
            // The stream is closed on every path, including after a failure, so callers must not
            // reuse it.
            inputstream.close();
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
    {
        // Element strings[24] resets the context for the nodes that follow: its OID attribute,
        // split on strings[15], becomes the base currentOid.
        if(qName.equals(strings[24]))
        {
            // getIndex gives -1 for a missing attribute and getValue(-1) gives null, so absent
            // attributes come back as null here and throughout this method; a missing OID
            // attribute makes split throw NullPointerException.
            objectName = attributes.getValue(attributes.getIndex(strings[41]));
            String oidText = attributes.getValue(attributes.getIndex(strings[28]));
            moduleName = attributes.getValue(attributes.getIndex(strings[34]));
            String parts[] = oidText.split(strings[15]);
            int oidValue[] = new int[parts.length];
            int i = 0;
            do
            {
                if(i >= parts.length)
                    break;
                // Every part must be a decimal integer, or parseInt throws NumberFormatException
                // and the parse stops.
                oidValue[i] = Integer.parseInt(parts[i]);
                i++;
                if(AbstractMibAccess.controlFlag != 0)
                    break;
            } while(true);
            currentOid = new AsnObjectIdentifier(oidValue);
            if(AbstractMibAccess.controlFlag == 0)
                return;
        }
        if(qName.equals(strings[39]))
        {
            int number = Integer.parseInt(attributes.getValue(attributes.getIndex(strings[5])));
            int parentOid[] = currentOid.getOidValue();
            int nodeOid[] = new int[parentOid.length + 1];
            System.arraycopy(parentOid, 0, nodeOid, 0, parentOid.length);
            nodeOid[nodeOid.length - 1] = number;
            currentOid = new AsnObjectIdentifier(nodeOid);
            // The node is pushed first and read back from the top of the stack, so all settings
            // below apply to the node just created.
            nodeStack.add(MibNode.forOid(currentOid));
            MibNode mibnode = (MibNode)nodeStack.get(nodeStack.size() - 1);
            mibnode.setObjectAndModule(objectName, moduleName);
            String name = attributes.getValue(attributes.getIndex(strings[22]));
            if(name != null)
                mibnode.setName(name);
            String type = attributes.getValue(attributes.getIndex(strings[20]));
label0:
            {
                // Each known type string maps to a fixed code from 0 to 9; an unknown string gives
                // 255 and a missing attribute leaves the type unchanged.
                if(type != null)
                {
                    if(type.equals(strings[47]))
                    {
                        mibnode.setType(0);
                        if(AbstractMibAccess.controlFlag == 0)
                            break label0;
                    }
                    if(type.equals(strings[32]))
                    {
                        mibnode.setType(1);
                        if(AbstractMibAccess.controlFlag == 0)
                            break label0;
                    }
                    if(type.equals(strings[21]))
                    {
                        mibnode.setType(2);
                        if(AbstractMibAccess.controlFlag == 0)
                            break label0;
                    }
                    if(type.equals(strings[40]))
                    {
                        mibnode.setType(3);
                        if(AbstractMibAccess.controlFlag == 0)
                            break label0;
                    }
                    if(type.equals(strings[42]))
                    {
                        mibnode.setType(8);
                        if(AbstractMibAccess.controlFlag == 0)
                            break label0;
                    }
                    if(type.equals(strings[29]))
                    {
                        mibnode.setType(9);
                        if(AbstractMibAccess.controlFlag == 0)
                            break label0;
                    }
                    if(type.equals(strings[6]))
                    {
                        mibnode.setType(6);
                        if(AbstractMibAccess.controlFlag == 0)
                            break label0;
                    }
                    if(type.equals(strings[7]))
                    {
                        mibnode.setType(7);
                        if(AbstractMibAccess.controlFlag == 0)
                            break label0;
                    }
                    if(type.equals(strings[14]))
                    {
                        mibnode.setType(4);
                        if(AbstractMibAccess.controlFlag == 0)
                            break label0;
                    }
                    if(type.equals(strings[33]))
                    {
                        mibnode.setType(5);
                        if(AbstractMibAccess.controlFlag != 0)
                            mibnode.setType(255);
                    }
                    else
                    {
                        mibnode.setType(255);
                    }
                }
            }
            String access = attributes.getValue(attributes.getIndex(strings[10]));
label1:
            {
                // The access strings set readable, writable or both; any other value, or none,
                // leaves both flags untouched.
                if(access != null)
                {
                    if(access.equals(strings[46]))
                    {
                        mibnode.setReadable(true);
                        if(AbstractMibAccess.controlFlag == 0)
                            break label1;
                    }
                    if(access.equals(strings[30]))
                    {
                        mibnode.setWritable(true);
                        if(AbstractMibAccess.controlFlag == 0)
                            break label1;
                    }
                    if(access.equals(strings[44]))
                    {
                        mibnode.setReadable(true);
                        mibnode.setWritable(true);
                    }
                }
            }
            String units = attributes.getValue(attributes.getIndex(strings[3]));
            if(units != null)
                mibnode.setUnits(units);
            String status = attributes.getValue(attributes.getIndex(strings[35]));
label2:
            {
                // Known status strings map to codes 1 to 5; an unknown or missing status is left
                // unchanged.
                if(status != null)
                {
                    if(status.equals(strings[38]))
                    {
                        mibnode.setStatus(2);
                        if(AbstractMibAccess.controlFlag == 0)
                            break label2;
                    }
                    if(status.equals(strings[43]))
                    {
                        mibnode.setStatus(1);
                        if(AbstractMibAccess.controlFlag == 0)
                            break label2;
                    }
                    if(status.equals(strings[25]))
                    {
                        mibnode.setStatus(5);
                        if(AbstractMibAccess.controlFlag == 0)
                            break label2;
                    }
                    if(status.equals(strings[8]))
                    {
                        mibnode.setStatus(4);
                        if(AbstractMibAccess.controlFlag == 0)
                            break label2;
                    }
                    if(status.equals(strings[16]))
                        mibnode.setStatus(3);
                }
            }
            if(AbstractMibAccess.controlFlag == 0)
                return;
        }
        // Starting strings[11] opens text collection; characters appends to textBuffer until the
        // strings[2] end stores it.
        if(qName.equals(strings[11]))
        {
            textBuffer = "";
            if(AbstractMibAccess.controlFlag == 0)
                return;
        }
        if(qName.equals(strings[45]))
        {
            // This and the following child elements act on the node on top of nodeStack; outside
            // any node the stack is empty and get(-1) throws IndexOutOfBoundsException.
            MibNode mibnode = (MibNode)nodeStack.get(nodeStack.size() - 1);
            String valueText = attributes.getValue(attributes.getIndex(strings[31]));
            // Integer.MIN_VALUE marks a missing value attribute.
            int value = Integer.MIN_VALUE;
            if(valueText != null)
                value = Integer.parseInt(valueText);
            mibnode.addConstraint(new IntMibConstraint(value));
            if(AbstractMibAccess.controlFlag == 0)
                return;
        }
        if(qName.equals(strings[12]))
        {
            MibNode mibnode = (MibNode)nodeStack.get(nodeStack.size() - 1);
            String minText = attributes.getValue(attributes.getIndex(strings[23]));
            // A missing bound defaults to the int extreme, so the range is open on that side:
            // giving only a max of 10 yields the range MIN_VALUE to 10.
            int min = Integer.MIN_VALUE;
            if(minText != null)
                min = Integer.parseInt(minText);
            String maxText = attributes.getValue(attributes.getIndex(strings[36]));
            int max = Integer.MAX_VALUE;
            if(maxText != null)
                max = Integer.parseInt(maxText);
            mibnode.addConstraint(new IntRangeMibConstraint(min, max));
            if(AbstractMibAccess.controlFlag == 0)
                return;
        }
        if(qName.equals(strings[27]))
        {
            MibNode mibnode = (MibNode)nodeStack.get(nodeStack.size() - 1);
            String minText = attributes.getValue(attributes.getIndex(strings[4]));
            int min = Integer.MIN_VALUE;
            if(minText != null)
                min = Integer.parseInt(minText);
            String maxText = attributes.getValue(attributes.getIndex(strings[18]));
            int max = Integer.MAX_VALUE;
            if(maxText != null)
                max = Integer.parseInt(maxText);
label3:
            {
                // The constraint kind follows the type set on the node's own start element: codes
                // 6 and 7 get a string length constraint, all others a byte array length
                // constraint.
                if(mibnode.getType() == 6 || mibnode.getType() == 7)
                {
                    mibnode.addConstraint(new StringLengthMibConstraint(min, max));
                    if(AbstractMibAccess.controlFlag == 0)
                        break label3;
                }
                mibnode.addConstraint(new ByteArrayLengthMibConstraint(min, max));
            }
            if(AbstractMibAccess.controlFlag == 0)
                return;
        }
        if(qName.equals(strings[17]))
        {
            MibNode mibnode = (MibNode)nodeStack.get(nodeStack.size() - 1);
            String indexText = attributes.getValue(attributes.getIndex(strings[26]));
            // The index attribute is parsed like an OID, split on strings[13], and attached as the
            // MibNode that MibNode.forOid returns for it.
            String parts[] = indexText.split(strings[13]);
            int indexValue[] = new int[parts.length];
            int i = 0;
            do
            {
                if(i >= parts.length)
                    break;
                indexValue[i] = Integer.parseInt(parts[i]);
                i++;
                if(AbstractMibAccess.controlFlag != 0)
                    break;
            } while(true);
            AsnObjectIdentifier asnobjectidentifier = new AsnObjectIdentifier(indexValue);
            mibnode.addIndex(MibNode.forOid(asnobjectidentifier));
            if(AbstractMibAccess.controlFlag == 0)
                return;
        }
        // Named values are stored as the raw name and value strings, without parsing.
        if(qName.equals(strings[9]))
        {
            MibNode mibnode = (MibNode)nodeStack.get(nodeStack.size() - 1);
            String name = attributes.getValue(attributes.getIndex(strings[37]));
            String value = attributes.getValue(attributes.getIndex(strings[19]));
            mibnode.addNamedValue(name, value);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
    {
        // Closing a node pops it and drops the last arc of currentOid, returning to the parent's
        // OID for the next sibling.
        if(qName.equals(strings[1]))
        {
            nodeStack.remove(nodeStack.size() - 1);
            int oidValue[] = currentOid.getOidValue();
            int parentOid[] = new int[oidValue.length - 1];
            System.arraycopy(oidValue, 0, parentOid, 0, parentOid.length);
            currentOid = new AsnObjectIdentifier(parentOid);
            if(AbstractMibAccess.controlFlag == 0)
                return;
        }
        if(qName.equals(strings[2]))
        {
            ((MibNode)nodeStack.get(nodeStack.size() - 1)).setDescription(textBuffer);
            textBuffer = null;
        }
    }

    @Override
    public void characters(char ch[], int start, int length)
    {
        // SAX can split one text run over several characters calls, so chunks are concatenated;
        // text arriving while textBuffer is null is ignored.
        if(textBuffer != null)
            textBuffer += new String(ch, start, length);
    }

    /**
     * Gives other classes in the package access to the decoded strings table by index.
     */
    static String stringAt(int i) { return strings[i]; }

    private static char[] toXorChars(String s)
    {
        // A single char gets an extra XOR with 0x2f before decodeString; longer inputs pass
        // through unchanged.
        char ac[] = s.toCharArray();
        if(ac.length == 1)
            ac[0] ^= 0x2f;
        return ac;
    }

    private static String decodeString(char ac[])
    {
        // XORs each char in place with a key repeating every five positions and interns the
        // result.
        for(int i = 0; i < (ac = ac).length; i++)
            ac[i] ^= i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? '/' : '\021' : '^' : '\035' : '\032';

        return (new String(ac)).intern();
    }

}
