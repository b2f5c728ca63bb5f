/*
 * Parses VRRP status text held in the vendor object and passes each group's state and virtual IP
 * to the load-balance handler for the matching router interface. Lines are ignored until a line
 * matching "Interface" is seen. After that, each line with more than seven fields is read as
 * interface, state and virtual IP, and shorter lines are logged. Interface names are expanded to
 * the Vlan form, mapped to their bridged VLAN interface and combined with the manager ID into an
 * object GUID. A failure on one line is logged and skipped, while a failure outside line handling
 * ends map with a RuntimeException.
 */
package com.pelvanix.programs.store.cisco.catalyst4500.mapper;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity;
import com.pelvanix.model.core.LoadBalancedProtocol;
import com.pelvanix.programs.routing.LoadbalanceStateAndIpHandler;
import com.pelvanix.programs.store.cisco.n5k.VlanBridgingService;
import com.pelvanix.storage.session.ISession;

import java.io.StringReader;

public class VRRPMapper extends CiscoL3SwitchEntityMapper<CiscoL3SwitchEntity>
{
    /**
     * Receives every parsed VRRP entry, with one process call per valid line.
     */
    private final LoadbalanceStateAndIpHandler lbHandler;
    
    public VRRPMapper(CiscoL3SwitchEntity coreObj, ISession session, int customerId, ListeningExecutorService executor,
                      LoadbalanceStateAndIpHandler lbHandler)
    {
        super(coreObj, session, customerId, executor);
        this.lbHandler = lbHandler;
    }

    @Override
    public void map()
    {
        logger.info("Mapping data from vendor object {} type {} vendor id {} Underlying type {}",
                    coreObj.getObjectGuid(), coreObj.getEntityType(),
                    coreObj.getDataObject().getVendorId(),
                    ((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity)coreObj.getVendorObject()).getEntityType());
        
        try {
            String content = ((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity)coreObj.getVendorObject()).getEntityData();

            // A one-element array acts as a mutable flag that the anonymous actions can change; it
            // starts false and, once set, stays true for the rest of the text.
            final Boolean [] seenHeader = new Boolean[1];
            seenHeader[0] = false;

            TextProcessor tp = new TextProcessorBuilder()
                    .rule(new TextProcessorBuilder.Rule().pattern(".*").action(new Action() {
                        @Override
                        public void execute(String[] FIELDS, String LINE, int LINE_NUM)
                        {
                             if (seenHeader[0]) {
                                 // Needs at least eight fields: the first is the interface, the
                                 // sixth the state and the eighth the virtual IP. Blank lines
                                 // after the header also fall through to the warning below.
                                 if (FIELDS.length > 7) {
                                     String vlanIf = getVlanInterface(FIELDS[0]);
                                     if (vlanIf == null) {
                                         logger.error("Invalid LINE {}", LINE);
                                         return;
                                     }
                                     // The manager ID is read from the vendor object again for
                                     // each line and is used both to resolve the bridged interface
                                     // and to build the GUID.
                                     String managerId = ((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity)coreObj.getVendorObject()).getManagerId();
                                     String bridgedVlanIf = VlanBridgingService.getBridgedVlanInterfaceName(vlanIf, managerId);

                                     String routerNicGuid = CiscoUtils.getObjectGuid(managerId, bridgedVlanIf);
                                     String state = FIELDS[5];
                                     String virtualIp = FIELDS[7];

                                     logger.info("For VRRP i/f {}, using IP {} & state {}",
                                                 vlanIf, virtualIp, state);
                                     try {
                                         // Handler errors are logged together with the line and do
                                         // not stop later lines.
                                         lbHandler.process(customerId, routerNicGuid, state, virtualIp, LoadBalancedProtocol.VRRP);
                                     } catch (Exception e) {
                                         String msg = String.format("Error in processing VRRP [%s]", LINE);
                                         logger.error(msg, e);
                                     }
                                 } else {
                                     logger.warn("Error in VRRP line {}", LINE);
                                 }
                             }
                        }}))
                    .rule(new TextProcessorBuilder.Rule().pattern("Interface").action(new Action() {
                        @Override
                        public void execute(String[] FIELDS, String LINE, int LINE_NUM)
                        {
                           seenHeader[0] = true;
                        }
                    }))
                    .build();
            tp.process(new StringReader(content));            
        } catch (Exception e) {
            // Runtime exceptions pass through unchanged; checked ones are logged and wrapped with
            // the entity type and the fixed canonical type name.
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            String msg = String.format("Error in mapping vendor type [%s] canonical type [%s] error [%s]",
                                       coreObj.getEntityType(), "com.pelvanix.model.core.CiscoL3SwitchDevice.config", e.getMessage());
            logger.error(msg);
            throw new RuntimeException(msg, e);
        }
    }

    /**
     * Normalize the vlan interface nick name to be expanded.
     */
    private String getVlanInterface(String ifName) {
        // "Vlan" is tested before "Vl" because every "Vlan" name also starts with "Vl"; in the
        // other order "Vlan10" would become "Vlanan10". "Vl10" becomes "Vlan10", and a name such
        // as "Gi1/1" returns null.
        if (ifName.startsWith("Vlan")) {
            return ifName;
        } else if (ifName.startsWith("Vl")) {
            return "Vlan"+ifName.substring(2);
        }
        return null;
    }

}
