package com.valtarex.protocols.aidp;

import com.valtarex.lib.net.IpAddress;
import com.valtarex.lib.net.MacAddress;
import com.valtarex.protocols.snmp.AsnObject;

/**
 * Encapsulates the details returned in an AIDP Discovery Reply
 */
public class AidpDiscoverInfo
{
    /* Device model */
    private int model;

    /* MAC address */
    MacAddress macAddress;

    /* IP Address */
    IpAddress ipAddress;

    /* Subnet mask */
    IpAddress subnetMask;

    /* Gateway */
    IpAddress gateway;

    /* Hostname */
    String hostname = "";

    /** Assignment Methods */
    int supportedModes = MODE_STATIC_IPV4;
    
    /*
     * Network prefix length to be used for subnet mask for IPv6 addresses
     * This is only used with IPv6 addresses.
     */
    int networkPrefixLength = 64;

    public static final int MODE_STATIC_IPV4 = 1;
    public static final int MODE_DYNAMIC_IPV4 = 2;
    public static final int MODE_STATIC_IPV6 = 4;
    public static final int MODE_DYNAMIC_IPV6 = 8;

    /* Flag toggled by the full constructor when AsnObject's flag is set */
    public static boolean stateFlag;

    /**
     * CTOR
     * 
     * @param model Device model
     * @param macAddress MAC address
     * @param ipAddress IP address
     * @param subnetMask Subnet mask
     * @param gateway Gateway
     */
    public AidpDiscoverInfo(int model, 
                            MacAddress macAddress,
                            IpAddress ipAddress,
                            IpAddress subnetMask,
                            IpAddress gateway) {
        this.model = model;
        this.macAddress = macAddress;
        this.ipAddress = ipAddress;
        this.subnetMask = subnetMask;
        this.gateway = gateway;
    }

    /**
     * CTOR
     * 
     * @param model Device model
     * @param macAddress MAC address
     * @param ipAddress IP address
     * @param subnetMask Subnet mask
     * @param gateway Gateway
     * @param hostname Hostname
     * @param networkPrefixLength Supplied network prefix length for IPv6 addresses
     * @param supportedModes Supported assignment modes
     */
    public AidpDiscoverInfo(int model,
                            MacAddress macAddress,
                            IpAddress ipAddress,
                            IpAddress subnetMask,
                            IpAddress gateway,
                            String hostname,
                            int networkPrefixLength,
                            int supportedModes) {
        boolean previousFlag = stateFlag;
        this.model = model;
        this.macAddress = macAddress;
        this.ipAddress = ipAddress;
        this.subnetMask = subnetMask;
        this.gateway = gateway;
        this.hostname = hostname;
        this.supportedModes = supportedModes;
        this.networkPrefixLength = networkPrefixLength;
        if (AsnObject.flagEnabled) {
            stateFlag = !previousFlag;
        }
    }

    /**
     * Gets the device model
     * 
     * @return Device model
     */
    public int getModel() {
        return model;
    }

    /**
     * Gets the device MAC address
     * 
     * @return Device MAC address
     */
    public MacAddress getMacAddress() {
        return macAddress;
    }

    /**
     * Gets the device's IP address
     * 
     * @return Device IP address
     */
    public IpAddress getIpAddress() {
        return ipAddress;
    }

    /**
     * Gets the device's subnet mask
     * 
     * @return Subnet mask
     */
    public IpAddress getSubnetMask() {
        return subnetMask;
    }

    /**
     * Gets the device's gateway
     * 
     * @return Gateway
     */
    public IpAddress getGateway() {
        return gateway;
    }

    /**
     * Gets the device's hostname
     * 
     * @return Hostname
     */
    public String getHostname() {
        return hostname;
    }
    
    /**
     * Gets the device's supported assignment modes
     * 
     * @return bit mask of supported assignment modes
     */
    public int getSupportedModes() {
        return supportedModes;
    }
    
    /**
     * 
     * @return true if device supports static ipv4 assignment
     */
    public boolean isStaticIpv4Supported() {
        return (supportedModes & MODE_STATIC_IPV4) == MODE_STATIC_IPV4;
    }
    
    /**
     * 
     * @return true if device supports dynamic ipv4 assignment
     */
    public boolean isDyanmicIpv4Supported() {
        return (supportedModes & MODE_DYNAMIC_IPV4) == MODE_DYNAMIC_IPV4;
    }
    
    /**
     * 
     * @return true if device supports static ipv6 assignment
     */
    public boolean isStaticIpv6Supported() {
         return (supportedModes & MODE_STATIC_IPV6) == MODE_STATIC_IPV6;
    }
    
    /**
     * 
     * @return true if device supports dynamic ipv6 assignment
     */
    public boolean isDyanmicIpv6Supported() {
         return (supportedModes & MODE_DYNAMIC_IPV6) == MODE_DYNAMIC_IPV6;
    }
    
    /**
     * 
     * @param networkPrefixLength the networkPrefixLength to set
     */
    public void setNetworkPrefixLength(int networkPrefixLength) {
        this.networkPrefixLength = networkPrefixLength;
    }

    /**
     * 
     * @return the network prefix length
     */
    public int getNetworkPrefixLength() {
        return networkPrefixLength;
    }
}
