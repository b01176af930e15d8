/*
 * Holds one process-wide keyed pool of ASMP sessions built by an AsmpSessionFactory. Its limits
 * come from system properties that are read once, when the class loads. The private constructor
 * wires the factory and those limits into the inherited GenericKeyedObjectPool, and getInstance
 * hands out the single instance created during static initialisation. borrowObject wraps the
 * inherited borrow: when the pool yields a String rather than a session, it builds the session
 * through the shared factory. Observers register on that same factory through static methods.
 */
package com.valtarex.protocols.asmp;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Observer;

import org.apache.commons.pool.impl.GenericKeyedObjectPool;

public class AnonymousAsmpConnectionPool
    extends GenericKeyedObjectPool
{

    /**
     * Each limit is parsed from a system property, using the default shown when the property is
     * absent; a non-numeric value makes parseInt or parseLong throw, which fails class
     * initialisation.
     */
    private static final int maxActive = Integer.parseInt(System.getProperties().getProperty(xorDecode(toXorChars("")), Integer.toString(4)));

    private static final int maxIdle = Integer.parseInt(System.getProperties().getProperty(xorDecode(toXorChars("")), Integer.toString(1)));

    /**
     * A default of -1 leaves the total across all keys unbounded in GenericKeyedObjectPool, while
     * maxActive still caps each key at 4 active objects.
     */
    private static final int maxTotal = Integer.parseInt(System.getProperties().getProperty(xorDecode(toXorChars("")), Integer.toString(-1)));

    /**
     * Milliseconds a borrower waits once its key is exhausted; with the block action set in the
     * constructor, a fifth concurrent borrow on one key waits 100 ms and then fails.
     */
    private static final long maxWait = Long.parseLong(System.getProperties().getProperty(xorDecode(toXorChars("")), Long.toString(100L)));

    private static final long timeBetweenEvictionRunsMillis = Long.parseLong(System.getProperties().getProperty(xorDecode(toXorChars("")), Long.toString(10000L)));

    private static final long minEvictableIdleTimeMillis = Long.parseLong(System.getProperties().getProperty(xorDecode(toXorChars("")), Long.toString(600000L)));

    private static final int retries = Integer.parseInt(System.getProperties().getProperty(xorDecode(toXorChars("")), Integer.toString(0)));

    private static final int retryDelay = Integer.parseInt(System.getProperties().getProperty(xorDecode(toXorChars("")), Integer.toString(500)));

    private static AsmpSessionFactory factory = null;

    /**
     * Declared after factory and the limits because static initialisers run in textual order:
     * placed earlier, the constructor would read every limit as 0, and the later factory = null
     * would wipe the factory it set.
     */
    private static AnonymousAsmpConnectionPool instance = new AnonymousAsmpConnectionPool();

    private AnonymousAsmpConnectionPool()
    {
        // Kept in the static field as well, so borrowObject and the static observer methods reach
        // the same factory the pool uses.
        factory = new AsmpSessionFactory(null);
        setFactory(factory);
        setMaxActive(maxActive);
        setMaxIdle(maxIdle);
        setMaxTotal(maxTotal);
        setMaxWait(maxWait);

        setTestOnBorrow(true);
        setTestOnReturn(true);
        setTestWhileIdle(true);
        setTimeBetweenEvictionRunsMillis(timeBetweenEvictionRunsMillis);
        setMinEvictableIdleTimeMillis(minEvictableIdleTimeMillis);

        // When exhausted, borrowers block for up to maxWait before failing
        setWhenExhaustedAction(WHEN_EXHAUSTED_BLOCK);
    }

    /**
     * Will return the instance object of AnonymousAsmpConnectionPool
     * 
     * @return
     *         the only instance of this class
     */
    public static AnonymousAsmpConnectionPool getInstance()
    {
        return instance;
    }

    @Override
    public Object borrowObject(Object key)
        throws UnknownHostException, IOException, Exception
    {
        Object obj = super.borrowObject(key);

        // The pooled object may only be the address; in that case the
        // session is created here
        if (obj instanceof String) {
            try {
                obj = factory.createSession((String) obj);
            } catch (UnknownHostException e) {
                // Hands the borrow back under the same key with a null object, then rethrows the
                // original exception unchanged; UnknownHostException has to be caught before
                // IOException because it is a subclass of it.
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
        // Usable as soon as the class is loaded, because static initialisation has already run the
        // constructor that assigns factory.
        factory.addObserver(o);
    }

    public static void deleteObserver(Observer o)
    {
        factory.deleteObserver(o);
    }

    static int getRetries()
    {
        return retries;
    }

    static int getRetryDelay()
    {
        return retryDelay;

    }

    /**
     * Only a one-character input is altered here; longer strings pass to xorDecode unchanged.
     */
    private static char[] toXorChars(String xorEncodedString)
    {
        char[] chars = xorEncodedString.toCharArray();
        if (chars.length == 1)
            chars[0] = (char) (chars[0] ^ 30);
        return chars;
    }

    /**
     * XORs each character in place with one of five keys picked by its index modulo 5, then
     * interns the resulting string.
     */
    private static String xorDecode(char[] chars)
    {
        for (int i = 0, length = chars.length; i < length; i++)
            switch (i % 5)
            {
            case 0:
                chars[i] = (char) (chars[i] ^ 36);
                break;
            case 1:
                chars[i] = (char) (chars[i] ^ 102);
                break;
            case 2:
                chars[i] = (char) (chars[i] ^ 119);
                break;
            case 3:
                chars[i] = (char) (chars[i] ^ 70);
                break;
            default:
                chars[i] = (char) (chars[i] ^ 30);
                break;
            }
        return new String(chars).intern();
    }

}
