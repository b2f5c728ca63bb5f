/*
 * Reads the port-channel summary text held in the vendor switch entity and updates each matching
 * bundled switch port with its active and passive member ports. A single catch-all rule sees every
 * line. A line whose first field names a port-channel is resolved to a BundledSwitchPort, fetched
 * from the session by a GUID built from the manager id and the catalyst port id. Member tokens are
 * sorted by the most recent status word. Both member sets are then replaced and the port is stored
 * back through the session.
 */
package com.pelvanix.programs.store.dell.powerconnect.mapper;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity;
import com.pelvanix.model.cisco.core.CiscoL3SwitchEntityData;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BundledSwitchPort;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.store.cisco.catalyst4500.mapper.CiscoL3SwitchEntityMapper;
import com.pelvanix.programs.store.common.switchentity.mapper.MapperUtils;
import com.pelvanix.storage.session.ISession;

import java.io.StringReader;
import java.util.HashSet;
import java.util.Set;

/**
 *  Map Port-Channel to Bundled switch port
 */
public class EthernetInterfacePortChannelMapper extends CiscoL3SwitchEntityMapper<CiscoL3SwitchEntity> {

    public EthernetInterfacePortChannelMapper(CiscoL3SwitchEntity coreObj, ISession session, int customerId,
        ListeningExecutorService executor) {
        super(coreObj, session, customerId, executor);
    }

    @Override
    public void map() {

        logger.info("Mapping data from vendor object {} type {} vendor id " + "{} Underlying type {}",
            coreObj.getObjectGuid(), coreObj.getEntityType(), ((CiscoL3SwitchEntityData) coreObj.getDataObject()).getVendorId(),
            coreObj.getVendorObject().getEntityType());

        com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity switchEntity = coreObj.getVendorObject();
        String content = switchEntity.getEntityData();

        // The pattern matches every line, so the checks below do all the selection. Blank lines,
        // the no-ports message, separator lines and rows with fewer than six fields are dropped
        // before the port-channel test on the first field.
        TextProcessor tp = new TextProcessorBuilder().rule(new TextProcessorBuilder.Rule().pattern(".*").action(new Action() {
            @Override public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                if (NullOrEmpty.isTrue(LINE))
                    return;
                if (LINE.contains("No Configured Ports"))
                    return;

                if (MapperUtils.isSeparatorLine(LINE))
                    return;

                if (FIELDS.length < 6)
                    return;

                if (!CiscoUtils.isCiscoPortChannelPort(FIELDS[0]))
                    return;

                String portId = CiscoUtils.getCiscoCatalystPortEntityId(FIELDS[0]);

                try {
                    // The GUID uses the same manager id and catalyst port id scheme as the member
                    // references built below. If no port is found under it, the line ends with a
                    // debug log and nothing is stored.
                    String bspGuid = CiscoUtils.getObjectGuid(coreObj.getVendorObject().getManagerId(), portId);
                    BundledSwitchPort sp = (BundledSwitchPort) sessionUtils.get(customerId, bspGuid, ObjectType.BUNDLED_SWITCH_PORT, BaseCoreEntity.PropertyName._canonical.name()).get();
                    if (sp == null) {
                        logger.debug("SwitchPort not arrived yet {}", coreObj.getObjectGuid());
                        return;
                    }

                    Set<Reference> activePorts = new HashSet<Reference>();
                    Set<Reference> passivePorts = new HashSet<Reference>();

                    // This is null until the first status word, and member tokens seen while it is
                    // still null go into neither set. For tokens Active, A, B, Inactive, C, with
                    // A, B and C all passing isEthernetInterface, the result is active {A, B} and
                    // passive {C}.
                    Boolean active = null;

                    // Scanning stops at the first token containing dynamic or static, so later
                    // columns are never read as members.
                    for (int i = 1; i < FIELDS.length; i++) {
                        if (FIELDS[i].toLowerCase().contains("dynamic") || FIELDS[i].toLowerCase().contains("static"))
                            break;

                        // "inactive" also contains "active", so it is checked first
                        if (FIELDS[i].toLowerCase().contains("inactive"))
                            active = false;
                        else if (FIELDS[i].toLowerCase().contains("active"))
                            active = true;

                        else {
                            //FortyGigabitethernet 0/5    Active
                            //FortyGigabitethernet 0/6    Active
                            //FortyGigabitethernet 0/7    Active

                            String pcMemberPortId = FIELDS[i].replace(",", "");
                            // Because commas are stripped, comma-separated lists still parse. A
                            // token that fails the Ethernet test is logged and skipped and leaves
                            // the current status as it was.
                            if (!CiscoUtils.isEthernetInterface(pcMemberPortId)) {
                                logger.warn("Skipping Invalid Member Port {} for port-channel {}-{}", pcMemberPortId,
                                    coreObj.getVendorObject().getManagerId(), portId);
                                continue;
                            }

                            String pcMemberGuid = CiscoUtils.getObjectGuid(coreObj.getVendorObject().getManagerId(),
                                CiscoUtils.getCiscoCatalystPortEntityId(pcMemberPortId));

                            // The reference keeps the raw token as its name, while its GUID uses
                            // the converted catalyst port id.
                            Reference ref = sessionUtils.createRefWithName(customerId, pcMemberGuid, ObjectType.SWITCH_PORT, FIELDS[i]);

                            if (Boolean.TRUE.equals(active))
                                activePorts.add(ref);
                            else if (Boolean.FALSE.equals(active))
                                passivePorts.add(ref);

                        }
                    }

                    // Clearing before adding makes the stored membership match this line exactly,
                    // and it becomes empty when no members are listed. Duplicates collapse because
                    // both sets are HashSets using Reference equality.
                    sp.getActivePorts().clear();
                    sp.getActivePorts().addAll(activePorts);

                    sp.getPassivePorts().clear();
                    sp.getPassivePorts().addAll(passivePorts);

                    session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), sp, debugContext);

                } catch (Exception e) {
                    // Guava rethrows RuntimeExceptions unchanged, so only checked exceptions reach
                    // the wrapping below, which adds the vendor type and port id to the message.
                    Throwables.propagateIfInstanceOf(e, RuntimeException.class);

                    String msg = String.format("Error in mapping vendor type [%s] port [%s]",
                        coreObj.getVendorObject().getEntityType(), portId);
                    logger.error(msg);
                    throw new RuntimeException(msg, e);
                }
            }
        })).build();

        tp.process(new StringReader(content));
    }
}
