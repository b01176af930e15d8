/*
 * A small replacement of MindTerm's com.mindbright.ssh2.SSH2, an outside
 * library that is not served; written from this project's calls (SSHHelper).
 * Only the called members.
 */
package com.mindbright.ssh2;

public class SSH2
{
    /**
     * Returns the version string of a package: its name, major and minor
     * version and a comment.
     */
    public static String getPackageVersion(String name, int major, int minor, String comment)
    {
        return name + " " + major + "." + minor + " " + comment;
    }
}
