package com.pelvanix.storage.flowstore;

import com.google.common.util.concurrent.Futures;
import com.pelvanix.model.core.EndpointIPEntity;
import com.pelvanix.model.core.NattedIpEntity;
import com.pelvanix.model.core.Subnet;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.denormalized.VnicDO;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.flowstore.model.MinEndpointIPEntity;
import com.pelvanix.storage.flowstore.model.MinModelKey;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * One customer's cache of what the flow enrichment reads from the config store: endpoint IP
 * entities, vnics, VMs, NAT IP entities, subnets and names. An entry is read again once it is older
 * than the config's entryTtlMs; compact() drops the expired entries and keeps at most maxEntries,
 * the most recently read. What is absent from the store is cached as absent.
 */
public class FlowStoreCache {

    private final int cid;
    private final ConfigStore configStore;
    private final FlowStore.Config config;
    /** In the order the entries were read, oldest first. */
    private final LinkedHashMap<Key, Entry> entries = new LinkedHashMap<>();
    private long hits;
    private long misses;

    /** An object of a kind as it was at a time. */
    private record Key(String kind, Object id, long ts) {
    }

    private record Entry(Object value, long readAt) {
    }

    public FlowStoreCache(int cid, ConfigStore configStore, FlowStore.Config config) {
        this.cid = cid;
        this.configStore = configStore;
        this.config = config;
    }

    /**
     * @return the endpoint IP entity of the address in the lookup domain as it was at ts; null when
     * the store holds none
     */
    public MinEndpointIPEntity getEip(String ip, ModelKey lookupDomain, long ts) {
        String guid = GuidUtils.getIPEntityGuid(ip, IPAddressType.ENDPOINT, lookupDomain.getObjectId());
        return get(new Key("eip", guid, ts), () -> {
            Long oid = Futures.getUnchecked(configStore.getObjectId(cid, guid));
            if (oid == null) {
                return null;
            }
            EndpointIPEntity eip = Futures.getUnchecked(ConfigStoreUtils.retrieveCanonicalObjectAsync(configStore,
                    new ModelKey(cid, ObjectType.ENDPOINT_IP_ENTITY.getNumber(), oid), EndpointIPEntity.class, ts));
            return eip == null ? null : MinEndpointIPEntity.of(eip);
        });
    }

    /** @return the denormalized vnic at ts; null when the store holds none */
    public VnicDO getVnic(MinModelKey nic, long ts) {
        return get(new Key("vnic", nic, ts), () -> Futures.getUnchecked(
                ConfigStoreUtils.<VnicDO>retrieveDenormObjectAsync(configStore, nic.traditional(), VnicDO.newBuilder(), ts)));
    }

    /** @return the VM at ts; null when the store holds none */
    public VirtualMachineData getVm(MinModelKey vm, long ts) {
        return get(new Key("vm", vm, ts), () -> Futures.getUnchecked(
                ConfigStoreUtils.retrieveCanonicalObjectAsync(configStore, vm.traditional(), VirtualMachineData.class, ts)));
    }

    /** @return the NAT IP entity of the guid (see GuidUtils.getNatIpEntityGuid) at ts; null when none */
    public NattedIpEntity getNatIpEntity(String natIpGuid, long ts) {
        return get(new Key("natIp", natIpGuid, ts), () -> ConfigStoreUtils.retrieveCanonicalObjectByGuid(cid, configStore,
                natIpGuid, NattedIpEntity.ENTITY_TYPE, NattedIpEntity.class, ts).orNull());
    }

    /** @return the subnet at ts; null when the store holds none */
    public Subnet getSubnet(MinModelKey subnet, long ts) {
        return get(new Key("subnet", subnet, ts), () -> Futures.getUnchecked(
                ConfigStoreUtils.retrieveCanonicalObjectAsync(configStore, subnet.traditional(), Subnet.class, ts)));
    }

    /** @return the name of the object at ts; null when it has none or the store holds no object */
    public String getName(MinModelKey object, long ts) {
        return get(new Key("name", object, ts), () -> Futures.getUnchecked(
                ConfigStoreUtils.retrieveNameAsync(configStore, object.traditional(), ts)));
    }

    @SuppressWarnings("unchecked")
    private synchronized <T> T get(Key key, Supplier<T> loader) {
        long now = System.currentTimeMillis();
        Entry entry = entries.get(key);
        if (entry != null && now - entry.readAt < config.entryTtlMs) {
            hits++;
            return (T) entry.value;
        }
        misses++;
        T value = loader.get();
        entries.remove(key);
        entries.put(key, new Entry(value, now));
        return value;
    }

    /** Drops the expired entries, then the oldest ones while more than maxEntries are left. */
    public synchronized void compact() {
        long now = System.currentTimeMillis();
        entries.values().removeIf(e -> now - e.readAt >= config.entryTtlMs);
        Iterator<Map.Entry<Key, Entry>> oldestFirst = entries.entrySet().iterator();
        while (entries.size() > config.maxEntries && oldestFirst.hasNext()) {
            oldestFirst.next();
            oldestFirst.remove();
        }
    }

    /**
     * Adds to the summary of a run how the cache did since the last summary: its hits, misses and
     * the entries it holds now; then counts afresh.
     */
    public synchronized void summarize(FlowStore.RequestSummary summary) {
        summary.setCacheStats(hits, misses, entries.size());
        hits = 0;
        misses = 0;
    }
}
