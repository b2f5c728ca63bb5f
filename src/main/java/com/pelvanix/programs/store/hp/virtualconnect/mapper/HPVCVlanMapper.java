/*
 * Applies a vendor entity, whose data is a JSON object mapping port ids to lists of VLAN strings,
 * to switch ports that are already stored. map parses the object, expands every string through
 * CiscoUtils.getVlans into one list per port, and passes that list to updatePortVlans.
 * updatePortVlans finds the port by the guid built from the manager hostname and port id, then
 * replaces its VLAN set. Empty content returns before any parsing.
 */
package com.pelvanix.programs.store.hp.virtualconnect.mapper;

import com.google.common.base.Throwables;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.core.ucs.UCSEntityData;
import com.pelvanix.model.cisco.ucs.UCSEntity;
import com.pelvanix.model.cisco.ucs.core.UCSEntityModel;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.Vlan;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.store.hp.virtualconnect.HPVCEntityMapper;
import com.pelvanix.storage.session.ISession;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class HPVCVlanMapper extends HPVCEntityMapper<UCSEntityModel> {

  public HPVCVlanMapper(final UCSEntityModel coreObj, ISession session, int customerId,
      ListeningExecutorService executor) {
    super(coreObj, session, customerId, executor);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void map() {
    logger.info("Mapping data from vendor object {} type {} vendor id {} Underlying type {}",
        coreObj.getObjectGuid(), coreObj.getEntityType(),
        ((UCSEntityData) coreObj.getDataObject()).getVendorId(),
        ((UCSEntity) coreObj.getVendorObject()).getEntityType());
    final String content = ((UCSEntity) coreObj.getVendorObject()).getEntityData();
    if (isEmpty(content, ((UCSEntity) coreObj.getVendorObject()).getEntityType(),
        ((UCSEntity) coreObj.getVendorObject()).getEntityId())) {
      return;
    }

    try {
      // Transform map to port id -> List of vlans
      final Map<String, Iterable<String>> portVlansMap =
          Maps.transformEntries(CommonUtils.<String, Object>jsonObjectToHashMap(content),
              (k, v) -> {
                return (Iterable<String>) v;
              });

      for (final Map.Entry<String, Iterable<String>> entry : portVlansMap.entrySet()) {
        final List<Vlan> vlans = new ArrayList<>();

        for (final String tempVlan : entry.getValue()) {
          // Each string can yield any number of Vlan objects, and they are all concatenated into
          // the port's list.
          vlans.addAll(CiscoUtils.getVlans(tempVlan));
        }

        updatePortVlans(entry.getKey(), vlans);
      }
    } catch (Exception e) {
      String msg = String.format("Error in mapping vendor type [%s] canonical type [%s]",
          ((UCSEntity) coreObj.getVendorObject()).getEntityType(), SwitchPort.ENTITY_TYPE);
      logger.error(msg);
      // Throwables.propagate rethrows runtime exceptions as they are and wraps checked ones in a
      // RuntimeException.
      Throwables.propagate(e);
    }
  }

  protected void updatePortVlans(final String portId, final List<Vlan> vlans) throws Exception {
    final String managerId =
        CommonUtils.extractHostname(((UCSEntity) coreObj.getVendorObject()).getManagerId());
    // The guid is built the same way the uplink port mapper builds it, from the extracted manager
    // hostname and the vendor port id.
    final String portGuid = CiscoUtils.getHPVCPortGuidFromVendorPortId(managerId, portId);

    SwitchPort sp =
        (SwitchPort) sessionUtils.get(customerId, portGuid, ObjectType.SWITCH_PORT,
            BaseCoreEntity.PropertyName._canonical.name()).get();
    if (sp == null) {
      logger.debug("SwitchPort not arrived yet {}", portId);
      // A port that is not stored yet keeps no record of these VLANs, so they are lost until the
      // same data is mapped again.
      return; // Returning silently as somehow we still could not find the switchport
    } else {
      // The old set is replaced, not merged, so VLANs missing from this data are removed, and an
      // empty list leaves the port with no VLANs.
      sp.setVlans(new HashSet<>());
      vlans.forEach(sp::addVlan);
      session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), sp, debugContext);
    }
  }
}
