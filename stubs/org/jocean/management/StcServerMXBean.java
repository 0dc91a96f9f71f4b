/*
 * Stand-in for org.jocean.management.StcServerMXBean, from a library that no registry serves:
 * only the members this project calls.
 */
package org.jocean.management;

public interface StcServerMXBean {

    public String getVersion();

    public String getServerId();
}
