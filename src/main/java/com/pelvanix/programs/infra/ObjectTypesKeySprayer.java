/*
 * Emits one key message per object type for every customer. The key is the type's string form, and
 * the hash key is the spec's hash key when set, or else the type. The types are the spec's listed
 * types, or every non-meta type in the data model when the list is empty. Messages go to the base
 * class through addSdm, and the pre- and post-spray hooks do nothing. The constructor allows a
 * non-ObjectType key hash only with an empty type list, but spraying itself rejects any key hash
 * type other than ObjectType.
 */
package com.pelvanix.programs.infra;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.storage.config.ConfigStore;

import java.util.List;
import java.util.Set;

/**
 * Spray object types in data model where each object type is a key
 * K - Key hash type - either ObjectType or hash key
 */
class ObjectTypesKeySprayer extends BaseKeySprayer {

    /**
     * checkArgument throws IllegalArgumentException, so a bad spec fails when its job is set up.
     */
    ObjectTypesKeySprayer(ConfigStore configStore, KeyConsumerSpec consumerSpec, DataModel dataModel, String name,
                          long startTime) {
        super(configStore, consumerSpec, dataModel, name, startTime);
        // without an ObjectType key hash, no object types may be configured
        if (consumerSpec.getKeyHashType() != KeyHashType.ObjectType) {
            Preconditions.checkArgument(consumerSpec.getTypeList().size() == 0,
                    "Consumer id {%s} job name {%s} - no configured object types", consumerSpec.getConsumerId(), name);
        }
    }

    @Override
    protected void doPreSpray(long runTime) {
        // Not used in this implementation
    }

    /**
     * lastRuntime plays no part here, so each run sprays the full set of types regardless of the
     * previous run.
     */
    @Override
    protected void doSpray(Long lastRuntime, long runTime) throws Exception {
        // spray for each customer
        for (Integer customerId : configStore.getCustomerStore().listCustomers().get()) {
            // Every customer from the customer store gets its own complete set of type messages.
            _spray(runTime, customerId);
        }
    }

    @Override
    protected void doPostSpray(long runTime) {
        // Not used in this implementation
    }

    private void _spray(long runTime, Integer customerId) throws Exception {
        KeyHashType keyHashType = consumerSpec.getKeyHashType();
        // Checked on every per-customer call. A failure throws out of doSpray before any message
        // for that customer is added.
        Preconditions.checkArgument(keyHashType == KeyHashType.ObjectType,
                "Key Hash Type %s invalid for spray type %s", keyHashType, consumerSpec.getSprayType());
        int count = 0;
        List<ObjectType> types = consumerSpec.getTypeList();
        // The set collapses duplicate listed types to one message each. HashSet order is
        // unspecified, so the emission order of types varies.
        Set<ObjectType> objectTypes = Sets.newHashSet();
        if (NullOrEmpty.isTrue(types)) {
            objectTypes.addAll(dataModel.getAllObjectTypesExcludeMeta()); // all object types
        } else {
            objectTypes.addAll(types);
        }
        String messageTopic = getKeyMessageTopic(consumerSpec.getConsumerId(), keyHashType.toString());
        // for each object type
        for (ObjectType objectType : objectTypes) {
            String value = String.valueOf(objectType);
            // A configured hash key sends every type message to the same hash key. Without one,
            // each type hashes on its own name.
            String hashKey = consumerSpec.hasHashKey() ? consumerSpec.getHashKey() : String.valueOf(objectType);
            // The key message and its envelope both carry runTime, so all messages from one run
            // share a time.
            KeyMessage message = KeyMessage.newBuilder().
                    setKey(value).
                    setTimeinstant(runTime).
                    build();
            SelfDescribingMessageDO sdm = SelfDescribingMessageDO.newBuilder().
                    setType(messageTopic).
                    setSourceId(KeyProducerProgram.class.getCanonicalName()).
                    setCustomerId(customerId).
                    setHashKey(hashKey).
                    setTimestamp(runTime).
                    addPayloads(message.toByteString()).
                    build();
            // Counted for the log below, once per type per customer.
            super.addSdm(sdm);
            count++;
        }
        logger.info("Runtime {} - Spray Type {} Published ids customer id {} type {} topic {} key hash type {} count {}",
                runTime, consumerSpec.getSprayType(), customerId, keyHashType, messageTopic, keyHashType, count);
    }

}
