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
        String s;
        s = (String)obj;
        if(!isWildcardKey(s))
            return super.get(formatKey(s, 0));
        String as[] = s.split(strings[2]);
        MibMap mibmap = new MibMap();
        Map.Entry entry;
        String s1;
        for(Iterator iterator = entrySet().iterator(); iterator.hasNext();)
        {
            entry = (Map.Entry)iterator.next();
            s1 = matchKey((String)entry.getKey(), as);
            if(s1 != null)
                mibmap.put(s1, entry.getValue());
            if(AbstractMibAccess.controlFlag == 0)
                continue;
            break;
        }

        return ((Object) (mibmap));
    }

    @Override
    public Object remove(Object obj)
    {
        String s;
        s = (String)obj;
        if(!isWildcardKey(s))
            return super.remove(formatKey(s, 0));
        String as[] = s.split(strings[7]);
        MibMap mibmap = new MibMap();
        Iterator iterator = entrySet().iterator();
        Map.Entry entry;
        String s1;
        do
        {
            if(!iterator.hasNext())
                break;
            entry = (Map.Entry)iterator.next();
            s1 = matchKey((String)entry.getKey(), as);
            if(s1 != null)
            {
                mibmap.put(s1, entry.getValue());
                iterator.remove();
            }
            if(AbstractMibAccess.controlFlag != 0)
                break;
        } while(true);
        return ((Object) (mibmap));
    }

    @Override
    public Object put(Object obj, Object obj1)
    {
        String s1;
        s1 = (String)obj;
        if(!isWildcardKey(s1))
            return super.put(formatKey(s1, 0), obj1);
        s1.split(strings[1]);
        MibMap mibmap = new MibMap();
        String s2;
        for(Iterator iterator = ((Map)obj1).entrySet().iterator(); iterator.hasNext();)
        {
            Map.Entry entry = (Map.Entry)iterator.next();
            s2 = formatKey(s1 + (String)entry.getKey(), 0);
            mibmap.put(s2, put(s2, entry.getValue()));
            if(AbstractMibAccess.controlFlag == 0)
                continue;
            break;
        }

        return ((Object) (mibmap));
    }

    // Returns the formatted rest of the key after the pattern parts, or null if the key does not match
    private String matchKey(String s, String as[])
    {
        String s1;
        String as1[];
        int i = 0;
        int j = 0;
        s1 = s;
        as1 = s1.split(strings[6]);
        do
        {
label0:
            {
                if(j >= as1.length || i >= as.length)
                    break;
                if(as1[j].length() != 0)
                    break label0;
                j++;
                if(AbstractMibAccess.controlFlag == 0)
                    continue;
            }
            if(as[i].length() == 0)
            {
                i++;
                if(AbstractMibAccess.controlFlag == 0)
                    continue;
            }
            if(as1[j].equals(as[i]))
            {
                j++;
                i++;
                if(AbstractMibAccess.controlFlag == 0)
                    continue;
            }
            return null;
        } while(true);
        if(j != as1.length && i == as.length)
            return formatKey(s1, j);
        else
            return null;
    }

    private boolean isWildcardKey(String s)
    {
        return s.endsWith(strings[0]);
    }

    // Joins the key parts from index i on; trailing parts matching strings[5] are put in brackets
    private String formatKey(String s, int i)
    {
        String as1[];
        StringBuffer stringbuffer;
        int j;
        as1 = s.split(strings[4]);
        stringbuffer = new StringBuffer();
        j = as1.length;
        do
        {
            if(j <= i || !as1[j - 1].matches(strings[5]))
                break;
            j--;
            if(AbstractMibAccess.controlFlag == 0)
                continue;
            break;
        } while(true);
        int k = i;
        do
        {
            if(k >= as1.length)
                break;
            if(as1[k].length() != 0 || AbstractMibAccess.controlFlag != 0)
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
                stringbuffer.append(as1[k]);
            }
            k++;
        } while(AbstractMibAccess.controlFlag == 0);
        if(j < as1.length)
        {
            stringbuffer.append(']');
            if(AbstractMibAccess.controlFlag == 0)
                return stringbuffer.toString();
        }
        if(j == as1.length)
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

    private static String decodeString(char ac[])
    {
        for(int i = 0; i < (ac = ac).length; i++)
            ac[i] ^= i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? '4' : 'G' : 'n' : 'W' : '\016';

        return (new String(ac)).intern();
    }
}
