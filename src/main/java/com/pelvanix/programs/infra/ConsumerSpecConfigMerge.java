/*
 * Returns a new list of key consumer specs in input order. Each spec's triggerDef is replaced by
 * the override stored under "<consumerId>.triggerDef" when NullOrEmpty.isFalse accepts that value,
 * and every other field is copied from the original spec.
 */
package com.pelvanix.programs.infra;

import com.pelvanix.common.utils.ConfigMerge;
import com.pelvanix.common.utils.NullOrEmpty;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *   It will update TriggerDef (String -- cron expression)
 */
class ConsumerSpecConfigMerge implements ConfigMerge<List<KeyConsumerSpec>> {

    private static final Logger logger = LoggerFactory.getLogger(ConsumerSpecConfigMerge.class);
    private static final String TRIGGER_DEF_NAME = "triggerDef";

    /**
     * It updates KeyConsumerSpecs with followings:
     * 1.cron expression for trigger, read from key "&lt;consumerId&gt;.triggerDef"
     */
    @Override
    public List<KeyConsumerSpec> merge(List<KeyConsumerSpec> consumerSpecs, Map<String, Object> overrideProps) {

        List<KeyConsumerSpec> mergedKeyConsumerSpecs = new LinkedList<KeyConsumerSpec>();

        for (KeyConsumerSpec consumerSpec : consumerSpecs) {

        	/** Merge Spec Configuration Properties **/
        	String key = new StringBuilder().append(consumerSpec.getConsumerId()).append(".").append(TRIGGER_DEF_NAME).toString();
        	KeyConsumerSpec.Builder builder = consumerSpec.toBuilder();
        	String triggerDef = null;
        	try {
        		// The value is cast to String, so a non-String override under this key throws
        		// ClassCastException. Example: consumer id users.123456 reads the key
        		// users.123456.triggerDef.
        		triggerDef = (String)overrideProps.get(key);
        	} catch (NoSuchElementException no) {
        		logger.info("No such element in the configuration file for key {}.", key);
        	}
            if (NullOrEmpty.isFalse(triggerDef)) {
            	logger.info("Override key: {}", key);
                builder.setTriggerDef(triggerDef);
            }
            // A spec without an accepted override is still added as a rebuilt copy, so the output
            // always has one entry per input spec.
            mergedKeyConsumerSpecs.add(builder.build());
        }
        return mergedKeyConsumerSpecs;
    }
}
