/*
 * Builds a topology graph of security groups and their members for the requested model keys, and
 * returns it through the shared TopologyBuilder. If any key is a GROUPING_OBJECT, every security
 * group of the customer is loaded. Otherwise the requested groups plus their ancestor and
 * descendant groups are loaded with chained asynchronous reads. Every loaded group becomes a node.
 * Ancestors that hold a requested group only indirectly get containment edges to loaded groups
 * alone, and all other groups get a node and an edge for each member. A VM member count above 200
 * switches VM members from bare-key nodes to display nodes with names.
 */
package com.pelvanix.programs.topology.groups;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.datacontracts.GenericEntityUI;
import com.pelvanix.datacontracts.ListView;
import com.pelvanix.datacontracts.ObjectSize;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SecurityGroup;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.graph.Edge;
import com.pelvanix.model.graph.GraphBuilder;
import com.pelvanix.model.graph.GraphIdentifier;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.graph.TopologyContext;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programlibrary.graphbuilders.TopologyBuilder;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComputeGroupingObjectsTopology implements Callable<TopologyBuilder> {
    public final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Compared against VM references summed over all loaded groups, so a VM in two groups counts
     * twice. For example, groups with 150 and 60 VM members give 210, which marks a large
     * environment.
     */
    private final static int COUNT_VM_THRESHOLD = 200;
    /**
     * Member types that addChildRelation always adds as bare-key nodes, with no name lookup or
     * display data.
     */
    private final static List<Integer> MEMBER_TYPES = Lists.newArrayList(
            ObjectType.SECURITY_GROUP.getNumber(),
            ObjectType.IPSET.getNumber(),
            ObjectType.NSXT_IPSET.getNumber(),
            ObjectType.NSXT_LOGICAL_PORT.getNumber(),
            ObjectType.NSXT_LOGICAL_SWITCH.getNumber(),
            ObjectType.UNIVERSAL_SECURITY_GROUP.getNumber(),
            ObjectType.UNIVERSAL_IPSET.getNumber(),
            ObjectType.NSGROUP.getNumber());

    /**
     * Requested keys. They pick the loading mode, and outside the global view they separate
     * requested groups from loaded relatives.
     */
    private Set<ModelKey> keys;
    private final TopologyBuilder topologyBuilder;
    private final GraphBuilder graphBuilder;
    private final IReadSession session;
    private final SessionUtils sessionUtils;
    /**
     * Filled in call by Guava's uniqueIndex, which rejects two loaded entities with the same model
     * key.
     */
    private Map<ModelKey, IEntity> sgMap;

    /**
     * Set in call before any member node is built, and read by addChildRelation for VM members.
     */
    private boolean isLargeEnv = false;

    public ComputeGroupingObjectsTopology(GraphIdentifier<ModelKey> graphIdentifier, IReadSession session,
                                          TopologyBuilder topologyBuilder) {
        Preconditions.checkNotNull(graphIdentifier, "empty graph id");
        // An empty set of objects of interest fails here with IllegalArgumentException, before any
        // read.
        Preconditions.checkArgument(graphIdentifier.getObjectsOfInterest().size() > 0, "at least 1 objects of interest are needed");
        this.keys = Sets.newHashSet(graphIdentifier.getObjectsOfInterest());
        this.topologyBuilder = topologyBuilder;
        this.graphBuilder = topologyBuilder.getTopologyGraphBuilder();
        this.session = session;
        this.sessionUtils = new SessionUtils(session);
    }

    @Override
    public TopologyBuilder call() throws Exception {
        Stopwatch stopWatch = Stopwatch.createStarted();
        int customerId = graphBuilder.getTopologySpec().customerId;
        logger.info("Computing Group Object graph for customer Id {}", customerId);
        List<String> ids = new ArrayList<>();
        boolean isGlobalView = false;
        for (ModelKey key : keys) {
            // One GROUPING_OBJECT key is enough to switch the whole run to the global view, even
            // if the other keys are groups.
            if (key.getObjectType() == ObjectType.GROUPING_OBJECT.getNumber()) {
                isGlobalView = true;
            }
            ids.add(key.getKey());
        }
        // Every requested key string is passed on, including keys whose type is not loaded below.
        graphBuilder.setIds(ids);

        Iterable<IEntity> securityGroups = null;
        if (isGlobalView) {
            // Global view first reads all SECURITY_GROUP model keys for the customer, then loads
            // those entities, blocking on both futures.
            Iterable<ModelKey> modelKeys = session.getAllModelKeys(customerId, ObjectType.SECURITY_GROUP,
                    BaseCoreEntity.PropertyName._canonical.name()).get();
            securityGroups = sessionUtils.getEntities(modelKeys, BaseCoreEntity.PropertyName._canonical.name()).get();
        } else {
            securityGroups = getRelativesThroughLineage(keys);
        }
        sgMap = Maps.uniqueIndex(securityGroups,
                new Function<IEntity, ModelKey>() {
                    @Nullable
                    @Override
                    public ModelKey apply(@Nullable IEntity input) {
                        return input.getModelKey();
                    }
                });
        //controlling full or half translation as well
        int vmCount = countVmMembers(securityGroups);
        // This decides whether VM members get named display nodes (true) or bare-key nodes (false)
        // in addChildRelation.
        isLargeEnv = vmCount > COUNT_VM_THRESHOLD;
        logger.info("Performing Full Translation of VMs {} count {}",
                isLargeEnv, vmCount);

        int count = 0;
        //add nodes first
        Set<Reference> sgRefSet = new HashSet<>();
        for (IEntity entity : securityGroups) {
            graphBuilder.addNode(entity.getModelKey().getKey());
            sgRefSet.add(new Reference(entity.getModelKey(), entity.getName()));
            count++;
        }
        //get grandparents
        Set<Reference> grandParents = isGlobalView ? new HashSet<>() : getGrandParents(sgMap, keys);

        logger.info("Number of Security Groups: {} , grandparents: {}", count, grandParents.size());
        //build edges
        for (IEntity entity : securityGroups) {
            // Only a loaded group that was not requested, and that matches a grandparent Reference
            // by key and name, is drawn with its group-only edges.
            if (!isGlobalView && !keys.contains(entity.getModelKey())
                    && grandParents.contains(new Reference(entity.getModelKey(), entity.getName()))) {
                //these are parents, so can just build edges
                addParentRelation(sgRefSet, entity);
                continue;
            }
            addChildRelation((SecurityGroup) entity);
        }
        // Runs after all nodes and edges so that the returned builder has its context set.
        setTopologyContext();
        logger.debug("Time taken for Grouping object topology computation is {} ms",
                stopWatch.elapsed(TimeUnit.MILLISECONDS));
        stopWatch.stop();
        return topologyBuilder;
    }

    /**
     * Draws edges from the ancestor only to members that are also loaded groups. Its VMs and other
     * members are not drawn, which keeps indirect ancestors down to the group chain.
     */
    private void addParentRelation(Set<Reference> entitiesOfInterest, IEntity entity) {
        SecurityGroup sgEntity = (SecurityGroup) entity;

        Set<Reference> childrenToAdd = Sets.intersection(sgEntity.getMembers(), entitiesOfInterest);
        for (Reference child : childrenToAdd) {
            logger.info("Adding edge between parent: " + sgEntity.getModelKey() + " and " + child.getModelKey());
            graphBuilder.addDirectedEdge(sgEntity.getModelKey().getKey(),
                    child.getModelKey().getKey(),
                    Edge.EdgeRelationship.CONTAINMENT);
        }
    }

    /**
     * Collects ancestors that are loaded but do not list the requested group directly. For
     * example, if A contains B and B contains C, requesting C with ancestors B and A skips B, a
     * direct holder, and returns A. B therefore still has all its members drawn.
     */
    private static Set<Reference> getGrandParents(Map<ModelKey, IEntity> sgMap, Set<ModelKey> keys) {
        Set<Reference> sgGrandParentSet = Sets.newHashSet();
        for (ModelKey key : keys) {
            SecurityGroup sg = (SecurityGroup) sgMap.get(key);
            // Requested keys of other types, or groups that failed to load, are not in the map and
            // contribute nothing.
            if (sg == null) {
                continue;
            }

            for (Reference ancestor : sg.getAllAncestors()) {
                SecurityGroup ancestorEntity = (SecurityGroup) sgMap.get(ancestor.getModelKey());
                //if my grand parent is in this set, and I'm not a direct member, I will add
                if (ancestorEntity != null && !ancestorEntity.getMembers().contains(new Reference(key))) {
                    sgGrandParentSet.add(ancestor);
                }
            }
        }
        return sgGrandParentSet;
    }

    /**
     * Loads each group-type key, then in a chained step loads that group's ancestor and descendant
     * group references. Keys of other types are logged and skipped. All futures are joined into
     * one flattened set, and the call blocks until it resolves, so a failed read surfaces as an
     * exception from get.
     */
    private Iterable<IEntity> getRelativesThroughLineage(Iterable<ModelKey> keys) throws Exception {
        List<ListenableFuture<List<IEntity>>> retList = new ArrayList<>();
        for (ModelKey mk : keys) {
            if (mk.getObjectType() == ObjectType.SECURITY_GROUP.getNumber() ||
                    mk.getObjectType() == ObjectType.UNIVERSAL_SECURITY_GROUP.getNumber() ||
                    mk.getObjectType() == ObjectType.NSGROUP.getNumber()) {
                /*
                for each key - find the lineage and fetch the related security groups
                 */
                retList.add(Futures.transformAsync(session.get(mk, BaseCoreEntity.PropertyName._canonical.name()),
                                sg -> {
                                    List<ListenableFuture<IEntity>> entityFutureList = new ArrayList<>();
                                    // The type is checked again on the loaded entity. A missing
                                    // entity, or one of another type, yields an empty list for
                                    // that key.
                                    if (sg != null &&
                                            (sg.getModelKey().getObjectType() == ObjectType.SECURITY_GROUP.getNumber() ||
                                                    sg.getModelKey().getObjectType() == ObjectType.UNIVERSAL_SECURITY_GROUP.getNumber() ||
                                            sg.getModelKey().getObjectType() == ObjectType.NSGROUP.getNumber())) {
                                        //adding itself to the list of entities
                                        entityFutureList.add(Futures.immediateFuture(sg));
                                        SecurityGroup sgCanon = (SecurityGroup) sg;
                                        //find parents - including all group
                                        Set<Reference> allSGParentsRef = sgCanon.getAllAncestors();
                                        //find all descendant groups
                                        Set<Reference> allSGDescendantRef = sgCanon.getAllChildGroups();

                                        // Merging the two sets means a reference that shows up
                                        // among both ancestors and descendants is fetched once.
                                        Set<Reference> allRelativeRef = new HashSet<>(allSGParentsRef);
                                        allRelativeRef.addAll(allSGDescendantRef);

                                        for (Reference relativeRef : allRelativeRef) {
                                            if (relativeRef.getModelKey().getObjectType() == ObjectType.SECURITY_GROUP.getNumber() ||
                                                    relativeRef.getModelKey().getObjectType() == ObjectType.UNIVERSAL_SECURITY_GROUP.getNumber() ||
                                                    relativeRef.getModelKey().getObjectType() == ObjectType.NSGROUP.getNumber()) {
                                                // Only related references of the three group types
                                                // are fetched. Other references are left out of the
                                                // loaded set.
                                                entityFutureList.add(session.get(relativeRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()));
                                            }
                                        }
                                    }
                                    // The list future completes only when every read of this key's
                                    // relatives does.
                                    return Futures.allAsList(entityFutureList);
                                }));
            } else {
                logger.error("Unsupported type of model key received for grouping object topology: " + mk);
                continue;
            }
        }
        return Futures.transform(Futures.allAsList(retList),
                        (Function<List<List<IEntity>>, Iterable<IEntity>>) input -> {
                            Set<IEntity> ret = new HashSet<>();
                            if (input != null) {
                                for (List<IEntity> sgSet : input) {
                                    ret.addAll(sgSet);
                                }
                            }
                            // Drops null entries, for example a relative whose read returned null,
                            // so later casts and key lookups never see them.
                            ret.remove(null);
                            return ret;
                        }).get();
    }


    /**
     * Counts VM-typed member references across all groups, without removing duplicates between
     * groups.
     */
    private int countVmMembers(Iterable<IEntity> sgs) {
        int count = 0;
        for (IEntity entity : sgs) {
            SecurityGroup securityGroup = (SecurityGroup) entity;
            for (Reference member : securityGroup.getMembers()) {
                if (member.getModelKey().getObjectType() == ObjectType.VM.getNumber()) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Chooses the node type per member. MEMBER_TYPES members become bare-key nodes, VMs become
     * display nodes only in a large environment, and any other type always becomes a display node.
     * Each member then gets a containment edge from this group.
     */
    private void addChildRelation(SecurityGroup entity) {

        // The label is always SECURITY_GROUP, whatever the entity's real type, and it is used only
        // in log lines.
        String parentType = ObjectType.SECURITY_GROUP.name();
        logger.debug("Processing type {} {}.{} # members {}",
                parentType,
                entity.getObjectGuid(),
                entity.getModelKey(),
                entity.getMembers());

        for (Reference reference : entity.getMembers()) {
            logMember(entity, parentType, reference);
            if (MEMBER_TYPES.contains(reference.getModelKey().getObjectType())) {
                graphBuilder.addNode(reference.getModelKey().getKey());
            } else if (reference.getModelKey().getObjectType() == ObjectType.VM.getNumber()) {
                if (isLargeEnv) {
                    graphBuilder.addNode(createNode(reference));
                } else {
                    graphBuilder.addNode(reference.getModelKey().getKey());
                }
            } else {
                graphBuilder.addNode(createNode(reference));
            }
            graphBuilder.addDirectedEdge(entity.getModelKey().getKey(),
                    reference.getModelKey().getKey(),
                    Edge.EdgeRelationship.CONTAINMENT);
        }
    }

    /**
     * Wraps a GenericEntityUI of size S in a ListView as the node data. The name comes from the
     * reference, or from a store lookup when it is null or the member is a GENERIC_ENTITY.
     */
    private Node createNode(Reference reference) {
        GenericEntityUI genericEntity = new GenericEntityUI();
        genericEntity.setModelKey(reference.getModelKey().getKey());
        String name = reference.getName();
        if (name == null || ObjectType.GENERIC_ENTITY.getNumber() == reference.getModelKey().getObjectType()) {
            try {
                name = (String) session.retrieve(reference.getModelKey(), BaseCoreEntity.PropertyName._name.name()).get();
            } catch (Exception e) {
                logger.error("Error getting name for modelKey {}", reference.getModelKey(), e);
            }
        }
        genericEntity.setName(name);
        genericEntity.setSz(ObjectSize.S);
        Node node = new Node(reference.getModelKey().getKey());
        ListView<GenericEntityUI> listView = new ListView<>();
        listView.setConfig(genericEntity);
        node.setData(listView);
        return node;
    }

    private void logMember(IEntity entity, String parentType, Reference reference) {
        logger.info("Processing parent type {} id {}.{} - adding member id {}.{}.{}",
                parentType,
                entity.getObjectGuid(),
                entity.getModelKey(),
                reference.getObjectGuid(),
                reference.getModelKey(), reference.getName());
    }

    private void setTopologyContext() {
        // An empty context replaces whatever context the builder held before.
        TopologyContext context = new TopologyContext();
        topologyBuilder.setContext(context);
    }
}
