/*
 * Finds entities of one object type whose referenced objects have been deleted, and builds the
 * messages that repair them. doCheck opens a session as of the check time and builds a model graph
 * over it. For each model key stored under the configured property group, it either walks each
 * configured graph path (canonical) or reads the matching fields of the stored denormalized
 * message (denorm), and asks the config store whether each reference it reaches is deleted; keys
 * that match go into the report. doRepair deletes denorm-only keys straight from the config store
 * and turns the rest into one inventory change message. The constructor builds the per-type check
 * map before the prototype map, because the second is derived from the first.
 */
package com.pelvanix.programs.consistency.generic;

import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.ModelObjectMapper;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.programs.consistency.BaseConsistencyHandler;
import com.pelvanix.programs.consistency.ConsistencyChecks;
import com.pelvanix.programs.consistency.ConsistencyType;
import com.pelvanix.programs.consistency.ConsistencyUtils;
import com.pelvanix.programs.consistency.generic.report.GenericConsistencyReport;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.InventoryUtils;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nullable;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.configuration2.Configuration;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class GenericConsistencyHandler extends BaseConsistencyHandler<GenericConsistencyReport> {
    /**
     * Lag in milliseconds subtracted from the check time; it only feeds the run time and period
     * that doCheck logs.
     */
    private final int deltaTimeInMillis;

    /**
     * Object Type to Consistency Checks map
     */
    private Map<String, ConsistencyChecks.Check> otToConsistencyCheck = new HashMap<>();

    /**
     * Object Type to Message Instance Map
     */
    private Map<String, Message> otToMessageInstanceMap;

    /**
     * Model Graph
     */
    private ModelGraph modelGraph;

    /**
     * Replaced on every doCheck call; the model graph built right after it reads from this
     * session.
     */
    private ISession session;

    private Schema schema = StoreProgramLibrary.schema;

    public GenericConsistencyHandler(ConsistencyType consistencyType, final ConfigStore configStore,
                                     final DataModel dataModel, final Configuration config,
                                     final ChangeEventQueue changeEventQueue) {
        super(consistencyType, configStore, dataModel, config, changeEventQueue);
        // The setting is in seconds, so it is multiplied by 1000; the default of 7200 seconds
        // gives 7,200,000 ms.
        this.deltaTimeInMillis = config.getInt("TIME_DIFF_IN_SECS", 60 * 60 * 2) * 1000;
        try {
            ConsistencyChecks consistencyChecks = ConsistencyUtils.getConsistencyChecks();
            // Collectors.toMap throws IllegalStateException on a duplicate key, so two checks for
            // the same object type make construction fail.
            this.otToConsistencyCheck = consistencyChecks.getCheckList().stream()
                    .collect(Collectors.toMap(check -> check.getObjectType().name(), check -> check));
            // Must run after the check map is filled, because the prototypes are looked up only
            // for the object types that have checks.
            this.otToMessageInstanceMap = getOtToMessageInstanceMap();
        } catch (IOException e) {
            logger.error("Failed to read consistency check specification file {}",
                    "/generic-consistency-spec.txt");
            // The IOException is rethrown unchecked, so the handler is never built when the
            // specification cannot be read.
            throw new RuntimeException(e);
        }

    }

    @Override
    protected String serialize(GenericConsistencyReport t) {
        // Encodes the built base report's protobuf bytes as Base64 text.
        return Base64.encodeBase64String(getBaseReport(t).build().toByteArray());
    }

    @Override
    protected GenericConsistencyReport doCheck(int customerId, ObjectType objectType, @Nullable Long lastRun, long time) throws Exception {
        Stopwatch sw = Stopwatch.createStarted();
        long pastTime = time - deltaTimeInMillis;
        // With no previous run the period is one day (86,400,000 ms); otherwise, for time
        // 10,000,000, lag 7,200,000 and lastRun 1,000,000, pastTime is 2,800,000 and the period is
        // 1,800,000. Both values are only logged.
        long period = (lastRun == null) ? (1000 * 60 * 60 * 24) : (pastTime - lastRun);
        // Reads the store as of the check time, so every lookup in this run sees the same view.
        this.session = SessionFactory.getInstance().getVersionMaxTimeSession(this.configStore, dataModel, time, changeEventQueue);
        logger.info("Session creation took {} ms", sw.elapsed(TimeUnit.MILLISECONDS));
        this.modelGraph = new ModelGraph(session, this.schema);
        // The stopwatch is not reset, so this figure includes the session creation time.
        logger.info("Model Graph creation took {} ms", sw.elapsed(TimeUnit.MILLISECONDS));

        // Made up front so that an unconfigured type or an invalid path still returns an empty
        // report.
        GenericConsistencyReport report = new GenericConsistencyReport(customerId, time, objectType,
                getType(), getName());
        if (otToConsistencyCheck.containsKey(objectType.name())) {
            logger.info("Consistency Handler Run :: Cid {} ObjectType {} Name {} Run time {} Last Run time {} Period {}",
                    customerId, objectType, name, pastTime, lastRun, period);

            String propertyName = otToConsistencyCheck.get(objectType.name()).getPropertyName();
            List<String> paths = otToConsistencyCheck.get(objectType.name()).getPathList();
            for (String path : paths) {
                // Every path is validated before any key is loaded; a single bad path ends the
                // check for the whole type with no keys reported.
                if (!isPathValid(path, propertyName)) {
                    logger.error("Invalid path {} for object type {}, property name {}. for canonical object " +
                                    "Path should point to Reference or Set<Reference>. For denorm object " +
                                    "path should point to property",
                            path, objectType, propertyName);
                    return report;
                }
            }
            // Blocks until all keys stored under the property group have been fetched.
            Iterable<ModelKey> keys =
                    (Iterable<ModelKey>) session.getAllModelKeys(customerId, objectType, propertyName).get();
            if (BaseCoreEntity.PropertyName._canonical.name().equals(propertyName)) {
                if (NullOrEmpty.isFalse(keys)) {
                    // Keys are processed on a parallel stream, so report.addKey may be called from
                    // several threads at once.
                    StreamSupport.stream(keys.spliterator(), true).forEach((key) -> {
                        for (String path : paths) {
                            Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph).start(key.getKey()).rel(path).build();
                            // A path that reaches nothing is skipped rather than counted as
                            // inconsistent.
                            if (!processor.hasNext()) {
                                continue;
                            }
                            // the entity is inconsistent only if every object reached by the path is deleted
                            boolean deleteEntity = true;
                            while (processor.hasNext()) {
                                Vertex v = processor.next();
                                Object o = v.getRawElement();
                                // isDeleted returns false on any lookup failure, so an error keeps
                                // the entity.
                                if (!(isDeleted(o, propertyName, time))) {
                                    deleteEntity = false;
                                    break;
                                }
                            }
                            if (deleteEntity) {
                                report.addKey(key.getKey());
                                // Returning ends this key's lambda at the first path that flags
                                // it, so the key is added once and later paths are not checked.
                                return;
                            }
                        }
                    });
                }
            } else if (BaseCoreEntity.PropertyName._denorm.name().equals(propertyName)) {
                // Stripping the arrows turns "->owner" into "owner", which is then matched against
                // the field names of the denormalized message; the set also drops duplicates.
                Set<String> denormPaths = new TreeSet<>();
                for (String path : paths) {
                    denormPaths.add(path.replace("->", ""));
                }
                if (NullOrEmpty.isFalse(keys)) {
                    StreamSupport.stream(keys.spliterator(), true).forEach((key) -> {
                        // A new builder is made for each key because protobuf builders are mutable
                        // and this lambda runs in parallel.
                        Message.Builder builder = getBuilderForObjectType(objectType.name());
                        if (null == builder) {
                            logger.warn("Message Builder not found for Object type {}, skipping check for mk {}",
                                    objectType.name(), key);
                            return;
                        }
                        try {
                            // Blocks for the denormalized message as of the check time; when none
                            // is stored, the key is skipped.
                            Message denormObject = ConfigStoreUtils.retrieveDenormObjectAsync(configStore, key, builder, time).get();
                            if (null == denormObject) {
                                logger.info("Denorm object not available for model key {}", key);
                                return;
                            }
                            boolean isPathObjectDeleted = false;
                            // getAllFields lists only the fields that are set, so unset path
                            // fields are never checked.
                            for (final Map.Entry<Descriptors.FieldDescriptor, Object> field : denormObject.getAllFields().entrySet()) {
                                if (denormPaths.contains(field.getKey().getName())) {
                                    if (null != field.getValue()) {
                                        // Unlike the canonical case, a single deleted referenced
                                        // object is enough to flag the key.
                                        if (isDeleted(field.getValue(), propertyName, time)) {
                                            isPathObjectDeleted = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (isPathObjectDeleted) {
                                report.addKey(key.getKey());
                            }
                        } catch (InterruptedException | ExecutionException e) {
                            // A failed retrieval is logged, and the key is left out of the report.
                            logger.error("Failed to retrieve denorm object for model key {}", key, e);
                        }
                    });
                }
            } else {
                // Keys were already fetched, but none are checked, so the report stays empty.
                logger.warn("Invalid Property Group {} for OT {}", propertyName, objectType);
            }
        }
        if (report.hasConsistencyIssues()) {
            logger.info("Found inconsistencies in ObjectType {} with ModelKeys {}", objectType.name(), report.getKeys());
        }
        sw.stop();
        logger.info("Generic Consistency Handler doCheck finished in {} ms", sw.elapsed(TimeUnit.MILLISECONDS));
        return report;
    }

    @Override
    protected List<SelfDescribingMessageDO> doRepair(GenericConsistencyReport report) throws Exception {
        List<SelfDescribingMessageDO> sdms = new ArrayList<>();
        // Uses a session at the report time with the SESSION_TIME policy, not the max-time session
        // that doCheck used.
        InventoryUtils inventoryUtils =
                new InventoryUtils(
                        SessionFactory.getInstance().getSession(this.configStore, dataModel, report.getTime(), ISession.SessionStorePolicy.SESSION_TIME, changeEventQueue));
        Set<String> denormOnlyMks = new HashSet<>();
        for (String mk : report.getKeys()) {
            if (isOTDenormOnly(new ModelKey(mk).getObjectType())) {
                denormOnlyMks.add(mk);
            }
        }
        if (NullOrEmpty.isFalse(denormOnlyMks)) {
            for (String mk : denormOnlyMks) {
                logger.info("Deleting denorm only entity mk {}", mk);
                // Denorm-only entities are deleted directly under the _denorm group at the report
                // time rather than being sent in the change message.
                ConfigStoreUtils.delete(report.getCustomerId(), configStore, new ModelKey(mk), BaseCoreEntity.PropertyName._denorm.name(), report.getTime(), true);
            }
            // Takes the deleted keys out of the collection returned by getKeys before the change
            // message is built from it.
            report.getKeys().removeAll(denormOnlyMks);
        }
        // A change message is added even when no keys remain.
        sdms.add(inventoryUtils.getInventoryChangeSDM(report.getCustomerId(), report.getSource(), report.getKeys(), String.valueOf(report.getObjectType())));
        return sdms;
    }

    /**
     * A Reference supplies its ModelKey directly, while a ReferenceDO's key is parsed with
     * ModelKey.create; the left value of the returned pair is the deleted flag. Any other type
     * throws inside the try, and any exception is caught, so the result is false.
     */
    private boolean isDeleted(Object o, String propertyName, long time) {
        boolean result = false;
        try {
            if (o instanceof Reference) {
                result = ConfigStoreUtils.isDeleted(configStore, ((Reference) o).getModelKey(), propertyName, time).get().getLeft();
            } else if (o instanceof ReferenceDO) {
                result = ConfigStoreUtils.isDeleted(configStore, ModelKey.create(((ReferenceDO) o).getModelKey()), propertyName, time).get().getLeft();
            } else {
                logger.error("Object {} is not of type Reference.", o);
                throw new RuntimeException();
            }
        } catch (Exception e) {
            logger.error("Error occurred while checking isDelete for object {} property name {} time {}", o, propertyName, time);
        }
        return result;
    }

    /**
     * For canonical, the last dot-separated segment must start with "->": "a.->b" passes and
     * "->b.c" fails. For denorm, the path must be one segment with exactly one leading arrow:
     * "->owner" passes and "->a->b" fails. Any other property group fails.
     */
    private boolean isPathValid(String path, String propertyName) {
        if (BaseCoreEntity.PropertyName._canonical.name().equals(propertyName)) {
            String[] nodes = path.split("\\.");
            return nodes[nodes.length - 1].startsWith("->");
        } else if (BaseCoreEntity.PropertyName._denorm.name().equals(propertyName)) {
            if (path.contains(".")) {
                return false;
            }
            return path.startsWith("->") && (StringUtils.countMatches(path, "->") == 1);
        }
        return false;
    }

    private Map<String, Message> getOtToMessageInstanceMap() {
        Map<String, Message> map = new HashMap<>();
        for (String objectType : otToConsistencyCheck.keySet()) {
            Class denormClass = ModelObjectMapper.getClassForId(ObjectType.valueOf(objectType).getNumber(), BaseCoreEntity.PropertyName._denorm.name());
            // Types whose denorm class is not a protobuf Message get no entry, so
            // getBuilderForObjectType later returns null for them and their keys are skipped.
            if (!Message.class.isAssignableFrom(denormClass))
                continue;
            try {
                // Calls the generated static getDefaultInstance reflectively; invoke receives null
                // because the method is static.
                Message instance = (Message) denormClass.getMethod("getDefaultInstance").invoke(null);
                map.put(objectType, instance);
            } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                logger.error("Failed to load default instance for denorm class {}", denormClass.getSimpleName(), e);
                // Rethrows the reflection failure unchecked, so it fails the constructor.
                Throwables.propagate(e);
            }
        }
        return map;
    }

    private Message.Builder getBuilderForObjectType(String objectType) {
        Message instance = otToMessageInstanceMap.get(objectType);
        if (instance != null) {
            // newBuilderForType yields an empty builder of the same message type.
            return instance.newBuilderForType();
        }
        return null;
    }

    /**
     * A type counts as denorm-only when its property groups include _denorm but not _canonical.
     */
    private boolean isOTDenormOnly(int otNumber) {
        Set<String> propertyGroups = ModelObjectMapper.getPropertyGroupsForId(otNumber);
        if (!propertyGroups.contains(BaseCoreEntity.PropertyName._canonical.name()) && propertyGroups.contains(BaseCoreEntity.PropertyName._denorm.name())) {
            return true;
        }
        return false;
    }
}
