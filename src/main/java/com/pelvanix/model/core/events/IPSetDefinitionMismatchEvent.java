/*
 * Event whose own state is a list of IPSetAssociation entries; the list starts empty, keeps order
 * and, unlike the sets inside each entry, keeps duplicates.
 */
package com.pelvanix.model.core.events;

import java.util.ArrayList;
import java.util.List;

/**
 * Event: IP set definition mismatch event.
 */
public class IPSetDefinitionMismatchEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.IPSetDefinitionMismatchEvent";

    private List<IPSetAssociation> ipSetAssociations = new ArrayList<>();

    public List<IPSetAssociation> getIpSetAssociations() {
        return ipSetAssociations;
    }

    public void setIpSetAssociations(List<IPSetAssociation> ipSetAssociations) {
        this.ipSetAssociations = ipSetAssociations;
    }

    /**
     * Appends through the getter, so after setIpSetAssociations it adds to the list passed there,
     * and it throws if that list is null or unmodifiable.
     */
    public void addIpSetAssociation(IPSetAssociation value) {
        getIpSetAssociations().add(value);
    }
}
