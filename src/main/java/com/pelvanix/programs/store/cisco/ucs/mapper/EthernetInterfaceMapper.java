/*
 * Copies interface details from a UCS vendor record's raw text output onto canonical switch port
 * objects. map splits the vendor entity id into a switch identifier and an interface id. It then
 * either builds one switch port GUID from slot and port, or looks up as many as two port-channel
 * objects, uplink and fex-facing, by GUID. Each target object is filled in by processContent,
 * which runs line-matching rules over the content, and is then stored back through the session
 * under the canonical property. Checked exceptions are logged and wrapped in RuntimeException,
 * while runtime exceptions pass through unchanged.
 */
package com.pelvanix.programs.store.cisco.ucs.mapper;

import static com.pelvanix.model.core.BaseCoreEntity.PropertyName._canonical;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.Actions;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.common.text.processor.TextProcessorBuilder.Rule;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.core.ucs.UCSEntityData;
import com.pelvanix.model.cisco.ucs.UCSEntity;
import com.pelvanix.model.cisco.ucs.core.UCSEntityModel;
import com.pelvanix.model.core.AdministrativeStatus;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BundledSwitchPort;
import com.pelvanix.model.core.IfSpeedStatus;
import com.pelvanix.model.core.OperationalStatus;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.SwitchPortMode;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.session.ISession;

import java.io.StringReader;

public class EthernetInterfaceMapper extends CiscoUCSEntityMapper<UCSEntityModel> {

  /**
   * Filled with switch id, slot and port in that order; for example switch "A", slot "1" and port
   * "5" give "sys/switch-A/slot-1/switch-ether/port-5".
   */
  public static String SWITCH_PORT_GUID_TEMPLATE = "sys/switch-%s/slot-%s/switch-ether/port-%s";
  /**
   * Both port-channel templates take the switch identifier first and the channel number second.
   */
  public static String UPLINK_PORT_CHANNEL_GUID_TEMPLATE = "fabric/lan/%s/pc-%s";
  public static String FEX_FACING_PORT_CHANNEL_GUID_TEMPLATE = "fabric/server/sw-%s/pc-%s";

  public EthernetInterfaceMapper(UCSEntityModel coreObj, ISession session, int customerId,
      ListeningExecutorService executor) {
    super(coreObj, session, customerId, executor);
  }

  @Override
  public void map() {
    logger.info("Mapping data from vendor object {} type {} vendor id {} Underlying type {}",
        coreObj.getObjectGuid(), coreObj.getEntityType(), coreObj.getDataObject().getVendorId(), coreObj.getVendorObject().getEntityType());
    try {
      String content = coreObj.getVendorObject().getEntityData();
      UCSEntity vendorObject = coreObj.getVendorObject();
      String vendorObjectId = vendorObject.getEntityId();
      String managerId = CommonUtils.extractHostname(vendorObject.getManagerId());
      // The id must split into exactly two parts, so "A_x" gives "A" and "x". An id with no
      // underscore or with more than one is logged and skipped, and nothing is stored.
      String[] vendorObjectIdParts = vendorObjectId.split("_");
      if (vendorObjectIdParts.length != 2) {
        logger.error("Unexpected vendorObjectId {}", vendorObjectId);
        return;
      }

      String switchIdentifier = vendorObjectIdParts[0];
      String interfaceId = vendorObjectIdParts[1];

      boolean isEthernetInterface = CiscoUtils.isEthernetInterface(interfaceId);
      boolean isPortChannel = CiscoUtils.isCiscoPortChannelPort(interfaceId);
      // The ethernet test runs first, so an id that passes both tests is handled as a single
      // switch port.
      if (isEthernetInterface) {
        processEthernetInterface(switchIdentifier, interfaceId, managerId, content);
      } else if (isPortChannel) {
        String portChannelNum = CiscoUtils.stripCiscoPortChannelPortPrefix(interfaceId);
        // The same switch identifier and channel number build both GUIDs, because the channel may
        // exist as a fex-facing object, an uplink object, or both.
        String fexFacingGuid = CiscoUtils.getObjectGuid(managerId, String.format(
                FEX_FACING_PORT_CHANNEL_GUID_TEMPLATE, switchIdentifier, portChannelNum));
        String uplinkGuid = CiscoUtils.getObjectGuid(managerId, String.format(
                UPLINK_PORT_CHANNEL_GUID_TEMPLATE, switchIdentifier, portChannelNum));

        // get() blocks until the config store answers; a null result means no object is registered
        // under that GUID.
        Long uplinkId = session.getConfigStore().getObjectId(customerId, uplinkGuid).get();
        Long fexFacingId = session.getConfigStore().getObjectId(customerId, fexFacingGuid).get();

        if (uplinkId == null) {
          logger.warn("No PortChannel exists for Uplink GUID {} ", uplinkGuid);
        }

        if (fexFacingId == null) {
          logger.warn("No PortChannel exists for Fex facing GUID {} ", fexFacingGuid);
        }

        // A missing GUID alone is only a warning; mapping stops only when neither port channel
        // exists.
        if ((uplinkId == null) && (fexFacingId == null)) {
          logger.error("No Port Channel for Guid {} OR {}", uplinkGuid, fexFacingGuid);
          return;
        }

        // When both ids exist, the same content is applied to each object, and each one is stored
        // separately.
        if (uplinkId != null) {
          // Either fex or standalone uplink
          ModelKey pcModelKey = ModelKey.create(customerId,  ObjectType.BUNDLED_SWITCH_PORT.getNumber(), uplinkId);
          processPortChannel(pcModelKey, content);
        }

        if (fexFacingId != null) {
          // Only for fex
          ModelKey pcModelKey = ModelKey.create(customerId, ObjectType.BUNDLED_SWITCH_PORT.getNumber(), fexFacingId);
          processPortChannel(pcModelKey, content);
        }
      } else {
        logger.info("CANNOT Map data from vendor object {} type {} vendor id {} Underlying type {}",
            coreObj.getObjectGuid(), coreObj.getEntityType(), coreObj.getDataObject().getVendorId(), coreObj.getVendorObject().getEntityType());
        return;
      }
      
      logger.info("DONE Mapping data from vendor object {} type {} vendor id {} Underlying type {}",
              coreObj.getObjectGuid(), coreObj.getEntityType(), coreObj.getDataObject().getVendorId(), coreObj.getVendorObject().getEntityType());
    } catch (Exception e) {
      // Runtime exceptions are rethrown as they are, without this log line; only checked
      // exceptions reach the wrap below.
      Throwables.propagateIfInstanceOf(e, RuntimeException.class);
      String msg = String.format("ERROR - Mapping data from vendor object %s type %s vendor id %s Underlying type %s",
          coreObj.getObjectGuid(), coreObj.getEntityType(), coreObj.getDataObject().getVendorId(), coreObj.getVendorObject().getEntityType());
      logger.error(msg, e);
      throw new RuntimeException(msg, e);
    }
  }

  private void processPortChannel(ModelKey pcModelKey, String content) throws Exception {
    logger.info("Retrieving Canonical Object using port-channel [{}]", pcModelKey);
    // The cast requires the stored canonical object to be a BundledSwitchPort, and because it is
    // passed to processContent it is also a SwitchPort. get() blocks on the session.
    BundledSwitchPort bundledSwitchPort = (BundledSwitchPort) session.get(pcModelKey, _canonical.name()).get();

    if (bundledSwitchPort != null) {
      logger.debug("Retrieved Canonical Object using portChannel [{}]", pcModelKey);
      logger.info("Processing content for setting MTU, ifSpeed for port channel [{}]", pcModelKey);
      processContent(content, bundledSwitchPort);
      session.store(customerId, _canonical.name(), bundledSwitchPort, debugContext);
    } else {
      logger.error("port channel [{}] is not present", pcModelKey);
    }
  }

  private void processEthernetInterface(String switchId, String interfaceId, String managerId,
      String content) throws Exception {
    String temp = CiscoUtils.getCiscoCatalystPortEntityId(interfaceId);
    String[] tempParts = temp.split("/");
    // The converted id must have the form slot/port with exactly two parts; anything else is
    // logged and the method returns without storing.
    if (tempParts.length != 2) {
      logger.info("CANNOT Map data from vendor object {} type {} vendor id {} Underlying type {}",
          coreObj.getObjectGuid(), coreObj.getEntityType(), coreObj.getDataObject().getVendorId(), coreObj.getVendorObject().getEntityType());      
      return;
    }
    String slot = tempParts[0];
    String port = tempParts[1];

    String entityId = String.format(SWITCH_PORT_GUID_TEMPLATE, switchId, slot, port);
    String switchPortGuid = CiscoUtils.getObjectGuid(managerId, entityId);

    logger.debug("Retrieving Canonocal Object using switchPort {}", switchPortGuid);
    // Fetches the switch port or creates it, so this path always stores an object once the id
    // parses.
    SwitchPort switchPort = getOrCreateSwitchPort(switchPortGuid);
    logger.debug("Processing content for setting MTU, ifSpeed for switchPort {}", switchPortGuid);
    processContent(content, switchPort);
    session.store(customerId, _canonical.name(), switchPort, debugContext);
  }

  private void processContent(String content, final SwitchPort sp) throws Exception {
    // Each rule's action receives the split fields, the whole line and its line number, and
    // changes sp in place. If several lines match the same rule, later lines overwrite values set
    // by earlier ones.
    TextProcessor tp = new TextProcessorBuilder()
    .begin(Actions.START_ARRAY_ACTION)
    .rule(new Rule().pattern("MTU").action(new Action() {
      
      @Override
      public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
        // Lines with fewer than five fields are logged, and the speed is left unchanged.
        if (FIELDS.length < 5) {
          logger.error("Unexpected fields line {}", LINE);
        } else {
          try {
            // The fifth field is multiplied by 1000 to give bits per second; "1000000" becomes
            // 1000000000. The status becomes SET only after a successful parse.
            sp.setIfSpeed(Long.parseLong(FIELDS[4]) * 1000); // bits per seconds
            sp.setIfSpeedStatus(IfSpeedStatus.SET);
          } catch (NumberFormatException e) {
            logger.error("Error in parsing MTU/Speed - Line {}", LINE);
          }
        }
      }
    }))
    .rule(new Rule().pattern("SYSTEM_MTU").action(new Action() {
      
      @Override
      public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
        if (FIELDS.length < 2) {
          logger.error("Unexpected fields line {}", LINE);
        } else {
          try {
            // Reads the second field as the MTU, so a field of "1500" sets the MTU to 1500. A
            // value that is not an integer is logged, and the existing MTU is kept.
            sp.setMtu(Integer.parseInt(FIELDS[1]));
          } catch (NumberFormatException e) {
            logger.error("Error in parsing MTU - Line {}", LINE);
          }
          
        }
      }
    }))
    .rule(new Rule().pattern(".*is +down.*").action(new Action() {
      
      @Override
      public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
        // Only lines numbered below 2 count, so the status comes from the heading line and later
        // lines containing "is down" are ignored. Operational and administrative status are always
        // set together.
        if (LINE_NUM < 2) {
          sp.setOperationalStatus(OperationalStatus.DOWN);
          sp.setAdministrativeStatus(AdministrativeStatus.DOWN);
        }
      }
    }))
    .rule(new Rule().pattern(".*is +up.*").action(new Action() {
      
      @Override
      public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
        // The same line-number limit applies here, and a heading that also matched the down rule
        // ends with whichever action the processor runs last.
        if (LINE_NUM < 2) {
          sp.setOperationalStatus(OperationalStatus.UP);
          sp.setAdministrativeStatus(AdministrativeStatus.UP);
        }
      }
    }))
    .rule(new Rule().pattern(".*Description.*Uplink.*").action(new Action() {
      
      @Override
      public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
        // Uplink is taken from the interface description
        sp.setUplink(true);
      }
    }))
    .rule(new Rule().pattern("Port mode is").action(new Action() {
      
      @Override
      public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
        if (FIELDS.length < 4) {
          logger.error("Unexpected fields line {}", LINE);
        } else {
          // The checks are case-insensitive and run in order, so a line that contains both "trunk"
          // and "access" gives TRUNK. An unrecognised mode is logged, and the current mode is
          // kept.
          if (LINE.toLowerCase().contains("trunk")) {
            sp.setMode(SwitchPortMode.TRUNK);
          } else if (LINE.toLowerCase().contains("access")) {
            sp.setMode(SwitchPortMode.ACCESS);
          } else if (LINE.toLowerCase().contains("fex-fabric")) {
            sp.setMode(SwitchPortMode.FEX_FABRIC);
          } else {
            logger.warn("Got {} for sp {} ", LINE, sp.getModelKey().getKey());
          }
        }
      }
    }))
    .end(Actions.END_ARRAY_ACTION).build();
    
    // Runs through the whole content before returning, so callers can store sp right after this
    // call.
    tp.process(new StringReader(content));
  }

  private SwitchPort getOrCreateSwitchPort(String switchPortGuid) throws Exception {
    // Looks up the object by GUID and creates a SWITCH_PORT if none exists; the caller changes and
    // stores the returned object.
    SwitchPort obj = sessionUtils.getOrCreateObject(customerId, switchPortGuid,
        ObjectType.SWITCH_PORT, _canonical.name());
    return obj;
  }

}
