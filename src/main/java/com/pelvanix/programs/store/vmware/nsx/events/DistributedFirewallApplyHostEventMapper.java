/*
 * Maps distributed-firewall apply events whose anchor is a host. The parent class resolves the
 * host and cluster from the event's object id; this mapper then adds both as related entities,
 * anchors the event on the host, and replaces a fixed garbled token in the message with "version".
 */
package com.pelvanix.programs.store.vmware.nsx.events;

import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.events.DistributedFirewallApplyHostEvent;
import com.pelvanix.model.core.events.DistributedFirewallEvent;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsx.v4_0.SystemEvent;
import com.pelvanix.storage.config.ConfigStore;

public class DistributedFirewallApplyHostEventMapper extends DistributedFirewallEventMapper<DistributedFirewallApplyHostEvent> {

    public DistributedFirewallApplyHostEventMapper(ConfigStore configStore) {
        super(configStore);
    }

    @Override
    protected DistributedFirewallEvent createEvent(ObjectType objectType) {
        return new DistributedFirewallApplyHostEvent(objectType);
    }

    @Override
    protected void updateEvent(DistributedFirewallEvent event, SystemEvent systemEvent, int customerId,
                               String vcManagerId) {
        // Must run first: it sets the host and cluster that the next lines read.
        super.updateEvent(event, systemEvent, customerId, vcManagerId);
        event.addRelatedEntity(event.getHost());
        event.addRelatedEntity(event.getCluster());
        event.addAnchorEntity(event.getHost());
        updateEventMessageForIncorrectText(event);
    }

    private void updateEventMessageForIncorrectText(DistributedFirewallEvent event) {
        String message = event.getMessage();
        // Null or empty messages are left as they are.
        if (NullOrEmpty.isFalse(message)) {
            // replaceAll takes a regex, but this literal has no metacharacters, so every
            // occurrence is replaced as plain text.
            message = message.replaceAll("ve250009rsion", "version");
            event.setMessage(message);
        }
    }
}
