/*
 * Builds close-event messages for an entity. The entity's object type selects, through problem
 * event properties read from the config store, which event types to close. One CLOSE custom-event
 * message is created per event type, each with an optional bookmark key.
 */
package com.pelvanix.programs.utils;

import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.CustomEventInfo;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.events.ProblemEventPropertiesData;
import com.pelvanix.programs.store.vmware.nsxt.NSXTSdmUtils;
import com.pelvanix.storage.config.ConfigStore;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamBasedEventHelper {
    private final Logger logger = LoggerFactory.getLogger(getClass().getName());

    /**
     * Passes no bookmark function and no namespace, and marks the messages as database events.
     */
    public Set<SelfDescribingMessageDO> getSDMsToCloseEvents(ModelKey mk,
                                                              ConfigStore configStore,
                                                              long timestamp) {
        return getSDMsToCloseEvents(mk, configStore, timestamp, null, null, true);
    }

    /**
     * Returns an empty set when no event types are configured for the entity's object type. When a
     * function is given, the bookmark key is built from the entity's key and the event type number
     * as a string. Each message carries an empty payload list and the given timestamp.
     */
    public Set<SelfDescribingMessageDO> getSDMsToCloseEvents(ModelKey mk,
                                                              ConfigStore configStore,
                                                              long timestamp,
                                                              BiFunction<String, String, String> getBookmarkKey,
                                                              String namespace,
                                                              boolean dbEvent) {

        ProblemEventPropertiesData eventPropertiesData = ProblemEventPropertiesData.getInstance(configStore);
        ObjectType anchorEnityType = ObjectType.valueOf(mk.getObjectType());
        Set<ObjectType> eventTypesToClose = eventPropertiesData.getEventTypesForAnchorEntity(anchorEnityType);
        if(NullOrEmpty.isTrue(eventTypesToClose)) {
            logger.info("No event types for ot {}", anchorEnityType);
            return Collections.emptySet();
        }
        logger.info("Generating SDMs to close events {} for entity {}",
            Arrays.toString(eventTypesToClose.toArray()), mk);
        Set<SelfDescribingMessageDO> sdms = new HashSet<>();
        for(ObjectType eventType: eventTypesToClose) {
            String bookmarkKey = getBookmarkKey == null?
                null:getBookmarkKey.apply(mk.getKey(), String.valueOf(eventType.getNumber()));
            SelfDescribingMessageDO closeEventSDM = NSXTSdmUtils.createCustomEventSDMWithPayload(eventType, mk,
                Collections.emptyList(), null, CustomEventInfo.OperationType.CLOSE, timestamp, null,
                bookmarkKey, namespace, dbEvent);
            sdms.add(closeEventSDM);
        }

        return sdms;
    }

}
