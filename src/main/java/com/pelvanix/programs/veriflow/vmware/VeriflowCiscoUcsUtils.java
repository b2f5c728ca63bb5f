/*
 * Finds which Veriflow device and interface sit on the far side of a host physical NIC, reached
 * through a port channel on a fabric extender, and returns them as NeighborDetails.
 * getNeighborDetails calls getPhysicalPortOnFex. That method loads the host's denormalized data,
 * maps every embedded pnic to its fex port channel through getPeerPcOnFex, and picks one member
 * port. getNeighborDetails then loads that port's canonical model and looks up its device and
 * interface in the Veriflow config store. All reads go through the one session given to the
 * constructor, and lookup failures are logged and give null instead of propagating.
 */
package com.pelvanix.programs.veriflow.vmware;

import com.google.common.collect.ImmutableList;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BundledSwitchPort;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.HostDataDO;
import com.pelvanix.model.denormalized.SwitchPortDO;
import com.pelvanix.model.veriflow.core.Device;
import com.pelvanix.model.veriflow.core.Interface;
import com.pelvanix.model.veriflow.core.Neighbor;
import com.pelvanix.model.veriflow.core.enums.CategoryType;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;
import com.pelvanix.storage.utils.VfConfigStoreUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VeriflowCiscoUcsUtils {

  private static final Logger logger = LoggerFactory.getLogger(VeriflowCiscoUcsUtils.class.getName());

  private final ISession session;
  private final SessionUtils sessionUtils;
  /**
   * Name of the _canonical property, passed as the second argument of the session.get calls in
   * this class.
   */
  private static final String _can = BaseCoreEntity.PropertyName._canonical.name();
  /**
   * Category types handed to VfConfigStoreUtils.getDevice when the peer Veriflow device is loaded.
   */
  private static final List<CategoryType> categories = ImmutableList
    .of(CategoryType.CT_DEVICE, CategoryType.CT_INTERFACE, CategoryType.CT_FEX_INTERFACE);

  /**
   * SessionUtils wraps the same session, so the denorm read and the entity reads share it.
   */
  public VeriflowCiscoUcsUtils(ISession session) {
    this.session = session;
    this.sessionUtils = new SessionUtils(session);
  }

  /**
   * Returns null when no fex port is chosen for this pnic (including each pnic but the first of
   * its port channel group), when the canonical port or its device is missing, or when the
   * Veriflow device or interface is not found; caught exceptions also give null.
   */
  public NeighborDetails getNeighborDetails(SwitchPort pnic) {
    NeighborDetails neighborDetails = null;
    try {
      Reference physicalPortOnFex = getPhysicalPortOnFex(pnic);
      if (physicalPortOnFex == null) {
        logger.info("Could not find the physical port on fex for pnic {}", pnic.getObjectGuid());
        return neighborDetails;
      }

      SwitchPort physicalPort = session.<SwitchPort>get(physicalPortOnFex.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
      if (physicalPort == null || physicalPort.getDevice() == null) {
        logger.info("Could not find the physical port for port channel on fex for pnic {}, physical port on FEX {}", pnic.getName(),
          physicalPortOnFex.getModelKey());
        return neighborDetails;
      }

      Reference peerDevice = physicalPort.getDevice();
      // The peer device is read by its model key as of the session's init time.
      Device peerVFDevice =
        VfConfigStoreUtils.getDevice(peerDevice.getModelKey().getKey(), session.getSessionInitTime(), session.getConfigStore(), categories);
      if (peerVFDevice != null) {
        // The interface is found only when its id equals the physical port's model key.
        Interface peerInterface = peerVFDevice.findInterfaceById(physicalPort.getModelKey().getKey());
        if (peerInterface != null) {
          Neighbor neighbor = new Neighbor(peerVFDevice.getName(), peerInterface.getName());
          // Same peer device key that was used for the Veriflow lookup above.
          String nextHopDeviceId = peerDevice.getModelKey().getKey();
          neighborDetails = new NeighborDetails(nextHopDeviceId, neighbor, Reference.createCanonicalRef(physicalPort));
        } else {
          logger.info("Peer interface is null, can not set fex neighborDetails peer fex device mk {}", peerDevice.getModelKey());
        }
      } else {
        logger.info("Veriflow device for peer fex device is null, can not set fex neighborDetails fex device mk {}", peerDevice.getModelKey());
      }
    } catch (Exception e) {
      CommonUtils.logException(logger, e, "Error while getting peer port of fex");
    }
    return neighborDetails;
  }

  /**
   * Groups the embedded pnics of the pnic's host by the fex port channel each reaches, so pnics
   * sharing a channel yield one neighbor between them rather than one each; returns a member port
   * of that channel or null.
   */
  private Reference getPhysicalPortOnFex(SwitchPort pnic) {
    Map<String, BundledSwitchPort> pnicToFexPort = new HashMap<>();
    Map<String, List<String>> fexPortToPnic = new HashMap<>();
    if (pnic != null && pnic.getDevice() != null) {
      try {
        Reference device = pnic.getDevice();
        // The denorm is keyed by the pnic's device, the host that holds the embedded pnics.
        HostDataDO hostDataDO = (HostDataDO) sessionUtils.getDenorm(device.getModelKey(), HostDataDO.newBuilder());
        if (hostDataDO == null || NullOrEmpty.isTrue(hostDataDO.getEmbeddedPnicsList())) {
          logger.info("Embedded pnics are not present {}", hostDataDO);
          return null;
        }
        // Copied so that sorting does not touch the list held by hostDataDO.
        List<SwitchPortDO> embeddedPnics = new ArrayList<>(hostDataDO.getEmbeddedPnicsList());
        embeddedPnics.sort((left, right) -> left.getName().compareToIgnoreCase(right.getName()));
        // A pnic whose peer port channel cannot be resolved is skipped and joins no group.
        for (SwitchPortDO embeddedPnic : embeddedPnics) {
          BundledSwitchPort portOnFex = getPeerPcOnFex(Reference.createFromReferenceDO(embeddedPnic.getPeerPort()));
          if (portOnFex == null) {
            logger.info("Port on fex is null for {}", embeddedPnic.getName());
            continue;
          }
          pnicToFexPort.put(embeddedPnic.getName(), portOnFex);
          // Keyed by the fex port's object guid; each list gathers the names of the pnics reaching
          // that channel.
          fexPortToPnic.putIfAbsent(portOnFex.getObjectGuid(), new ArrayList<>());
          if (fexPortToPnic.get(portOnFex.getObjectGuid()) == null) {
            fexPortToPnic.put(portOnFex.getObjectGuid(), new ArrayList<>());
          }
          fexPortToPnic.get(portOnFex.getObjectGuid()).add(embeddedPnic.getName());
        }

        BundledSwitchPort portOnFex = pnicToFexPort.get(pnic.getName());
        List<String> vmnics = CollectionUtils.emptyIfNull(fexPortToPnic.get(portOnFex.getObjectGuid()));
        logger.info("Siblings which are connected to pc {} - {}", portOnFex.getObjectGuid(), vmnics.toString());
        // This sort is case-sensitive, unlike the earlier one, so it decides the order. Example:
        // vmnic1 and vmnic0 both reach guid G, the list becomes [vmnic0, vmnic1], vmnic0 gets
        // index 0 and goes on, vmnic1 gets 1 and returns null, and a name not in the list gets -1
        // and also returns null.
        Collections.sort(vmnics);
        int index = vmnics.indexOf(pnic.getName());
        logger.info("Index of pnic {} is {} and port on fex is {}", pnic.getName(), index, portOnFex.getName());
        // only the first pnic (by name) sharing a port channel on the fex gets the neighbor
        if (index != 0) {
          return null;
        }

        // Ordering by object guid ignoring case makes the choice stable for the same set of active
        // ports; an empty set yields null.
        Set<Reference> activePorts = new HashSet<>(portOnFex.getActivePorts());
        return activePorts.stream().sorted((left, right) -> left.getObjectGuid().compareToIgnoreCase(right.getObjectGuid()))
          .findFirst().orElse(null);
      } catch (Exception ex) {
        CommonUtils.logException(logger, ex, "Error while mapping pnics to ports on fex");
      }
    }
    return null;
  }

  /**
   * Loads the blade-side bundled port, takes one of its active ports, and loads the bundled port
   * named as that port's switch port base. Returns null for a missing or empty key, no active
   * ports, a missing base, or any exception.
   */
  public BundledSwitchPort getPeerPcOnFex(Reference peerPortRef) {
    BundledSwitchPort portOnFex = null;
    if (peerPortRef == null || peerPortRef.getModelKey() == null || NullOrEmpty.isTrue(peerPortRef.getModelKey().getKey())) {
      return null;
    }
    try {
      // get from store based on canonical
      BundledSwitchPort bspOnBlade = session.<BundledSwitchPort>get(peerPortRef.getModelKey(), _can).get();

      if (bspOnBlade == null || NullOrEmpty.isTrue(bspOnBlade.getActivePorts())) {
        return null;
      }

      Set<Reference> activePorts = bspOnBlade.getActivePorts();
      // Only the first port the set's iterator yields is used; the other active ports are not
      // consulted.
      ModelKey activePortMk = activePorts.iterator().next().getModelKey();
      SwitchPort activePortCanonical = session.<SwitchPort>get(activePortMk, _can).get();
      if (activePortCanonical == null || activePortCanonical.getSwitchPortBase() == null) {
        logger.info("Either canonical model is null or switch port base of it is null for {}", activePortMk);
      } else {
        Reference switchPortBaseRef = activePortCanonical.getSwitchPortBase();
        portOnFex = session.<BundledSwitchPort>get(switchPortBaseRef.getModelKey(), _can).get();
      }

    } catch (Exception ex) {
      logger.error("Error while getting reference of bundled switch port on fex ", ex);
    }

    return portOnFex;
  }

  /**
   * Result of getNeighborDetails; Lombok generates the accessors, equals, hashCode and the
   * all-arguments constructor used there.
   */
  @Data
  @AllArgsConstructor
  public static class NeighborDetails {
    private String nextHopDeviceId;
    private Neighbor neighbor;
    /**
     * Canonical reference to the physical fex port through which the neighbor was found.
     */
    private Reference switchPortBase;
  }
}
