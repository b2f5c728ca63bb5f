/*
 * Shared step for distributed-firewall mappers: resolves the host named by the event's object id
 * at the event's aligned timestamp and stores it, plus its cluster when the host has one, on the
 * event. Subclasses call this updateEvent first and then add their own related and anchor
 * entities.
 */
package com.pelvanix.programs.store.vmware.nsx.events;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.DistributedFirewallEvent;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsx.v4_0.SystemEvent;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

public abstract class DistributedFirewallEventMapper<T> extends BaseSystemEventMapper<DistributedFirewallEvent> {

    public DistributedFirewallEventMapper(ConfigStore configStore) {
        super(configStore);
    }

    @Override
    protected void updateEvent(DistributedFirewallEvent event, SystemEvent systemEvent, int customerId,
                               String vcManagerId) {
        String objectId = systemEvent.getObjectId();
        // A null or empty object id leaves host and cluster unset and throws nothing.
        if (NullOrEmpty.isFalse(objectId)) {
            // The host GUID combines the object id with the vCenter manager id.
            String guid = VMwareModelUtils.getObjectGuid(objectId, vcManagerId);
            logger.info("Looking for Host with GUID {}", guid);
            try {
                Optional<HostData> op = ConfigStoreUtils.retrieveCanonicalObjectByGuid(customerId, configStore, guid,
                        HostData.ENTITY_TYPE, HostData.class, event.getTimestampInMs());
                if (!op.isPresent()) {
                    // No host at the event time means the event is skipped via
                    // AnchorMissingException.
                    throw new AnchorMissingException(anchorMissingMessage(systemEvent, guid));
                }
                logger.info("Found Host for GUID {}", guid);
                HostData hostData = op.get();
                event.setHost(Reference.createCanonicalRef(hostData));
                // The cluster is copied only when the host has one, so a host without a cluster
                // leaves it unset.
                if (hostData.getCluster() != null) {
                    event.setCluster(hostData.getCluster());
                }
            } catch (Exception e) {
                // Anchor misses pass through as they are; store failures, including checked ones,
                // become RuntimeException.
                Throwables.propagateIfInstanceOf(e, AnchorMissingException.class);
                throw new RuntimeException(e);
            }
        }
    }
}
