/*
 * Holds the destination criterion of a policy match: an address filter, a host name, an any flag
 * and a protocol number.
 */
package com.pelvanix.model.sdwan.velocloud;

/**
 * A SD-WAN object as the collector sends it (read from JSON).
 */
public class DestinationMatch {
    /**
     * Null when no filter was set, so callers must check it before reading the address or ports.
     */
    private MatchFilter filter;
    private String hostName;
    private boolean isAny;
    /**
     * An int, so it reads 0 both when set to 0 and when never set.
     */
    private int protocol;

    public MatchFilter getFilter() {
        return filter;
    }

    public void setFilter(MatchFilter filter) {
        this.filter = filter;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public boolean isIsAny() {
        return isAny;
    }

    public void setIsAny(boolean isAny) {
        this.isAny = isAny;
    }

    public int getProtocol() {
        return protocol;
    }

    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }
}
