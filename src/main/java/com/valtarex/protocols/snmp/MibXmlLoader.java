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
    private String objectName;
    private String moduleName;
    private AsnObjectIdentifier currentOid;
    private ArrayList nodeStack;
    private String textBuffer;
    private static final String strings[] = {
        decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars(""))
        , decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars(""))
        , decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars(""))
        , decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars(""))
        , decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars(""))
    };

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
        if(file.isDirectory())
        {
            File afile[] = file.listFiles();
            int i = 0;
            do
            {
                if(i >= afile.length)
                    break;
                if(afile[i].getName().endsWith(strings[0]))
                    loadMib(((InputStream) (new FileInputStream(afile[i]))));
                i++;
            } while(AbstractMibAccess.controlFlag == 0);
            if(AbstractMibAccess.controlFlag == 0)
                return;
        }
        loadMib(((InputStream) (new FileInputStream(file))));
    }

    public static void loadMib(InputStream inputstream)
        throws IOException
    {
        try
        {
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
            throw new IOException(parserconfigurationexception.toString());
        }
        catch(SAXException saxexception)
        {
            saxexception.printStackTrace();
            throw new IOException(saxexception.toString());
        }
        finally
        {
            inputstream.close();
        }
    }

    @Override
    public void startElement(String s, String s1, String s2, Attributes attributes)
    {
        if(s2.equals(strings[24]))
        {
            objectName = attributes.getValue(attributes.getIndex(strings[41]));
            String s4 = attributes.getValue(attributes.getIndex(strings[28]));
            moduleName = attributes.getValue(attributes.getIndex(strings[34]));
            String as[] = s4.split(strings[15]);
            int ai[] = new int[as.length];
            int i = 0;
            do
            {
                if(i >= as.length)
                    break;
                ai[i] = Integer.parseInt(as[i]);
                i++;
                if(AbstractMibAccess.controlFlag != 0)
                    break;
            } while(true);
            currentOid = new AsnObjectIdentifier(ai);
            if(AbstractMibAccess.controlFlag == 0)
                return;
        }
        if(s2.equals(strings[39]))
        {
            int j = Integer.parseInt(attributes.getValue(attributes.getIndex(strings[5])));
            int ai1[] = currentOid.getOidValue();
            int ai4[] = new int[ai1.length + 1];
            System.arraycopy(ai1, 0, ai4, 0, ai1.length);
            ai4[ai4.length - 1] = j;
            currentOid = new AsnObjectIdentifier(ai4);
            nodeStack.add(MibNode.forOid(currentOid));
            MibNode mibnode = (MibNode)nodeStack.get(nodeStack.size() - 1);
            mibnode.setObjectAndModule(objectName, moduleName);
            String s5 = attributes.getValue(attributes.getIndex(strings[22]));
            if(s5 != null)
                mibnode.setName(s5);
            String s6 = attributes.getValue(attributes.getIndex(strings[20]));
label0:
            {
                if(s6 != null)
                {
                    if(s6.equals(strings[47]))
                    {
                        mibnode.setType(0);
                        if(AbstractMibAccess.controlFlag == 0)
                            break label0;
                    }
                    if(s6.equals(strings[32]))
                    {
                        mibnode.setType(1);
                        if(AbstractMibAccess.controlFlag == 0)
                            break label0;
                    }
                    if(s6.equals(strings[21]))
                    {
                        mibnode.setType(2);
                        if(AbstractMibAccess.controlFlag == 0)
                            break label0;
                    }
                    if(s6.equals(strings[40]))
                    {
                        mibnode.setType(3);
                        if(AbstractMibAccess.controlFlag == 0)
                            break label0;
                    }
                    if(s6.equals(strings[42]))
                    {
                        mibnode.setType(8);
                        if(AbstractMibAccess.controlFlag == 0)
                            break label0;
                    }
                    if(s6.equals(strings[29]))
                    {
                        mibnode.setType(9);
                        if(AbstractMibAccess.controlFlag == 0)
                            break label0;
                    }
                    if(s6.equals(strings[6]))
                    {
                        mibnode.setType(6);
                        if(AbstractMibAccess.controlFlag == 0)
                            break label0;
                    }
                    if(s6.equals(strings[7]))
                    {
                        mibnode.setType(7);
                        if(AbstractMibAccess.controlFlag == 0)
                            break label0;
                    }
                    if(s6.equals(strings[14]))
                    {
                        mibnode.setType(4);
                        if(AbstractMibAccess.controlFlag == 0)
                            break label0;
                    }
                    if(s6.equals(strings[33]))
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
            String s7 = attributes.getValue(attributes.getIndex(strings[10]));
label1:
            {
                if(s7 != null)
                {
                    if(s7.equals(strings[46]))
                    {
                        mibnode.setReadable(true);
                        if(AbstractMibAccess.controlFlag == 0)
                            break label1;
                    }
                    if(s7.equals(strings[30]))
                    {
                        mibnode.setWritable(true);
                        if(AbstractMibAccess.controlFlag == 0)
                            break label1;
                    }
                    if(s7.equals(strings[44]))
                    {
                        mibnode.setReadable(true);
                        mibnode.setWritable(true);
                    }
                }
            }
            String s8 = attributes.getValue(attributes.getIndex(strings[3]));
            if(s8 != null)
                mibnode.setUnits(s8);
            String s9 = attributes.getValue(attributes.getIndex(strings[35]));
label2:
            {
                if(s9 != null)
                {
                    if(s9.equals(strings[38]))
                    {
                        mibnode.setStatus(2);
                        if(AbstractMibAccess.controlFlag == 0)
                            break label2;
                    }
                    if(s9.equals(strings[43]))
                    {
                        mibnode.setStatus(1);
                        if(AbstractMibAccess.controlFlag == 0)
                            break label2;
                    }
                    if(s9.equals(strings[25]))
                    {
                        mibnode.setStatus(5);
                        if(AbstractMibAccess.controlFlag == 0)
                            break label2;
                    }
                    if(s9.equals(strings[8]))
                    {
                        mibnode.setStatus(4);
                        if(AbstractMibAccess.controlFlag == 0)
                            break label2;
                    }
                    if(s9.equals(strings[16]))
                        mibnode.setStatus(3);
                }
            }
            if(AbstractMibAccess.controlFlag == 0)
                return;
        }
        if(s2.equals(strings[11]))
        {
            textBuffer = "";
            if(AbstractMibAccess.controlFlag == 0)
                return;
        }
        if(s2.equals(strings[45]))
        {
            MibNode mibnode1 = (MibNode)nodeStack.get(nodeStack.size() - 1);
            String s10 = attributes.getValue(attributes.getIndex(strings[31]));
            int k = 0x80000000;
            if(s10 != null)
                k = Integer.parseInt(s10);
            mibnode1.addConstraint(new IntMibConstraint(k));
            if(AbstractMibAccess.controlFlag == 0)
                return;
        }
        if(s2.equals(strings[12]))
        {
            MibNode mibnode2 = (MibNode)nodeStack.get(nodeStack.size() - 1);
            String s11 = attributes.getValue(attributes.getIndex(strings[23]));
            int l = 0x80000000;
            if(s11 != null)
                l = Integer.parseInt(s11);
            String s12 = attributes.getValue(attributes.getIndex(strings[36]));
            int i1 = 0x7fffffff;
            if(s12 != null)
                i1 = Integer.parseInt(s12);
            mibnode2.addConstraint(new IntRangeMibConstraint(l, i1));
            if(AbstractMibAccess.controlFlag == 0)
                return;
        }
        if(s2.equals(strings[27]))
        {
            MibNode mibnode3 = (MibNode)nodeStack.get(nodeStack.size() - 1);
            String s13 = attributes.getValue(attributes.getIndex(strings[4]));
            int j1 = 0x80000000;
            if(s13 != null)
                j1 = Integer.parseInt(s13);
            String s14 = attributes.getValue(attributes.getIndex(strings[18]));
            int k1 = 0x7fffffff;
            if(s14 != null)
                k1 = Integer.parseInt(s14);
label3:
            {
                if(mibnode3.getType() == 6 || mibnode3.getType() == 7)
                {
                    mibnode3.addConstraint(new StringLengthMibConstraint(j1, k1));
                    if(AbstractMibAccess.controlFlag == 0)
                        break label3;
                }
                mibnode3.addConstraint(new ByteArrayLengthMibConstraint(j1, k1));
            }
            if(AbstractMibAccess.controlFlag == 0)
                return;
        }
        if(s2.equals(strings[17]))
        {
            MibNode mibnode4 = (MibNode)nodeStack.get(nodeStack.size() - 1);
            String s15 = attributes.getValue(attributes.getIndex(strings[26]));
            String as1[] = s15.split(strings[13]);
            int ai2[] = new int[as1.length];
            int l1 = 0;
            do
            {
                if(l1 >= as1.length)
                    break;
                ai2[l1] = Integer.parseInt(as1[l1]);
                l1++;
                if(AbstractMibAccess.controlFlag != 0)
                    break;
            } while(true);
            AsnObjectIdentifier asnobjectidentifier = new AsnObjectIdentifier(ai2);
            mibnode4.addIndex(MibNode.forOid(asnobjectidentifier));
            if(AbstractMibAccess.controlFlag == 0)
                return;
        }
        if(s2.equals(strings[9]))
        {
            MibNode mibnode5 = (MibNode)nodeStack.get(nodeStack.size() - 1);
            String s16 = attributes.getValue(attributes.getIndex(strings[37]));
            String s17 = attributes.getValue(attributes.getIndex(strings[19]));
            mibnode5.addNamedValue(s16, ((Object) (s17)));
        }
    }

    @Override
    public void endElement(String s, String s1, String s2)
    {
        if(s2.equals(strings[1]))
        {
            nodeStack.remove(nodeStack.size() - 1);
            int ai[] = currentOid.getOidValue();
            int ai1[] = new int[ai.length - 1];
            System.arraycopy(ai, 0, ai1, 0, ai1.length);
            currentOid = new AsnObjectIdentifier(ai1);
            if(AbstractMibAccess.controlFlag == 0)
                return;
        }
        if(s2.equals(strings[2]))
        {
            ((MibNode)nodeStack.get(nodeStack.size() - 1)).setDescription(textBuffer);
            textBuffer = null;
        }
    }

    @Override
    public void characters(char ac[], int i, int j)
    {
        if(textBuffer != null)
            textBuffer += new String(ac, i, j);
    }

    static String stringAt(int i) { return strings[i]; }

    private static char[] toXorChars(String s)
    {
        char ac[] = s.toCharArray();
        if(ac.length == 1)
            ac[0] ^= 0x2f;
        return ac;
    }

    private static String decodeString(char ac[])
    {
        for(int i = 0; i < (ac = ac).length; i++)
            ac[i] ^= i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? '/' : '\021' : '^' : '\035' : '\032';

        return (new String(ac)).intern();
    }

}
