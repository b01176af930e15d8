/*
 * A small replacement of MindTerm's com.mindbright.ssh2.SSH2Preferences, an
 * outside library that is not served; written from this project's calls
 * (SSHHelper). Only the called members: it holds the preferences that
 * SSH2Transport hands on to the SSH library (Apache MINA SSHD).
 */
package com.mindbright.ssh2;

import java.util.Properties;

public class SSH2Preferences
{
    private final Properties properties;

    public SSH2Preferences(Properties properties)
    {
        this.properties = properties;
    }

    public Properties getProperties()
    {
        return properties;
    }
}
