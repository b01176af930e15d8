/*
 * Keeps values in insertion order under normalized String keys, and treats keys for which
 * isWildcardKey is true as naming a group of entries. Plain keys pass through formatKey before
 * reaching LinkedHashMap, so keys that differ only in empty parts share one entry. Wildcard get
 * and remove scan all entries, use matchKey to keep those whose keys extend the pattern, and
 * return a new MibMap of the leftover suffixes. Wildcard put works the other way, prefixing each
 * key of a given map. Keys must be Strings or the casts throw ClassCastException.
 */
package com.valtarex.protocols.snmp;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MibMap extends LinkedHashMap
{
    private static final String strings[] = {
        decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars(""))
    };

    public MibMap()
    {
    }

    @Override
    public Object get(Object obj)
    {
        String key = (String)obj;
        if(!isWildcardKey(key))
            return super.get(formatKey(key, 0));
        // Each stored key is compared part by part with the pattern; the result holds only entries
        // whose keys go past it, keyed by the formatted remainder.
        String patternParts[] = key.split(strings[2]);
        MibMap mibmap = new MibMap();
        Map.Entry entry;
        String rest;
        // The scan moves on to the next entry only while AbstractMibAccess.controlFlag is 0.
        for(Iterator iterator = entrySet().iterator(); iterator.hasNext();)
        {
            entry = (Map.Entry)iterator.next();
            rest = matchKey((String)entry.getKey(), patternParts);
            if(rest != null)
                mibmap.put(rest, entry.getValue());
            if(AbstractMibAccess.controlFlag == 0)
                continue;
            break;
        }

        return mibmap;
    }

    @Override
    public Object remove(Object obj)
    {
        String key = (String)obj;
        if(!isWildcardKey(key))
            return super.remove(formatKey(key, 0));
        String patternParts[] = key.split(strings[7]);
        MibMap mibmap = new MibMap();
        Iterator iterator = entrySet().iterator();
        Map.Entry entry;
        String rest;
        do
        {
            if(!iterator.hasNext())
                break;
            entry = (Map.Entry)iterator.next();
            rest = matchKey((String)entry.getKey(), patternParts);
            if(rest != null)
            {
                mibmap.put(rest, entry.getValue());
                // Removing through the iterator keeps the scan valid; removing through the map
                // here would make the next call to next throw ConcurrentModificationException.
                iterator.remove();
            }
            if(AbstractMibAccess.controlFlag != 0)
                break;
        } while(true);
        return mibmap;
    }

    @Override
    public Object put(Object obj, Object value)
    {
        String key = (String)obj;
        if(!isWildcardKey(key))
            return super.put(formatKey(key, 0), value);
        key.split(strings[1]);
        MibMap mibmap = new MibMap();
        String fullKey;
        // A wildcard put needs a Map value; each of its entries is stored under the wildcard key
        // followed by the entry's key, and the result maps each full key to what that nested put
        // returned.
        for(Iterator iterator = ((Map)value).entrySet().iterator(); iterator.hasNext();)
        {
            Map.Entry entry = (Map.Entry)iterator.next();
            fullKey = formatKey(key + (String)entry.getKey(), 0);
            mibmap.put(fullKey, put(fullKey, entry.getValue()));
            if(AbstractMibAccess.controlFlag == 0)
                continue;
            break;
        }

        return mibmap;
    }

    // Returns the formatted rest of the key after the pattern parts, or null if the key does not match
    private String matchKey(String key, String patternParts[])
    {
        String keyParts[];
        int i = 0;
        int j = 0;
        // i walks the pattern parts and j the key parts; empty parts are skipped on both sides,
        // non-empty ones must be equal in order, and the first mismatch returns null.
        keyParts = key.split(strings[6]);
        do
        {
label0:
            {
                if(j >= keyParts.length || i >= patternParts.length)
                    break;
                if(keyParts[j].length() != 0)
                    break label0;
                j++;
                if(AbstractMibAccess.controlFlag == 0)
                    continue;
            }
            if(patternParts[i].length() == 0)
            {
                i++;
                if(AbstractMibAccess.controlFlag == 0)
                    continue;
            }
            if(keyParts[j].equals(patternParts[i]))
            {
                j++;
                i++;
                if(AbstractMibAccess.controlFlag == 0)
                    continue;
            }
            return null;
        } while(true);
        // Key parts a,b,c against pattern a,b end with i=2 and j=2 and give formatKey(key, 2); key
        // parts a,b leave no remainder and give null, so an exact match is never returned.
        if(j != keyParts.length && i == patternParts.length)
            return formatKey(key, j);
        else
            return null;
    }

    private boolean isWildcardKey(String key)
    {
        return key.endsWith(strings[0]);
    }

    // Joins the key parts from index i on; trailing parts matching strings[5] are put in brackets
    private String formatKey(String key, int i)
    {
        String parts[];
        StringBuffer stringbuffer;
        int j;
        parts = key.split(strings[4]);
        stringbuffer = new StringBuffer();
        j = parts.length;
        do
        {
            // j ends at the first index of the trailing run of parts matching the regular
            // expression strings[5], never below i.
            if(j <= i || !parts[j - 1].matches(strings[5]))
                break;
            j--;
            if(AbstractMibAccess.controlFlag == 0)
                continue;
            break;
        } while(true);
        int k = i;
        // Kept parts are joined with '.', except that the part at j opens with '[' instead: for
        // parts p0,p1,p2,p3 where only p2 and p3 match, this builds p0.p1[p2.p3 and the bracket is
        // closed below.
        do
        {
            if(k >= parts.length)
                break;
            if(parts[k].length() != 0 || AbstractMibAccess.controlFlag != 0)
            {
label0:
                {
                    if(j == k)
                    {
                        stringbuffer.append('[');
                        if(AbstractMibAccess.controlFlag == 0)
                            break label0;
                    }
                    if(k > i && stringbuffer.length() > 0)
                        stringbuffer.append('.');
                }
                stringbuffer.append(parts[k]);
            }
            k++;
        } while(AbstractMibAccess.controlFlag == 0);
        if(j < parts.length)
        {
            stringbuffer.append(']');
            if(AbstractMibAccess.controlFlag == 0)
                return stringbuffer.toString();
        }
        // With no trailing run j equals parts.length, so no bracket was opened and strings[3] is
        // appended instead.
        if(j == parts.length)
            stringbuffer.append(strings[3]);
        return stringbuffer.toString();
    }

    private static char[] toXorChars(String s)
    {
        char ac[] = s.toCharArray();
        if(ac.length == 1)
            ac[0] ^= 0x34;
        return ac;
    }

    /**
     * XORs each char in place with a key repeating every five positions, then interns the result.
     */
    private static String decodeString(char ac[])
    {
        for(int i = 0; i < (ac = ac).length; i++)
            ac[i] ^= i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? '4' : 'G' : 'n' : 'W' : '\016';

        return (new String(ac)).intern();
    }
}
