/*
 * For each JSON payload, reads a change naming a ServiceNow entity and a referred entity. It loads
 * the ServiceNow entity by model key at the message timestamp and adds a reference to the referred
 * entity. It then stores the entity as canonical through the config store together with the change
 * event queue. No SDMs are emitted, a missing entity is only logged, and any other failure aborts
 * the rest of the message.
 */
package com.pelvanix.programs.cmdb.servicenow;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.ByteString;
import com.googlecode.protobuf.format.JsonFormat;
import com.pelvanix.model.cmdb.servicenow.ServiceNowEntity;
import com.pelvanix.model.cmdb.servicenow.ServiceNowReferredChangeEntity;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.store.cmdb.servicenow.utils.ServiceNowStoreConfigProgramUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processor sdm for service now referred entity change
 */
public class ServiceNowReferredEntityChangeProcessor extends BaseSDMProcessor {

    private final Logger logger = LoggerFactory.getLogger(this.getClass().getName());

    @Override
    protected final Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) {
        logger.info("Embedded Message Type {} source {}", inputSDM.getType(), inputSDM.getSourceId());
        // Starts as the message timestamp. It is replaced by each found entity's store time, while
        // the lookups of every payload use the message timestamp.
        long storeTime = inputSDM.getTimestamp();
        int customerId = inputSDM.getCustomerId();

        // Never filled, so execute always returns an empty list.
        List<SelfDescribingMessageDO> sdms = new ArrayList<>();
        for (ByteString payload : inputSDM.getPayloadsList()) {
            try {
                ServiceNowReferredChangeEntity changeEntity = parseChangedEntity(payload);
                // Built from the string key in the payload; the lookup below is keyed by this
                // ModelKey.
                ModelKey snowEntityMk = ModelKey.create(changeEntity.getSnowEntityModelKey());
                Pair<ServiceNowEntity, Long> entityStoreTimePair = ServiceNowStoreConfigProgramUtils
                        .getCanonicalObjectByModelKeyWithTime(snowEntityMk, configStore, inputSDM.getTimestamp());
                ServiceNowEntity serviceNowEntity = entityStoreTimePair.getLeft();
                if (serviceNowEntity != null) {
                    storeTime = entityStoreTimePair.getRight();
                    ModelKey vrniEntityMk = ModelKey.create(changeEntity.getVrniEntityModelKey());
                    Reference reference = Reference.createRef(vrniEntityMk, null);
                    // No check for an existing reference with the same key is made here before
                    // adding.
                    serviceNowEntity.addReferredVRNIEntity(reference);
                    // Each payload is looked up and stored on its own, so two payloads for the
                    // same entity give two lookups at the message time and two stores.
                    ConfigStoreUtils.store(customerId, configStore, serviceNowEntity,
                            BaseCoreEntity.PropertyName._canonical.name(), storeTime, false, changeEventQueue);
                } else {
                    // Logged and skipped, so later payloads are still processed.
                    logger.error("Couldn't update ServiceNow app entity with model key: {} because entity is null",
                            snowEntityMk);
                }
            } catch (Exception e) {
                // Only the exception text goes to the log, without a stack trace.
                String msg = String.format("Error in storing changed ServiceNowApp : [%s] ", e);
                logger.error(msg);
                // Rethrowing stops the remaining payloads; stores made for earlier payloads are
                // not undone.
                throw Throwables.propagate(e);
            }
        }
        // Empty in every case, since nothing is ever added to sdms.
        return Optional.of(ImmutableList.copyOf(sdms));
    }

    private ServiceNowReferredChangeEntity parseChangedEntity(ByteString payload) {
        ServiceNowReferredChangeEntity.Builder entityBuilder = ServiceNowReferredChangeEntity.newBuilder();
        try {
            // Payload bytes are decoded as UTF-8 before JSON parsing.
            JsonFormat.merge(payload.toStringUtf8(), entityBuilder);
            ServiceNowReferredChangeEntity changeEntity = entityBuilder.build();
            return changeEntity;
        } catch (JsonFormat.ParseException e) {
            // The parse error is logged here and also propagates through execute, which logs it
            // again before rethrowing.
            logger.error("Error in parse and set ServiceNow referred entity change object ", e);
            throw Throwables.propagate(e);
        }
    }
}
