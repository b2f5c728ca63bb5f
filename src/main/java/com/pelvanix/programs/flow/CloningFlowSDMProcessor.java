/*
 * Turns a cloned flow or performance-metric message back into its original type and rewrites the
 * admin-domain characters in each payload from the producer's mapping to the system mapping, both
 * read from the key-value store for the message's customer. doStart must succeed before execute
 * runs, because it creates the helper that reads and applies those mappings. execute does nothing
 * unless this node has consumer cloning enabled. When it runs it returns exactly one rebuilt
 * message, and its payloads keep their input order.
 */
package com.pelvanix.programs.flow;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.pelvanix.common.AdminDomainMappings;
import com.pelvanix.common.SaasKeyValKeys;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.flow.FlowsCoreEntity;
import com.pelvanix.model.flow.base.Flows;
import com.pelvanix.model.protobufs.PerformanceMetricBatch;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.AdminDomainUtils;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.storage.utils.CloningUtils;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloningFlowSDMProcessor extends BaseSDMProcessor {
    private final Logger logger = LoggerFactory.getLogger(this.getClass().getName());
    private AdminDomainUtils adminDomainUtils;

    @Override
    protected boolean doStart() {
        boolean retVal = super.doStart();

        // If the base start fails, the mapping helper is never created and execute could not look
        // up mappings.
        if(!retVal) return false;

        this.adminDomainUtils = new AdminDomainUtils(this.configStore);
        return true;
    }

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(SelfDescribingMessageDO inputSDM) throws Exception {

        // If Cloning is enabled on this node then only process Cloned SDMs
        if(!CloningUtils.isCloningEnabled(CloningUtils.CloningType.CONSUMER, configStore.getKeyValStore())) {
            // An absent result means no output message, so the cloned input is dropped on nodes
            // that are not cloning consumers.
            return Optional.absent();
        }

        // Return result
        List<SelfDescribingMessageDO> retSdms = Lists.newArrayList();

        // Sanity check on Payloads and their size
        if (inputSDM.getPayloadsCount() == 0) {
            logger.error("Payloads size unexpected {}", inputSDM.getPayloadsCount());
            return Optional.absent();
        }

        SelfDescribingMessageDO.Builder sdmBuilder = inputSDM.toBuilder();

        // Get original type of flow and metrics SDMs
        String clonedType = inputSDM.getType();
        // String.replace removes every ".clone" occurrence, not just a suffix; for example
        // "a.flow.metric.clone" becomes "a.flow.metric", and a type without ".clone" is left
        // unchanged.
        final String origType = clonedType.replace(".clone","");
        sdmBuilder = sdmBuilder.setType(origType);

        // Get Producer AD Mapping
        final AdminDomainMappings producerMappingFromKVStore =
            this.adminDomainUtils.getADMappingFromKVStore(inputSDM.getCustomerId(), SaasKeyValKeys.getProducerADMappingKey());
        final Map<Character, String> producerADMapping =
            this.adminDomainUtils.convertProtoToMap(producerMappingFromKVStore);

        // Without a producer mapping the message is passed on with only its type restored; its
        // payloads are copied from the input untouched.
        if (NullOrEmpty.isTrue(producerADMapping)) {
            logger.warn("Producer AD Mapping not found. Return without changing flow SDM's ADMapping for cid:{} ",
                inputSDM.getCustomerId());
            retSdms.add(sdmBuilder.build());
            return Optional.of(ImmutableList.copyOf(retSdms));
        }

        // Correcting Admin Domain Mapping in Flows or MetricBatch
        // Replacing producer AD mapping with consumer or system mapping
        sdmBuilder.clearPayloads();

        // The builder was copied from the input, so its payloads were cleared just above and
        // corrected ones are appended below. MapUtils.invertMap turns the system map of character
        // to domain into domain to character; if two characters share one domain, only one of them
        // survives.
        final AdminDomainMappings systemMappingFromKVStore =
            this.adminDomainUtils.getADMappingFromKVStore(inputSDM.getCustomerId(), SaasKeyValKeys.getSystemADMappingKey());
        // this map is of form <Domain Name, Char>
        final Map<String, Character> inverseConsumerADMapping =
            MapUtils.invertMap(this.adminDomainUtils.convertProtoToMap(systemMappingFromKVStore));

        logger.debug("Correcting ADMapping of flow SDM for cid: {}, type: {}", inputSDM.getCustomerId(), origType);
        // The restored type picks the parser: a type ending in "flow.metric" is read as a
        // PerformanceMetricBatch, and any other type as Flows.
        if(origType.endsWith("flow.metric")) {

            for (ByteString payload : inputSDM.getPayloadsList()) {
                final PerformanceMetricBatch.Builder metricBatchBuilder =
                    PerformanceMetricBatch.parseFrom(payload.toByteArray()).toBuilder();

                final PerformanceMetricBatch newBatch =
                    adminDomainUtils.correctADMappingInMetricBatch(metricBatchBuilder, producerADMapping, inverseConsumerADMapping);

                sdmBuilder.addPayloads(newBatch.toByteString());
            }
        } else {
            for (ByteString payload : inputSDM.getPayloadsList()) {

                FlowsCoreEntity newObj = new FlowsCoreEntity();
                newObj.parseAndSetVendorObject(payload.toByteArray());

                Flows flows = (Flows) newObj.getVendorObject();

                // Empty Flows payloads are dropped, so the output can carry fewer payloads than
                // the input, even none.
                if (flows.getFlowsCount() == 0) {
                    logger.warn("Ignoring empty flows proto object for cid: {}", inputSDM.getCustomerId());
                    continue;
                }

                Flows retFlows = adminDomainUtils.correctADMappingInFlows(flows, producerADMapping, inverseConsumerADMapping);

                newObj.setVendorObject(retFlows);

                // Convert corrected FlowsCoreEntity object to Flows proto bytes
                sdmBuilder.addPayloads(((Flows) newObj.getVendorObject()).toByteString());
            }
        }

        // Add converted SDM and return
        retSdms.add(sdmBuilder.build());
        return Optional.of(ImmutableList.copyOf(retSdms));
    }

}
