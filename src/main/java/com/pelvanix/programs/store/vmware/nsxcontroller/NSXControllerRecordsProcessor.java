/*
 * Handles NSX record messages: each message must carry exactly one payload, which is parsed as an
 * NSXRecordEntity and routed by its entity type to the VTEP runtime, MAC or ARP record program.
 * Before routing it opens an init-time session and finds the vCenter manager linked to the NSX
 * manager, since every program is built with both. Every path returns Optional.absent(), so the
 * only effect is what the programs store, and any exception is logged rather than thrown.
 */
package com.pelvanix.programs.store.vmware.nsxcontroller;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.ByteString;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsx.v4_0.NSXRecordEntity;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.storage.config.ConfigIndexerFactory;
import com.pelvanix.storage.config.ESClient;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;

import javax.annotation.Nonnull;

public class NSXControllerRecordsProcessor extends BaseSDMProcessor {
    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) {
        logger.info("NSX host vtep record entity message type {}", inputSDM.getType());

        // Zero payloads and more than one are both rejected; only a message with exactly one
        // payload is processed.
        if (inputSDM.getPayloadsCount() > 1 || inputSDM.getPayloadsCount() == 0) {
            logger.error("Invalid payloads size {}", inputSDM.getPayloadsCount());
            return Optional.absent();
        }

        ByteString payload = inputSDM.getPayloads(0);
        int customerId = inputSDM.getCustomerId();
        long currentTime = inputSDM.getTimestamp();

        try {
            Schema schema = StoreProgramLibrary.schema;
            // A data model is built from resources for each message and handed to the MAC and ARP
            // programs, apart from the dataModel used to open the session.
            DataModel model = DataModelFactory.createFromResources();
            ESClient esClient = ConfigIndexerFactory.getOrCreateEsClient(configStore);

            NSXRecordEntity entity = (NSXRecordEntity) CommonUtils.parseObject(payload.toByteArray(),
                    NSXRecordEntity.class);

            // An entity with no records is dropped before any session is opened.
            if (entity.getEntity() == null || entity.getEntity().isEmpty()) {
                logger.error("null data for fabric status cluster resource");
                return Optional.absent();
            }

            ISession session = SessionFactory.getInstance().getInitTimeSession(configStore, dataModel,
                    currentTime, changeEventQueue);
            VmwareUtils vmwareUtils = new VmwareUtils(session);

            // Only the hostname taken from the manager id is used, both for the vCenter lookup and
            // as the managerId given to each program.
            String managerId = CommonUtils.extractHostname(entity.getManagerId());
            Optional<VCManager> vcManagerOptional = vmwareUtils.getVCForNSX(customerId, managerId);
            // A null Optional and an absent one both mean no vCenter was found for this NSX
            // manager, and the message is dropped.
            if (vcManagerOptional == null || !vcManagerOptional.isPresent()) {
                logger.error("Failed to find VC manager of NSX {}", managerId);
                return Optional.absent();
            }

            // Type strings must match exactly; any other type is logged and ignored.
            switch (entity.getEntityType()) {
                case "NsxControllerVtepRecords":
                    NSXControllerRuntimeStoreProgram nsxControllerRuntimeStoreProgram =
                            new NSXControllerRuntimeStoreProgram(customerId, session, managerId,
                                    vcManagerOptional.get());
                    nsxControllerRuntimeStoreProgram.doMap(entity);
                    break;

                case "NsxControllerMacRecords":
                    NSXControllerMacRecordsProgram nsxControllerMacRecordsProgram =
                            new NSXControllerMacRecordsProgram(customerId, session, managerId,
                                    vcManagerOptional.get(), esClient, metricStore, model, schema);
                    nsxControllerMacRecordsProgram.doMap(entity);

                    break;
                case "NsxControllerArpRecords":
                    NSXControllerArpRecordsProgram nsxControllerArpRecordsProgram =
                            new NSXControllerArpRecordsProgram(customerId, session, managerId,
                                    vcManagerOptional.get(), esClient, metricStore, model, schema);
                    nsxControllerArpRecordsProgram.doMap(entity);
                    break;
                default:
                    logger.error("Invalid entity type for NSX records {}", entity.getEntityType());
                    break;
            }
        } catch (Exception e) {
            logger.error(String.format("Error in processing NSX records : [%s] ", e.getMessage()), e);
        }
        return Optional.absent();
    }
}
