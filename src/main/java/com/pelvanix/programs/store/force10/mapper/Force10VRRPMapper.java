/*
 * Reads the VRRP text stored on a Force10 switch entity and hands each data row after the dashed
 * separator line to the load-balance handler as a VRRP entry. Each entry carries the VLAN
 * interface guid, the lower-cased state and an optional address. One text rule sets a shared
 * header flag and another handles lines once that flag is set. Errors on single rows are logged
 * and skipped, while a failure of the whole parse is rethrown unchecked.
 */
package com.pelvanix.programs.store.force10.mapper;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.core.LoadBalancedProtocol;
import com.pelvanix.model.force10.Force10SwitchEntity;
import com.pelvanix.programs.routing.LoadbalanceStateAndIpHandler;
import com.pelvanix.storage.session.ISession;

import java.io.StringReader;

public class Force10VRRPMapper extends Force10SwitchEntityMapper<Force10SwitchEntity> {

    private final LoadbalanceStateAndIpHandler lbHandler;

    public Force10VRRPMapper(Force10SwitchEntity coreObj, ISession session, int customerId,
                             ListeningExecutorService executor, LoadbalanceStateAndIpHandler lbHandler) {
        super(coreObj, session, customerId, executor);
        this.lbHandler = lbHandler;
    }

    @Override
    public void map() {
        logger.info("Mapping data from vendor object {} type {} vendor id {} Underlying type {}",
                coreObj.getObjectGuid(), coreObj.getEntityType(),
                coreObj.getDataObject().getVendorId(),
                coreObj.getVendorObject().getEntityType());
        // A one-element array holds the flag so both anonymous actions can read and change it; a
        // captured local could not be reassigned.
        final Boolean[] seenHeader = new Boolean[] { false };
        try {
            String content = coreObj.getVendorObject().getEntityData();
            TextProcessor tp = new TextProcessorBuilder().rule(new TextProcessorBuilder.Rule().pattern(".*").action(new Action() {
                @Override
                public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                    if (seenHeader[0]) {
                        // Rows with fewer than seven fields have no state at index 6, so they are
                        // logged and skipped.
                        if (FIELDS.length >= 7) {
                            // The second field is taken as the VLAN number, so a value of 10 gives
                            // the guid for "Vlan10" under the switch's manager id.
                            String rnicGuid = CiscoUtils.getObjectGuid(coreObj.getVendorObject().getManagerId(), "Vlan" + FIELDS[1]);
                            String state = FIELDS[6].toLowerCase();
                            // The address is read only when a ninth field exists; otherwise null
                            // is passed.
                            String ip = (FIELDS.length > 8) ? FIELDS[8] : null;
                            // Catching here keeps one failing row from stopping the rest of the
                            // parse.
                            try {
                                lbHandler.process(customerId, rnicGuid, state, ip, LoadBalancedProtocol.VRRP);
                            }catch(Exception ex){
                                logger.error(String.format("Exception occured in processing line %s", LINE), ex);
                            }
                        } else {
                            logger.warn("Error in processing VRRP line {}", LINE);
                        }
                    }
                }
            }))
            .rule(new TextProcessorBuilder.Rule().pattern("-------------------------------").action(new Action() {
                @Override
                public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                    seenHeader[0] = true;
                }
            })).build();

            tp.process(new StringReader(content));
        } catch (Exception e) {
            // Unchecked exceptions pass through unchanged; only checked ones are wrapped with a
            // message naming the entity type.
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            String msg = String.format("Error in mapping vendor type [%s] canonical type [%s] error [%s]",
                    coreObj.getEntityType(), "com.pelvanix.model.core.CiscoL3SwitchDevice.config", e.getMessage());
            logger.error(msg);
            throw new RuntimeException(msg, e);
        }
    }

}
