package com.pelvanix.storage.config;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.storage.common.ConfigKey;

import com.google.common.base.Optional;
import com.google.common.primitives.Longs;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.TreeMap;
import java.util.List;
import java.util.Map;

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

        public ValueWithVersion(T value, long timestamp) {
            this.value = value;
            this.timestamp = timestamp;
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
        public ListenableFuture<Iterable<Integer>> listCustomers() {
            return Futures.<Iterable<Integer>>immediateFuture(database.listCustomers());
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
     * not deleted, at the time
     */
    public ListenableFuture<Iterable<Pair<Long, Long>>> getAllObjectIdsAt(int customerId, int objectType,
                                                                         String propertyName, long timestamp) {
        return Futures.<Iterable<Pair<Long, Long>>>immediateFuture(database.getObjectIdsAt(customerId, objectType, propertyName, timestamp));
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
     * at or before the time; a deleted object's version has a null value
     */
    public ListenableFuture<Iterable<Pair<Long, ValueWithVersion<String>>>> getAllObjectsAt(
            int customerId, int objectType, String propertyName, long timestamp, Indexable indexable) {
        List<Pair<Long, ValueWithVersion<String>>> objects = new ArrayList<>();
        for (Pair<Long, Map.Entry<Long, String>> e : database.getObjectVersionsAt(customerId, objectType, propertyName,
                timestamp)) {
            objects.add(Pair.of(e.getLeft(), new ValueWithVersion<>(e.getRight().getValue(), e.getRight().getKey())));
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

        public String prop() {
            return prop;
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
    }

    /** Customer id of system-wide key-value entries. */
    private static final int SYSTEM_CUSTOMER_ID = 0;

    private static <M extends com.google.protobuf.Message.Builder> List<com.google.protobuf.Message> parseLines(
            String value, java.util.function.Supplier<M> builders) {
        List<com.google.protobuf.Message> messages = new ArrayList<>();
        if (value == null) {
            return messages;
        }
        for (String line : value.split("\n")) {
            if (line.trim().isEmpty()) {
                continue;
            }
            M builder = builders.get();
            try {
                com.google.protobuf.TextFormat.merge(line, builder);
            } catch (com.google.protobuf.TextFormat.ParseException e) {
                throw new IllegalStateException("Bad stored message: " + line, e);
            }
            messages.add(builder.build());
        }
        return messages;
    }

    /**
     * Location metadata of public addresses: the system key-value entry of an address holds an
     * IpDetails message in text format.
     */
    public class IpMetadataStore {
        /**
         * @return the metadata of the address (as an unsigned number), or null when it has none
         */
        public ListenableFuture<com.pelvanix.model.protobufs.IpDetails> get(long ip) {
            String value = Futures.getUnchecked(keyValueStore.get(SYSTEM_CUSTOMER_ID,
                    keyValueStore.makeKey(SYSTEM_CUSTOMER_ID, IpMetadataStore.class, String.valueOf(ip))));
            List<com.google.protobuf.Message> details = parseLines(value, com.pelvanix.model.protobufs.IpDetails::newBuilder);
            return Futures.immediateFuture(details.isEmpty() ? null
                    : (com.pelvanix.model.protobufs.IpDetails) details.get(0));
        }
    }

    /**
     * DNS names of a customer's addresses: the records DNS data sources reported and the mappings
     * users uploaded. The key-value entry of an address (per IP domain) holds its DnsDetails
     * messages in text format, one a line.
     */
    public class DnsMetaDataStore {
        /** @return the uploaded DNS details of the address; empty when none */
        public ListenableFuture<List<com.pelvanix.model.protobufs.DnsDetails>> get(int customerId, long ipDomain, long ip) {
            return Futures.immediateFuture(read(customerId, "upload", ipDomain, ip));
        }

        /** @return the DNS details that DNS data sources reported for the address; empty when none */
        public ListenableFuture<List<com.pelvanix.model.protobufs.DnsDetails>> getDnsDetailsFromDnsRecords(
                int customerId, long ipDomain, long ip) {
            return Futures.immediateFuture(read(customerId, "record", ipDomain, ip));
        }

        private List<com.pelvanix.model.protobufs.DnsDetails> read(int customerId, String kind, long ipDomain, long ip) {
            String value = Futures.getUnchecked(keyValueStore.get(customerId, keyValueStore.makeKey(customerId,
                    DnsMetaDataStore.class, kind + ":" + ipDomain + ":" + ip)));
            List<com.pelvanix.model.protobufs.DnsDetails> details = new ArrayList<>();
            for (com.google.protobuf.Message m : parseLines(value, com.pelvanix.model.protobufs.DnsDetails::newBuilder)) {
                details.add((com.pelvanix.model.protobufs.DnsDetails) m);
            }
            return details;
        }
    }

    private final IpMetadataStore ipMetadataStore = new IpMetadataStore();
    private final DnsMetaDataStore dnsMetaDataStore = new DnsMetaDataStore();

    public IpMetadataStore getIpMetadataStore() {
        return ipMetadataStore;
    }

    public DnsMetaDataStore getDnsMetaDatastore() {
        return dnsMetaDataStore;
    }
}
