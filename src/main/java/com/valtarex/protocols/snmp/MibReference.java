/*
 * Pairs a MIB definition and its node array with a name and an OID prefix, and tells whether a
 * given name or OID belongs to it. OID tests are prefix matches on dot-terminated strings.
 */
package com.valtarex.protocols.snmp;

public class MibReference
{
    MibDefInterface definition;
    MibNode[] tree;
    String name;
    String oidPrefix;

    public MibReference()
    {
        definition = null;
        tree = null;
        name = "";
        oidPrefix = "";
    }

    public MibReference(MibDefInterface def, MibNode[] n, String nm, String oid)
    {
        definition = def;
        tree = n;
        name = nm;
        oidPrefix = oid;
        if(!oidPrefix.endsWith("."))
            oidPrefix += ".";
    }

    public boolean compareName(String nm)
    {
        // True when nm contains name anywhere, not only when the two are equal.
        if(nm.indexOf(name) >= 0)
            return true;
        else
            return false;
    }

    public boolean compareOid(String oid)
    {
        if(!oid.endsWith("."))
            oid = oid + ".";
        if(oid.startsWith(oidPrefix))
            return true;
        else
            return false;
    }

    public boolean compareOid(AsnObjectIdentifier oid)
    {
        String oidValue = oid.getStringValue();
        if(!oidValue.endsWith("."))
            oidValue = oidValue + ".";
        if(oidValue.startsWith(oidPrefix))
            return true;
        else
            return false;
    }

    public MibNode[] getTree()
    {
        return tree;
    }
}
