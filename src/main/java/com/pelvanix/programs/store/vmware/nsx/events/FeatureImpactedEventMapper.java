/*
 * Resolves the host named by an NSX system event's object id, as of the event timestamp, and sets
 * it as the event's host, related entity and anchor. The event code is looked up in a shared table
 * of feature type and status pairs to fill in the feature name and status. An unknown host raises
 * AnchorMissingException, and an empty object id leaves the event untouched.
 */
package com.pelvanix.programs.store.vmware.nsx.events;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.FeatureImpactedEvent;
import com.pelvanix.model.core.system.ModelConstants;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsx.v4_0.SystemEvent;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import org.apache.commons.lang3.tuple.Pair;

public class FeatureImpactedEventMapper extends BaseSystemEventMapper<FeatureImpactedEvent>
{
    public FeatureImpactedEventMapper(ConfigStore configStore)
    {
        super(configStore);
    }

    @Override
    protected FeatureImpactedEvent createEvent(ObjectType objectType)
    {
        return new FeatureImpactedEvent(objectType);
    }

    @Override
    protected void updateEvent(FeatureImpactedEvent event, SystemEvent systemEvent, int customerId,
    		                String vcManagerId)
    {
    	// Extract Host MOR
    	String objectId = systemEvent.getObjectId();

        if (NullOrEmpty.isFalse(objectId)) {
            String guid = VMwareModelUtils.getObjectGuid(objectId, vcManagerId);
            logger.info("Looking for Host with GUID {}", guid);
            try {
				Optional<HostData> op = ConfigStoreUtils.retrieveCanonicalObjectByGuid(customerId, configStore,
						guid, HostData.ENTITY_TYPE, HostData.class, event.getTimestampInMs());
				if (op.isPresent()) {
					logger.info("Found Host for GUID {}", guid);
					HostData hostData = op.get();
					event.setHost(Reference.createCanonicalRef(hostData));
					
					// The pair's right side becomes the feature name and its left side the status.
					// Codes missing from the table leave both unset.
					Pair pair = 
							ModelConstants.nsxEventCodeToFeatureTypeAndStatus.get(systemEvent.getEventCode());
					if (null != pair) {
						event.setFeatureName(pair.getRight().toString());
						event.setFeatureStatus(pair.getLeft().toString());
					}
				} else {
					// This is thrown inside the try, so the catch below must rethrow it unchanged.
					throw new AnchorMissingException(anchorMissingMessage(systemEvent, guid));
				}
				
				event.addRelatedEntity(event.getHost());
				event.addAnchorEntity(event.getHost());
			} catch (Exception e) {
				// AnchorMissingException passes through as is; any other exception, runtime or
				// checked, is wrapped in a new RuntimeException.
				Throwables.propagateIfInstanceOf(e, AnchorMissingException.class);
				throw new RuntimeException(e);
			}
            
        }
    }
}
