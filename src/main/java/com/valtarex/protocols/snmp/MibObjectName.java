package com.valtarex.protocols.snmp;

class MibObjectName implements Comparable {
	private static final String strings[] = {
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars(""))
	};
   
	private String mibName;
	private boolean instanceSuffix;
	private MibNode node;
	private AsnObjectIdentifier oid;

	private MibObjectName(MibNode startFrom, String mibName) throws ExceptionUnknownMibName {
		parseName(startFrom, startFrom.getOid(), mibName);
	}
	private MibObjectName(AsnObjectIdentifier oid, String mibName) throws ExceptionUnknownMibName {
		parseName(null, oid, mibName);
	}
	// orders names by their OID values
	public int compareTo(Object obj) {
		int[] myOidValue = oid.getOidValue();
		int[] hisOidValue = ((MibObjectName) obj).getOid().getOidValue();
		for (int i=0; i<myOidValue.length && i<hisOidValue.length; i++)
		{
			int c = myOidValue[i] - hisOidValue[i];
			if (c != 0) return c;
		}
		return (myOidValue.length - hisOidValue.length);
	}
	// names are equal when their OID values are equal
	public boolean equals(Object obj) {
		return compareTo(obj) == 0;
	}
	private void parseName(MibNode nameIsRelativeTo, AsnObjectIdentifier relativeToOid, String mibName)
		throws ExceptionUnknownMibName
	{
		this.mibName = mibName;
		String name = mibName.trim();
		instanceSuffix = name.endsWith(strings[2]);
		String workingName = name;
		if (nameIsRelativeTo != null) {
			int posBracket = name.indexOf('[');
			if (posBracket != -1)
				name = name.substring(0, posBracket);
			node = nameIsRelativeTo.findDescendent(name);
		}
		// if there's no bracket, append a default suffix
		if (this.mibName.indexOf('[') == -1)
			workingName += strings[0];
		String[] nameParts = workingName.split(strings[1]);
		MibNode workingNode = nameIsRelativeTo;
		int[] workingOid = null;
		int n = 0;
		for (int i=0; i<nameParts.length; i++) {
			// Skip parts with zero length
			if (nameParts[i].length() == 0)
				continue;
			// If part names a descendant of the working node, descend to it
			// otherwise parse it as an integer and append it to working OID
			MibNode curNode = null;
			if (workingNode != null)
				curNode = workingNode.findDescendent(nameParts[i]);
			if (curNode == null) {
				// Copy working node's oid to array if not already done
				if (workingOid == null) {
					// ensure parent's oid is not null; with no node, start from the OID the name is relative to
					int[] parentOidValue = (workingNode != null ? workingNode.getOid() : relativeToOid).getOidValue();
					if (parentOidValue == null)
						parentOidValue = new int[0];
					workingOid = new int[parentOidValue.length + nameParts.length - i];
					System.arraycopy(parentOidValue, 0, workingOid, 0, parentOidValue.length);
					n = parentOidValue.length;
				}
				try {
					workingOid[n++] = Integer.parseInt(nameParts[i]);
				}
				catch (NumberFormatException e) {
					String identifiedBy = "";
					if (workingNode != null) {
						if (workingNode != MibNode.getRoot())
							identifiedBy = workingNode.getFullName() + "";
					}
					else if (relativeToOid != null)
						identifiedBy = relativeToOid.getStringValue() + "";
					throw new ExceptionUnknownMibName(identifiedBy + name);
				}
			}
			workingNode = curNode;
		}
		// If the last part named a node, take its oid value
		if (workingNode != null) {
			oid = workingNode.getOid();
			return;
		}
		// Otherwise set oid value from list
		// Truncate if extra values were allocated
		if (n != workingOid.length) {
			int[] tempOid = new int[n];
			System.arraycopy(workingOid, 0, tempOid, 0, n);
			workingOid = tempOid;
		}
		oid = new AsnObjectIdentifier(workingOid);
	}
	private String formatName(AsnObjectIdentifier myLocationOnTree) {
		// see whether oid is a prefix of myLocationOnTree
		int[] mySubOid, theirSubOid;
		mySubOid = oid.getOidValue();
		theirSubOid = myLocationOnTree.getOidValue();
		if (theirSubOid.length < mySubOid.length) return null;
		for (int i=0; i<mySubOid.length; i++)
			if (mySubOid[i] != theirSubOid[i]) return null;
		// identical oids need no suffix
		if (mySubOid.length == theirSubOid.length) return "";
		StringBuffer result = new StringBuffer();
		MibNode curNode = getNode();
		boolean numberstogo = false;
		if (curNode == null) { numberstogo = true; result.append('['); }
		for (int i=mySubOid.length; i<theirSubOid.length; i++) {
			MibNode nextNode = null;
			int nextNumber = theirSubOid[i];
			if (curNode != null) {
				nextNode = curNode.getChild(nextNumber);
				if (nextNode == null) {
					numberstogo = true;
					// eat the period after the name of curNode
					if (i != mySubOid.length) 
						result.setLength(result.length()-1);
					result.append('[');
				}
			}
			if (nextNode != null)
				result.append(nextNode.getName());
			else
				result.append(nextNumber + "");
			if (i < theirSubOid.length - 1)
				result.append('.');
			curNode = nextNode;
		}
		if (numberstogo)
			result.append(']');
		return result.toString();
	}
	private AsnObjectIdentifier getOid() { return oid; }
	private boolean isInstanceSuffix() { return instanceSuffix; }
	private MibNode getNode() { return node; }
	private String getName() { return mibName; }
	MibObjectName(MibNode startFrom, String mibName, SnmpConstructorTag tag) throws ExceptionUnknownMibName { this(startFrom, mibName); }
	MibObjectName(AsnObjectIdentifier oid, String mibName, SnmpConstructorTag tag) throws ExceptionUnknownMibName { this(oid, mibName); }
	static AsnObjectIdentifier oidOf(MibObjectName remote) { return remote.getOid(); }
	static MibNode nodeOf(MibObjectName remote) { return remote.getNode(); }
	static boolean instanceSuffixOf(MibObjectName remote) { return remote.isInstanceSuffix(); }
	static String nameOf(MibObjectName remote) { return remote.getName(); }
	static String formatNameFor(MibObjectName remote, AsnObjectIdentifier myLocationOnTree) { return remote.formatName(myLocationOnTree); }
                    
private static char[] toXorChars(String s) {
char[] c = s.toCharArray();
if (c.length==1) c[0]^=0x72;
return c;
}
    
private static String decodeString(char[] c) {
for(int i=0,l=c.length;i<l;i++) {
switch (i%5) {
case 0: c[i]^=0x7c;
break;
case 1: c[i]^=0x48;
break;
case 2: c[i]^=0x6f;
break;
case 3: c[i]^=0x7c;
break;
default: c[i]^=0x72;
break;
}
}
return new String(c).intern();
}
                
}
