/*
 * Emits one key message per stored object of each configured type, for every customer, using the
 * object's model key as the message key. With the ModelKey hash type, it scans object ids and
 * hashes on the spec's hash key or the model key. With the Property hash type, it scans full
 * objects, evaluates the configured property expression on each one, and hashes on the result. A
 * key hash type other than these two produces no messages, only the per-type logs with a count of
 * zero. An empty type list produces nothing.
 */
package com.pelvanix.programs.infra;

import com.google.common.base.Preconditions;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Spray the model keys of all objects of the configured types in the data store.
 *
 * Key hash type - either ModelKey or Property
 */
class ObjectsKeySprayer extends BaseKeySprayer {

    ObjectsKeySprayer(ConfigStore configStore, KeyConsumerSpec consumerSpec, DataModel dataModel,
                      String name, long startTime) {
        super(configStore, consumerSpec, dataModel, name, startTime);
        KeyHashType keyHashType = consumerSpec.getKeyHashType();
        // The Property hash type needs an expression to evaluate, so a blank one is rejected when
        // the spec's job is set up.
        if (keyHashType == KeyHashType.Property) {
            Preconditions.checkArgument(!StringUtils.isBlank(consumerSpec.getKeyHashProperty()),
                    "Consumer Spec {%s}", consumerSpec);
        }
    }

    @Override
    protected void doPreSpray(long runTime) {
    }

    @Override
    protected void doSpray(Long lastRuntime, long runTime) throws Exception {
        // lastRuntime plays no part here, so every run rescans all objects of each type.
        for (Integer customerId : configStore.getCustomerStore().listCustomers().get()) {
            _spray(runTime, customerId);
        }
    }

    @Override
    protected void doPostSpray(long runTime) {
    }

    @SuppressWarnings("unchecked")
    private void _spray(long runTime, Integer customerId) throws Exception {
        KeyHashType keyHashType = consumerSpec.getKeyHashType();
        // for each type of object, spray the model key of each object
        for (ObjectType type : consumerSpec.getTypeList()) {
            // Reset for each type, so each log line reports the messages for one type and
            // customer.
            int count = 0;
            String messageTopic =
                    getKeyMessageTopic(consumerSpec.getConsumerId(), type.name());
            logger.info("Publishing ids customer id {} type {} topic {} key hash type {}",
                    customerId, type, messageTopic, keyHashType);
            String propertyGroup = getPropertyGroupName(consumerSpec.getPropertyGroup());
            if (keyHashType == KeyHashType.ModelKey) {
                // The indexability is derived from the property group and type number. The
                // Property branch below always passes INDEX instead.
                ConfigStore.Indexable indexable = ConfigStoreUtils.isIndexable(propertyGroup, type.getNumber());
                Iterable<Pair<Long, Long>> pairs = configStore.getAllObjectIdsAt(customerId, type.getNumber(), propertyGroup, 0L, indexable).get();
                for (Pair<Long, Long> pair : pairs) {
                    count++;
                    String modelKey =
                            ModelKey.create(customerId, type.getNumber(), pair.getLeft()).getKey();
                    String hashKey = consumerSpec.hasHashKey() ? consumerSpec.getHashKey() : modelKey;
                    KeyMessage message = KeyMessage.newBuilder().
                            setKey(modelKey).
                            setTimeinstant(pair.getRight()).
                            build();
                    SelfDescribingMessageDO sdm = SelfDescribingMessageDO.newBuilder().
                            setType(messageTopic).
                            setSourceId(KeyProducerProgram.class.getCanonicalName()).
                            setCustomerId(customerId).
                            setHashKey(hashKey).
                            setTimestamp(Clock.instance().getCurrentTimeMillis()).
                            addPayloads(message.toByteString()).
                            build();
                    super.addSdm(sdm);
                }
            } else if (keyHashType == KeyHashType.Property) {
                Iterable<Pair<Long, ConfigStore.ValueWithVersion<String>>> pairs = configStore.getAllObjectsAt(customerId, type.getNumber(), propertyGroup, 0L, ConfigStore.Indexable.INDEX).get();
                // One clock reading is shared by every message of this type, for both the key's
                // time instant and the envelope.
                long now = Clock.instance().getCurrentTimeMillis();
                for (Pair<Long, ConfigStore.ValueWithVersion<String>> pair : pairs) {
                    // Entries without a stored value are skipped and left out of the count.
                    if (pair.getRight().value == null) {
                        continue;
                    }
                    count++;
                    String modelKey =
                            ModelKey.create(customerId, type.getNumber(), pair.getLeft()).getKey();
                    KeyMessage message = KeyMessage.newBuilder().
                            setKey(modelKey).
                            setTimeinstant(now).
                            build();
                    IEntity entity = CommonUtils.parseObject(pair.getRight().value, IEntity.class);
                    // The expression result is cast to String, so the property must evaluate to a
                    // string or null.
                    String hash = (String) CommonUtils.processExpressionSimple(entity, consumerSpec.getKeyHashProperty());
                    // A blank or null result is logged, and the model key is used as the hash
                    // instead, so the message is still emitted.
                    if (StringUtils.isBlank(hash)) {
                        logger.error("value for {} is blank - model key {}", consumerSpec.getKeyHashProperty(), modelKey);
                        // use just model key string
                        hash = modelKey;
                    }
                    SelfDescribingMessageDO sdm = SelfDescribingMessageDO.newBuilder().
                            setType(messageTopic).
                            setSourceId(KeyProducerProgram.class.getCanonicalName()).
                            setCustomerId(customerId).
                            setHashKey(hash).
                            setTimestamp(now).
                            addPayloads(message.toByteString()).
                            build();
                    super.addSdm(sdm);
                }
            }
            // Logged once per type per customer, including for unsupported hash types, which
            // report a count of zero.
            logger.info("Runtime {} - Spray Type {} Published ids customer id {} type {} topic {} key hash type {} count {}",
                    runTime, consumerSpec.getSprayType(), customerId, type, messageTopic, keyHashType, count);
        }
    }

}
