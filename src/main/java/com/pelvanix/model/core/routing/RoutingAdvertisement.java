/*
 * Holds a router's route advertisement settings: an enabled flag and three flags choosing which
 * kinds of routes, static, connected and NAT, are advertised. All are primitive booleans, so each
 * reads false until set, and the class does not tie the three kinds to the enabled flag.
 */
package com.pelvanix.model.core.routing;

/**
 * A routing advertisement, as part of the model.
 */
public class RoutingAdvertisement {
    private boolean enabled;
    private boolean advertiseStaticRoutes;
    private boolean advertiseNsxConnectedRoutes;
    private boolean advertiseNatRoutes;

    public boolean isAdvertiseNatRoutes() {
        return advertiseNatRoutes;
    }

    public void setAdvertiseNatRoutes(boolean advertiseNatRoutes) {
        this.advertiseNatRoutes = advertiseNatRoutes;
    }

    public boolean isAdvertiseNsxConnectedRoutes() {
        return advertiseNsxConnectedRoutes;
    }

    public void setAdvertiseNsxConnectedRoutes(boolean advertiseNsxConnectedRoutes) {
        this.advertiseNsxConnectedRoutes = advertiseNsxConnectedRoutes;
    }

    public boolean isAdvertiseStaticRoutes() {
        return advertiseStaticRoutes;
    }

    public void setAdvertiseStaticRoutes(boolean advertiseStaticRoutes) {
        this.advertiseStaticRoutes = advertiseStaticRoutes;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
