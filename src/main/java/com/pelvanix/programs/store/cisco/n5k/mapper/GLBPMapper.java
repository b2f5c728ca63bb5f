/*
 * Parses GLBP status output from the vendor object's entity data. For each data row after the line
 * matching "Interface", it passes the router NIC's GUID, the state column and the IPv4 address to
 * the shared LoadbalanceStateAndIpHandler, tagged as GLBP. The NIC GUID combines the manager id
 * with the bridged VLAN interface name that VlanBridgingService returns for the row's first field.
 * Rows with fewer than eight fields are logged as warnings, rows whose sixth field is not an IPv4
 * address are skipped, and a failure on one row is logged without stopping the rest.
 */
package com.pelvanix.programs.store.cisco.n5k.mapper;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.n5k.core.N5KEntity;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.LoadBalancedProtocol;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.programs.routing.LoadbalanceStateAndIpHandler;
import com.pelvanix.programs.store.cisco.n5k.VlanBridgingService;
import com.pelvanix.storage.session.ISession;

import java.io.StringReader;

public class GLBPMapper extends CiscoN5KEntityMapper<N5KEntity> {
    /**
     * Supplied by the caller; it receives one process call for each accepted row.
     */
    private final LoadbalanceStateAndIpHandler lbHandler;

    public GLBPMapper(N5KEntity coreObj, ISession session, int customerId, LoadbalanceStateAndIpHandler lbHandler, ListeningExecutorService executor) {
        super(coreObj, session, customerId, executor);
        this.lbHandler = lbHandler;
    }

    @Override
    public void map() {

        logger.info("Mapping data from vendor object {} type {} vendor id {} Underlying type {}", coreObj.getObjectGuid(), coreObj.getEntityType(), coreObj.getDataObject().getVendorId(), coreObj.getVendorObject().getEntityType());

        // Set by the "Interface" rule and never reset, so every line seen by the row rule after
        // that header is a candidate.
        final Boolean[] seenHeader = new Boolean[]{false};
        String content;
        try {

            content = coreObj.getVendorObject().getEntityData();

            TextProcessor tp = new TextProcessorBuilder().
                    rule(new TextProcessorBuilder.Rule().
                            pattern(".*").
                            action(new Action() {
                                @Override
                                public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                                    if (seenHeader[0]){
                                        // Only fields 0, 4 and 5 are read, but a row needs at
                                        // least eight fields, which also guarantees FIELDS[5]
                                        // exists for interestingRow.
                                        if (FIELDS.length >= 8){
                                            if (!interestingRow(FIELDS, LINE, LINE_NUM)){
                                                return;
                                            }
                                            String vlanIf = FIELDS[0];;
                                            String managerId = ((com.pelvanix.model.cisco.n5k.N5KEntity) coreObj.getVendorObject()).getManagerId();
                                            String bridgedVlanIf = VlanBridgingService.getBridgedVlanInterfaceName(vlanIf, managerId);
                                            // The VLAN interface is first mapped through
                                            // VlanBridgingService, so the GUID points at the
                                            // bridged interface under this manager id, not at the
                                            // raw row value.
                                            String routerNicGuid = CiscoUtils.getObjectGuid(managerId,bridgedVlanIf);
                                            // The state is passed on as raw text from the fifth
                                            // column, without any conversion.
                                            String state = FIELDS[4];
                                            String ip = IpAddressUtils.isIPv4Address(FIELDS[5]) ? FIELDS[5] : null;
                                            try {
                                                // Handler failures are caught per row, so one bad
                                                // row does not stop the rows after it.
                                                lbHandler.process(customerId, routerNicGuid, state, ip, LoadBalancedProtocol.GLBP);
                                            } catch (Exception e){
                                                String msg = String.format("Error in processing GLBP [%s]",LINE);
                                                logger.error(msg,e);
                                            }
                                        } else {
                                            logger.warn("Error in GLBP line {}", LINE);
                                        }
                                    }
                                }
                            })).
                    rule(new TextProcessorBuilder.Rule().
                            pattern("Interface").
                            action(new Action() {
                                @Override
                                public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                                    seenHeader[0] = true;
                                }
                            })).
                    build();
            tp.process(new StringReader(content) );
            return;

        } catch (Exception e) {
            // Runtime exceptions propagate unchanged; checked ones are wrapped with the entity
            // type and the original message.
            Throwables.propagateIfInstanceOf(e,RuntimeException.class);
            String msg = String.format("Error in mapping vendor type [%s] canonical type [%s] error [%s]",coreObj.getEntityType(),
                    "com.pelvanix.model.core.CiscoL3SwitchDevice.config",
                    e.getMessage());
            logger.error(msg);
            throw new RuntimeException(msg,e);
        }
    }

    /**
     * Accepts a row only when its sixth field parses as an IPv4 address, and logs an error for
     * each rejected row.
     */
    private boolean interestingRow(String[] FIELDS, String LINE, int LINE_NUM) {
        if (!IpAddressUtils.isIPv4Address(FIELDS[5])) {
            logger.error("Skipping Row - Address field does not contain a valid ip address for LINE {}", LINE);
            return false;
        }
        return true;
    }
}
