/*
 * Maps one vendor record about a blade server into a stored HP server device and links that device
 * to its chassis. map() splits the entity id into enclosure and bay parts and derives the chassis
 * and server guids from them. It then loads the server or creates it, fills its fields from the
 * text dump through populateServerInfo, and adds the server to the chassis blade list. The chassis
 * is stored before the server, and the server's chassis reference is set only when the chassis
 * exists. Any failure is logged and rethrown unchecked.
 */
package com.pelvanix.programs.store.hp.virtualconnect.mapper;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.ucs.core.UCSEntityModel;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.hp.HPChassis;
import com.pelvanix.model.hp.HPServerDevice;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.store.hp.virtualconnect.HPVCEntityMapper;
import com.pelvanix.storage.session.ISession;

import java.io.StringReader;

import org.apache.commons.lang3.math.NumberUtils;

public class HPVCServerMapper extends HPVCEntityMapper<UCSEntityModel> {
    public HPVCServerMapper(final UCSEntityModel coreObj, final ISession session,
                            final int customerId, final ListeningExecutorService executor) {
        super(coreObj, session, customerId, executor);
    }

    @Override
    public void map() {
        logger.debug("Mapping data from vendor object {} type {} vendor id {} Underlying type {}", coreObj
                .getObjectGuid(), coreObj.getEntityType(),coreObj.getDataObject().getVendorId(), coreObj
                .getVendorObject().getEntityType());

        // entity id is "<enclosureId>:<serverBayNumber>..."
        final String managerId = CommonUtils.extractHostname(coreObj.getVendorObject().getManagerId());
        final String entityId = coreObj.getVendorObject().getEntityId();
        // Precondition: entityId holds at least one colon. For "124:3", parts is ["124","3"].
        // Without a colon, parts[1] throws here, before the try block is reached.
        String[] parts = entityId.split(":");
        // The chassis guid uses only the manager host and the enclosure part. The server guid
        // below also takes the bay part.
        final String chassisGuid = CiscoUtils.getObjectGuid(managerId, parts[0]);
        final String serverGuid = CiscoUtils.getHPVCServerGuid(managerId, parts[0], parts[1]);
        String entityData = coreObj.getVendorObject().getEntityData();

        try {
            HPServerDevice hpServer = (HPServerDevice) sessionUtils.get(customerId, serverGuid,
                    ObjectType.HP_SERVER_DEVICE, BaseCoreEntity.PropertyName._canonical.name()).get();
            // A null result means no server is stored under this guid yet, so a fresh device is
            // built with that guid.
            if (hpServer == null){
                hpServer = new HPServerDevice();
                hpServer.setObjectGuid(serverGuid);
                // The model key comes from the store rather than being built here, so the new
                // device gets the key tied to this guid.
                hpServer.setModelKey(sessionUtils.getOrCreateModelKey(customerId, serverGuid, ObjectType.HP_SERVER_DEVICE));
            }
            // Runs for both new and existing servers, so the manager reference is refreshed on
            // every mapping.
            updateManagerRef(hpServer, coreObj, customerId);

            // Only fields whose lines appear in entityData are overwritten. Earlier values survive
            // otherwise.
            populateServerInfo(hpServer, entityData);
            hpServer.setVendorId(coreObj.getDataObject().getVendorId());

            HPChassis chassis = (HPChassis) sessionUtils.get(customerId, chassisGuid,
                    ObjectType.HP_CHASSIS, BaseCoreEntity.PropertyName._canonical.name()).get();
            if (chassis != null){
                Reference hpServerRef = Reference.createCanonicalRef(hpServer);
                // The membership check keeps duplicate blade references out of the list. It also
                // skips storing the chassis when the server is already listed. It relies on
                // Reference equality.
                if(null == chassis.getBlades() || !chassis.getBlades().contains(hpServerRef)){
                    chassis.addBlade(hpServerRef);
                    session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), chassis, debugContext);
                }
                // Set on every run where the chassis exists, even when the blade was already
                // listed.
                hpServer.setChassis(Reference.createCanonicalRef(chassis));
            }

            // The server is stored whether or not a chassis was found.
            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), hpServer, debugContext);

        } catch (Exception e) {
            logger.error("mapping chassis threw exception", e);
            // Throwables.propagate rethrows the exception, wrapping checked ones in a
            // RuntimeException, so map() never returns normally after a failure.
            Throwables.propagate(e);
        }
    }

    /**
     * Builds a line-matching processor whose four rules each write one field onto hpServer. getVal
     * takes the value from a matching line, and a null value leaves the field untouched. The
     * vendor type is set after all lines are processed.
     */
    public static void populateServerInfo(final HPServerDevice hpServer, String entityData) {
        final TextProcessor tp = new TextProcessorBuilder().
                rule(new TextProcessorBuilder.Rule().pattern("Description").action(new Action() {
                    @Override
                    public void execute(final String[] FIELDS, final String LINE, int LINE_NUM) {
                        final String val = HPVCEntityMapper.getVal(LINE);
                        if (null != val) {
                            hpServer.setModel(val);
                        }
                    }
                })).
                rule(new TextProcessorBuilder.Rule().pattern("Serial Number").action(new Action() {
                    @Override
                    public void execute(final String[] FIELDS, final String LINE, int LINE_NUM) {
                        final String val = HPVCEntityMapper.getVal(LINE);
                        if (null != val) {
                            hpServer.setSerial(val);
                        }
                    }
                })).
                rule(new TextProcessorBuilder.Rule().pattern("Memory").action(new Action() {
                    @Override
                    public void execute(final String[] FIELDS, final String LINE, int LINE_NUM) {
                        final String val = HPVCEntityMapper.getVal(LINE);
                        // Values such as "N/A" fail isNumber and leave totalMemory unchanged.
                        if (null != val && NumberUtils.isNumber(val)) {
                            hpServer.setTotalMemory(Long.parseLong(val));
                        }
                    }
                })).
                rule(new TextProcessorBuilder.Rule().pattern("Server Name").action(new Action() {
                    @Override
                    public void execute(final String[] FIELDS, final String LINE, int LINE_NUM) {
                        final String val = HPVCEntityMapper.getVal(LINE);
                        if (null != val) {
                            hpServer.setName(val);
                        }
                    }
                })).build();

        // The rule actions run only here, setting fields as matching lines stream past.
        tp.process(new StringReader(entityData));

        //Populate Other details
        hpServer.setVendorType(VendorType.hp);
    }

}
