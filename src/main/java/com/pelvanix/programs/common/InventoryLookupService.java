/*
 * Answers inventory questions about network model entities, either by walking a model graph along
 * dotted relation paths or by reading entities from a read session. Each graph walk is built with
 * PathProcessorBuilder from a start key and runs inside an Akka future on the execution context
 * made from the given executor. Small combinators (traverse, flatten, uniq, skipNulls) join many
 * per-entity futures into one result. The customer-wide listing methods use Guava
 * ListenableFutures instead: _getAll reads the model keys for each object type and then fetches
 * those entities, and typed wrappers concatenate and cast the results. The session, graph,
 * execution context and helpers are set once in a constructor and shared by every method.
 */
package com.pelvanix.programs.common;

import akka.dispatch.ExecutionContexts;
import akka.dispatch.Futures;
import akka.dispatch.Mapper;
import akka.dispatch.OnComplete;
import akka.japi.Function;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.common.utils.FutureUtils;
import com.pelvanix.graph.traversal.Compare;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.graph.traversal.model.ModelVertex;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.ICloudGateway;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.ILayer2Network;
import com.pelvanix.model.core.ISwitchPort;
import com.pelvanix.model.core.Layer2Network;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.VxlanLayer2Network;
import com.pelvanix.model.core.hybridconnect.aws.AWSDxTunnel;
import com.pelvanix.model.core.system.IInventoryLookupService;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.utils.EntityUtils;
import com.pelvanix.model.utils.IModelEntitySource;
import com.pelvanix.model.vmware.vcenter.core.DistributedVirtualSwitchData;
import com.pelvanix.model.vmware.vcenter.core.Vmknic;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import edu.emory.mathcs.backport.java.util.Collections;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;
import scala.concurrent.Promise;

/**
 * Implements IInventoryLookupService; every field is final and assigned in a constructor, and all
 * graph walks and direct reads go through the one session held here.
 */
public class InventoryLookupService implements IInventoryLookupService {

    public final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Built over the same session as the session field, so graph walks and direct session gets
     * read from the same source.
     */
    private final ModelGraph modelGraph;
    /**
     * Adapts the caller's executor; every Akka future, map, traverse and callback created in this
     * class runs on it.
     */
    private final ExecutionContext ec;
    private final EntityUtils entityUtils;
    private final IReadSession session;
    private final SessionUtils sessionUtils;

    /**
     * Builds its own temporary read session from the entity source instead of taking one in; a
     * null source fails at once with a NullPointerException carrying the message
     * "IModelEntitySource".
     */
    @Deprecated
    public InventoryLookupService(IModelEntitySource iModelEntitySource, Schema schema, ExecutorService executor) {
        Preconditions.checkNotNull(iModelEntitySource, "IModelEntitySource");
        session = SessionFactory.getInstance().getReadSessionTemporary(iModelEntitySource);
        sessionUtils = new SessionUtils(session);
        ec = ExecutionContexts.fromExecutor(executor);
        modelGraph = new ModelGraph(session, schema);
        entityUtils = new EntityUtils();
    }

    /**
     * Takes an existing read session and wraps it for the graph and the session helpers; a null
     * session fails at once with a NullPointerException.
     */
    public InventoryLookupService(IReadSession session, Schema schema, ExecutorService executor) {
        Preconditions.checkNotNull(session, "IReadSession");
        this.session = session;
        ec = ExecutionContexts.fromExecutor(executor);
        modelGraph = new ModelGraph(session, schema);
        sessionUtils = new SessionUtils(session);
        entityUtils = new EntityUtils();
    }

    /**
     * Walks from the segment through its vnics to each vnic's virtualMachine; uniq() in the path
     * drops repeated vertices, so a VM with two vnics in the segment is returned once. Any error
     * raised during the walk fails the returned future rather than being thrown to the caller.
     */
    public Future<Iterable<IEntity>> getVMsInL2(final ILayer2Network l2) throws Exception {
        return Futures.future(new Callable<Iterable<IEntity>>() {
            @Override
            public Iterable<IEntity> call() throws Exception {
                Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph)
                        .start(l2.getModelKey().getKey()).rel("vnics.virtualMachine").uniq().build();
                List<IEntity> vms = new ArrayList<>();
                while (processor.hasNext()) {
                    Vertex v = processor.next();
                    // The raw element is cast to IEntity; a vertex holding something else fails
                    // the future with ClassCastException.
                    vms.add((IEntity)v.getRawElement());
                }
                return vms;
            }
        }, ec);
    }

    /**
     * Works in two stages: first finds the VTEP vmknics of the overlay segment, then follows each
     * vmknic's layer2Network and removes repeats by model key. A promise joins the stages so the
     * caller gets a future straight away.
     */
    @Override
    public Future<Iterable<Layer2Network>> getUnderlayVlansForL2(VxlanLayer2Network l2) throws Exception {
        final Promise<Iterable<Layer2Network>> promise = Futures.promise();
        final Future<Iterable<Vmknic>> future = getVtepsInL2(l2);
        future.onComplete(new OnComplete<Iterable<Vmknic>>() {
            @Override
            public void onComplete(final Throwable t, final Iterable<Vmknic> vmknics) throws Throwable {
                final String rel = "layer2Network";
                if (t == null) {
                    // completeWith passes on either the deduplicated networks or the failure of
                    // the second stage.
                    final Future<Iterable<Layer2Network>> result = parallelFetchAndUniq(vmknics, rel);
                    promise.completeWith(result);
                } else {
                    try {
                        // processException logs and always throws a RuntimeException whose message
                        // names the relation and the segment's guid; this catch is the only path
                        // that completes the promise when the first stage fails, so without it the
                        // returned future would never finish.
                        processException(t, l2, rel);
                    } catch (RuntimeException e) {
                        promise.failure(e);
                    }
                }
            }
        }, ec);
        // Returned before either stage finishes; the OnComplete callback fills the promise later.
        return promise.future();
    }

    /*
    Gets all the vteps in a l2 segment in an overlay fabric
     */
    @Override
    public Future<Iterable<Vmknic>> getVtepsInL2(VxlanLayer2Network l2) throws Exception {
        /*
        Lets iterate over all switches connected to this.
         */
        Future<Iterable<Vmknic>> r = flatten(Futures.traverse(l2.getDeviceL2Switches(), new Function<Reference, Future<Iterable<Vmknic>>>() {
            // Each switch reference becomes one future of its underlay vmknics; traverse gives a
            // future of a list of lists, and flatten joins them.
            @Override
            public Future<Iterable<Vmknic>> apply(Reference reference) {
                return getDeviceL2SwitchConnectedVmknics(reference.getModelKey());
            }
        }, ec));
        // Removes repeats by model key and skips nulls, keeping the first occurrence; for example
        // two switches that both reach vmknic K yield K once.
        return uniq(r, true);
    }


    /*
    Get all distributed virtual switch data entities to which this l2 network belongs.
    Note that multiple switches can be spanned by a l2 network.
     */
    @Override
    public Future<Iterable<DistributedVirtualSwitchData>> getDvsInL2(final Layer2Network l2)
            throws Exception {
        // The walk runs in a future on ec and deduplicates vertices; if any reached vertex is not
        // a DistributedVirtualSwitchData, the cast fails and the future fails with
        // ClassCastException.
        return Futures.future(new Callable<Iterable<DistributedVirtualSwitchData>>() {
            @Override
            public Iterable<DistributedVirtualSwitchData> call() throws Exception {
                Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph)
                        .start(l2.getModelKey().getKey()).rel("deviceL2Switches.distributedVirtualSwitch").uniq().build();
                List<DistributedVirtualSwitchData> dvss = new ArrayList<>();
                while (processor.hasNext()) {
                    Vertex v = processor.next();
                    dvss.add((DistributedVirtualSwitchData)v.getRawElement());
                }
                return dvss;
            }
        }, ec);
    }


    /********************************** Helper Methods ******************************************************/

    private void processException(final Throwable t, final IEntity entity, final String rel) {
        final String msg = String.format("Error in fetching connected [%s] for entity [%s] error [%s]", rel, entity.getObjectGuid(), t.getMessage());
        logger.error(msg, t);
        throw new RuntimeException(msg, t);
    }

    /**
     * From the switch key, follows switchPortBases, keeps only ports whose connectionType equals
     * UNDERLAY, then follows underlayVmknic. There is no uniq step here; repeats across switches
     * are removed by the caller getVtepsInL2.
     */
    private Future<Iterable<Vmknic>> getDeviceL2SwitchConnectedVmknics(final ModelKey key) {
        return Futures.future(new Callable<Iterable<Vmknic>>() {
            @Override
            public Iterable<Vmknic> call() throws Exception {
                Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph)
                        .start(key.getKey()).rel("switchPortBases").filter("connectionType", Compare.EQUAL,
                                ISwitchPort.ConnectionType.UNDERLAY).rel("underlayVmknic").build();
                List<Vmknic> vmknics = new ArrayList<>();
                while (processor.hasNext()) {
                    Vertex v = processor.next();
                    // The vertex is cast to ModelVertex before its raw element is read, so the
                    // walk is expected to yield model vertices.
                    vmknics.add((Vmknic)((ModelVertex)v).getRawElement());
                }
                return vmknics;
            }
        }, ec);
    }

    /**
     * Get the network interfaces of the given object type connected to the layer 2 network.
     */
    public Future<List<IEntity>> getNicsInL2(final ILayer2Network l2, final ObjectType nicType)
            throws Exception {
        // Compares the reference's object type number with the protobuf number of nicType, so only
        // interfaces of that one type are fetched; every other reference is skipped without a
        // read.
        return getRelatedEntities(l2, "numberedNetworkInterfaces", new Predicate<Reference>() {
            @Override
            public boolean apply(@Nullable Reference o) {
                return o.getModelKey().getObjectType() == nicType.getNumber();
            }
        });
    }

    /**
     * Get the related entities whose references match the predicate.
     */
    public Future<List<IEntity>> getRelatedEntities(IEntity entity, String relation,
                                                          Predicate<Reference> predicate) throws Exception {
        // The references are read from the entity itself through entityUtils, not from the graph.
        // Each reference that passes the predicate becomes one session read of the canonical
        // property, and the futures keep reference order. An empty relation, or no matching
        // reference, leaves the list empty.
        List<Future<IEntity>> futures = new ArrayList<>();
        final Iterable<Reference> refs = entityUtils.getReferenceProperty(entity, relation);
        for (Reference reference : refs) {
            if (predicate.apply(reference)) {
                // The session returns a Guava future; it is converted so it can be combined with
                // the other Akka futures.
                futures.add(FutureUtils.guavaFutureToAkkaFuture(session.get(reference.getModelKey(),
                        BaseCoreEntity.PropertyName._canonical.name())));
            }
        }
        return FutureUtils.successfulAsList(futures);
    }

    /**
     * Iterables.concat returns a lazy view over the inner iterables, so nothing is copied and each
     * pass over the result walks the inner lists again.
     */
    private <T extends IEntity> Future<Iterable<T>> flatten(Future<Iterable<Iterable<T>>> future) {
        return future.map(new Mapper<Iterable<Iterable<T>>, Iterable<T>>() {
            public Iterable<T> apply(Iterable<Iterable<T>> p) {
                return Iterables.concat(p);
            }
        }, ec);
    }

    /**
     * Keeps the first entity seen for each model key, in encounter order; with skipNulls true,
     * null entries are dropped first. Example: [A(k1), null, B(k1), C(k2)] gives [A, C].
     */
    private <T extends IEntity> Future<Iterable<T>> uniq(Future<Iterable<T>>future, final boolean skipNulls) {
        return future.map(new Mapper<Iterable<T>, Iterable<T>>() {
            public Iterable<T> apply(final Iterable<T> p) {
                List<T> list = new ArrayList<>();
                Set<ModelKey> keys = new HashSet<>();
                for (T t: p) {
                    if (skipNulls && t == null) continue;
                    if (keys.contains(t.getModelKey())) continue;
                    list.add(t);
                    keys.add(t.getModelKey());
                }
                return list;
            }
        }, ec);
    }

    /**
     * Unlike uniq, the result comes from skipWithPredicate's HashSet, so entries merge by equals
     * rather than by model key and the original order is not kept.
     */
    private <T extends IEntity> Future<Iterable<T>> skipNulls(Future<Iterable<T>> future) {
        return skipWithPredicate(future, new Predicate<T>() {
            @Override
            public boolean apply(@Nullable T input) {
                return input == null;
            }
        });
    }

    private <T extends IEntity> Future<Iterable<T>> skipWithPredicate(Future<Iterable<T>> future,
                                                                      final Predicate<T> skipPredicate) {
        return future.map(new Mapper<Iterable<T>, Iterable<T>>() {
            public Iterable<T> apply(final Iterable<T> p) {
                // A HashSet is used, so duplicates by equals collapse and iteration order follows
                // hashing, not input order.
                Set<T> set = new HashSet<>();
                for (T t : p) {
                    if (skipPredicate.apply(t)) continue;
                    set.add(t);
                }
                return set;
            }
        }, ec);
    }

    /**
     * Starts one single-result lookup per entity; each yields the first entity on the path, or
     * null when the path is empty. traverse keeps input order and fails as a whole if any lookup
     * fails.
     */
    private <T extends IEntity, X extends IEntity>
    Future<Iterable<T>> parallelFetch(Iterable<X> entities, final String path) {
        return Futures.traverse(entities, new Function<X, Future<T>>() {
            @Override
            public Future<T> apply(X entity) {
                return getRelatedEntityFuture(entity, path);
            }
        }, ec);
    }

    private <T extends IEntity, X extends IEntity>
    Future<Iterable<T>> parallelFetchAndUniq(Iterable<X> entities, final String path) {
        // The nulls left by entities with no related entity are removed by uniq, together with
        // repeats by model key.
        Future<Iterable<T>> host = parallelFetch(entities, path);
        return uniq(host, true);
    }

    /**
     * Same as parallelFetch, but each lookup starts from a reference's model key instead of from
     * an entity.
     */
    private <T extends IEntity>
    Future<Iterable<T>> parallelFetchForRefs(Iterable<Reference> refs, final String path) {
        return Futures.traverse(refs, new Function<Reference, Future<T>>() {
            @Override
            public Future<T> apply(Reference ref) {
                return getRelatedEntityFuture(ref.getModelKey(), path);
            }
        }, ec);
    }

    public <T extends IEntity>
    Future<Iterable<T>> fetchRelatedObjects(Iterable<ModelKey> keys, final String path) {
        // One first-match lookup per key; keys with no related entity yield null, and skipNulls
        // removes those, returning a set with no fixed order.
        return skipNulls(Futures.traverse(keys, new Function<ModelKey, Future<T>>() {
            @Override
            public Future<T> apply(ModelKey key) {
                return getRelatedEntityFuture(key, path);
            }
        }, ec));
    }

    /**
     * The key mapping is a lazy Guava view, so getModelKey is called again each time the result is
     * iterated.
     */
    public Future<Iterable<ModelKey>> objectToKeys(Future<Iterable<IEntity>> entities) {
        return entities.map(new Mapper<Iterable<IEntity>, Iterable<ModelKey>>() {
            @Override
            public Iterable<ModelKey> apply(Iterable<IEntity> t) {
                return Iterables.transform(t, new com.google.common.base.Function<IEntity, ModelKey>() {
                    @Nullable
                    @Override
                    public ModelKey apply(@Nullable IEntity input) {
                        return input.getModelKey();
                    }
                });
            }
        }, ec);
    }

    public Future<Iterable<Pair<ModelKey, Iterable<IEntity>>>>
    fetchRelatedObjectsAsPair(Iterable<ModelKey> keys, final String relation) {
        // Pairs each input key with every entity reached along the relation; a key with no related
        // entities gets an empty iterable and is kept, not dropped. The pairs follow input key
        // order.
        return Futures.traverse(keys, new Function<ModelKey, Future<Pair<ModelKey, Iterable<IEntity>>>>() {
            @Override
            public Future<Pair<ModelKey, Iterable<IEntity>>> apply(final ModelKey key) {
                Future<Iterable<IEntity>> relatedEntities =
                        getRelatedEntitiesFuture(key, relation);
                return relatedEntities.map(new Mapper<Iterable<IEntity>, Pair<ModelKey, Iterable<IEntity>>>() {
                    @Override
                    public Pair<ModelKey, Iterable<IEntity>> apply(Iterable<IEntity> t) {
                        return Pair.of(key, t);
                    }
                }, ec);
            }
        }, ec);
    }

    public <T extends IEntity>
    Future<Iterable<IEntity>> fetchObjects(Iterable<ModelKey> keys) {
        // A key whose read throws while being requested is logged and left out, so one bad key
        // does not stop the others; a read that fails later fails the whole sequence.
        List<Future<IEntity>> futures = new ArrayList<>();
        for (ModelKey key : keys) {
            try {
                Future<IEntity> future = FutureUtils.guavaFutureToAkkaFuture(session.get(key,
                        BaseCoreEntity.PropertyName._canonical.name()));
                futures.add(future);
            } catch (Exception e) {
                // Only the key is logged; the exception itself is not passed to the logger.
                logger.warn("Error in fetching key {}", key);
            }
        }
        // sequence keeps the order of the futures, then skipNulls drops entities the session
        // returned as null, giving a set.
        return skipNulls(Futures.sequence(futures, ec));
    }

    private <T extends IEntity>
    Future<Iterable<T>> parallelFetchAndUniqForRefs(Iterable<Reference> refs, final String path) {
        Future<Iterable<T>> f = parallelFetchForRefs(refs, path);
        return uniq(f, true);
    }


    /**
     * Delegates to the key-based overload with the entity's model key.
     */
    private <T extends IEntity> Future<T> getRelatedEntityFuture(final IEntity entity, final String relationName) {
        return getRelatedEntityFuture(entity.getModelKey(), relationName);
    }

    /**
     * Takes only the first vertex the walk yields and ignores the rest; an empty walk gives null.
     * The cast to T is unchecked and erased, so a wrong type shows up only where the caller uses
     * the value.
     */
    private <T extends IEntity> Future<T> getRelatedEntityFuture(final ModelKey key, final String relationName) {
        return Futures.future(new Callable<T>() {
            @Override
            public T call() throws Exception {
                Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph)
                        .start(key.getKey()).rel(relationName).build();
                if (processor.hasNext()) {
                    Vertex v = processor.next();
                    return (T) v.getRawElement();
                }
                return null;
            }
        }, ec);
    }

    /**
     * Collects every vertex on the path, skipping null vertices and vertices with a null raw
     * element; an empty walk gives an empty list, not null.
     */
    public <T extends IEntity> Future<Iterable<T>> getRelatedEntitiesFuture(final ModelKey key, final String relationName) {
        return Futures.future(new Callable<Iterable<T>>() {
            @Override
            public Iterable<T> call() throws Exception {
                Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph)
                        .start(key.getKey()).rel(relationName).build();
                List<T> objs = new ArrayList<T>();
                while (processor.hasNext()) {
                    Vertex v = processor.next();
                    if (v != null && v.getRawElement() != null ) {
                        objs.add((T)v.getRawElement());
                    }
                }
                return objs;
            }
        }, ec);
    }

    /********************************** Public API Methods ******************************************************/
    public ListenableFuture<Iterable<ILayer2Network>> getAllLayer2Networks(int customerId) {
        // Fetches the seven listed layer 2 network types, concatenates the per-type lists in that
        // order and casts each entity lazily while the result is iterated.
        return com.google.common.util.concurrent.Futures.transform(getAll(customerId, new ObjectType[]{ObjectType.NATIVE_L2_NETWORK,
                        ObjectType.VLAN_L2_NETWORK, ObjectType.VXLAN_L2_NETWORK, ObjectType.CUSTOM_L2_NETWORK,
                        ObjectType.BRIDGED_L2_NETWORK, ObjectType.NSXT_L2_NETWORK, ObjectType.POLICYMANAGER_SEGMENT }),
                new com.google.common.base.Function<List<Iterable<IEntity>>, Iterable<ILayer2Network>>() {
                    @Nullable
                    @Override
                    public Iterable<ILayer2Network> apply(@Nullable List<Iterable<IEntity>> input) {
                        return Iterables.transform(Iterables.concat(input), new com.google.common.base.Function<IEntity, ILayer2Network>() {
                            @Nullable
                            @Override
                            public ILayer2Network apply(@Nullable IEntity input) {
                                return (ILayer2Network) input;
                            }
                        });
                    }
                });
    }

    /**
     * Lists AWS VPN and internet gateways for the customer; the casts run lazily while the result
     * is iterated.
     */
    public ListenableFuture<Iterable<ICloudGateway>> getAllCloudGateways(final int customerId) {
        List<ObjectType> otList = new ArrayList<>();
        otList.add(ObjectType.AWS_VPN_GATEWAY);
        otList.add(ObjectType.AWS_INTERNET_GATEWAY);
        // A zero-length array lets toArray allocate one of the right size.
        ObjectType[] objectTypes = otList.toArray(new ObjectType[0]);

        return com.google.common.util.concurrent.Futures.transform(getAll(customerId, objectTypes),
                new com.google.common.base.Function<List<Iterable<IEntity>>, Iterable<ICloudGateway>>() {
                    @Nullable
                    @Override
                    public Iterable<ICloudGateway> apply(@Nullable List<Iterable<IEntity>> input) {
                        return Iterables.transform(Iterables.concat(input), new com.google.common.base.Function<IEntity, ICloudGateway>() {
                            @Nullable
                            @Override
                            public ICloudGateway apply(@Nullable IEntity input) {
                                return (ICloudGateway) input;
                            }
                        });
                    }
                });
    }

    public ListenableFuture<Iterable<CiscoL3SwitchDevice>> getAllCiscoL3Devices(int customerId) {
        // Passing null for the property makes _getAll read the canonical property.
        return getAll(customerId, new ObjectType[]{ObjectType.CISCO_L3SWITCH_DEVICE, ObjectType.CISCO_N5K_DEVICE}, null);
    }


    /**
     * Concatenates the per-type lists and casts each entity to T; the cast is unchecked, so a
     * mismatch appears only when the caller reads an element.
     */
    public <T> ListenableFuture<Iterable<T>> getAll(int customerId, ObjectType[] objectTypes, String propertyName) {
        return com.google.common.util.concurrent.Futures.transform(_getAll(customerId, objectTypes, propertyName),
                new com.google.common.base.Function<List<Iterable<IEntity>>, Iterable<T>>() {
                    @Nullable
                    @Override
                    public Iterable<T> apply(@Nullable List<Iterable<IEntity>> input) {
                        return Iterables.transform(Iterables.concat(input), new com.google.common.base.Function<IEntity, T>() {
                            @Nullable
                            @Override
                            public T apply(@Nullable IEntity input) {
                                return (T) input;
                            }
                        });
                    }
                });
    }

    public ListenableFuture <Iterable<VirtualMachineData>> getAllVMs(int customerId) {
        // Fetches only VM objects and casts each to VirtualMachineData lazily.
        return com.google.common.util.concurrent.Futures.transform(getAll(customerId, new ObjectType[]{ObjectType.VM}),
                new com.google.common.base.Function<List<Iterable<IEntity>>,
                        Iterable<VirtualMachineData>>() {
                    @Nullable
                    @Override
                    public Iterable<VirtualMachineData> apply( @Nullable List<Iterable<IEntity>> input) {
                        return Iterables.transform(Iterables.concat(input),
                                new com.google.common.base.Function<IEntity, VirtualMachineData>() {
                                    @Nullable
                                    @Override
                                    public VirtualMachineData apply(@Nullable IEntity input) {
                                        return (VirtualMachineData) input;
                                    }
                                });
                    }
                });
    }



    public ListenableFuture<List<Iterable<IEntity>>> getAll(int customerId, com.pelvanix.model.protobufs.ObjectType[] objectTypes) {
        // Reads the canonical property for every type.
        return _getAll(customerId, objectTypes, null);
    }

    /**
     * Key lookups run one type at a time and block the calling thread, while each type's entity
     * fetch is started without waiting. An empty type array gives an already-built future of an
     * empty list.
     */
    public ListenableFuture<List<Iterable<IEntity>>> _getAll(int customerId, com.pelvanix.model.protobufs.ObjectType[] objectTypes, String propertyName) {
        try {
            List<ListenableFuture<Iterable<IEntity>>> futures = new ArrayList<>();
            String prop = propertyName == null ? BaseCoreEntity.PropertyName._canonical.name() : propertyName;
            for (com.pelvanix.model.protobufs.ObjectType objectType : objectTypes) {
                // get() waits for the key lookup, so a failure here is thrown to the caller rather
                // than returned as a failed future.
                Iterable<ModelKey> mks = session.getAllModelKeys(customerId, objectType, prop).get();
                // Iterables.size walks the keys once just for this log line.
                logger.info("fetched {} model keys prop: {}, ot: {}", Iterables.size(mks), prop, objectType);
                futures.add(sessionUtils.getEntities(mks, prop));
            }
            // Guava's allAsList fails the whole list if the fetch for any type fails or is
            // cancelled. The list keeps the order of objectTypes.
            return com.google.common.util.concurrent.Futures.allAsList(futures);
        } catch (Exception e) {
            // Runtime exceptions pass through unchanged; checked ones, such as those from get(),
            // are wrapped in a RuntimeException.
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            throw new RuntimeException(e);
        }
    }


    public ListenableFuture<Iterable<AWSDxTunnel>> getAwsDxTunnels(int customerId, boolean enableVMCDXNetworking) {

        // With the flag off, no session read is made at all.
        if (!enableVMCDXNetworking) {
            logger.warn("VMC DX NETWORKING Feature Flag is disabled.");
            // An already-completed future holding an empty list, so callers can treat both
            // branches the same way.
            return com.google.common.util.concurrent.Futures.immediateFuture(Collections.emptyList());
        }

        List<ObjectType> otList = new ArrayList<>();
        otList.add(ObjectType.AWS_DX_TUNNEL);
        ObjectType[] objectTypes = otList.toArray(new ObjectType[0]);

        // Same concat-and-cast pattern as the other typed listings, written with lambdas; the
        // casts run lazily while the result is iterated.
        return com.google.common.util.concurrent.Futures.transform(getAll(customerId, objectTypes), input ->
                (Iterables.transform(Iterables.concat(input), entity ->
                        (AWSDxTunnel) entity)));
    }
}
