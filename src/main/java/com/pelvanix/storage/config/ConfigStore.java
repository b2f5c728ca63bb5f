package com.pelvanix.storage.config;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.model.protobufs.IpDetails;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.protobufs.DnsDetails;
import com.pelvanix.storage.common.ConfigKey;
import com.pelvanix.storage.common.TimeSeriesFilter;
import com.pelvanix.storage.common.TimestampedStatus;

import com.google.common.base.Optional;
import com.google.common.primitives.Longs;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.TreeMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Temporal object store of the platform. It keeps, per customer, an object id for every object guid,
 * versioned values (JSON strings) of each object's property groups, read as of a time, and a
 * key-value store for program state. Calls return futures; this store completes them at once.
 */
public class ConfigStore {

    /**
     * A value with the time of the version it was read from. The value is null when that version
     * is a delete.
     */
    public static class ValueWithVersion<T> {
        public final T value;
        public final long timestamp;
        /** The version of a property group is the time it was written at. */
        public final long version;

        public ValueWithVersion(T value, long timestamp) {
            this.value = value;
            this.timestamp = timestamp;
            this.version = timestamp;
        }
    }

    /**
     * Key-value entries per customer. An entry is dropped once its expiry time (epoch ms) passes;
     * Long.MAX_VALUE keeps it for good.
     */
    public class KeyValueStore {
        /**
         * @return the value, or null when the key is not set
         */
        public ListenableFuture<String> get(int customerId, String key) {
            return Futures.immediateFuture(database.getKeyValue(customerId, key));
        }

        public ListenableFuture<Void> set(int customerId, String key, String value, long expiryTimeMillis) {
            database.setKeyValue(customerId, key, value, expiryTimeMillis);
            return Futures.immediateFuture(null);
        }

        public ListenableFuture<Void> delete(int customerId, String key) {
            database.deleteKeyValue(customerId, key);
            return Futures.immediateFuture(null);
        }

        /**
         * @return the key of a value a class keeps for a customer, e.g. "7_com.x.Foo_bookmark", so
         * that classes and customers do not share keys
         */
        public String makeKey(int customerId, Class<?> owner, String key) {
            return customerId + "_" + owner.getName() + "_" + key;
        }
    }

    /**
     * The customers that have objects in the store.
     */
    public class CustomerStore {
        public ListenableFuture<List<Integer>> listCustomers() {
            return Futures.immediateFuture(database.listCustomers());
        }

        /**
         * @return (customer id, customer name), the name being the customer's path such as
         * "provider/tenant/org-id"; null when the customer has no name
         */
        public ListenableFuture<Pair<Integer, String>> getCustomerInfo(Integer customerId) {
            String name = database.getCustomerName(customerId);
            return Futures.immediateFuture(name == null ? null : Pair.of(customerId, name));
        }

        public ListenableFuture<Void> setCustomerInfo(int customerId, String name) {
            database.setCustomerName(customerId, name);
            return Futures.immediateFuture(null);
        }
    }

    private final InMemoryConfigDatabase database;
    private final KeyValueStore keyValueStore = new KeyValueStore();
    private final CustomerStore customerStore = new CustomerStore();
    private final AuditEventDB auditStore = new AuditEventDB();

    public ConfigStore(InMemoryConfigDatabase database) {
        this.database = database;
    }

    public KeyValueStore getKeyValStore() {
        return keyValueStore;
    }

    /**
     * The DNS records of the customers: those imported from DNS managers, per manager, zone and
     * shard, and those learnt otherwise, per IP domain and address.
     */
    public class DnsMetaDataStore {
        /** cid -> "manager/zone" -> shard -> records */
        private final Map<Integer, Map<String, Map<String, List<DnsDetails>>>> imported = new ConcurrentHashMap<>();
        /** cid -> "ipDomain:ip" -> records */
        private final Map<Integer, Map<String, List<DnsDetails>>> learnt = new ConcurrentHashMap<>();

        private Map<String, Map<String, List<DnsDetails>>> importedOf(int customerId) {
            return imported.computeIfAbsent(customerId, c -> new ConcurrentHashMap<>());
        }

        /** Replaces the records of the shard of the manager's zone. */
        public ListenableFuture<Void> setDnsRecordsForManager(int customerId, String managerId, String zoneName,
                                                             String shardId, List<DnsDetails> records) {
            importedOf(customerId).computeIfAbsent(managerId + "/" + zoneName, k -> new ConcurrentHashMap<>())
                    .put(shardId == null ? "" : shardId, new ArrayList<>(records));
            return Futures.immediateFuture(null);
        }

        /** Removes all records of the manager's zone; true once they are gone. */
        public ListenableFuture<Boolean> deleteDnsRecordsForZoneAndManager(int customerId, String managerId,
                                                                          String zoneName) {
            importedOf(customerId).remove(managerId + "/" + zoneName);
            return Futures.immediateFuture(true);
        }

        /** Removes the records of one shard of the manager's zone; true once they are gone. */
        public ListenableFuture<Boolean> deleteDnsRecordsForZoneAndManagerAndShard(int customerId, String managerId,
                                                                                  String shardId, String zoneName) {
            Map<String, List<DnsDetails>> shards = importedOf(customerId).get(managerId + "/" + zoneName);
            if (shards != null) {
                shards.remove(shardId == null ? "" : shardId);
            }
            return Futures.immediateFuture(true);
        }

        /** @return the imported records of the address in the IP domain */
        public ListenableFuture<List<DnsDetails>> getDnsDetailsFromDnsRecords(int customerId, long ipDomain, long ip) {
            List<DnsDetails> found = new ArrayList<>();
            for (Map<String, List<DnsDetails>> shards : importedOf(customerId).values()) {
                for (List<DnsDetails> records : shards.values()) {
                    for (DnsDetails record : records) {
                        if (record.getIpDomain() == ipDomain && record.getIp() == ip) {
                            found.add(record);
                        }
                    }
                }
            }
            return Futures.immediateFuture(found);
        }

        /** Records DNS details of an address learnt other than by import. */
        public ListenableFuture<Void> put(int customerId, DnsDetails details) {
            learnt.computeIfAbsent(customerId, c -> new ConcurrentHashMap<>())
                    .computeIfAbsent(details.getIpDomain() + ":" + details.getIp(), k -> new CopyOnWriteArrayList<>())
                    .add(details);
            return Futures.immediateFuture(null);
        }

        /** Prints the imported records (per customer, manager, zone and shard), then the learnt ones. */
        void print(PrintStream out) {
            for (Map.Entry<Integer, Map<String, Map<String, List<DnsDetails>>>> c : new TreeMap<>(imported).entrySet()) {
                for (Map.Entry<String, Map<String, List<DnsDetails>>> zone : new TreeMap<>(c.getValue()).entrySet()) {
                    for (Map.Entry<String, List<DnsDetails>> shard : new TreeMap<>(zone.getValue()).entrySet()) {
                        for (DnsDetails record : shard.getValue()) {
                            out.println("customer " + c.getKey() + " dns " + zone.getKey() + " shard " + shard.getKey()
                                    + " " + com.google.protobuf.TextFormat.printer().shortDebugString(record));
                        }
                    }
                }
            }
            for (Map.Entry<Integer, Map<String, List<DnsDetails>>> c : new TreeMap<>(learnt).entrySet()) {
                for (Map.Entry<String, List<DnsDetails>> address : new TreeMap<>(c.getValue()).entrySet()) {
                    for (DnsDetails record : address.getValue()) {
                        out.println("customer " + c.getKey() + " dns learnt " + address.getKey() + " "
                                + com.google.protobuf.TextFormat.printer().shortDebugString(record));
                    }
                }
            }
        }

        /** @return the DNS details of the address in the IP domain learnt other than by import */
        public ListenableFuture<List<DnsDetails>> get(int customerId, long ipDomain, long ip) {
            List<DnsDetails> records = learnt.getOrDefault(customerId, new ConcurrentHashMap<>())
                    .get(ipDomain + ":" + ip);
            return Futures.immediateFuture(records == null ? new ArrayList<>() : new ArrayList<>(records));
        }
    }

    private final DnsMetaDataStore dnsMetaDataStore = new DnsMetaDataStore();

    public DnsMetaDataStore getDnsMetaDatastore() {
        return dnsMetaDataStore;
    }

    public CustomerStore getCustomerStore() {
        return customerStore;
    }

    /** The audit events recorded with this store. */
    public AuditEventDB getAuditStore() {
        return auditStore;
    }

    /**
     * @return the object id of the guid, or null when the guid has none
     */
    public ListenableFuture<Long> getObjectId(int customerId, String guid) {
        return Futures.immediateFuture(database.getObjectId(customerId, guid));
    }

    /**
     * @param useCache whether a cached id may answer; ids are held in memory, so every lookup is
     *                 as fresh as an uncached one
     * @return the object id of the guid, or null when the guid has none
     */
    public ListenableFuture<Long> getObjectId(int customerId, String guid, boolean useCache) {
        return getObjectId(customerId, guid);
    }

    /**
     * @return the object id of the guid, allocated the first time the guid is seen
     */
    public ListenableFuture<Long> getOrCreateObjectId(int customerId, String guid) {
        return Futures.immediateFuture(database.getOrCreateObjectId(customerId, guid).getLeft());
    }

    /**
     * @return the object id of the guid and true when this call allocated it
     */
    public ListenableFuture<Pair<Long, Boolean>> getOrCreateObjectIdWithStatus(int customerId, String guid) {
        return Futures.immediateFuture(database.getOrCreateObjectId(customerId, guid));
    }

    /**
     * @return the guids that map to the object id (empty when none)
     */
    public ListenableFuture<List<String>> getObjectGUIDForId(int customerId, long objectId) {
        return Futures.immediateFuture(database.getObjectGuids(customerId, objectId));
    }

    /**
     * The same; the flag asks for a read past any guid cache, which the database here does not keep,
     * so both reads see the current guids.
     */
    public ListenableFuture<List<String>> getObjectGUIDForId(int customerId, long objectId, boolean bypassCache) {
        return getObjectGUIDForId(customerId, objectId);
    }

    /**
     * @return the latest version of the property group at or before the time, or null when none
     * was written by then
     */
    public ListenableFuture<ValueWithVersion<String>> getPropertyWithVersionAt(ConfigKey key, String propertyName,
                                                                              long timestamp) {
        Map.Entry<Long, String> version = database.getVersionAt(key.customerId, key.objectType, key.objectId,
                propertyName, timestamp);
        return Futures.immediateFuture(version == null ? null : new ValueWithVersion<>(version.getValue(), version.getKey()));
    }

    /**
     * Writes the value of the property group as the version at the time; a null value deletes it.
     */
    public ListenableFuture<Void> setPropertyAt(ConfigKey key, String propertyName, long timestamp, String value) {
        database.putVersion(key.customerId, key.objectType, key.objectId, propertyName, timestamp, value);
        return Futures.immediateFuture(null);
    }

    /**
     * Writes the value of the property group as the version at the time. The search index reads
     * the store itself, so an indexable value is found by searches as any other.
     */
    public ListenableFuture<Void> addProperty(ConfigKey key, String propertyName, long timestamp, String value,
                                              Indexable indexable) {
        return setPropertyAt(key, propertyName, timestamp, value);
    }

    /**
     * @return (object id, version time) of every object of the type that has the property group,
     * not deleted, at the time (0: now, as getAllObjectsAt)
     */
    public ListenableFuture<Iterable<Pair<Long, Long>>> getAllObjectIdsAt(int customerId, int objectType,
                                                                         String propertyName, long timestamp) {
        return Futures.<Iterable<Pair<Long, Long>>>immediateFuture(database.getObjectIdsAt(customerId, objectType, propertyName,
                timestamp == 0 ? Long.MAX_VALUE : timestamp));
    }

    /**
     * Whether a read may use the store's index of objects by type and property group. The
     * in-memory store scans its tables either way, so the choice does not change results.
     */
    public enum Indexable {
        INDEX,
        NOINDEX
    }

    public ListenableFuture<ValueWithVersion<String>> getPropertyWithVersionAt(ConfigKey key, String propertyName,
                                                                              long timestamp, Indexable indexable) {
        return getPropertyWithVersionAt(key, propertyName, timestamp);
    }

    /** @return the value of the property group at the time, or null when absent or deleted */
    public ListenableFuture<String> getPropertyAt(ConfigKey key, String propertyName, long timestamp) {
        ValueWithVersion<String> version = Futures.getUnchecked(getPropertyWithVersionAt(key, propertyName, timestamp));
        return Futures.immediateFuture(version == null ? null : version.value);
    }

    /** As {@link #getPropertyAt(ConfigKey, String, long)}: the group's index does not change what is read. */
    public ListenableFuture<String> getPropertyAt(ConfigKey key, String propertyName, long timestamp,
                                                  Indexable indexable) {
        return getPropertyAt(key, propertyName, timestamp);
    }

    public ListenableFuture<Iterable<Pair<Long, Long>>> getAllObjectIdsAt(int customerId, int objectType,
                                                                         String propertyName, long timestamp,
                                                                         Indexable indexable) {
        return getAllObjectIdsAt(customerId, objectType, propertyName, timestamp);
    }

    /**
     * @return (object id, version) of every object of the type whose property group has a version
     * at or before the time (a time of 0: its latest version); a deleted object's version has a null value.
     * The _name group of an object that has none written is its canonical version's name.
     */
    public ListenableFuture<Iterable<Pair<Long, ValueWithVersion<String>>>> getAllObjectsAt(
            int customerId, int objectType, String propertyName, long timestamp, Indexable indexable) {
        long at = timestamp == 0 ? Long.MAX_VALUE : timestamp;
        List<Pair<Long, ValueWithVersion<String>>> objects = new ArrayList<>();
        java.util.Set<Long> ids = new java.util.HashSet<>();
        for (Pair<Long, Map.Entry<Long, String>> e : database.getObjectVersionsAt(customerId, objectType, propertyName, at)) {
            objects.add(Pair.of(e.getLeft(), new ValueWithVersion<>(e.getRight().getValue(), e.getRight().getKey())));
            ids.add(e.getLeft());
        }
        if (BaseCoreEntity.PropertyName._name.name().equals(propertyName)) {
            for (Pair<Long, Map.Entry<Long, String>> e : database.getObjectVersionsAt(customerId, objectType,
                    BaseCoreEntity.PropertyName._canonical.name(), at)) {
                if (ids.add(e.getLeft())) {
                    String name = e.getRight().getValue() == null ? null : Futures.getUnchecked(
                            com.pelvanix.storage.utils.ConfigStoreUtils.retrieveNameAsync(this,
                                    new com.pelvanix.model.core.system.ModelKey(customerId, objectType, e.getLeft()), at));
                    objects.add(Pair.of(e.getLeft(), new ValueWithVersion<>(name, e.getRight().getKey())));
                }
            }
        }
        return Futures.<Iterable<Pair<Long, ValueWithVersion<String>>>>immediateFuture(objects);
    }

    /**
     * @return the object id of each guid that has one (or, with create, of every guid, allocating
     * ids for new ones)
     */
    public ListenableFuture<Map<String, Long>> getObjectIdBatched(int customerId, Collection<String> guids,
                                                                  boolean create) {
        Map<String, Long> ids = new LinkedHashMap<>();
        for (String guid : guids) {
            Long id = create ? database.getOrCreateObjectId(customerId, guid).getLeft()
                    : database.getObjectId(customerId, guid);
            if (id != null) {
                ids.put(guid, id);
            }
        }
        return Futures.immediateFuture(ids);
    }

    /** Makes the guid another guid of the object id. */
    public ListenableFuture<Void> associateGUIDWithId(int customerId, String guid, Long objectId) {
        database.associateGuid(customerId, guid, objectId);
        return Futures.immediateFuture(null);
    }

    /**
     * @return (object id, time of its latest version) when the property group's latest version
     * (a delete included) is at or after minTimestamp, else null
     */
    public ListenableFuture<Pair<Long, Long>> getLatestTsForObjectId(ConfigKey key, String propertyName,
                                                                     long minTimestamp, Indexable indexable) {
        TreeMap<Long, String> versions = database.getVersions(key.customerId, key.objectType, key.objectId, propertyName);
        if (versions.isEmpty() || versions.lastKey() < minTimestamp) {
            return Futures.immediateFuture(null);
        }
        return Futures.immediateFuture(Pair.of(key.objectId, versions.lastKey()));
    }

    /**
     * @return the versions of the property group with times from low to high (both included), by
     * time; a delete's value is null
     */
    public ListenableFuture<List<ValueWithVersion<String>>> getVersionsBetween(ConfigKey key, String propertyName,
                                                                           long low, long high) {
        List<ValueWithVersion<String>> versions = new ArrayList<>();
        if (low <= high) {
            for (Map.Entry<Long, String> e : database.getVersions(key.customerId, key.objectType, key.objectId,
                    propertyName).subMap(low, true, high, true).entrySet()) {
                versions.add(new ValueWithVersion<>(e.getValue(), e.getKey()));
            }
        }
        return Futures.immediateFuture(versions);
    }

    /**
     * @return the versions of the property group in the filter's period, by time from old to new;
     * of those only the last lastN when the filter's lastN is positive. A delete's value is null.
     * The store holds values as text, so T is String.
     */
    @SuppressWarnings("unchecked")
    public <T> ListenableFuture<Iterable<ValueWithVersion<T>>> getPropertyTimeSeries(ConfigKey key, String propertyName,
                                                                                   TimeSeriesFilter filter,
                                                                                   Indexable indexable) {
        List<ValueWithVersion<T>> versions = new ArrayList<>();
        for (Map.Entry<Long, String> e : database.getVersions(key.customerId, key.objectType, key.objectId,
                propertyName).entrySet()) {
            if (filter.contains(e.getKey())) {
                versions.add(new ValueWithVersion<>((T) e.getValue(), e.getKey()));
            }
        }
        if (filter.lastN > 0 && versions.size() > filter.lastN) {
            versions = new ArrayList<>(versions.subList(versions.size() - filter.lastN, versions.size()));
        }
        return Futures.immediateFuture(versions);
    }

    /** @return the time of the first version of the property group after the time, if any */
    public ListenableFuture<Optional<Long>> getNextVersionTime(ConfigKey key, String propertyName, long timestamp,
                                                               Indexable indexable) {
        Long next = database.getVersions(key.customerId, key.objectType, key.objectId, propertyName)
                .higherKey(timestamp);
        return Futures.immediateFuture(Optional.fromNullable(next));
    }

    /** One change of the store: a version of an object's property group written at createdAt. */
    public static final class ChangeLog {
        private final int cid;
        private final int ot;
        private final long oid;
        private final String prop;
        private final long st;
        private final long ets;
        private final long createdAt;

        public ChangeLog(int cid, int ot, long oid, String prop, long st, long ets, long createdAt) {
            this.cid = cid;
            this.ot = ot;
            this.oid = oid;
            this.prop = prop;
            this.st = st;
            this.ets = ets;
            this.createdAt = createdAt;
        }

        public int cid() {
            return cid;
        }

        public int ot() {
            return ot;
        }

        public long oid() {
            return oid;
        }

        /** @return the property group of the version, or null for a group the model does not name */
        public BaseCoreEntity.PropertyName prop() {
            return BaseCoreEntity.PropertyName.name2Prop(prop);
        }

        /** @return the version's time */
        public long st() {
            return st;
        }

        /** @return the version's time for a delete (when the object ended), else Long.MAX_VALUE */
        public long ets() {
            return ets;
        }

        /** @return when the version was written, ms since epoch */
        public long createdAt() {
            return createdAt;
        }
    }

    /** A batch of changes and the offset to read the next batch from. */
    public static final class Changes {
        public final List<ChangeLog> list;
        public final byte[] offset;

        public Changes(List<ChangeLog> list, byte[] offset) {
            this.list = list;
            this.offset = offset;
        }
    }

    /**
     * @return up to max changes from the offset on, with the offset after them; a null offset is the
     * end of the change log (so getChanges(null, 0, name).offset is where a new reader starts)
     */
    public ListenableFuture<Changes> getChanges(byte[] offset, int max, String readerName) {
        long from = offset == null ? database.getChangeLogEnd() : Longs.fromByteArray(offset);
        List<ChangeLog> list = new ArrayList<>();
        for (InMemoryConfigDatabase.Change c : database.getChanges(from, max)) {
            list.add(new ChangeLog(c.customerId(), c.objectType(), c.objectId(), c.propertyGroup(), c.timestamp(),
                    c.delete() ? c.timestamp() : Long.MAX_VALUE, c.createdAt()));
        }
        return Futures.immediateFuture(new Changes(list, Longs.toByteArray(from + list.size())));
    }

    /**
     * The metadata (e.g. the geo location) of public IP addresses, by the address as a long.
     */
    public static class IpMetadataStore {
        private final Map<Long, IpDetails> details = new java.util.concurrent.ConcurrentHashMap<>();

        /** @return the metadata of the address, or null when none is known */
        public ListenableFuture<IpDetails> get(long ip) {
            return Futures.immediateFuture(details.get(ip));
        }

        public ListenableFuture<Void> put(long ip, IpDetails ipDetails) {
            details.put(ip, ipDetails);
            return Futures.immediateFuture(null);
        }
    }

    private final IpMetadataStore ipMetadataStore = new IpMetadataStore();

    public IpMetadataStore getIpMetadataStore() {
        return ipMetadataStore;
    }

    /** An object of the store: customer, object type and object id. */
    public static final class ObjectKey {
        public final int customerId;
        public final int objectType;
        public final long objectId;

        public ObjectKey(int customerId, int objectType, long objectId) {
            this.customerId = customerId;
            this.objectType = objectType;
            this.objectId = objectId;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ObjectKey)) {
                return false;
            }
            ObjectKey k = (ObjectKey) o;
            return customerId == k.customerId && objectType == k.objectType && objectId == k.objectId;
        }

        @Override
        public int hashCode() {
            return Objects.hash(customerId, objectType, objectId);
        }

        @Override
        public String toString() {
            return customerId + ":" + objectType + ":" + objectId;
        }
    }

    /**
     * One version of an object's property group: its version time (timestamp) and the time it was
     * written (updateTimestamp).
     */
    public static final class VersionInfo {
        public final int customerId;
        public final int objectType;
        public final long objectId;
        public final String propertyName;
        public final long timestamp;
        public final long updateTimestamp;
        public final boolean deleted;

        public VersionInfo(int customerId, int objectType, long objectId, String propertyName, long timestamp,
                           long updateTimestamp, boolean deleted) {
            this.customerId = customerId;
            this.objectType = objectType;
            this.objectId = objectId;
            this.propertyName = propertyName;
            this.timestamp = timestamp;
            this.updateTimestamp = updateTimestamp;
            this.deleted = deleted;
        }

        public ObjectKey getObjectKey() {
            return new ObjectKey(customerId, objectType, objectId);
        }
    }

    /**
     * @return at most limit versions of the property group, of objects of the customer of the given
     * types, written at or after the update time since, by write time (latest first when
     * descending); deletes included
     */
    public ListenableFuture<List<VersionInfo>> getVersionsSince(int customerId, long since, int limit,
                                                                boolean descending, String propertyName,
                                                                Collection<Integer> objectTypes, String readerName) {
        List<VersionInfo> versions = new ArrayList<>();
        for (InMemoryConfigDatabase.Change c : database.getChanges(0, Integer.MAX_VALUE)) {
            if (c.customerId() == customerId && c.createdAt() >= since && c.propertyGroup().equals(propertyName)
                    && objectTypes.contains(c.objectType())) {
                versions.add(new VersionInfo(c.customerId(), c.objectType(), c.objectId(), c.propertyGroup(),
                        c.timestamp(), c.createdAt(), c.delete()));
            }
        }
        Comparator<VersionInfo> byWriteTime = Comparator.comparingLong(v -> v.updateTimestamp);
        versions.sort(descending ? byWriteTime.reversed() : byWriteTime);
        return Futures.immediateFuture(new ArrayList<>(versions.subList(0, Math.min(versions.size(), Math.max(limit, 0)))));
    }

    /**
     * @return (up to k versions of the property group before the time, latest first; up to k
     * versions after it, earliest first)
     */
    public ListenableFuture<Pair<List<TimestampedStatus>, List<TimestampedStatus>>> getNeighboringKVersions(
            ConfigKey key, String propertyName, long timestamp, int k, Indexable indexable) {
        TreeMap<Long, String> versions = database.getVersions(key.customerId, key.objectType, key.objectId, propertyName);
        List<TimestampedStatus> before = new ArrayList<>();
        for (Map.Entry<Long, String> e : versions.headMap(timestamp, false).descendingMap().entrySet()) {
            if (before.size() >= k) {
                break;
            }
            before.add(new TimestampedStatus(e.getKey(), e.getValue() == null));
        }
        List<TimestampedStatus> after = new ArrayList<>();
        for (Map.Entry<Long, String> e : versions.tailMap(timestamp, false).entrySet()) {
            if (after.size() >= k) {
                break;
            }
            after.add(new TimestampedStatus(e.getKey(), e.getValue() == null));
        }
        return Futures.immediateFuture(Pair.of(before, after));
    }

    /** @return the offset of the first change the log holds */
    public ListenableFuture<byte[]> getOldestChangeOffset() {
        return Futures.immediateFuture(Longs.toByteArray(0L));
    }

    /** @return the order of change offsets: earlier changes first */
    public Comparator<byte[]> changeOffsetComparator() {
        return Comparator.comparingLong(Longs::fromByteArray);
    }

    /**
     * Prints what the store holds: every customer, object id and guid, object type, property group,
     * version time and value, then the key-value entries.
     */
    public void printContents(PrintStream out) {
        database.print(out);
        auditStore.print(out);
        dnsMetaDataStore.print(out);
    }

    /** Adds the objects and key-value rows of a store file to the store (see InMemoryConfigDatabase.load). */
    public void readFrom(java.io.File file) throws java.io.IOException {
        database.load(file);
    }

    /** Writes every object and key-value row of the store to a store file that readFrom reads. */
    public void writeTo(java.io.File file) throws java.io.IOException {
        database.save(file);
    }

}
