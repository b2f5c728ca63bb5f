/*
 * Applies a vendor record's text to a switch port that is already stored; it never creates one.
 * map() converts the vendor entity id through the subclass's getPortEntityId and looks up the
 * SwitchPort or BundledSwitchPort by a guid built from the manager id and that id. If the port
 * exists, the subclass's TextProcessor writes the parsed content into it and the port is stored.
 * Unsupported ids and ports that have not arrived yet end mapping with no store.
 */
package com.pelvanix.programs.store.common.switchentity.mapper;

import static com.google.common.base.Throwables.propagateIfInstanceOf;
import static com.pelvanix.model.core.BaseCoreEntity.PropertyName._canonical;
import static com.pelvanix.model.protobufs.ObjectType.BUNDLED_SWITCH_PORT;
import static com.pelvanix.model.protobufs.ObjectType.SWITCH_PORT;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.programs.store.cisco.catalyst4500.mapper.CiscoL3SwitchEntityMapper;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;

import java.io.StringReader;

public abstract class AbstractEthernetInterfaceSwitchPortMapper extends CiscoL3SwitchEntityMapper<CiscoL3SwitchEntity> {

    public AbstractEthernetInterfaceSwitchPortMapper(CiscoL3SwitchEntity coreObj,
        ISession session, int customerId,
        ListeningExecutorService executor) {
        super(coreObj, session, customerId, executor);
    }

    @Override
    public void map() {
        logger.info("Mapping data from vendor object {} type {} vendor id {} Underlying type {}",
            coreObj.getObjectGuid(), coreObj.getEntityType(), coreObj.getDataObject().getVendorId(),
            coreObj.getVendorObject().getEntityType());
        String content = coreObj.getVendorObject().getEntityData();
        if (isEmpty(content, coreObj.getVendorObject().getEntityType(), coreObj.getVendorObject().getEntityId())) {
            return;
        }
        try {
            // A null result marks a port type this subclass does not handle.
            String entityId = getPortEntityId(coreObj.getVendorObject().getEntityId());
            if (null == entityId) {
                logger.error("Unaccepted port type {} ... not processing ", coreObj.getVendorObject().getEntityId());
                return;
            }
            // The port-channel test uses the raw vendor id, while the guid below uses the
            // converted id.
            boolean portChannel = CiscoUtils.isCiscoPortChannelPort(coreObj.getVendorObject().getEntityId());

            SwitchPort sp = sessionUtils
                .<SwitchPort>get(customerId, CiscoUtils.getObjectGuid(coreObj.getVendorObject().getManagerId(), entityId),
                    portChannel ? BUNDLED_SWITCH_PORT : SWITCH_PORT, _canonical.name()).get();
            // The record has no effect until the port itself has been mapped and stored.
            if (sp == null) {
                logger.debug("SwitchPort not arrived yet {}", coreObj.getObjectGuid());
                return;
            }
            processContent(content, sp);
            session.store(customerId, _canonical.name(), sp, DebugContext.create(getClass().getName()));
        } catch (Exception e) {
            // Runtime exceptions pass through unchanged, and checked ones are wrapped with the
            // vendor type in the message.
            propagateIfInstanceOf(e, RuntimeException.class);
            String msg = String
                .format("Error in mapping vendor type [%s] canonical type [%s]", coreObj.getVendorObject().getEntityType(),
                    SwitchPort.ENTITY_TYPE);
            logger.error(msg);
            throw new RuntimeException(msg, e);
        }
    }

    /**
     * The processor is built for this port, so parsing writes straight into it. map stores the
     * port afterwards.
     */
    private void processContent(String content, SwitchPort sp) {
        TextProcessor tp = getTextProcessor(sp);
        tp.process(new StringReader(content));
    }

    protected abstract String getPortEntityId(String entityId);

    /**
     * Gets the port that the returned processor fills while it parses the content.
     */
    protected abstract TextProcessor getTextProcessor(SwitchPort sp);
}
