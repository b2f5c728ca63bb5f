/*
 * Holds the QoS part of a policy action: a QoSType and separate receive and transmit schedulers of
 * the same PolicyScheduler type.
 */
package com.pelvanix.model.sdwan.velocloud;

import com.pelvanix.model.core.sdwan.SDWanPolicyEnums.QoSType;

/**
 * A SD-WAN object as the collector sends it (read from JSON).
 */
public class PolicyQoS {
    /**
     * Receive and transmit are independent objects; setting one leaves the other null.
     */
    private PolicyScheduler rxScheduler;
    private PolicyScheduler txScheduler;
    private QoSType type;

    public PolicyScheduler getRxScheduler() {
        return rxScheduler;
    }

    public void setRxScheduler(PolicyScheduler rxScheduler) {
        this.rxScheduler = rxScheduler;
    }

    public PolicyScheduler getTxScheduler() {
        return txScheduler;
    }

    public void setTxScheduler(PolicyScheduler txScheduler) {
        this.txScheduler = txScheduler;
    }

    public QoSType getType() {
        return type;
    }

    public void setType(QoSType type) {
        this.type = type;
    }
}
