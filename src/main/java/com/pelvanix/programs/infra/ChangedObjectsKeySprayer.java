/*
 * Sprays one key message per changed object, for every customer and every object type in the
 * consumer spec. An object counts as changed when ConfigStoreUtils finds a latest version for it
 * since the window start. The window starts at the previous run time, or 26 hours back on a first
 * run, and never reaches back more than 104 hours. Every message goes through addSdm, so the base
 * class cap can end the run partway through any customer.
 */
package com.pelvanix.programs.infra;

import com.google.common.base.Preconditions;
import com.pelvanix.common.Clock;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.Map;

/**
 * Topics Type = Object
 * Sda Key = Object Key
 * Keys sent = Changed objects within customer
 */
class ChangedObjectsKeySprayer extends BaseKeySprayer {

	ChangedObjectsKeySprayer(ConfigStore configStore, KeyConsumerSpec consumerSpec, DataModel dataModel, String name, long startTime) {
		super(configStore, consumerSpec, dataModel, name, startTime);
	}

	@Override
	protected void doPreSpray(long runTime) {
	}

	@Override
	protected void doSpray(Long lastRuntime, long runTime) throws Exception {
		for (Integer customerId : configStore.getCustomerStore().listCustomers().get()) {
			_spray(lastRuntime, runTime, customerId);
		}
	}

	@Override
	protected void doPostSpray(long runTime) {

	}

	/**
	 * Uses the period between lastRunTime and currentRunTime, not the period, so works whether by cron or by period
	 */
	private void _spray (Long lastRunTime, long runTime, Integer customerId) throws Exception {
		// Only ModelKey hashing is accepted here; any other type throws IllegalArgumentException,
		// checked once per customer.
		KeyHashType keyHashType = consumerSpec.getKeyHashType();
		Preconditions.checkArgument(keyHashType == KeyHashType.ModelKey, "Key Hash Type %s invalid for spray type %s", keyHashType,
				consumerSpec.getSprayType());
		
		// Example: a last run at 10:00 and a run at 12:00 give 7,200,000 ms. With no last run the
		// window is 26 hours, or 93,600,000 ms.
		long period = lastRunTime == null ? 1000 * 60 * 60 * 26L  : runTime - lastRunTime;
		// Caps the window at 104 hours (374,400,000 ms), so after a five-day gap only the last 104
		// hours are scanned.
		period = Math.min(period, 1000L * 60 * 60 * 104);
		logger.info("Changed Objects Spray Name {} Run time {} Last Run time {} Period {}", name, runTime, lastRunTime, period);
		
        String propertyGroup = getPropertyGroupName(consumerSpec.getPropertyGroup());
        long timestamp = runTime - period; // If lastRunTime is null, only considering last 26 hours

        for (ObjectType objectType : consumerSpec.getTypeList()) {
            String messageTopic = getKeyMessageTopic(consumerSpec.getConsumerId(), objectType.name());

            // Each map key is the object id used to build the model key; each value becomes that
            // message's timeinstant.
            Map<Long, Long> latestVersions = ConfigStoreUtils.getLatestVersionsByKey(customerId, objectType, propertyGroup, timestamp, configStore);

            int count = 0;

            for (Map.Entry<Long, Long> version : latestVersions.entrySet()) {
                count++;
            	String modelKey = ModelKey.createKey(customerId, objectType.getNumber(), version.getKey());
            	// A spec-level hashKey gives every message in this spray the same hash key;
            	// otherwise each object hashes by its own model key.
            	String hashKey = consumerSpec.hasHashKey() ? consumerSpec.getHashKey() : modelKey;
                KeyMessage message = KeyMessage.newBuilder().setKey(modelKey).setTimeinstant(version.getValue()).build();
                // The message timestamp is the send time from Clock, unlike the version time
                // carried inside the KeyMessage.
                SelfDescribingMessageDO sdm = SelfDescribingMessageDO.newBuilder().setType(messageTopic)
                		.setSourceId(KeyProducerProgram.class.getCanonicalName())
                		.setCustomerId(customerId)
                        .setHashKey(hashKey)
                        .setTimestamp(Clock.instance().getCurrentTimeMillis()).addPayloads(message.toByteString()).build();
                addSdm(sdm); // BaseKeySprayer will aggregate all SDMs into result list
            }
            logger.info("Runtime {} - Spray Type {} Published ids customer id {} type {} topic {} key hash type {} count {}", runTime,
                    consumerSpec.getSprayType(), customerId, objectType.name(), messageTopic, consumerSpec.getKeyHashType(), count);
        }
    }
}
