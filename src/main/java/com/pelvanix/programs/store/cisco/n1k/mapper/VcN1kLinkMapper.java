/*
 * Links an N1K switch manager to its VC manager. The record text is scanned for an ip address
 * line, the VC manager with that IP is looked up, and a canonical reference to it is stored on the
 * switch manager. PortProfileMapper needs this reference before it can map any port profile.
 */
package com.pelvanix.programs.store.cisco.n1k.mapper;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.cisco.core.N1KSwitchManager;
import com.pelvanix.model.cisco.n5k.core.N5KEntity;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.storage.session.ISession;

import java.io.StringReader;

public class VcN1kLinkMapper extends CiscoN1KSwitchEntityMapper<N5KEntity> {

    public VcN1kLinkMapper(N5KEntity coreObj, ISession session, int customerId, ListeningExecutorService executor) {
        super(coreObj, session, customerId, executor);
    }


    @Override
    public void map() {
        logger.info("Mapping data from vendor object {} type {} vendor id {} Underlying type {}"
            , coreObj.getObjectGuid(), coreObj.getEntityType(), coreObj.getDataObject().getVendorId(),
            coreObj.getVendorObject().getEntityType());

        String content = coreObj.getVendorObject().getEntityData();

        if (isEmpty(content, coreObj.getVendorObject().getEntityType(), coreObj.getVendorObject().getEntityId())) {
            return;
        }

        String guid = CommonUtils.extractHostname(coreObj.getVendorObject().getManagerId());

        // A one-element array lets the anonymous action write the result; if several lines match,
        // the last one wins.
        final String[] ips = new String[1];
        VmwareUtils vmwareUtils = new VmwareUtils(session);

        try {

            N1KSwitchManager manager = getN1KSwitchManager(guid);

            if (manager == null) {
                logger.error("N1K Switch Manager {} not available ", guid);
                return;
            }

            TextProcessor tp = new TextProcessorBuilder()
                .rule(new TextProcessorBuilder.Rule().pattern("ip address:")
                    .action(new Action() {
                        @Override
                        public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                            // The third field of a matching line is taken as the VC IP.
                            ips[0] = FIELDS[2];
                        }
                    }))
                .build();

            tp.process(new StringReader(content));

            // A missing IP, or an IP with no known VC manager, is only logged as a warning, and
            // the manager keeps whatever reference it already had.
            boolean updated = updateManager(ips[0], manager, vmwareUtils);
            if (updated) {
                logger.info("N1K Manager {} VC IP {} updated ", guid, ips[0]);
            } else {
                logger.warn("N1K Manager {} VC IP {} not updated ", guid, ips[0]);
            }

        } catch (Exception e) {
            // Runtime exceptions pass through unchanged; checked ones are wrapped with a message
            // naming the vendor type.
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            String msg =
                String.format("Error in mapping vendor type [%s] canonical type [%s]", coreObj.getVendorObject().getEntityType(),
                    N1KSwitchManager.ENTITY_TYPE);

            logger.error(msg);
            throw new RuntimeException(msg, e);
        }
    }

    private boolean updateManager(String ip, N1KSwitchManager manager, VmwareUtils vmwareUtils) throws Exception {

        // Returns true only after the reference is set and the manager is stored; a null ip or an
        // unmatched VC manager returns false and writes nothing.
        if (ip != null) {
            VCManager vcManager = vmwareUtils.getVCManagerByIpAddress(customerId, ip);
            if (vcManager != null) {
                //update & store
                manager.setVcManager(Reference.createCanonicalRef(vcManager));
                session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), manager, debugContext);
                return true;
            }
        }
        return false;
    }
}
