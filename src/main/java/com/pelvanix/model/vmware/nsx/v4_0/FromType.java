/*
 * Five independent primitive flags, one per route source, in any mix; a new instance has all five
 * false.
 */
package com.pelvanix.model.vmware.nsx.v4_0;

/**
 * The NSX from type object as the collector sends it, read from JSON.
 */
public class FromType {
    private boolean bgp;
    private boolean connected;
    private boolean isis;
    private boolean ospf;
    /**
     * Named staticValue because static is a Java keyword; isStatic and setStatic expose it under
     * the bean property name "static".
     */
    private boolean staticValue;

    public boolean isBgp() {
        return bgp;
    }

    public void setBgp(boolean bgp) {
        this.bgp = bgp;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean isIsis() {
        return isis;
    }

    public void setIsis(boolean isis) {
        this.isis = isis;
    }

    public boolean isOspf() {
        return ospf;
    }

    public void setOspf(boolean ospf) {
        this.ospf = ospf;
    }

    public boolean isStatic() {
        return staticValue;
    }

    public void setStatic(boolean staticValue) {
        this.staticValue = staticValue;
    }
}
