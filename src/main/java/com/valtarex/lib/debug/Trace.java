/*
 * Sends tagged trace messages through the single java.util.logging logger named "com.valtarex".
 * The tag becomes the record's source class, and the levels map as info to INFO, fine to FINE and
 * error to SEVERE. startLogging may add an appending file handler to that logger at any time, and
 * every later message also goes to the file.
 */
package com.valtarex.lib.debug;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Trace logging for the protocol library, on java.util.logging.  Each message
 * carries a tag (the logging source) and a text.
 */
public class Trace
{
    private static final Logger logger = Logger.getLogger("com.valtarex");

    private Trace()
    {
    }

    /**
     * Starts logging to the given file as well as to the default handlers.
     *
     * @param fileName the log file, or null to log to the default handlers only
     */
    public static void startLogging(String fileName)
    {
        // A null or empty name leaves the handlers as they are.
        if (fileName == null || fileName.length() == 0)
        {
            return;
        }
        try
        {
            // The true argument appends to an existing file instead of truncating it.
            FileHandler handler = new FileHandler(fileName, true);
            handler.setFormatter(new SimpleFormatter());
            logger.addHandler(handler);
        }
        catch (IOException e)
        {
            // A file that cannot be opened is only reported, with the file name as the message,
            // and logging goes on without it.
            logger.log(Level.WARNING, fileName, e);
        }
    }

    public static boolean isTraceEnabled()
    {
        // Checks INFO only, so FINE messages may still be dropped when this returns true.
        return logger.isLoggable(Level.INFO);
    }

    public static void logInfo(String tag, String text)
    {
        logger.logp(Level.INFO, tag, null, text);
    }

    public static void logFine(String tag, String text)
    {
        logger.logp(Level.FINE, tag, null, text);
    }

    public static void logError(String tag, String text)
    {
        logger.logp(Level.SEVERE, tag, null, text);
    }

    public static void logError(String tag, String text, Throwable thrown)
    {
        logger.logp(Level.SEVERE, tag, null, text, thrown);
    }
}
