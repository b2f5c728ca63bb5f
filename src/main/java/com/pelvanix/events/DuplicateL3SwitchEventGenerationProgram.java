/*
 * Reports host names that appear on switches under more than one manager. generateEvents reads the
 * customer's Cisco L3 switch, N5K and ACI switch keys through a session fixed at the current time.
 * For each batch, getAllHostNamesMap folds the devices into a single map from host name to manager
 * key to the set of switch keys. Each host name with more than one manager then yields one
 * DuplicateL3SwitchEvent that references every switch and manager under it. Devices without a host
 * name are left out.
 */
package com.pelvanix.events;

import com.pelvanix.common.Clock;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.DuplicateL3SwitchEvent;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.ProblemDetectionBaseProgram;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DuplicateL3SwitchEventGenerationProgram extends ProblemDetectionBaseProgram {
    Logger logger = LoggerFactory.getLogger(DuplicateL3SwitchEventGenerationProgram.class);

    @Override
    protected Iterable<IEvent> generateEvents(int customerId) throws Exception {
        logger.info("Starting duplicate host of switches or routers event for customerId {}", String.valueOf(customerId));
        List<IEvent> iEvents = new ArrayList<>();
        ISession session = SessionFactory.getInstance().getVersionMaxTimeSession(configStore, dataModel, Clock.instance().getCurrentTimeMillis(), changeEventQueue);
        SessionUtils sessionUtils = new SessionUtils(session);
        // One accumulator is shared by all three device types, so an N5K and an ACI switch with
        // the same host name under different managers also count as duplicates.
        Map<String, Map<ModelKey, Set<ModelKey>>> hostNameToModelKeysMap = new HashMap<>();
        getAllHostNamesMap(sessionUtils, session.getAllModelKeys(customerId, ObjectType.CISCO_L3SWITCH_DEVICE,
                BaseCoreEntity.PropertyName._canonical.name()).get(), hostNameToModelKeysMap);
        getAllHostNamesMap(sessionUtils, session.getAllModelKeys(customerId, ObjectType.CISCO_N5K_DEVICE,
                BaseCoreEntity.PropertyName._canonical.name()).get(), hostNameToModelKeysMap);
        getAllHostNamesMap(sessionUtils, session.getAllModelKeys(customerId, ObjectType.ACI_SWITCH,
                BaseCoreEntity.PropertyName._canonical.name()).get(), hostNameToModelKeysMap);
        if (!hostNameToModelKeysMap.isEmpty()) {
            // A host name seen under more than one manager is reported as a duplicate
            hostNameToModelKeysMap.forEach((hostName, managerToL3SwitchMap) -> {
                // Each inner map gets an entry when it is created, so its size is at least 1. For
                // example, A→{s1,s2} gives size 1 and no event, while A→{s1}, B→{s2} gives size 2
                // and one event.
                if (managerToL3SwitchMap.size() != 1) {
                    iEvents.add(generateDuplicateL3SwitchEvent(hostName, managerToL3SwitchMap));
                }
            });
        }
        return iEvents;
    }

    private IEvent generateDuplicateL3SwitchEvent(String hostName, Map<ModelKey, Set<ModelKey>> managerToL3SwitchesMap) {
        logger.info("creating duplicate switch or router event for host {} {}", hostName, managerToL3SwitchesMap);
        DuplicateL3SwitchEvent duplicateL3SwitchEvent = new DuplicateL3SwitchEvent();
        // Each event gets a fresh random GUID and the current time, so every run creates new event
        // ids.
        duplicateL3SwitchEvent.setObjectGuid(UUID.randomUUID().toString());
        duplicateL3SwitchEvent.setEventType(ObjectType.PROBLEM);
        duplicateL3SwitchEvent.setTimestampInMs(Clock.instance().getCurrentTimeMillis());
        duplicateL3SwitchEvent.setSourceId(this.getClass().getName());

        managerToL3SwitchesMap.forEach((managerMK, switchMKs) -> {
            // A null or empty switch set contributes neither anchors nor a manager reference.
            if (CollectionUtils.isEmpty(switchMKs)) {
                return;
            }
            Set<Reference> switchesRefs = switchMKs
                    .stream()
                    .map(switchMK -> new Reference(switchMK))
                    .collect(Collectors.toSet());

            // Every switch becomes both an anchor and a related entity, and each manager is added
            // once per map entry.
            switchesRefs.forEach(switchRef -> duplicateL3SwitchEvent.addAnchorEntity(switchRef));
            duplicateL3SwitchEvent.addRelatedEntities(switchesRefs);
            duplicateL3SwitchEvent.addL3SwitchManager(new Reference(managerMK));
        });

        return duplicateL3SwitchEvent;
    }

    private <T extends CiscoL3SwitchDevice> void getAllHostNamesMap(SessionUtils sessionUtils, Iterable<ModelKey> modelKeys, Map<String, Map<ModelKey, Set<ModelKey>>> hostNameToModelKeysMap) throws Exception {
        // All keys of one device type are loaded in a single batch, and the entities are read as
        // CiscoL3SwitchDevice for their host name and manager.
        Iterable<T> ciscoL3SwitchDevices = (Iterable) sessionUtils.getEntities(modelKeys, BaseCoreEntity.PropertyName._canonical.name()).get();
        for (T ciscoDevice : ciscoL3SwitchDevices) {
            String hostName = ciscoDevice.getHostname();
            if (hostName != null) {
                // Entries are created on demand: a new host name gets an empty manager map, and a
                // new manager under it gets an empty set. The switch key is then added, and a
                // repeated key collapses in the HashSet.
                if (hostNameToModelKeysMap.get(hostName) == null) {
                    hostNameToModelKeysMap.put(hostName, new HashMap<ModelKey, Set<ModelKey>>());
                }
                if (hostNameToModelKeysMap.get(hostName).get(ciscoDevice.getManager().getModelKey()) == null) {
                    hostNameToModelKeysMap.get(hostName).put(ciscoDevice.getManager().getModelKey(), new HashSet<ModelKey>());
                }
                hostNameToModelKeysMap.get(hostName).get(ciscoDevice.getManager().getModelKey()).add(ciscoDevice.getModelKey());
            }
        }
    }

    @Override
    public String getProgramKey() {
        // The key has no customer id, so every customer run shares it.
        return this.getClass().getSimpleName();
    }

}
