/*
 * For each JSON payload, reads a change that links an application to a ServiceNow entity. It loads
 * that entity by model key and adds a reference to the application if the entity has none with the
 * same key. Only when a reference is added does it store the entity as canonical and emit an
 * app-compute dedup SDM for that application. Repeated change messages therefore cause no write
 * and no SDM. Payloads whose entity is not found are skipped without a log entry, and any
 * exception aborts the rest of the message.
 */
package com.pelvanix.programs.cmdb.servicenow;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.ByteString;
import com.googlecode.protobuf.format.JsonFormat;
import com.pelvanix.model.cmdb.servicenow.ServiceNowAppsChangeEntity;
import com.pelvanix.model.cmdb.servicenow.ServiceNowEntity;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.cmdb.servicenow.utils.ServiceNowProgramUtils;
import com.pelvanix.programs.store.cmdb.servicenow.utils.ServiceNowStoreConfigProgramUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processor sdm for service now entity apps change
 */
public class ServiceNowEntityAppsChangeProcessor extends BaseSDMProcessor {

    private final Logger logger = LoggerFactory.getLogger(this.getClass().getName());

    @Override
    protected final Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) {
        logger.info("Embedded Message Type {} source {}", inputSDM.getType(), inputSDM.getSourceId());
        // Replaced by each found entity's store time, and that value is then used for the next
        // payload's lookup as well as for storing.
        long storeTime = inputSDM.getTimestamp();
        int customerId = inputSDM.getCustomerId();

        List<SelfDescribingMessageDO> sdms = new ArrayList<>();
        for (ByteString payload : inputSDM.getPayloadsList()) {
            try {
                ServiceNowAppsChangeEntity changeEntity = parseChangedEntity(payload);
                ModelKey snowEntityModelKey = ModelKey.create(changeEntity.getSnowEntityModelKey());
                Pair<ServiceNowEntity, Long> entityStoreTimePair = ServiceNowStoreConfigProgramUtils
                        .getCanonicalObjectByModelKeyWithTime(snowEntityModelKey, configStore, storeTime);
                ServiceNowEntity serviceNowEntity = entityStoreTimePair.getLeft();
                // A missing entity is skipped silently, unlike in the other change processors.
                if (serviceNowEntity != null) {
                    storeTime = entityStoreTimePair.getRight();
                    ModelKey appModelKey = ModelKey.create(changeEntity.getAppModelKey());
                    // The set is read and scanned as is, so it must not be null.
                    Set<Reference> allAppRefs = serviceNowEntity.getServiceNowApplications();
                    boolean add = true;
                    for (Reference appRef : allAppRefs) {
                        // Compares model keys rather than whole References, so any existing
                        // reference with the same key blocks a second one.
                        if (appRef.getModelKey().equals(appModelKey)) {
                            add = false;
                            break;
                        }
                    }
                    // Store and SDM only happen on a real addition; for example an app already in
                    // the set leaves this payload with no effect.
                    if (add) {
                        Reference newAppRef = Reference.createRef(appModelKey, null);
                        serviceNowEntity.addServiceNowApplication(newAppRef);
                        ConfigStoreUtils.store(customerId, configStore, serviceNowEntity,
                                BaseCoreEntity.PropertyName._canonical.name(), storeTime, false, changeEventQueue);

                        // Passes the raw key from the change payload, the same value that was
                        // turned into appModelKey above.
                        sdms.add(ServiceNowProgramUtils.generateAppComputeDedupSDM(changeEntity.getAppModelKey(),
                                this.getClass().getCanonicalName()));
                    }
                }
            } catch (Exception e) {
                String msg = String.format("Error in storing changed ServiceNowEntity : [%s] ", e);
                logger.error(msg);
                // Rethrowing discards the SDMs collected for earlier payloads, although their
                // entities were already stored.
                throw Throwables.propagate(e);
            }
        }
        return Optional.of(ImmutableList.copyOf(sdms));
    }

    private ServiceNowAppsChangeEntity parseChangedEntity(ByteString payload) {
        ServiceNowAppsChangeEntity.Builder entityBuilder = ServiceNowAppsChangeEntity.newBuilder();
        try {
            // Decodes with the platform default charset.
            JsonFormat.merge(new String(payload.toByteArray()), entityBuilder);
            ServiceNowAppsChangeEntity changeEntity = entityBuilder.build();
            return changeEntity;
        } catch (JsonFormat.ParseException e) {
            logger.error("Error in parse and set ServiceNow change object ", e);
            throw Throwables.propagate(e);
        }
    }
}
