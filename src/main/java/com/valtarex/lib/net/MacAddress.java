package com.valtarex.lib.net;

/**
 * A MAC address.
 */
public class MacAddress
{
}
