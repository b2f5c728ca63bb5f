/*
 * Rebuilds the member lists of bundled switch ports from aggregator output. A "LACP Aggregator:"
 * header loads the named BundledSwitchPort from the session, empties its active and passive port
 * references, stores it, and makes it the current channel. Every later line that names an Ethernet
 * interface is added to the current channel as an active or passive member, and the channel is
 * stored again after each addition. The two actions share currentPortChannel, a set that holds at
 * most one channel. When the channel cannot be found, the set stays empty and the member lines
 * that follow are skipped.
 */
package com.pelvanix.programs.store.brocade.vdx.mapper;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.common.text.processor.TextProcessorBuilder.Rule;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity;
import com.pelvanix.model.cisco.core.CiscoL3SwitchEntityData;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BundledSwitchPort;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.store.cisco.catalyst4500.mapper.CiscoL3SwitchEntityMapper;
import com.pelvanix.storage.session.ISession;

import java.io.StringReader;
import java.util.HashSet;
import java.util.Set;

public class EthernetInterfacePortChannelMapper
    extends CiscoL3SwitchEntityMapper<CiscoL3SwitchEntity> {

  public EthernetInterfacePortChannelMapper(CiscoL3SwitchEntity coreObj, ISession session,
      int customerId, ListeningExecutorService executor) {
    super(coreObj, session, customerId, executor);
  }

  @Override
  public void map() {
    logger.info(
        "Mapping data from vendor object {} type {} vendor id {} Underlying type {}",
        coreObj.getObjectGuid(), coreObj.getEntityType(),
        ((CiscoL3SwitchEntityData) coreObj.getDataObject()).getVendorId(),
        ((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj.getVendorObject())
            .getEntityType());
    final String content = ((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj
        .getVendorObject()).getEntityData();
    // This set serves as a mutable holder for the current port channel that both anonymous actions
    // can reach. It holds at most one element, because it is cleared before every add.
    final Set<BundledSwitchPort> currentPortChannel = new HashSet<>();
    TextProcessor tp = new TextProcessorBuilder().rule(new Rule().pattern("LACP Aggregator:")
        .action(new Action() {
          @Override
          public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
            // The set is cleared first so that members listed under a malformed or unknown header
            // are never attached to the previous channel.
            currentPortChannel.clear();
            if (FIELDS.length < 4) {
              logger.info("Unexpected fields line {}", LINE);
              return;
            }
            // The channel name is the third and fourth fields, the two that follow "LACP" and
            // "Aggregator:".
            final String portName = FIELDS[2] + " " + FIELDS[3];
            String portId = CiscoUtils.getCiscoCatalystPortEntityId(portName);
            try {
              BundledSwitchPort portChannel =
                  (BundledSwitchPort) sessionUtils.get(customerId,
                      CiscoUtils.getObjectGuid(
                          ((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj
                              .getVendorObject()).getManagerId(),
                          portId),
                      ObjectType.BUNDLED_SWITCH_PORT,
                      BaseCoreEntity.PropertyName._canonical.name()).get();
              // A missing channel leaves currentPortChannel empty, so the member lines up to the
              // next header are ignored.
              if (portChannel == null) {
                logger.info("Port Channel not arrived yet {}", coreObj.getObjectGuid());
                return;
              }
              // Flush the existing port ref and put the new ones
              Set<Reference> emptyActivePorts = new HashSet<Reference>();
              Set<Reference> emptyPassivePorts = new HashSet<Reference>();
              // The reference sets are replaced with empty ones before members are re-added, so
              // members that are no longer listed are dropped and not kept from an earlier run.
              portChannel.setActivePorts(emptyActivePorts);
              portChannel.setPassivePorts(emptyPassivePorts);
              currentPortChannel.add(portChannel);
              session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), portChannel,
                  debugContext);
            } catch (Exception e) {
              // Any failure during the lookup or the store is rethrown unchecked, which ends
              // processing of the remaining lines.
              Throwables.propagate(e);
            }
          }
        })).rule(new Rule().pattern(".*").action(new Action() {

          @Override
          public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
            // This catch-all rule sees lines of every kind. Each guard below returns early, so
            // only Ethernet member lines under a known channel get through.
            if (NullOrEmpty.isTrue(LINE)) {
              return;
            }
            if (FIELDS.length < 2) {
              return;
            }
            if (currentPortChannel.isEmpty()) {
              return;
            }
            if (!CiscoUtils.isEthernetInterface(FIELDS[0] + " " + FIELDS[1])) {
              return;
            }
            final String pcMemberPortName = FIELDS[0] + " " + FIELDS[1];
            String pcMemberGuid = CiscoUtils
                .getObjectGuid(((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj
                    .getVendorObject()).getManagerId(),
                    CiscoUtils.getCiscoCatalystPortEntityId(pcMemberPortName));
            Reference ref = sessionUtils.createRefWithName(customerId, pcMemberGuid,
                ObjectType.SWITCH_PORT, pcMemberPortName);

            boolean isMemberActive = false;
            // A member counts as active only when the line has exactly three fields and the third
            // is "*". Every other Ethernet line is added as passive.
            if ((FIELDS.length == 3) && "*".equals(FIELDS[2])) {
              isMemberActive = true;
            }
            BundledSwitchPort portChannel = currentPortChannel.iterator().next();
            if (isMemberActive) {
              portChannel.addActivePort(ref);
            } else {
              portChannel.addPassivePort(ref);
            }
            try {
              // The channel is stored after every member, so each store writes all the members
              // collected so far for this channel.
              session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), portChannel,
                  debugContext);
            } catch (Exception e) {
              String msg = String.format("Error in mapping vendor type [%s] port [%s]",
                  ((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj
                      .getVendorObject()).getEntityType(),
                  pcMemberPortName);
              logger.error(msg);
              Throwables.propagate(e);
            }
          }
        })).build();
    tp.process(new StringReader(content));
  }
}
