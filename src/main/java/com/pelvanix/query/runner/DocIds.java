package com.pelvanix.query.runner;

import com.pelvanix.model.core.BaseCoreEntity.PropertyName;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.SearchFields;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The documents a search found, in result order: per document the object's customer, type and id,
 * the time of its version, its name and the values of the properties the search asked for.
 */
public class DocIds {

    /** One found document. */
    public static final class DocId {
        public final int customerId;
        public final int objectType;
        public final long objectId;
        public final long timestamp;
        public final String name;
        /** Values of the asked properties, by property. */
        public final Map<String, Set<Object>> fields;
        /** When the version ended, -1 while it is the current one. */
        public final long endTimestamp;
        public final SearchFields.STATUS status;
        /** Reads the values of a property that was not asked for from the document, or null when it cannot. */
        private final java.util.function.Function<String, Set<Object>> reader;

        public DocId(int customerId, int objectType, long objectId, long timestamp, String name,
                     Map<String, Set<Object>> fields) {
            this(customerId, objectType, objectId, timestamp, name, fields, -1, SearchFields.STATUS.OPEN);
        }

        /** A document whose other properties the reader reads (see {@link #values}). */
        public DocId(int customerId, int objectType, long objectId, long timestamp, String name,
                     Map<String, Set<Object>> fields, java.util.function.Function<String, Set<Object>> reader) {
            this(customerId, objectType, objectId, timestamp, name, fields, -1, SearchFields.STATUS.OPEN, reader);
        }

        public DocId(int customerId, int objectType, long objectId, long timestamp, String name,
                     Map<String, Set<Object>> fields, long endTimestamp, SearchFields.STATUS status) {
            this(customerId, objectType, objectId, timestamp, name, fields, endTimestamp, status, null);
        }

        private DocId(int customerId, int objectType, long objectId, long timestamp, String name,
                      Map<String, Set<Object>> fields, long endTimestamp, SearchFields.STATUS status,
                      java.util.function.Function<String, Set<Object>> reader) {
            this.reader = reader;
            this.customerId = customerId;
            this.objectType = objectType;
            this.objectId = objectId;
            this.timestamp = timestamp;
            this.name = name;
            this.fields = fields;
            this.endTimestamp = endTimestamp;
            this.status = status;
        }

        /**
         * @return the values of the property: those the search read for it, else those its document
         * holds (e.g. "manager.name" of a document found with "manager"), else none
         */
        public Set<Object> values(String property) {
            Set<Object> v = fields.get(property);
            if (v == null && reader != null) {
                v = reader.apply(property);
            }
            return v == null ? new LinkedHashSet<>() : v;
        }
    }

    /**
     * Called per document with its model key parts, version start and end (-1 while current), name
     * and status; returns false to stop.
     */
    @FunctionalInterface
    public interface DocIdVersionConsumer {
        boolean accept(int idx, int customerId, int objectType, long objectId, long timestamp, String name,
                       long endTimestamp, SearchFields.STATUS status);
    }

    /** Called per document with its model key parts; returns false to stop. */
    @FunctionalInterface
    public interface ModelKeyConsumer {
        boolean accept(int idx, int customerId, int objectType, long objectId);
    }

    /**
     * Called per document with its model key parts, version time, name and the values of each asked
     * property (in the order asked); returns false to stop.
     */
    @FunctionalInterface
    public interface DocIdFieldsConsumer {
        boolean consume(int idx, int customerId, int objectType, long objectId, long timestamp, String name,
                       Set<Object>[] values);
    }

    /** Called per document with its model key parts and version time; returns false to stop. */
    @FunctionalInterface
    public interface DocIdConsumer {
        boolean accept(int idx, int customerId, int objectType, long objectId, long timestamp);
    }

    /** Called per document with its model key parts, version time and name; returns false to stop. */
    @FunctionalInterface
    public interface DocIdNameConsumer {
        boolean accept(int idx, int customerId, int objectType, long objectId, long timestamp, String name);
    }

    private final List<DocId> docs;
    private int customerId = -1;
    private PropertyName propertyName = PropertyName._canonical;
    private boolean versioned;

    public DocIds(List<DocId> docs) {
        this.docs = new ArrayList<>(docs);
    }

    /**
     * An empty list, to be filled (DocIdUtils.addAll), of documents of the customer's objects in the
     * property group; versioned when each version of an object counts as a document of its own.
     */
    public DocIds(int customerId, PropertyName propertyName, int expectedSize, boolean versioned) {
        this.docs = new ArrayList<>(Math.max(0, expectedSize));
        this.customerId = customerId;
        this.propertyName = propertyName;
        this.versioned = versioned;
    }

    /** @return the customer given at creation, -1 when none was */
    public int getCustomerId() {
        return customerId;
    }

    public PropertyName getPropertyName() {
        return propertyName;
    }

    public boolean isVersioned() {
        return versioned;
    }

    /** Appends a document. */
    void add(DocId doc) {
        docs.add(doc);
    }

    public void docIdVersionIter(DocIdVersionConsumer consumer) {
        for (int i = 0; i < docs.size(); i++) {
            DocId d = docs.get(i);
            if (!consumer.accept(i, d.customerId, d.objectType, d.objectId, d.timestamp, d.name, d.endTimestamp,
                    d.status)) {
                return;
            }
        }
    }

    /** @return the documents, in result order (not to be changed) */
    public List<DocId> getDocs() {
        return Collections.unmodifiableList(docs);
    }

    /** Drops every document. */
    public void clear() {
        docs.clear();
    }

    public void docIdIter(DocIdConsumer consumer) {
        for (int i = 0; i < docs.size(); i++) {
            DocId d = docs.get(i);
            if (!consumer.accept(i, d.customerId, d.objectType, d.objectId, d.timestamp)) {
                return;
            }
        }
    }

    public void docIdNameIter(DocIdNameConsumer consumer) {
        for (int i = 0; i < docs.size(); i++) {
            DocId d = docs.get(i);
            if (!consumer.accept(i, d.customerId, d.objectType, d.objectId, d.timestamp, d.name)) {
                return;
            }
        }
    }

    public int size() {
        return docs.size();
    }

    public DocId get(int idx) {
        return docs.get(idx);
    }

    public void mkIter(ModelKeyConsumer consumer) {
        for (int i = 0; i < docs.size(); i++) {
            DocId d = docs.get(i);
            if (!consumer.accept(i, d.customerId, d.objectType, d.objectId)) {
                return;
            }
        }
    }

    /** Iterates the documents with the values of the properties (see {@link DocId#values}). */
    @SuppressWarnings("unchecked")
    public void docIdFieldsIter(List<String> properties, DocIdFieldsConsumer consumer) {
        for (int i = 0; i < docs.size(); i++) {
            DocId d = docs.get(i);
            Set<Object>[] values = new Set[properties.size()];
            for (int p = 0; p < properties.size(); p++) {
                values[p] = d.values(properties.get(p));
            }
            if (!consumer.consume(i, d.customerId, d.objectType, d.objectId, d.timestamp, d.name, values)) {
                return;
            }
        }
    }

    public static boolean isNullOrEmpty(DocIds docIds) {
        return docIds == null || docIds.size() == 0;
    }

    public static List<ModelKey> toMks(DocIds docIds) {
        List<ModelKey> keys = new ArrayList<>();
        if (docIds != null) {
            for (DocId d : docIds.docs) {
                keys.add(new ModelKey(d.customerId, d.objectType, d.objectId));
            }
        }
        return keys;
    }

    public static Set<ModelKey> toMksSet(DocIds docIds) {
        return new LinkedHashSet<>(toMks(docIds));
    }

    public static List<String> toMkStrs(DocIds docIds) {
        List<String> keys = new ArrayList<>();
        for (ModelKey mk : toMks(docIds)) {
            keys.add(mk.getKey());
        }
        return keys;
    }

    public static Set<String> toMkStrsSet(DocIds docIds) {
        return new LinkedHashSet<>(toMkStrs(docIds));
    }
}
