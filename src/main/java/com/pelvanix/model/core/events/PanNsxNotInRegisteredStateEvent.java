/*
 * Event pairing a manager reference with that manager's status value; both fields start null and
 * are set and read independently, with nothing checking that they agree.
 */
package com.pelvanix.model.core.events;

import com.pelvanix.model.pan.core.PANPartnerServiceManagerStatus;
import com.pelvanix.model.core.Reference;

/**
 * Event: pan nsx not in registered state event.
 */
public class PanNsxNotInRegisteredStateEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.PanNsxNotInRegisteredStateEvent";
    /**
     * Status of the partner service manager carried by the event; it stays null unless
     * setManagerStatus is called.
     */
    private PANPartnerServiceManagerStatus managerStatus;

    private Reference nsxManager;

    public Reference getNsxManager() {
        return nsxManager;
    }

    public void setNsxManager(Reference nsxManager) {
        this.nsxManager = nsxManager;
    }

    public PANPartnerServiceManagerStatus getManagerStatus() {
        return managerStatus;
    }

    public void setManagerStatus(PANPartnerServiceManagerStatus managerStatus) {
        this.managerStatus = managerStatus;
    }
}
