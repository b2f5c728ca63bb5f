package com.pelvanix.model.core.sdwan;

/**
 * A SDWAN logical router, as part of the model.
 */
public class SDWANLogicalRouter {
    private boolean b2BVPN;

    public boolean isB2BVPN() {
        return b2BVPN;
    }

    public void setB2BVPN(boolean b2BVPN) {
        this.b2BVPN = b2BVPN;
    }

    public enum B2BViaType {
        Gateway,
        Hub;

    }
}
