/*
 * Reads the vendor object's VRRP text output line by line and hands each row's state and address
 * to the load-balance handler, keyed by the object guid of the bridged VLAN interface on the same
 * manager. A text processor with two rules does the parsing: one marks the dashed separator line,
 * and the other looks at every line but acts only once that separator has been seen, so header
 * lines before it are ignored. A failure on one row is logged and skipped, while a failure in
 * reading or running the processor ends the mapping with a RuntimeException.
 */
package com.pelvanix.programs.store.cisco.n5k.mapper;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.n5k.core.N5KEntity;
import com.pelvanix.model.core.LoadBalancedProtocol;
import com.pelvanix.programs.routing.LoadbalanceStateAndIpHandler;
import com.pelvanix.programs.store.cisco.n5k.VlanBridgingService;
import com.pelvanix.storage.session.ISession;

import java.io.StringReader;

public class VRRPMapper extends CiscoN5KEntityMapper<N5KEntity> {

    /**
     * Receives one process call per accepted VRRP row, always with the VRRP protocol and the
     * mapper's customer id.
     */
    private final LoadbalanceStateAndIpHandler lbHandler;
    public VRRPMapper(N5KEntity coreObj, ISession session, int customerId, ListeningExecutorService executor, LoadbalanceStateAndIpHandler lbHandler) {
        super(coreObj, session, customerId, executor);
        this.lbHandler = lbHandler;
    }

    @Override
    public void map() {
        logger.info("Mapping data from vendor object {} type {} vendor id {} Underlying type {}",
                coreObj.getObjectGuid(), coreObj.getEntityType(), coreObj.getDataObject().getVendorId(), coreObj.getVendorObject().getEntityType());

        // A one-element array is used instead of a local boolean because the anonymous actions can
        // only capture effectively final locals; the array reference stays final while its element
        // flips to true.
        final Boolean[] seenHeader = new Boolean[1];
        seenHeader[0] = false;

        try {
            String content = coreObj.getVendorObject().getEntityData();

            TextProcessor tp = new TextProcessorBuilder()
                    .rule(new TextProcessorBuilder.Rule()
                            .pattern(".*")
                            .action(new Action() {
                                @Override
                                public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                                    if (seenHeader[0]) {
                                        // Only rows with at least eight fields are used: field 0
                                        // is the VLAN interface and field 7 the state, and a ninth
                                        // field, when present, is the address, so an eight-field
                                        // row is sent with a null ip.
                                        if (FIELDS.length > 7) {
                                            String vlanIf = FIELDS[0];
                                            String managerId = coreObj.getVendorObject().getManagerId();
                                            // The interface name goes through the bridging service
                                            // for this manager before the guid is built, so the
                                            // guid matches the one VlanInterfaceMapper builds for
                                            // the same interface name and manager.
                                            String bridgedVlanIf = VlanBridgingService.getBridgedVlanInterfaceName(vlanIf, managerId);

                                            String rNicGuid = CiscoUtils.getObjectGuid(managerId, bridgedVlanIf);
                                            String state = FIELDS[7];
                                            String ip = FIELDS.length > 8 ? FIELDS[8] : null;
                                            // Catching here keeps one bad row from stopping the
                                            // rest of the text from being processed.
                                            try {
                                                lbHandler.process(customerId, rNicGuid, state, ip, LoadBalancedProtocol.VRRP);
                                            } catch (Exception ex) {
                                                String msg = String.format("Error in processing VRRP [%s]", LINE);
                                                logger.error(msg, ex);
                                            }
                                        } else {
                                            logger.warn("Error in VRRP line {}", LINE);
                                        }
                                    }
                                }
                            }))
                    .rule(new TextProcessorBuilder.Rule()
                            .pattern("-------------------------------")
                            .action(new Action() {
                                @Override
                                public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                                    seenHeader[0] = true;
                                }
                            }))
                    .build();

            // Perform parsing using the above rules.
            tp.process(new StringReader(content));

        } catch (Exception e) {
            // Runtime exceptions leave unchanged; checked ones are wrapped below in a
            // RuntimeException whose message carries the entity type and the cause's message.
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            String msg = String.format("Error in mapping vendor type [%s] canonical type [%s] error [%s]",
                    coreObj.getEntityType(), "com.pelvanix.model.core.CiscoL3SwitchDevice.config", e.getMessage());
            logger.error(msg);
            throw new RuntimeException(msg, e
            );
        }

    }
}
