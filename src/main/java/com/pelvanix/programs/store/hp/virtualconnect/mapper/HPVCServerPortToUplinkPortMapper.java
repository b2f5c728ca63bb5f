/*
 * Records, for each HP interconnect, which uplink ports each of its server ports leads to. Entity
 * data is a JSON object that maps a vendor server port id to a list of vendor uplink port ids.
 * Each id becomes a port guid and is looked up, and ports not found are logged and skipped.
 * Results are grouped by the guid of the server port's device. Each interconnect is then loaded,
 * its uplink map replaced whole, and stored. Missing interconnects are logged, and other failures
 * are rethrown.
 */
package com.pelvanix.programs.store.hp.virtualconnect.mapper;

import com.google.common.base.Throwables;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.ucs.core.UCSEntityModel;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.hp.HPInterconnect;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.store.hp.virtualconnect.HPVCEntityMapper;
import com.pelvanix.storage.session.ISession;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class HPVCServerPortToUplinkPortMapper extends HPVCEntityMapper<UCSEntityModel> {

    public HPVCServerPortToUplinkPortMapper(final UCSEntityModel coreObj, final ISession session,
                                            final int customerId, final ListeningExecutorService executor) {
        super(coreObj, session, customerId, executor);
    }

    @Override
    public void map() {
        logger.info("Mapping data from vendor object {} type {} vendor id {} Underlying type {}", coreObj
                .getObjectGuid(), coreObj.getEntityType(),coreObj.getDataObject().getVendorId(), coreObj
                .getVendorObject().getEntityType());

        final String content = coreObj.getVendorObject().getEntityData();

        // Returns without touching storage when isEmpty reports no content for this entity.
        if (isEmpty(content, coreObj.getVendorObject().getEntityType(), coreObj.getVendorObject()
                .getEntityId())){
            return;
        }

        try {
            final String managerId = CommonUtils.extractHostname(coreObj.getVendorObject().getManagerId());
            // The outer key is the interconnect guid, the inner key is the server port's model
            // key, and the value is the set of found uplink references.
            Map<String, Map<String, Set<Reference>>> interconnectDeviceWiseUplinkPortMap = new HashMap<>();

            // server port id -> uplink port ids
            Map<String, Iterable<String>> serverPortUplinkPortMap = Maps.transformEntries(CommonUtils
                    .jsonObjectToHashMap(content), (key, value) -> (Iterable<String>) value);

            for (final Map.Entry<String, Iterable<String>> entry : serverPortUplinkPortMap.entrySet()) {
                String serverPortGuid = CiscoUtils.getHPVCPortGuidFromVendorPortId(managerId, entry.getKey());
                SwitchPort serverPort = getSwitchPort(serverPortGuid);
                if(null == serverPort) {
                    logger.error("Server Port not found {}", serverPortGuid);
                    continue;
                }

                Set<Reference> upPorts = new HashSet<>();
                // For example, a server port listing two uplinks, one of them unstored, ends up
                // with a set of one reference.
                for (final String t : entry.getValue()) {
                    String uplinkPortGuid = CiscoUtils.getHPVCPortGuidFromVendorPortId(managerId, t);
                    SwitchPort uplinkPort = getSwitchPort(uplinkPortGuid);
                    if(null == uplinkPort) {
                        logger.error("Uplink Port not found {}", uplinkPortGuid);
                        continue;
                    }

                    upPorts.add(Reference.createCanonicalRef(uplinkPort));
                }

                // Server ports with no found uplinks stay out of the map, so the replaced
                // interconnect map will not list them.
                if (upPorts.isEmpty()) {
                    continue;
                }

                // Precondition: the server port has a device reference. mapPortWithHost sets one
                // only when the interconnect was found.
                Reference interconnect = serverPort.getDevice();
                // The inner map is created the first time an interconnect guid appears.
                if(null == interconnectDeviceWiseUplinkPortMap.get(interconnect.getObjectGuid()) ){
                    interconnectDeviceWiseUplinkPortMap.put(interconnect.getObjectGuid(), new HashMap<>());
                }
                interconnectDeviceWiseUplinkPortMap.get(interconnect.getObjectGuid()).put(serverPort.getModelKey()
                        .getKey(), upPorts);
            }
            for (Map.Entry<String, Map<String, Set<Reference>>> entry : interconnectDeviceWiseUplinkPortMap.entrySet
                    ()) {
                HPInterconnect interconnect = (HPInterconnect) sessionUtils.get(customerId, entry.getKey(),
                        ObjectType.HP_INTERCONNECT,BaseCoreEntity.PropertyName._canonical.name()).get();
                if (interconnect != null) {
                    // Replaces the whole map. Interconnects with no surviving server ports are
                    // left unchanged, because they never appear in the outer map.
                    interconnect.setUplinkPortMap(entry.getValue());
                    session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), interconnect, debugContext);
                    logger.info("Successfully Set uplinkPortMap for {}-{}", interconnect.getModelKey().getKey
                            (),interconnect.getObjectGuid());
                } else {
                    logger.error("HP Interconnect not found for {}", entry.getKey());
                }
            }
        } catch (Exception e) {
            String msg = String.format("Error in Mapping data from vendor object %s type %s vendor id %s Underlying type %s", coreObj
                    .getObjectGuid(), coreObj.getEntityType(),coreObj.getDataObject().getVendorId(), coreObj
                    .getVendorObject().getEntityType());
            logger.error(msg);
            // Rethrown unchecked after the message is logged, which stops the remaining
            // interconnects from being stored.
            Throwables.propagate(e);
        }
    }

    /**
     * Returns null when no switch port is stored under the guid. Callers log that case and skip
     * the port.
     */
    private SwitchPort getSwitchPort(String spGuid) throws Exception {
        return (SwitchPort) sessionUtils.get(customerId, spGuid, ObjectType.SWITCH_PORT,BaseCoreEntity.PropertyName._canonical.name()).get();
    }
}
