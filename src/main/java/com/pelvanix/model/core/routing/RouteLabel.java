/*
 * Holds a route's incoming and outgoing label as two independent strings, both null until set;
 * Route uses it for its transport and VPN labels.
 */
package com.pelvanix.model.core.routing;

/**
 * A route label, as part of the model.
 */
public class RouteLabel {
    private String inLabel;
    private String outLabel;

    public String getInLabel() {
        return inLabel;
    }

    public void setInLabel(String inLabel) {
        this.inLabel = inLabel;
    }

    public String getOutLabel() {
        return outLabel;
    }

    public void setOutLabel(String outLabel) {
        this.outLabel = outLabel;
    }
}
