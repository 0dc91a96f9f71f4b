/*
 * Stand-in for org.jocean.util.VersionableAsString, from a library that no registry serves:
 * only the member this project calls.
 */
package org.jocean.util;

public interface VersionableAsString {

    public String getVersion();
}
