/*
 * Remaps the single-character admin domain ids in flows and metric batches from a producer's
 * numbering to a consumer's. It uses a producer map from id to domain GUID and an inverse consumer
 * map from GUID back to id. Mappings are written to and read from the config key-value store as
 * serialized protos, and convertProtoToMap turns a loaded mapping into the id-to-GUID map that the
 * correction methods take. Any id whose GUID has no consumer id keeps its original value.
 */
package com.pelvanix.programs;

import com.google.common.annotations.VisibleForTesting;
import com.pelvanix.common.AdminDomainMappings;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.flow.base.FlowInfo;
import com.pelvanix.model.flow.base.FlowKeyTuple;
import com.pelvanix.model.flow.base.Flows;
import com.pelvanix.model.flow.base.WorkloadDomain;
import com.pelvanix.model.protobufs.PerformanceMetricBatch;
import com.pelvanix.programs.flow.FlowStoreProgramUtils;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.KeyValConcurrentUpdater;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdminDomainUtils {
    private  final Logger logger = LoggerFactory.getLogger(getClass().getName());
    /**
     * Passed as the tries limit to KeyValConcurrentUpdater.update when storing mappings.
     */
    private static final int MAX_TRIES = 3;
    private final ConfigStore configStore;
    private final ConfigStore.KeyValueStore kvStore;
    public AdminDomainUtils(ConfigStore configStore) {
        this.configStore = configStore;
        this.kvStore = configStore.getKeyValStore();
    }

    public void storeADMappingsInKVStore(int customerId,
                                         AdminDomainMappings adMappings,
                                         String adMappingKey) throws Exception {

        // The proto is serialized once, before the update, and the update function ignores the
        // current value it is given, so the stored entry is overwritten with these mappings rather
        // than merged.
        String serializedStr = CommonUtils.serializeProto(adMappings.toBuilder());
        KeyValConcurrentUpdater.update(customerId, kvStore, adMappingKey, (s) -> serializedStr, MAX_TRIES);
       }

    /**
     * Converts Proto AdminDomainMappings to Map<Character, String>
     *  (a -> aws123 , b> azr312)
     */
    public Map<Character, String> convertProtoToMap(AdminDomainMappings adminDomainMappings) {
        Map<Character, String> adMapping = new HashMap<>();
        List<AdminDomainMappings.Mapping> mappingList = adminDomainMappings.getMappingList();
        for(AdminDomainMappings.Mapping mapping: mappingList) {
            // Only the first character of each domain id is kept, so a mapping with id "a" and
            // GUID "aws123" gives 'a' -> "aws123". An empty id would make charAt(0) throw, and two
            // ids sharing a first character leave only the later GUID.
            adMapping.put(mapping.getDomainId().charAt(0), mapping.getDomainGuid());
        }
        return adMapping;
    }

    @VisibleForTesting
    public AdminDomainMappings getADMappingFromKVStore(int customerId, String adMappingKey) throws Exception {
        String serializedStr =  configStore.getKeyValStore().get(customerId, adMappingKey).get();
        // An empty stored value is only logged; the method still goes on to deserialize it.
        if(NullOrEmpty.isTrue(serializedStr)) {
            logger.info("Extracted AdminDomain Mapping from key val store for key: {} is empty for cid: {}",
                    adMappingKey, customerId);
        }
        AdminDomainMappings.Builder producerADMappingBuilder = CommonUtils.deserializeProto(serializedStr, AdminDomainMappings.newBuilder());
        return producerADMappingBuilder.build();
    }

    /**
     * Returns a new Flows with the flows in their original order; the input message is left as it
     * was. Each flow has its IP domain corrected first, and the result is then passed on for its
     * workload domains.
     */
    public Flows correctADMappingInFlows(Flows flows,
                                         Map<Character, String> producerADMapping,
                                         Map<String, Character> inverseConsumerADMapping) {
        Flows.Builder retFlows = Flows.newBuilder();
        for(FlowInfo f: flows.getFlowsList()) {
            f = replaceIpDomain(f, producerADMapping, inverseConsumerADMapping);
            f = replaceWorkloadLookupDomains(f, producerADMapping, inverseConsumerADMapping);
            retFlows.addFlows(f);
        }
        return retFlows.build();
    }

    private FlowInfo replaceIpDomain(FlowInfo f,
                                     Map<Character, String> producerADMapping,
                                     Map<String, Character> inverseConsumerADMapping) {
        FlowKeyTuple keyTuple = f.getKeyTuple();
        FlowInfo.Builder newFlowInfo = f.toBuilder();
        if(keyTuple.hasIpDomain()) {
            // The IP domain is held as an int, so it is cast to char for the lookup and cast back
            // to int when it is set.
            char newAdminDomainChar = getNewMapping((char) keyTuple.getIpDomain(), producerADMapping, inverseConsumerADMapping);
            newFlowInfo.setKeyTuple(keyTuple.toBuilder().setIpDomain(((int) newAdminDomainChar)).build()).build();
            logger.debug("Replacing ipDomain in flow {} with {}", keyTuple.getIpDomain(), ((int) newAdminDomainChar));
        }

        return newFlowInfo.build();
    }

    private FlowInfo replaceWorkloadLookupDomains(FlowInfo f,
                                                  Map<Character, String> producerADMapping,
                                                  Map<String, Character> inverseConsumerADMapping) {
        FlowInfo.Builder newFlowInfo = f.toBuilder();
        // Flows without a workload domain are copied unchanged. Source and destination are
        // remapped on their own, so one can change while the other keeps its id.
        if(f.hasWorkloadDomain()) {
            WorkloadDomain workloadDomain = FlowStoreProgramUtils.getWorkloadDomainFromFlowInfo(f);
            char newSrcWorkloadDomain = getNewMapping((char) workloadDomain.getSrcWorkloadDomain(), producerADMapping, inverseConsumerADMapping);
            char newDstWorkloadDomain = getNewMapping((char) workloadDomain.getDstWorkloadDomain(), producerADMapping, inverseConsumerADMapping);
            WorkloadDomain newWorkloadDomain =  workloadDomain.toBuilder()
                    .setSrcWorkloadDomain(newSrcWorkloadDomain)
                    .setDstWorkloadDomain(newDstWorkloadDomain)
                    .build();
            newFlowInfo.setWorkloadDomain(newWorkloadDomain);
            logger.debug("Replacing workloadDomain in flow {} with {}", workloadDomain, newWorkloadDomain);
        }
        return newFlowInfo.build();
    }

    /**
     * Translates an id through its GUID. For example, with producer 'a' -> "aws123" and consumer
     * "aws123" -> 'c', 'a' becomes 'c'. If the second lookup yields null, the id passed in is
     * returned as it is.
     */
    private char getNewMapping(char domainId,
                                       Map<Character, String> producerADMapping,
                                       Map<String, Character> inverseConsumerADMapping) {
        String guid = producerADMapping.get(domainId);
        Character adminDomainChar = inverseConsumerADMapping.get(guid);

        if(adminDomainChar == null)
            return domainId;
        return adminDomainChar;
    }

    /**
     * Changes the caller's builder in place and also returns the built batch, so the builder shows
     * the remapped values after the call.
     */
    public  PerformanceMetricBatch correctADMappingInMetricBatch(PerformanceMetricBatch.Builder metricBatchBuilder,
                                                                 Map<Character, String> producerADMapping,
                                                                 Map<String, Character> inverseConsumerADMapping) {
        // Only lookup domains that are set are remapped, so a field that is not set stays unset
        // instead of being given a mapped default.
        if(metricBatchBuilder.hasSrcLookupDomain()) {
            char newSrcLookupDomain = getNewMapping((char) metricBatchBuilder.getSrcLookupDomain(), producerADMapping, inverseConsumerADMapping);
            logger.debug("Replacing srcLookupDomain in metricBatch {} with {}", metricBatchBuilder.getSrcLookupDomain(), ((int) newSrcLookupDomain));
            metricBatchBuilder.setSrcLookupDomain(newSrcLookupDomain);
        }

        if(metricBatchBuilder.hasDstLookupDomain()) {
            char newDstLookupDomain = getNewMapping((char) metricBatchBuilder.getDstLookupDomain(), producerADMapping, inverseConsumerADMapping);
            logger.debug("Replacing dstLookupDomain in metricBatch {} with {}", metricBatchBuilder.getDstLookupDomain(), ((int) newDstLookupDomain));
            metricBatchBuilder.setDstLookupDomain(newDstLookupDomain);
        }
        return metricBatchBuilder.build();
    }


}
