/*
 * Records a domain of two member switches, active and standby, each kept twice: as an id string
 * and as a Reference to the member entity. It also holds the domain's own id and a Reference to
 * its logical switch. The id and the Reference for a role are set independently, so nothing keeps
 * them pointing at the same switch.
 */
package com.pelvanix.model.cisco.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

/**
 * A canonical physical switch object of the config store.
 */
public class CiscoVirtualSwitchDomain extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.CiscoVirtualSwitchDomain.config";
    private String activeId;
    private Reference activeMember;
    private String domainId;
    private Reference logicalSwitch;
    private String standbyId;
    private Reference standbyMember;

    public String getActiveId() {
        return activeId;
    }

    public void setActiveId(String activeId) {
        this.activeId = activeId;
    }

    public Reference getActiveMember() {
        return activeMember;
    }

    public void setActiveMember(Reference activeMember) {
        this.activeMember = activeMember;
    }

    public String getDomainId() {
        return domainId;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    public Reference getLogicalSwitch() {
        return logicalSwitch;
    }

    public void setLogicalSwitch(Reference logicalSwitch) {
        this.logicalSwitch = logicalSwitch;
    }

    public String getStandbyId() {
        return standbyId;
    }

    public void setStandbyId(String standbyId) {
        this.standbyId = standbyId;
    }

    public Reference getStandbyMember() {
        return standbyMember;
    }

    public void setStandbyMember(Reference standbyMember) {
        this.standbyMember = standbyMember;
    }

    /**
     * Sets the id of the active or the standby member switch of the domain.
     */
    public void setMemberId(String memberId, boolean active) {
        // The flag picks the field: setMemberId("7", true) sets activeId to "7", and
        // setMemberId("8", false) sets standbyId to "8"; activeMember and standbyMember are left
        // as they were.
        if (active) {
            activeId = memberId;
        } else {
            standbyId = memberId;
        }
    }
}
