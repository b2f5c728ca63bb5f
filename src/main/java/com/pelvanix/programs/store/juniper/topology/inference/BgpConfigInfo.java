/*
 * Holds four flags summarising a device's BGP neighbours, and each starts false.
 * JuniperTopologyInferenceProgram sets them while scanning the neighbours, then reads them to
 * choose a leaf, spine or super spine role.
 */
package com.pelvanix.programs.store.juniper.topology.inference;

public class BgpConfigInfo {

    private boolean evpnInternalRR = false;
    private boolean evpnInternal = false;
    private boolean evpnExternal = false;
    private boolean inetVpn = false;


    public boolean isEvpnInternalRR() {
        return evpnInternalRR;
    }

    public void setEvpnInternalRR(boolean evpnInternalRR) {
        this.evpnInternalRR = evpnInternalRR;
    }

    public boolean isEvpnInternal() {
        return evpnInternal;
    }

    public void setEvpnInternal(boolean evpnInternal) {
        this.evpnInternal = evpnInternal;
    }

    public boolean isEvpnExternal() {
        return evpnExternal;
    }

    public void setEvpnExternal(boolean evpnExternal) {
        this.evpnExternal = evpnExternal;
    }

    public boolean isInetVpn() {
        return inetVpn;
    }

    public void setInetVpn(boolean inetVpn) {
        this.inetVpn = inetVpn;
    }
}
