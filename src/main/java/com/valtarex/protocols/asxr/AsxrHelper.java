/*
 * Declares a single public static boolean that other classes can set and read.
 */
package com.valtarex.protocols.asxr;

/**
 * Holds the flag that AsxrCredentials reads.
 */
public class AsxrHelper {

    public static boolean singleIteration;
}
