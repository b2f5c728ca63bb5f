/*
 * Sprays one key message per customer on each run, whatever the last run time. Each message goes
 * to topic "<consumerId>.K.CUSTOMER" and carries the customer id as both its key and its hash key.
 * runTime serves as both the key's timeinstant and the message timestamp.
 */
package com.pelvanix.programs.infra;

import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.storage.config.ConfigStore;

import java.util.ArrayList;
import java.util.List;

class CustomersKeySprayer extends BaseKeySprayer {


	CustomersKeySprayer(ConfigStore configStore, KeyConsumerSpec consumerSpec, DataModel dataModel, String name, long startTime) {
		super(configStore, consumerSpec, dataModel, name, startTime);
	}

	@Override
	protected void doPreSpray(long runTime) {
		
	}

	@Override
	protected void doSpray(Long lastRuntime, long runTime) throws Exception {
		List<SelfDescribingMessageDO> result = new ArrayList<>();
        for (Integer customerId : configStore.getCustomerStore().listCustomers().get()) {
        	_spray(runTime, customerId);
        }  		
	}

	@Override
	protected void doPostSpray(long runTime) {
		
	}
	
	private void _spray (long runTime, Integer customerId) throws Exception {
		String messageTopic = getKeyMessageTopic(consumerSpec.getConsumerId(), "CUSTOMER");
        KeyMessage message = KeyMessage.newBuilder().setKey(String.valueOf(customerId)).setTimeinstant(runTime).build();
        SelfDescribingMessageDO sdm = SelfDescribingMessageDO.newBuilder().setType(messageTopic)
        		.setSourceId(KeyProducerProgram.class.getCanonicalName())
        		.setCustomerId(customerId)
                .setHashKey(String.valueOf(customerId))
                .setTimestamp(runTime).addPayloads(message.toByteString()).build();
        // Throws SdmCounterException once the base class cap is passed, which ends the loop over
        // the remaining customers.
        addSdm(sdm);
        logger.info("Runtime {} - Spray Type {} Published customer id {} topic {}", runTime, consumerSpec.getSprayType(), customerId, messageTopic);
	}
}
