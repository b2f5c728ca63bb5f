/*
 * Turns the text of one Force10 port-channel entity into a stored bundled switch port. map() first
 * stops if the text is empty or the entity id is not a port channel, then gets or creates the
 * bundled port under the core object's GUID and sets its vendor id, type and manager reference. A
 * text processor built from four rules then scans the text, and each rule's action writes into
 * that same port when a matching line is seen, so name, status, MTU, members and speed come from
 * whichever lines are present. Only after the scan are asset identifier and port key copied from
 * the name, the port stored and port references updated.
 */
package com.pelvanix.programs.store.force10.mapper;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.core.CiscoL3SwitchEntityData;
import com.pelvanix.model.core.AdministrativeStatus;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BundledSwitchPort;
import com.pelvanix.model.core.ISwitchPortBase;
import com.pelvanix.model.core.OperationalStatus;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.force10.Force10Entity;
import com.pelvanix.model.force10.Force10SwitchEntity;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.storage.session.ISession;

import java.io.StringReader;
import java.util.List;

public class Force10PortChannelMapper extends Force10BaseEthernetInterfaceMapper {

  public Force10PortChannelMapper(Force10SwitchEntity coreObj, ISession session, int customerId,
      ListeningExecutorService executor, List<SelfDescribingMessageDO> sdms) {
    super(coreObj, session, customerId, executor, sdms);
  }

  @Override
  public void map() {
    logger.info("Mapping data from vendor object {} type {} vendor id {} Underlying type {}",
        coreObj.getObjectGuid(), coreObj.getEntityType(),
        ((CiscoL3SwitchEntityData) coreObj.getDataObject()).getVendorId(),
        ((Force10Entity) coreObj.getVendorObject()).getEntityType());
    // Raw text to parse; null or empty text ends the mapping before any object is fetched or
    // created.
    String content = ((Force10Entity) coreObj.getVendorObject()).getEntityData();
    if (isEmpty(content, ((Force10Entity) coreObj.getVendorObject()).getEntityType(),
        ((Force10Entity) coreObj.getVendorObject()).getEntityId())) {
      return;
    }
    try {
      // The check uses the vendor entity id, not the text, and any id that is not a port channel
      // is logged and skipped with nothing stored.
      final boolean portChannel = CiscoUtils.isCiscoPortChannelPort(
          ((Force10Entity) coreObj.getVendorObject()).getEntityId());
      if (!portChannel) {
        logger.error("Not a port channel, can not proceed {}", content);
        return;
      }

      // Keyed by the core object's own GUID, so mapping the same entity again works on one object.
      // It is final because each rule action below captures it and writes to it during processing.
      final BundledSwitchPort sp = (BundledSwitchPort) sessionUtils.getOrCreateObject(customerId,
          coreObj.getObjectGuid(), ObjectType.BUNDLED_SWITCH_PORT,
          BaseCoreEntity.PropertyName._canonical.name());
      sp.setVendorId(((CiscoL3SwitchEntityData) coreObj.getDataObject()).getVendorId());
      sp.setSwitchPortType(ISwitchPortBase.SwitchPortType.PORT_CHANNEL);
      updateManagerRef(sp, coreObj, customerId);

      TextProcessor tp = new TextProcessorBuilder().
          rule(new TextProcessorBuilder.Rule().pattern("line protocol").action(new Action() {
            @Override
            public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
              // Needs eight tokens. The name joins tokens 0 and 1 with no space, e.g.
              // 'Port-channel' and '1' give 'Port-channel1'. Administrative status reads token 3,
              // connected reads token 7 and operational status reads the last token, which is
              // token 7 again when there are exactly eight; anything but 'up', ignoring case,
              // counts as down.
              if (FIELDS.length < 8) {
                logger.info("Unexpected fields line {}", LINE);
                return;
              }
              sp.setName(FIELDS[0] + FIELDS[1]);
              sp.setConnected(FIELDS[7].equalsIgnoreCase("up"));
              if ("up".equalsIgnoreCase(FIELDS[3])) {
                sp.setAdministrativeStatus(AdministrativeStatus.UP);
              } else {
                sp.setAdministrativeStatus(AdministrativeStatus.DOWN);
              }
              if ("up".equalsIgnoreCase(FIELDS[FIELDS.length - 1])) {
                sp.setOperationalStatus(OperationalStatus.UP);
              } else {
                sp.setOperationalStatus(OperationalStatus.DOWN);
              }
            }
          })).rule(new TextProcessorBuilder.Rule().pattern("MTU").action(new Action() {

        @Override
        public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
          // Checks for five tokens but reads only token 1; a non-numeric value is logged and the
          // MTU is left as it was.
          if (FIELDS.length < 5) {
            logger.info("Unexpected fields line {}", LINE);
            return;
          }

          try {
            sp.setMtu(Integer.parseInt(FIELDS[1]));
          } catch (NumberFormatException e) {
            logger.error("Error in parsing MTU {}", LINE);
          }
        }
      })).rule(new TextProcessorBuilder.Rule().pattern("Members in this channel:")
          .action(new Action() {

            @Override
            public void execute(String[] FIELDS, String LINE, int LINE_NUM) {

              // Each member is listed as a port type token followed by its port id
              for (int i = 4; i < FIELDS.length - 1; i++) {
                // The loop starts at 4 to pass the four words of 'Members in this channel:' and
                // stops one short of the end, so a type token always has an id token after it. A
                // recognised type moves i onto the id, so the next pass starts after the pair; an
                // unrecognised token is logged and consumes one step. Example: a ten-gigabit token
                // followed by '1/2' yields a GUID from the manager id and force10PortId("Te",
                // "1/2").
                String pcMemberGuid = null;
                if (CiscoUtils.isForce10GigabitPort(FIELDS[i])) {
                  i++;
                  pcMemberGuid = CiscoUtils.getObjectGuid(
                      ((Force10Entity) coreObj.getVendorObject())
                          .getManagerId(), CiscoUtils.force10PortId("Gi", FIELDS[i]));
                } else if (CiscoUtils.isForce10TenGigabitPort(FIELDS[i])) {
                  i++;
                  pcMemberGuid = CiscoUtils.getObjectGuid(
                      ((Force10Entity) coreObj.getVendorObject())
                          .getManagerId(), CiscoUtils.force10PortId("Te", FIELDS[i]));
                } else if (CiscoUtils.isForce10FortyGigPort(FIELDS[i])) {
                  i++;
                  pcMemberGuid = CiscoUtils.getObjectGuid(
                      ((Force10Entity) coreObj.getVendorObject())
                          .getManagerId(), CiscoUtils.force10PortId("Fo", FIELDS[i]));
                } else if (CiscoUtils.isForce10TwentyFiveGigPort(FIELDS[i])) {
                  i++;
                  pcMemberGuid = CiscoUtils.getObjectGuid(
                      ((Force10Entity) coreObj.getVendorObject())
                          .getManagerId(), CiscoUtils.force10PortId("Tf", FIELDS[i]));
                } else if (CiscoUtils.isForce10FiftyGigPort(FIELDS[i])) {
                  i++;
                  pcMemberGuid = CiscoUtils.getObjectGuid(
                      ((Force10Entity) coreObj.getVendorObject())
                          .getManagerId(), CiscoUtils.force10PortId("Fi", FIELDS[i]));
                } else if (CiscoUtils.isForce10HundredGigPort(FIELDS[i])) {
                  i++;
                  pcMemberGuid = CiscoUtils.getObjectGuid(
                      ((Force10Entity) coreObj.getVendorObject())
                          .getManagerId(), CiscoUtils.force10PortId("Hu", FIELDS[i]));
                } else {
                  logger.warn(
                      "Cater only for Gigabit/FortyG/TenGig ports in port channel LINE {} id {}",
                      LINE, coreObj.getObjectGuid());
                }

                // After the increment FIELDS[i] is the id token, so the reference is named by the
                // port id; for unrecognised tokens the GUID stays null and nothing is added.
                if (pcMemberGuid != null) {
                  sp.addActivePort(
                      sessionUtils.createRefWithName(customerId, pcMemberGuid, ObjectType.SWITCH_PORT,
                          FIELDS[i]));
                }
              }
            }
          })).rule(new TextProcessorBuilder.Rule().pattern("LineSpeed").action(new Action() {

        @Override
        public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
          // Token 1 is multiplied by 1000 before storing, e.g. 10000 becomes 10000000; any parse
          // failure is logged and the speed stays unchanged.
          if (FIELDS.length < 3) {
            logger.info("Unexpected fields line {}", LINE);
            return;
          }
          try {
            sp.setIfSpeed(Long.parseLong(FIELDS[1]) * 1000);
          } catch (Exception ex) {
            logger.error("Exception in parsing ifSpeed ", ex);
          }
        }
      })).build();

      // Every rule action runs inside this call, so all fields they set are in place once it
      // returns.
      tp.process(new StringReader(content));

      // If no 'line protocol' line matched, these two keys take whatever name the port already
      // held.
      sp.setAssetIdentifier(sp.getName());
      sp.setPortKey(sp.getName());
      session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), sp, debugContext);
      updatePortRef(sp);

    } catch (Exception e) {
      // Runtime exceptions pass through unchanged; only checked ones reach the lines below, which
      // log them and wrap them with the vendor type in the message.
      Throwables.propagateIfInstanceOf(e, RuntimeException.class);
      String msg = String
          .format("Error in mapping vendor type [%s] canonical type [%s]",
              ((Force10Entity) coreObj.getVendorObject()).getEntityType(),
              SwitchPort.ENTITY_TYPE);
      logger.error(msg);
      throw new RuntimeException(msg, e);
    }
  }

}
