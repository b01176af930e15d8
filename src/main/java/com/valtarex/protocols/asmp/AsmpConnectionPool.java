/*
 * Keeps one process-wide keyed pool of ASMP sessions produced by an AsmpKeySessionFactory. Its
 * limits are read from system properties once at class load and logged through Trace. borrowObject
 * turns a pooled AsmpKey into a live session through the shared factory. Two static maps are
 * shared with package code: sessionsByKey pairs each ThreadAsmpSession with its AsmpKey, and
 * clearByAddress copies the pairs whose key matches an address into clearedSessions. Observers
 * attach to the shared factory.
 */
package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Trace;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observer;

import org.apache.commons.pool.impl.GenericKeyedObjectPool;

public class AsmpConnectionPool
    extends GenericKeyedObjectPool
{

    /**
     * Declared before instance so the array is already filled when the constructor indexes it;
     * placed after, the constructor would read a null array.
     */
    private static final String[] logStrings = {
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
        xorDecode(toXorChars(""))
        };

    /**
     * Each limit comes from a system property with the default shown; a malformed value throws
     * while parsing and fails class initialisation.
     */
    private static final int maxActive = Integer.parseInt(System.getProperties().getProperty(xorDecode(toXorChars("")), Integer.toString(4)));

    private static final int maxIdle = Integer.parseInt(System.getProperties().getProperty(xorDecode(toXorChars("")), Integer.toString(1)));

    /**
     * The total across all keys is capped at 50 by default, while each key may have 4 active
     * sessions.
     */
    private static final int maxTotal = Integer.parseInt(System.getProperties().getProperty(xorDecode(toXorChars("")), Integer.toString(50)));

    /**
     * With the block action, a borrower whose key is exhausted waits up to 5000 ms before the pool
     * gives up.
     */
    private static final long maxWait = Long.parseLong(System.getProperties().getProperty(xorDecode(toXorChars("")), Long.toString(5000L)));

    private static final long timeBetweenEvictionRunsMillis = Long.parseLong(System.getProperties().getProperty(xorDecode(toXorChars("")), Long.toString(5000L)));

    private static final long minEvictableIdleTimeMillis = Long.parseLong(System.getProperties().getProperty(xorDecode(toXorChars("")), Long.toString(60000L)));

    private static final int retries = Integer.parseInt(System.getProperties().getProperty(xorDecode(toXorChars("")), Integer.toString(0)));

    private static final int retryDelay = Integer.parseInt(System.getProperties().getProperty(xorDecode(toXorChars("")), Integer.toString(500)));

    private static AsmpKeySessionFactory factory = null;

    /**
     * Maps ThreadAsmpSession to AsmpKey, as the casts in clearByAddress expect; code that iterates
     * or changes it locks this map.
     */
    private static HashMap sessionsByKey = new HashMap();

    /**
     * A session that is recorded again just has its key overwritten.
     */
    private static HashMap clearedSessions = new HashMap();

    /**
     * Must stay after logStrings, the limits, factory and both maps, since the constructor runs
     * here during static initialisation and depends on all of them.
     */
    private static AsmpConnectionPool instance = new AsmpConnectionPool();

    private AsmpConnectionPool()
    {
        factory = new AsmpKeySessionFactory(null);
        setFactory(factory);
        setMaxActive(maxActive);
        setMaxIdle(maxIdle);
        setMaxTotal(maxTotal);
        setMaxWait(maxWait);
        // Logs each applied setting, passing two logStrings entries per call with the value
        // appended to the second.
        Trace.logInfo(logStrings[3],logStrings[6] + maxActive);
        Trace.logInfo(logStrings[4],logStrings[10] + maxIdle);
        Trace.logInfo(logStrings[5],logStrings[7] + maxTotal);
        Trace.logInfo(logStrings[0],logStrings[1] + maxWait);
        Trace.logInfo(logStrings[11],logStrings[9] + timeBetweenEvictionRunsMillis);
        Trace.logInfo(logStrings[8],logStrings[2] + minEvictableIdleTimeMillis);
        
        setTestOnBorrow(true);
        setTestOnReturn(true);
        setTestWhileIdle(true);
        setTimeBetweenEvictionRunsMillis(timeBetweenEvictionRunsMillis);
        setMinEvictableIdleTimeMillis(minEvictableIdleTimeMillis);

        // When exhausted, borrowers block for up to maxWait before failing
        setWhenExhaustedAction(WHEN_EXHAUSTED_BLOCK);
    }

    /**
     * Will return the instance object of AsmpConnectionPool
     * 
     * @return
     *         the only instance of this class
     */
    public static AsmpConnectionPool getInstance()
    {
        return instance;
    }

    @Override
    public Object borrowObject(Object key)
        throws UnknownHostException, IOException, Exception
    {
        Object obj = super.borrowObject(key);

        // The pooled object may only be the key; in that case the session
        // is created here
        if (obj instanceof AsmpKey) {
            try {
                // Rethrows after handing the borrow back under the same key; UnknownHostException
                // must precede IOException because it is a subclass.
                obj = factory.createSession((AsmpKey) obj);
            } catch (UnknownHostException e) {
                returnObject(key, null);
                throw e;
            } catch (IOException e) {
                returnObject(key, null);
                throw e;
            } catch (RuntimeException e) {
                returnObject(key, null);
                throw e;
            } catch (Error e) {
                returnObject(key, null);
                throw e;
            }

        }

        return obj;
    }

    
    public static void addObserver(Observer o)
    {
        factory.addObserver(o);
    }

    public static void deleteObserver(Observer o)
    {
        factory.deleteObserver(o);
    }

    
    /**
     * Only records matching entries in clearedSessions; nothing is removed from sessionsByKey or
     * closed here.
     */
    public static void clearByAddress(String address)
    {
        // Read once before the loop: with 0, every entry is scanned; any other value sets complete
        // after the first entry. For example, with three sessions and a flag of 1, only the first
        // in iteration order can be recorded.
        int controlFlag = ThreadAsmpSession.controlFlag;
        boolean complete = false;

        // Holding the map's lock keeps other code that locks it from changing it mid-iteration,
        // which would make the HashMap iterator throw.
        synchronized (sessionsByKey) {
            for (Iterator it = sessionsByKey.entrySet().iterator(); !complete && it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                ThreadAsmpSession session = (ThreadAsmpSession) entry.getKey();
                AsmpKey key = (AsmpKey) entry.getValue();
                try {
                    if (key.getAddress().equals(address)) {
                        clearedSessions.put(session, key);
                    }
                } catch (RuntimeException e) {
                    throw e;
                }
                complete = controlFlag != 0;
            }
        }// end sessionsByKey
    }
    
    /**
     * Package-level access to the retry settings parsed at class load, by default 0 retries and a
     * delay of 500; nothing in this class uses them.
     */
    static int getRetries()
    {
        return retries;
    }

    static int getRetryDelay()
    {
        return retryDelay;

    }

    /**
     * Returns the live map itself, so callers that iterate or change it should lock it as
     * clearByAddress does.
     */
    static HashMap getSessionsByKey()
    {
        return sessionsByKey;
    }

    static HashMap getClearedSessions()
    {
        return clearedSessions;
    }

    private static char[] toXorChars(String xorEncodedString)
    {
        char[] chars = xorEncodedString.toCharArray();
        if (chars.length == 1)
            chars[0] = (char) (chars[0] ^ 74);
        return chars;
    }

    /**
     * XORs each character in place with one of five keys chosen by its index modulo 5, then
     * interns the result.
     */
    private static String xorDecode(char[] chars)
    {
        for (int i = 0, length = chars.length; i < length; i++)
            switch (i % 5)
            {
            case 0:
                chars[i] = (char) (chars[i] ^ 53);
                break;
            case 1:
                chars[i] = (char) (chars[i] ^ 114);
                break;
            case 2:
                chars[i] = (char) (chars[i] ^ 26);
                break;
            case 3:
                chars[i] = (char) (chars[i] ^ 70);
                break;
            default:
                chars[i] = (char) (chars[i] ^ 74);
                break;
            }
        return new String(chars).intern();
    }

}
