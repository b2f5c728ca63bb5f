/*
 * Caches endpoint-IP entities per customer and periodically drains them into batched
 * self-describing messages. getEip turns an IP and domain into a guid and then into an object id,
 * memoising both in guidOid. It then loads or builds the entity once per customer and guid,
 * recording in eipCache the earliest timestamp it was asked about. getEipSdms runs only when
 * enough time has passed or the cache is large. It removes the entries it takes and groups them
 * into messages by IP bucket and batch.
 */
package com.pelvanix.programs.flow;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.google.common.hash.Hashing;
import com.pelvanix.common.Clock;
import com.pelvanix.model.core.EndpointIPEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.denormalized.EipSdmPayload;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EipCache {
    protected final Logger logger = LoggerFactory.getLogger(this.getClass().getName());
    private final ConfigStore configStore;
    /**
     * Customer id to ("cid::guid" key to entry); getEipSdms removes entries, getEip refills them.
     */
    private final ConcurrentMap<Integer, ConcurrentMap<String, EIPInfo>> eipCache = new ConcurrentHashMap<>();
    private static final int SEP_INFO_PARTITION_SIZE = 100;
    private static final int MAX_GUID_SIZE = 600_000;
    /**
     * Public and non-final, so it can be changed at runtime; it is read on every getEipSdms call.
     */
    public static int EP_SDMS_FREQUENCY_MS = 600_000; // 10 mins
    private static final int EP_INFO_MAX_CACHE_SIZE = 100_000;
    /**
     * Time of the last drain; read and written only inside the synchronized getEipSdms.
     */
    private long lastExecutionTime = 0;
    private static final String cacheKeySeparator = "::";
    private static EipCache instance;
    private static final String CACHE_KEY = "%s" + cacheKeySeparator + "%s"; //cid::guid


    /**
     * Maps "cid::guid" keys to object ids across all customers. Once it holds more than
     * MAX_GUID_SIZE keys, the oldest-inserted key is dropped on the next insert. Dropped ids are
     * looked up again from the config store on their next use.
     */
    private final Map<String, Long> guidOid = Collections.synchronizedMap(new LinkedHashMap<String, Long>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry eldest) {
            return size() > MAX_GUID_SIZE;
        }
    });

    private EipCache(ConfigStore configStore) {
        this.configStore = configStore;
    }

    /**
     * The configStore argument is used only by the call that creates the singleton; later calls
     * return the existing instance whatever store they pass.
     */
    public static EipCache instance(ConfigStore configStore) {
        if (instance == null) {
            synchronized (EipCache.class) {
                if (instance == null) {
                    instance = new EipCache(configStore);
                }
            }
        }
        return instance;
    }

    /**
     * Clearing the singleton lets the next instance() call build a fresh cache with a new store.
     */
    @VisibleForTesting
    public static void stop() {
        synchronized (EipCache.class) {
            if (instance != null) {
                instance = null;
            }
        }
    }

    EndpointIPEntity getEip(final int cid, final String ip, final ModelKey domainMk, final long ts) {
        String guid = GuidUtils.getIPEntityGuid(ip, IPAddressType.ENDPOINT, domainMk.getObjectId());
        ConcurrentMap<String, EIPInfo> cCache = eipCache.computeIfAbsent(cid, (id) -> new ConcurrentHashMap<>());
        String eipKey = getKey(cid, guid);
        // If the lookup throws, the function returns null, so no mapping is stored and the next
        // call for this key retries it.
        Long oid = guidOid.computeIfAbsent(eipKey, id -> {
            try {
                return configStore.getOrCreateObjectIdWithStatus(cid, guid).get().getLeft();
            } catch (Exception e) {
                logger.error("Error getting the oid for guid : {} , cid : {}", guid, cid);
                return null;
            }
        });
        // The load runs once per key until getEipSdms removes the entry. When no stored entity
        // exists, a new /32 endpoint entity is built in memory with the resolved oid and guid. A
        // null return stores nothing, so a failed load is retried on the next call.
        EIPInfo eipInfo = cCache.computeIfAbsent(eipKey, id -> {
            EndpointIPEntity eip;
            try {
                Optional<EndpointIPEntity> optEip = ConfigStoreUtils.retrieveCanonicalObjectAsyncOptional(configStore, ModelKey.create(cid, ObjectType.ENDPOINT_IP_ENTITY_VALUE, oid), EndpointIPEntity.class, ts).get();
                if (optEip.isPresent()) {
                    eip = optEip.get();
                } else {
                    EndpointIPEntity newEip = new EndpointIPEntity();
                    IpAddress ipAddress = IpAddress.create(ip, 32, IPAddressType.ENDPOINT);
                    newEip.setIpAddress(ipAddress);
                    newEip.setObjectGuid(guid);
                    newEip.setDomainRef(new Reference(domainMk));
                    newEip.setModelKey(new ModelKey(cid, ObjectType.ENDPOINT_IP_ENTITY_VALUE, oid));
                    eip = newEip;
                }

            } catch (Exception e) {
                logger.error("Error getting eip for oid {} cid {}", oid, cid);
                return null;
            }
            return new EIPInfo(eip, ts);
        });
        if (eipInfo == null) {
            return null;
        } else {
            // Keeps the earliest timestamp seen for the entry: cached at 500, then asked at 300,
            // leaves 300, while asking at 800 leaves 300.
            eipInfo.time = Math.min(ts, eipInfo.time);
        }
        return eipInfo.endpointIPEntity;
    }

    /**
     * For example, cid 7 and guid "abc" give "7::abc".
     */
    private String getKey(int cid, String guid) {
        return String.format(CACHE_KEY, cid, guid);
    }

    /**
     * numberOfPartitions must be at least 1, because zero makes the bucket modulo throw
     * ArithmeticException.
     */
    synchronized List<SelfDescribingMessageDO> getEipSdms(int numberOfPartitions) {
        long currentTime = Clock.instance().getCurrentTimeMillis();
        // Drains only if the interval has elapsed or the cache is full. For example, with the last
        // run at 0, now at 300000 and 5000 entries, it returns an empty list and leaves the cache
        // untouched.
        if (currentTime - lastExecutionTime >= EP_SDMS_FREQUENCY_MS || getSize() >= EP_INFO_MAX_CACHE_SIZE) {
            lastExecutionTime = currentTime;
        } else {
            return new ArrayList<>();
        }

        List<SelfDescribingMessageDO> sdms = new ArrayList<>();
        eipCache.forEach((key, eipInfosForCustomer) -> {
            int cid = key;
            // Only the entries taken here are removed; entries added meanwhile stay for the next round.
            Map<String, EIPInfo> taken = new HashMap<>(eipInfosForCustomer);
            // The two-argument remove(key, value) deletes a key only while it still maps to the
            // same entry, so an entry replaced in the meantime is kept.
            taken.forEach(eipInfosForCustomer::remove);
            // Each batch holds up to 100 entries, so one customer can yield up to
            // numberOfPartitions messages per batch.
            Iterable<List<EIPInfo>> eipInfoBatch = Iterables.partition(taken.values(), SEP_INFO_PARTITION_SIZE);
            for (List<EIPInfo> eipInfoList : eipInfoBatch) {
                SelfDescribingMessageDO.Builder eipSdmBuilders[] = new SelfDescribingMessageDO.Builder[numberOfPartitions];
                eipInfoList.forEach(eipInfo -> {
                    IpAddress eipAddress = eipInfo.endpointIPEntity.getIpAddress();
                    EipSdmPayload eipDO = EipSdmPayload.newBuilder().setPayload(eipInfo.endpointIPEntity.getPayload()).setTs(eipInfo.time).build();
                    // Buckets by IP integer, taking the absolute value after the modulo: an
                    // integer of -7 with 4 partitions gives -7 % 4 = -3, so bucket 3.
                    int n = Math.abs(IpAddressUtils.ipToInt(eipAddress.getIpAddress()) % eipSdmBuilders.length);
                    if (eipSdmBuilders[n] == null) {
                        // The first entry to land in a bucket sets that message's timestamp and
                        // hash key; later entries only add payloads.
                        SelfDescribingMessageDO.Builder out = SelfDescribingMessageDO.newBuilder().
                                setType("com.pelvanix.model.eip").
                                setSourceId(getClass().getSimpleName()).
                                setCustomerId(cid).
                                setTimestamp(eipInfo.time);
                        int hashKeySuffix = Math.abs(Hashing.sha1().hashInt(IpAddressUtils.ipToInt(eipAddress.getIpAddress())).asInt());
                        out.setHashKey("EIP_SDM_PART_" + hashKeySuffix);
                        eipSdmBuilders[n] = out;
                    }
                    eipSdmBuilders[n].addPayloads(eipDO.toByteString());
                });

                // Empty buckets stay null and produce no message.
                Arrays.stream(eipSdmBuilders).forEach(b -> {
                    if (b != null) {
                        sdms.add(b.build());
                    }
                });
            }
        });

        return sdms;
    }

    /**
     * Totals the entries of all customers; getEipSdms compares it with EP_INFO_MAX_CACHE_SIZE.
     */
    public int getSize() {
        return eipCache.values().stream().mapToInt(Map::size).sum();
    }

    /**
     * The time field is lowered by getEip and copied into the payload and message timestamp when
     * drained.
     */
    static class EIPInfo {
        EndpointIPEntity endpointIPEntity;
        long time;

        EIPInfo(EndpointIPEntity endpointIPEntity, long time) {
            this.endpointIPEntity = endpointIPEntity;
            this.time = time;
        }
    }
}
