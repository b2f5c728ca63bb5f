/*
 * Decodes each Base64 payload of an incoming SDM into a zone transfer object, then either deletes
 * one manager's records for a zone or replaces that manager's records for the zone and shard with
 * the A records it carries. Each replacement is a chained delete-then-set future collected in a
 * list. Delete futures are filed by customer and by manager-qualified zone name. After the loop it
 * waits on every replacement, then checks each delete result. Any exception is logged and rethrown
 * wrapped, and no messages are emitted downstream.
 */
package com.pelvanix.programs.dns;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.ByteString;
import com.pelvanix.common.utils.ByteUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.Layer3Domain;
import com.pelvanix.model.dns.ARecord;
import com.pelvanix.model.dns.DnsDomain;
import com.pelvanix.model.dns.DnsZone;
import com.pelvanix.model.dns.DnsZoneTransferObject;
import com.pelvanix.model.dns.DnsZoneUploadMode;
import com.pelvanix.model.protobufs.DnsDetails;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.storage.config.ConfigStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DnsRecordsImportProgram extends BaseSDMProcessor {
    private static final Logger logger = LoggerFactory.getLogger(DnsRecordsImportProgram.class.getName());

    public DnsRecordsImportProgram() {
    }

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) throws Exception {
        logger.info("DnsRecordsImport program received SDM for importing DNS records!!");
        logger.info("DnsRecordsImport program - number of payloads in SDM : {}", inputSDM.getPayloadsCount());
        try {

            // map that holds Zone deletion status for a customerId
            Map<Integer, Map<String, ListenableFuture<Boolean>>> zoneDeleteStatusMap = Maps.newConcurrentMap();
            List<ListenableFuture<Void>> tasks = new ArrayList<>();

            for (ByteString payload : inputSDM.getPayloadsList()) {
                byte[] payloadBytes = Base64.decodeBase64(payload.toByteArray());
                DnsZoneTransferObject.Builder dnsSDMBuilder = DnsZoneTransferObject.newBuilder();

                DnsZoneTransferObject sdm = dnsSDMBuilder.mergeFrom(payloadBytes).build();

                int cid = inputSDM.getCustomerId();

                // Manager id is stripped of its port
                String managerId = CommonUtils.extractHostname(sdm.getManagerId());
                // Blocks until the customer's default Layer3 domain id is resolved; getLeft is the
                // id. Every record built from this payload is tagged with it.
                long defaultIpDomain = configStore.getOrCreateObjectIdWithStatus(cid, Layer3Domain.DEFAULT_DOMAIN).get().getLeft();

                Map<String, ListenableFuture<Boolean>> zoneDeleteStatus = zoneDeleteStatusMap.computeIfAbsent(cid, k -> Maps.newConcurrentMap());

                ConfigStore.DnsMetaDataStore dnsStore = configStore.getDnsMetaDatastore();

                // Only an explicitly set DELETE mode takes this branch; a payload with no upload
                // mode is treated as an upload.
                if (sdm.hasUploadMode() && sdm.getUploadMode().equals(DnsZoneUploadMode.DELETE)) {
                    logger.info("Received zone records delete SDM for zone {}", sdm.getDnsZone().getName());
                    ListenableFuture<Boolean> future = dnsStore.deleteDnsRecordsForZoneAndManager(cid, managerId, sdm.getDnsZone().getName());
                    String mgrQualifiedZoneName = String.format("%s/%s", managerId, sdm.getDnsZone().getName());
                    // For example, manager "mgr1" and zone "zoneA" give the key "mgr1/zoneA". A
                    // second delete for the same manager and zone in one SDM replaces the earlier
                    // future, so only the last one is checked.
                    zoneDeleteStatus.put(mgrQualifiedZoneName, future);
                } else {
                    DnsZone zone = sdm.getDnsZone();
                    List<DnsDetails> dnsDetails = new ArrayList();

                    for (DnsDomain domain : zone.getDnsDomainList()) {
                        for (ARecord record : domain.getRecordsList()) {
                            DnsDetails.Builder dnsDetailsBuilder = DnsDetails.newBuilder();
                            dnsDetailsBuilder.setIpDomain(defaultIpDomain);
                            dnsDetailsBuilder.setHostName(record.getHost());
                            long ipAddress = ByteUtils.intToUnsigned(record.getIpAddress());
                            dnsDetailsBuilder.setIp(ipAddress);
                            dnsDetailsBuilder.setDomainName(domain.getName());
                            dnsDetails.add(dnsDetailsBuilder.build());
                        }
                    }

                    String zoneName = zone.getName();

                    // The set runs only if the delete for this manager, zone and shard completes
                    // with true. A false result fails the future with a RuntimeException, which
                    // surfaces as an ExecutionException at the allAsList wait and is handled by
                    // the catch below.
                    ListenableFuture<Void> fut = Futures.transformAsync(
                            dnsStore.deleteDnsRecordsForZoneAndManagerAndShard(cid, managerId,  sdm.getShardId(), zoneName),
                            deleted -> {
                                if (deleted) {
                                    return dnsStore.setDnsRecordsForManager(cid, managerId, zoneName, sdm.getShardId(), dnsDetails);
                                } else {
                                    throw new RuntimeException("Failed to delete DNS records");
                                }
                            });

                    tasks.add(fut);
                    // Logged when the write is scheduled; its completion is awaited after the
                    // loop.
                    logger.info("DNS records for zone {} persisted successfully. Number of records {}", zoneName, dnsDetails.size());
                }
            }
            // wait for all zone uploads, then check the zone deletion status
            Futures.allAsList(tasks).get();
            // A delete that returned false is only logged, while a delete future that failed with
            // an exception throws from get() into the catch.
            if (zoneDeleteStatusMap.size() > 0) {
                for (Integer customerId : zoneDeleteStatusMap.keySet()) {
                    Map<String, ListenableFuture<Boolean>> deleteStatus = zoneDeleteStatusMap.get(customerId);
                    for (String deletedZone : deleteStatus.keySet()) {
                        if (!deleteStatus.get(deletedZone).get()) {
                            logger.error("Failed to delete all DNS records for zone : {}", deletedZone);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Encountered error when persisting DNS information", e);
            throw new RuntimeException(e);
        }
        // Always absent on success, so nothing follows this step.
        return Optional.absent();
    }
}
