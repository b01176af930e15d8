/*
 * A small replacement of MindTerm's com.mindbright.ssh2.SSH2Preferences, an
 * outside library that is not served; written from this project's calls
 * (SSHHelper). Only the called members: the SSH library (Apache MINA SSHD)
 * takes none of MindTerm's preference names, so they are not kept.
 */
package com.mindbright.ssh2;

import java.util.Properties;

public class SSH2Preferences
{
    public SSH2Preferences(Properties properties)
    {
    }
}
