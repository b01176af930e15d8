package com.valtarex.lib.net;

/**
 * An IPv4 or IPv6 address.
 */
public class IpAddress
{
}
