/*
 * Reads a fabric interconnect's hostname out of captured command output and records it against
 * that interconnect. map() scans the vendor object's entity data with a two-rule text processor: a
 * "# show hostname" line arms a flag, and the next non-blank line seen while the flag is armed
 * supplies the hostname. When a hostname is found, a second GUID derived from it is registered
 * under the same object id as the interconnect's own GUID. The hostname is then set on the stored
 * canonical device, if one exists. If no hostname is found, nothing is registered or stored.
 */
package com.pelvanix.programs.store.cisco.ucs.mapper;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.core.ucs.CiscoFabricInterconnectDevice;
import com.pelvanix.model.cisco.core.ucs.UCSEntityData;
import com.pelvanix.model.cisco.ucs.UCSEntity;
import com.pelvanix.model.cisco.ucs.core.UCSEntityModel;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.session.ISession;

import java.io.StringReader;

import org.apache.commons.lang3.tuple.Pair;

public class HostnameMapper extends CiscoUCSEntityMapper<UCSEntityModel> {

    public HostnameMapper(UCSEntityModel coreObj, ISession session, int customerId, ListeningExecutorService executor) {
        super(coreObj, session, customerId, executor);
    }

    @Override
    public void map() {
        logger.info(
                "Mapping data from vendor object {} type {} vendor id {} Underlying type {}",
                coreObj.getObjectGuid(),
                coreObj.getEntityType(),
                ((UCSEntityData) coreObj.getDataObject()).getVendorId(),
                ((UCSEntity) coreObj.getVendorObject()).getEntityType());
        try {

            // The interconnect GUID combines the raw manager id with the fabric interconnect id
            // taken from the entity id; it keys both the id lookup and the device fetch below.
            String fabricId = CiscoUtils.getObjectGuid(
                    ((UCSEntity) coreObj.getVendorObject()).getManagerId(),
                    CiscoUtils.getFabricInterconnectId(((UCSEntity) coreObj.getVendorObject()).getEntityId()));

            logger.info("Going ahead for GUID {} alternate GUID ", fabricId);

            // One-element arrays act as mutable holders because the anonymous Action classes can
            // only capture effectively final locals; hostname stays null until a line is captured.
            final String[] hostname = new String[1];
            final Boolean[] prev = new Boolean[] { false };

            TextProcessor tp = new TextProcessorBuilder()
                    .rule(new TextProcessorBuilder.Rule().pattern(".*").action(new Action() {
                        @Override
                        public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                            // Takes the first field of the first non-blank line processed while
                            // the flag is armed, then disarms it; a later "# show hostname"
                            // re-arms it, so the last such block wins.
                            if (prev[0] && LINE.trim().length() > 0) {
                                if (FIELDS.length == 0) {
                                    throw new IllegalStateException("Should be at least one field");
                                }
                                hostname[0] = FIELDS[0];
                                prev[0] = false;
                            }
                        }
                    }))
                    .rule(new TextProcessorBuilder.Rule().pattern("# show hostname").action(new Action() {
                        @Override
                        public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                            prev[0] = true;
                        }
                    }))

                    .build();

            tp.process(new StringReader(((UCSEntity) coreObj.getVendorObject()).getEntityData()));

            if (hostname[0] == null) {
                logger.warn("Skipping as No Hostname found for {}", fabricId);
                return;
            }

            final String alternateGuid = CiscoUtils.getFabricInterconnectDeviceGuid(hostname[0].trim());
            logger.info("Registering for GUID {} alternate GUID {} ", fabricId, alternateGuid);

            // The future resolves to a Pair whose left side is the numeric object id for the
            // interconnect GUID, created if absent; get() blocks until the store answers.
            long id = (Long) ((Pair) session.getConfigStore().getOrCreateObjectIdWithStatus(customerId, fabricId).get()).getLeft();

            // Mapping the hostname-derived GUID to that same id lets the interconnect be found
            // under either key.
            session.getConfigStore().associateGUIDWithId(customerId, alternateGuid, id).get();

            CiscoFabricInterconnectDevice interconnectDevice = (CiscoFabricInterconnectDevice) sessionUtils
                    .get(
                            customerId,
                            fabricId,
                            ObjectType.CISCO_FABRICINTERCONNECT_DEVICE,
                            BaseCoreEntity.PropertyName._canonical.name()).get();

            // A missing canonical device is not created here, but the GUID registration above
            // still stands.
            if (interconnectDevice != null) {
                interconnectDevice.setHostname(hostname[0]);
                session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), interconnectDevice, debugContext);
            }
        } catch (Exception e) {
            logger.error("mapping FabricInterconnect threw exception.", e);
            // Runtime exceptions are rethrown as they are, checked ones are wrapped, and both are
            // logged first.
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            throw new RuntimeException(e);
        }

    }
}
