/*
 * Records an association from a NIC guid to a netopa entity model key in the entity association
 * map, for either an interface or a VTEP, chosen by the message type. The mapping comes from the
 * single payload and is written through a session at the message timestamp. No output messages are
 * produced.
 */
package com.pelvanix.programs.store.latency;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.ByteString;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.NicToNetopaIdAssociationEntityMapping;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.common.EntityAssociationService;
import com.pelvanix.programs.common.IEntityAssociationService;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class NetopaIdAssociationEntityStoreProgram extends BaseSDMProcessor {
    /**
     * The exact payload count required; any other count is rejected.
     */
    static final int SDM_COUNT_ONE = 1;

    @Override
    public final Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull final SelfDescribingMessageDO sdm) {

        logger.info("Received SDM for updating idAssociationEntity, customerId:{}, type:{}, hashKey:{}",
                sdm.getCustomerId(), sdm.getType(), sdm.getHashKey());

        if (SDM_COUNT_ONE != sdm.getPayloadsCount()) {
            logger.warn("Payload size expected:{}, actual:{}", SDM_COUNT_ONE, sdm.getPayloadsCount());
            return Optional.absent();
        }

        final int customerId = sdm.getCustomerId();

        final List<SelfDescribingMessageDO> sdms = new ArrayList<>();

        ISession session;
        long sdmTimestamp = sdm.getTimestamp();

        // Created outside the try, so a failure in opening the session escapes execute instead of
        // being logged.
        session = SessionFactory.getInstance().getInitTimeSession(configStore, dataModel, sdmTimestamp, changeEventQueue);
        final IEntityAssociationService.EntityMap entityMap = new EntityAssociationService.EntityMap(session);

        try {
            final ByteString payload = sdm.getPayloads(0);
            final NicToNetopaIdAssociationEntityMapping idAssocMapping = NicToNetopaIdAssociationEntityMapping.parseFrom(payload);

            // Parsed with ModelKey.create inside each branch, so a malformed key is caught below
            // and logged.
            String netopaEntityModelKey = idAssocMapping.getNetopaEntityModelKey();

            // Both types read the NIC guid from the same field and differ only in the association
            // name and object type passed to the entity map.
            switch (sdm.getType()) {
                case "com.pelvanix.model.change.netopaInterfaceIdAssociationEntity":
                    final String interfaceGuid = idAssocMapping.getNicGuid();
                    entityMap.add(customerId, "netopaInterfaceIdAssociationEntity", interfaceGuid, ModelKey.create(netopaEntityModelKey), ObjectType.INTERFACEID_NETOPA_ENTITY_ASSOCIATION);
                    break;
                case "com.pelvanix.model.change.netopaVtepIdAssociationEntity":
                    final String vmknicGuid = idAssocMapping.getNicGuid();
                    entityMap.add(customerId, "netopaVtepIdAssociationEntity", vmknicGuid, ModelKey.create(netopaEntityModelKey), ObjectType.VTEPID_NETOPA_ENTITY_ASSOCIATION);
                    break;
                default:
                    logger.warn("Unknown type of SDM received");
            }

        } catch (Exception e) {
            CommonUtils.logException(logger, e, "Failure in updating IdAssociationEntity");
        }

        // Nothing is ever added to sdms, so the list is empty.
        return Optional.of(ImmutableList.copyOf(sdms));
    }
}
