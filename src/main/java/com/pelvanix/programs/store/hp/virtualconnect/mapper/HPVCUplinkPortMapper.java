/*
 * Turns a vendor entity, whose data is a JSON object keyed by uplink port id, into stored switch
 * ports and into neighbor sets on their HP interconnects. For each key, map gets a SwitchPort by
 * guid, links it both ways to its interconnect, runs a text processor over the port's text to set
 * its connection state and collect neighbor entries, then stores the port. Interconnects are
 * looked up once per guid and kept in a local cache, and the neighbors gathered in the first loop
 * are keyed by the same guid. Only after every port is done does a second loop give each cached
 * interconnect its neighbors and store it. Any failure is rethrown as a RuntimeException.
 */
package com.pelvanix.programs.store.hp.virtualconnect.mapper;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.core.DeviceNeighborInfo;
import com.pelvanix.model.cisco.core.ucs.UCSEntityData;
import com.pelvanix.model.cisco.ucs.UCSEntity;
import com.pelvanix.model.cisco.ucs.core.UCSEntityModel;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.hp.HPInterconnect;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.store.hp.virtualconnect.HPVCEntityMapper;
import com.pelvanix.storage.session.ISession;

import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class HPVCUplinkPortMapper extends HPVCEntityMapper<UCSEntityModel> {

  public HPVCUplinkPortMapper(UCSEntityModel coreObj, ISession session, int customerId,
      ListeningExecutorService executor) {
    super(coreObj, session, customerId, executor);
  }

  @Override
  public void map() {
    logger.info("Mapping data from vendor object {} type {} vendor id {} Underlying type {}",
        coreObj.getObjectGuid(), coreObj.getEntityType(),
        ((UCSEntityData) coreObj.getDataObject()).getVendorId(),
        ((UCSEntity) coreObj.getVendorObject()).getEntityType());
    final String entityData = ((UCSEntity) coreObj.getVendorObject()).getEntityData();
    Map<String, Object> uplinkPorts = null;

    // Cache for storing interconnectGuid to neighbors mapping
    final Map<String, Set<DeviceNeighborInfo>> interconnectGuidToNeighborsMap =
        new HashMap<>();

    // Cache for storing interconnectGuid to interconnect entity mapping to avoid DB call
    final Map<String, HPInterconnect> interconnectGuidToentityMap = new HashMap<>();
    try {

      // Each value in this map is later cast to String and parsed as the port's text, so the loop
      // depends on string values.
      uplinkPorts = CommonUtils.jsonObjectToHashMap(entityData);
      for (final Map.Entry<String, Object> uplinkPortData : uplinkPorts.entrySet()) {
        // This gives the same hostname on every pass, since it reads only coreObj.
        final String managerId =
            CommonUtils.extractHostname(((UCSEntity) coreObj.getVendorObject()).getManagerId());
        final String entityId = uplinkPortData.getKey();
        // The key must have at least three colon-separated parts, for example "a:b:c" gives local
        // port "c"; a shorter key throws and aborts the whole mapping through the outer catch.
        final String[] parts = entityId.split(":");
        final String localPortId = parts[2];
        final String interconnectGuid =
            CiscoUtils.getHPVCInterconnectGuidFromVendorPortId(managerId, entityId);

        final String uplinkPortGuid =
            CiscoUtils.getHPVCPortGuidFromVendorPortId(managerId, entityId);
        final SwitchPort sp = getORCreateSwitchPort(uplinkPortGuid);

        sp.setName(uplinkPortGuid);
        sp.setVendorId(entityId);
        updateManagerRef(sp, coreObj, customerId);

        // Find interconnect from cache. If not found query from DB and fill cache
        HPInterconnect interconnect = interconnectGuidToentityMap.get(interconnectGuid);
        // Only found interconnects are cached, so a guid missing from the session is queried again
        // for every port that refers to it.
        if (null == interconnect) {
          interconnect = (HPInterconnect) sessionUtils.get(customerId, interconnectGuid,
              ObjectType.HP_INTERCONNECT, BaseCoreEntity.PropertyName._canonical.name()).get();
          if (interconnect != null) {
            interconnectGuidToentityMap.put(interconnectGuid, interconnect);
          }
        }

        // The interconnect's new switchport reference is persisted only by the store in the second
        // loop, not here.
        if (null != interconnect) {
          sp.setDevice(Reference.createCanonicalRef(interconnect));
          interconnect.addSwitchport(Reference.createCanonicalRef(sp));
        }
        // A new processor is built per port because both actions capture this port's sp,
        // localPortId and interconnectGuid.
        TextProcessor tp = new TextProcessorBuilder()
            .rule(new TextProcessorBuilder.Rule().pattern("Status")
            .action(new Action() {
              @Override
              public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                // Linked means connected, Unpopulated means not connected
                if (LINE.contains("Linked")) {
                  sp.setConnected(true);
                } else if (LINE.contains("Unpopulated")) {
                  sp.setConnected(false);
                } else {
                  // Any other status text leaves the port's connected flag as it was.
                  logger.warn("Uplink Port Unknown Status - {}", LINE);
                }
              }
            }))
            .rule(new TextProcessorBuilder.Rule().pattern("Connected To")
            .action(new Action() {
              @Override
              public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                try {
                  String val = HPVCEntityMapper.getVal(LINE);
                  // A value made only of dashes and spaces, such as "- -", means there is no
                  // neighbor.
                  if (null == val || val.replaceAll("-", "").trim().isEmpty()) {
                    return;
                  }

                  // The split is at the first space only: "sw1 (Gi1/0/1)" gives device "sw1" and
                  // "(Gi1/0/1)", which becomes "Gi1/0/1" once the parentheses are stripped.
                  String[] strParts = val.split(" ", 2);
                  if (strParts.length < 2) {
                    logger.warn("Unexpected LINE {}", LINE);
                    return;
                  }

                  final DeviceNeighborInfo neighborInfo = new DeviceNeighborInfo();
                  neighborInfo.setLocalPortId(localPortId);
                  neighborInfo.setDeviceId(strParts[0]);
                  String remotePortId =
                      strParts[1].replaceAll("\\(", "").replaceAll("\\)", "").trim();
                  neighborInfo.setNeighborPortId(
                      CiscoUtils.getCiscoCatalystPortEntityId(remotePortId));

                  // The set is created lazily, the first time a neighbor is seen for this
                  // interconnect.
                  if (null == interconnectGuidToNeighborsMap.get(interconnectGuid)) {
                    interconnectGuidToNeighborsMap.put(interconnectGuid, new HashSet<>());
                  }

                  interconnectGuidToNeighborsMap.get(interconnectGuid).add(neighborInfo);
                } catch (Exception e) {
                  String msg = String.format("Error trying to process neighbor info from LINE %s",
                      LINE);
                  logger.error(msg, e);
                }
              }
            })).build();

        tp.process(new StringReader((String) uplinkPortData.getValue()));
        // The store comes after processing so the saved port carries the parsed status.
        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), sp, debugContext);
      }

      // Interconnects that were never found are absent from this cache, so their collected
      // neighbors are dropped.
      for (Map.Entry<String, HPInterconnect> entry : interconnectGuidToentityMap.entrySet()) {
        String interconnectGuid = entry.getKey();
        HPInterconnect hpInterconnect = entry.getValue();
        if (null != interconnectGuidToNeighborsMap.get(interconnectGuid)) {
          // This replaces the whole neighbor set, so only neighbors seen in this entity data
          // remain, and an interconnect with none gets an empty set.
          hpInterconnect.setNeighbors(interconnectGuidToNeighborsMap.get(interconnectGuid));
        } else {
          hpInterconnect.setNeighbors(new HashSet<>());
        }
        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), hpInterconnect,
            debugContext);
      }

    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

}
