/*
 * Finds the chains of group membership that lead from one contained item (a VM or AWS instance, a
 * group or IP-set type, or an IPv4 literal) up to any of a given set of container keys.
 * computePath picks a route by input kind, loads entities from the IEntitySource, and fills one
 * shared GraphBuilder field through addRelation with edges between each group and the members it
 * has in the loaded set. computeGraphPaths then runs a breadth-first traversal from the
 * destination containers and maps each vertex back to a name and key pair. Each computePath call
 * replaces the builder, and the async transforms read that field when they finally build the
 * graph. Errors are reported inside the returned Result instead of being thrown.
 */
package com.pelvanix.programs.groups;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.Message;
import com.pelvanix.common.Clock;
import com.pelvanix.common.NameKey;
import com.pelvanix.common.Result;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.graph.traversal.GraphUtils;
import com.pelvanix.graph.traversal.TraversalContext;
import com.pelvanix.graph.traversal.Traverser;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IPSet;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SecurityGroup;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.system.IEntitySource;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.denormalized.VirtualMachineDataDO;
import com.pelvanix.model.firewall.core.GenericFirewallGroupData;
import com.pelvanix.model.graph.Edge;
import com.pelvanix.model.graph.Graph;
import com.pelvanix.model.graph.GraphBuilder;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.graph.traversal.GraphModelGraph;
import com.pelvanix.model.pan.core.PANAddressGroupData;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.utils.EntitySource;
import com.pelvanix.programlibrary.graphbuilders.DefaultGraphBuilder;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupPathProcessor {

    protected static final Logger logger = LoggerFactory.getLogger(GroupPathProcessor.class);
    /**
     * Shared, pre-completed empty answer returned whenever the container set is null or empty, so
     * every such call gets the same list instance.
     */
    private static final Result<List<List<NameKey>>> EMPTY_RESULTS = new Result<>(new ArrayList<>());

    private final IEntitySource source;

    /**
     * Replaced at the start of each computePath call, written by addRelation, and built only
     * inside the last transform of the group or endpoint computation.
     */
    private GraphBuilder graphBuilder;

    /**
     * Member types that hasOtherTypes treats as ordinary; a group with any member outside this set
     * gets a direct edge to the VM in the endpoint computation.
     */
    private static Set<ObjectType> standardTypes = new HashSet<>();
    static {
        standardTypes.add(ObjectType.SECURITY_GROUP);
        standardTypes.add(ObjectType.UNIVERSAL_SECURITY_GROUP);
        standardTypes.add(ObjectType.UNIVERSAL_IPSET);
        standardTypes.add(ObjectType.IPSET);
        standardTypes.add(ObjectType.VM);
        standardTypes.add(ObjectType.PAN_ADDRESS_GROUP);
        standardTypes.add(ObjectType.PAN_ADDRESS);
        standardTypes.add(ObjectType.IP_COLLECTION);
        standardTypes.add(ObjectType.CHECKPOINT_ADDRESS);
        standardTypes.add(ObjectType.CHECKPOINT_NETWORK);
        standardTypes.add(ObjectType.CHECKPOINT_HOST);
        standardTypes.add(ObjectType.CHECKPOINT_GROUP);
        standardTypes.add(ObjectType.NSGROUP);
        standardTypes.add(ObjectType.NSXT_IPSET);
    }

    public GroupPathProcessor(IEntitySource source) {
        Preconditions.checkNotNull(source, "source");
        this.source = source;
    }

    /**
     * Returns the membership path from contained to container.
     * <p>
     * List of membership chains that lead from contained to containers.
     * @param contained Model Key of SG, Endpoint or IP
     * @param containers Set of container model keys
     * @return Result of list of group membership paths from a contained to one of containers
     */
    public ListenableFuture<Result<List<List<NameKey>>>> computePath(String contained, Set<ModelKey> containers) {
        // This check sits outside the try, so a null contained key reaches the caller as an
        // exception, not as an error Result.
        Preconditions.checkNotNull(contained, "contained model key");
        logger.info("Computing group membership path from {} to {}", contained, containers);
        // An empty container set can have no path, so no entity is fetched.
        if (NullOrEmpty.isTrue(containers)) {
            return Futures.immediateFuture(EMPTY_RESULTS);
        }

        graphBuilder = DefaultGraphBuilder.newBuilder();

        // Every failure inside this block, including the IllegalArgumentExceptions thrown below
        // and a missing entity, is caught and returned as a failed Result.
        try {
            if (ModelKey.isModelKey(contained)) {
                ModelKey containedMk = ModelKey.create(contained);
                // Blocks until the entity is loaded; the later path work is asynchronous.
                IEntity entity = source.get(containedMk).get();
                Preconditions.checkNotNull(entity, "contained %s", containedMk.getKey());
                // VM and AWS instance keys go the endpoint way, which relies on the entity being a
                // VirtualMachineData.
                if (containedMk.getObjectType() == ObjectType.VM.getNumber() || containedMk.getObjectType() == ObjectType.AWS_INSTANCE.getNumber()) {
                    return transformToResult(_computeEndpointPath((VirtualMachineData) entity, containers));
                }
                // Group and IP-set types start the ancestor search from the entity itself.
                if (containedMk.getObjectType() == ObjectType.SECURITY_GROUP.getNumber() ||
                        containedMk.getObjectType() == ObjectType.UNIVERSAL_SECURITY_GROUP.getNumber() ||
                        containedMk.getObjectType() == ObjectType.PAN_ADDRESS_GROUP.getNumber() ||
                        containedMk.getObjectType() == ObjectType.IPSET.getNumber() ||
                        containedMk.getObjectType() == ObjectType.UNIVERSAL_IPSET.getNumber() ||
                        containedMk.getObjectType() == ObjectType.PAN_ADDRESS.getNumber() ||
                        containedMk.getObjectType() == ObjectType.IP_COLLECTION.getNumber() ||
                        containedMk.getObjectType() == ObjectType.CHECKPOINT_HOST.getNumber() ||
                        containedMk.getObjectType() == ObjectType.CHECKPOINT_ADDRESS.getNumber() ||
                        containedMk.getObjectType() == ObjectType.CHECKPOINT_NETWORK.getNumber() ||
                        containedMk.getObjectType() == ObjectType.CHECKPOINT_GROUP.getNumber() ||
                        containedMk.getObjectType() == ObjectType.NSGROUP.getNumber() ||
                        containedMk.getObjectType() == ObjectType.NSXT_IPSET.getNumber()) {
                    return transformToResult(_computeGroupPath(Sets.newHashSet(entity), containers));
                }

                // Any other model key type is rejected, and the catch below turns this into an
                // error Result.
                String msg = String.format("Source has to be a VM/SG/IP - it is [%s]", containedMk.getKey());
                logger.error(msg);
                throw new IllegalArgumentException(msg);
            } else if (IpAddressUtils.isIPv4Address(contained)){
                Set<IEntity> ipSets = getIPSetContainers(IpAddress.create(contained, 32, IPAddressType.ENDPOINT), containers);
                // When no IP set holds the address, this falls through to the empty list at the
                // end of the method.
                if (ipSets.size() > 0) {
                    return transformToResult(addIp(_computeGroupPath(Sets.newHashSet(ipSets), containers), contained));
                }
            } else {
                String msg = String.format("Source has to be a VM/SG/IP - it is [%s]", contained);
                logger.error(msg);
                throw new IllegalArgumentException(msg);
            }
        } catch (Exception e) {
            logger.error(String.format("Error fetching path {%s}", e.getMessage()), e);
            // The exception message becomes the Result's error text, and the exception is kept
            // with it.
            return Futures.immediateFuture(new Result<>(e.getMessage(), e));
        }
        // Reached only for an IPv4 input that no container IP set holds.
        return Futures.immediateFuture(new Result<>(new ArrayList<>()));
    }

    /**
     * Works in two fetch rounds: first the containers, then every IP set they name. It returns the
     * loaded IP sets whose contains check accepts the address. Containers that fail to load are
     * skipped.
     */
    private Set<IEntity> getIPSetContainers(IpAddress ipAddress, Set<ModelKey> containers) throws Exception {
        List<ListenableFuture<IEntity>> futures = new ArrayList<>();
        for (ModelKey container : containers) {
            futures.add(source.get(container));
        }
        // successfulAsList puts null in place of a failed or empty fetch, hence the null checks
        // below.
        List<IEntity> entities = Futures.successfulAsList(futures).get();

        Set<ModelKey> ipSetKeys = new HashSet<>();
        for (IEntity entity : entities) {
            if (entity == null)
                continue;
            // For group-type containers, the IP sets they reference are collected, not the group
            // itself.
            if (entity.getModelKey().getObjectType() == ObjectType.SECURITY_GROUP.getNumber() ||
                    entity.getModelKey().getObjectType() == ObjectType.UNIVERSAL_SECURITY_GROUP.getNumber() ||
                    entity.getModelKey().getObjectType() == ObjectType.PAN_ADDRESS_GROUP.getNumber() ||
                    entity.getModelKey().getObjectType() == ObjectType.CHECKPOINT_GROUP.getNumber() ||
                    entity.getModelKey().getObjectType() == ObjectType.NSGROUP.getNumber()) {
                SecurityGroup sg = (SecurityGroup)entity;
                for (Reference reference : sg.getAllIPSets()) {
                    ipSetKeys.add(reference.getModelKey());
                }
            } else if (entity.getModelKey().getObjectType() == ObjectType.IPSET.getNumber() ||
                    entity.getModelKey().getObjectType() == ObjectType.UNIVERSAL_IPSET.getNumber() ||
                    entity.getModelKey().getObjectType() == ObjectType.PAN_ADDRESS.getNumber() ||
                    entity.getModelKey().getObjectType() == ObjectType.CHECKPOINT_ADDRESS.getNumber() ||
                    entity.getModelKey().getObjectType() == ObjectType.CHECKPOINT_HOST.getNumber() ||
                    entity.getModelKey().getObjectType() == ObjectType.CHECKPOINT_NETWORK.getNumber() ||
                    entity.getModelKey().getObjectType() == ObjectType.NSXT_IPSET.getNumber()) {
                // IP-set-type containers are candidates themselves.
                ipSetKeys.add(entity.getModelKey());
            } else {
                // Any other container type, for example a VM, is logged and contributes nothing.
                logger.error("Invalid Key {} for computing ipset containers", entity.getModelKey().getKey());
            }
        }
        logger.debug("All ipsets {} in containers {}", ipSetKeys, containers);
        futures = new ArrayList<>();
        for (ModelKey key : ipSetKeys) {
            futures.add(source.get(key));
        }
        entities = Futures.successfulAsList(futures).get();
        Set<IEntity> ipSets = new HashSet<>();
        for (IEntity entity : entities) {
            if (entity == null)
                continue;
            IPSet ipSet = (IPSet)entity;
            // Only IP sets that actually contain the address become starting points for the group
            // path.
            if (ipSet.contains(ipAddress)) {
                logger.debug("Container IPSet {} IP {}", ipSet.getObjectGuid(), ipAddress);
                ipSets.add(ipSet);
            }
        }

        return ipSets;
    }

    private ListenableFuture<List<List<NameKey>>> addIp(ListenableFuture<List<List<NameKey>>> paths, final String ip) {
        return Futures.transform(paths, new Function<List<List<NameKey>>, List<List<NameKey>>>() {
            @Nullable
            @Override
            public List<List<NameKey>> apply(@Nullable List<List<NameKey>> input) {
                for (List<NameKey> path : input) {
                    path.add(new NameKey(ip, null));
                }
                return input;
            }
        });
    }

    /**
     * Wraps the finished path list in a successful Result.
     */
    private ListenableFuture<Result<List<List<NameKey>>>> transformToResult(ListenableFuture<List<List<NameKey>>> paths) {
        return Futures.transform(paths, new Function<List<List<NameKey>>, Result<List<List<NameKey>>>>() {
            @Nullable
            @Override
            public Result<List<List<NameKey>>> apply(@Nullable List<List<NameKey>> input) {
                return new Result<>(input);
            }
        });
    }

    /**
     * Starting from one or more entities, it collects their ancestors as candidate destinations
     * and keeps the containers that are ancestors. It also emits one-element paths for containers
     * that are themselves starting entities. It then loads all ancestors, links each loaded group
     * to its loaded members, and traces paths through the graph. The returned future completes
     * after both transforms run.
     */
    private ListenableFuture<List<List<NameKey>>> _computeGroupPath(Set<IEntity> containedSet, Set<ModelKey> containers) throws Exception {
        final List<List<NameKey>> pathList = new ArrayList<>();
        Set<ModelKey> finalDestinations = new HashSet<>();

        Set<ModelKey> containedKeys = new HashSet<>();
        final Map<ModelKey, IEntity> entityMap = Maps.newConcurrentMap();

        Set<Reference> ancestors = new HashSet<>();
        for (IEntity contained : containedSet) {
            containedKeys.add(contained.getModelKey());
            // The ancestor sets of all starting entities are merged, so a container reached from
            // any of them counts.
            ancestors.addAll(getGroupAncestors(contained));
            entityMap.put(contained.getModelKey(), contained);
        }

        Set<ModelKey> ancestorKeys = Reference.toModelKeys(ancestors);
        // Only containers that appear among the ancestors can end a path through the graph.
        for (ModelKey container : containers) {
            if (ancestorKeys.contains(container)) {
                finalDestinations.add(container);
            }
        }

        // A container that is also a starting entity gets a one-element path with no traversal.
        // For example, contained {S} and containers {S, T} give [S].
        Sets.SetView<ModelKey> commonKeys = Sets.intersection(containedKeys, containers);
        for (ModelKey modelKey : commonKeys) {
            List<NameKey> _path = new ArrayList<>();
            IEntity entity = entityMap.get(modelKey);
            _path.add(new NameKey(entity.getName(), entity.getModelKey().getKey()));
            pathList.add(_path);
            logger.debug("Intersection Path {} computed {}", modelKey, _path);
        }

        // Loads only the canonical property group of each ancestor. Null entries from failed loads
        // are dropped in the transform below.
        ListenableFuture<List<IEntity>> futureAllAncestors = fetchAll(ancestorKeys, BaseCoreEntity.PropertyName._canonical.name());
        ListenableFuture<Void> finalFuture = Futures.transform(futureAllAncestors, new Function<List<IEntity>, Void>() {
            @Nullable @Override
            public Void apply(@Nullable List<IEntity> input) {
                for (IEntity entity : input) {
                    if (entity != null)
                        entityMap.put(entity.getModelKey(), entity);
                }
                return null;
            }
        });

        // Runs after the ancestors are in entityMap, so the edge loop sees the starting entities
        // and all loaded ancestors.
        return Futures.transform(finalFuture, new Function<Void, List<List<NameKey>>>() {
            @Nullable @Override
            public List<List<NameKey>> apply(@Nullable Void input) {
                //Lets add all edges
                for (ModelKey modelKey : entityMap.keySet()) {
                    // Only group-like types carry members. IP sets and other entities appear only
                    // as edge targets.
                    if (modelKey.getObjectType() == ObjectType.SECURITY_GROUP.getNumber() ||
                            modelKey.getObjectType() == ObjectType.AWS_SECURITY_GROUP.getNumber() ||
                            modelKey.getObjectType() == ObjectType.UNIVERSAL_SECURITY_GROUP.getNumber() ||
                            modelKey.getObjectType() == ObjectType.PAN_ADDRESS_GROUP.getNumber() ||
                            modelKey.getObjectType() == ObjectType.CHECKPOINT_GROUP.getNumber() ||
                            modelKey.getObjectType() == ObjectType.NSGROUP.getNumber()) {
                        SecurityGroup sg = (SecurityGroup)entityMap.get(modelKey);
                        for (Reference member : sg.getMembers()) {
                            // Members outside the loaded set are ignored, so the graph only spans
                            // the starting entities and their ancestors.
                            if (entityMap.containsKey(member.getModelKey())) {
                                addRelation(sg.getModelKey(), member.getModelKey());
                            }
                        }
                    }
                }

                Graph graph = graphBuilder.build();
                List<List<NameKey>> paths = computeGraphPaths(graph, finalDestinations, entityMap);
                // Direct one-element paths come first in the result, followed by the traversal
                // paths.
                pathList.addAll(paths);
                logger.info("Computed Path {}", pathList);
                return pathList;
            }
        });
    }

    /**
     * Chooses how to read ancestors from the entity's numeric type: group-like cases cast to
     * SecurityGroup and IP-set cases cast to IPSet.
     */
    private Set<Reference> getGroupAncestors(IEntity entity) {
        switch (entity.getModelKey().getObjectType()) {
            // group types
            case ObjectType.SECURITY_GROUP_VALUE:
            case 157:
            case 213:
            case 302:
            case ObjectType.NSGROUP_VALUE:
                return ((SecurityGroup) entity).getAllAncestors();
            // ipset types
            case ObjectType.IPSET_VALUE:
            case 156:
            case 214:
            case 299:
            case 300:
            case 301:
            case 806:
                return ((IPSet) entity).getAllAncestors();
            // Any other type throws, and computePath reports that as a failed Result.
            default:
                throw new IllegalStateException("Unsupported type " + entity.getModelKey().getObjectType());
        }
    }
    /**
     * Turns the built graph into name and key paths that start from the destination containers.
     * Vertex ids are the model key strings passed to addRelation.
     */
    private List<List<NameKey>> computeGraphPaths(Graph graph, Set<ModelKey> finalDestinations, Map<ModelKey, IEntity> entityMap) {
        List<List<NameKey>> pathList = new ArrayList<>();
        List<String> keys = ModelKey.toKeyStr(finalDestinations);
        //Remove missing keys.
        List<String> validKeys = Lists.newArrayList();
        // A destination with no edges has no node in the graph, so it is dropped before the
        // traversal.
        for (String key : keys) {
            Node node = graph.getNode(key);
            if (node != null) {
                validKeys.add(key);
            }
        }
        // With no usable destination, no traversal is run and the result is empty.
        if (NullOrEmpty.isTrue(validKeys)) {
            return pathList;
        }
        // A breadth-first walk seeded with every valid destination, set to add all leaf paths.
        Traverser traverser = Traverser.create(new GraphModelGraph(graph)).bfs().sources(validKeys)
                .setAddAllLeafPaths(true);
        Iterable<Iterable<Vertex>> paths = traverser.traverse(new TraversalContext());

        for (Iterable<Vertex> path : paths) {
            List<NameKey> _path = new ArrayList<>();
            for (Vertex v : path) {
                // Vertex ids were created from ModelKey.getKey, so ModelKey.create rebuilds the
                // map key used to look up the entity's name.
                IEntity entity = entityMap.get(ModelKey.create(v.getId()));
                _path.add(new NameKey(entity.getName(), entity.getModelKey().getKey()));
            }
            pathList.add(_path);
            logger.debug("Path to {} computed {}", keys, GraphUtils.pathString(path));
        }

        return pathList;
    }

    /**
     * For a VM, reads its denormalized record, which lists the groups, IP sets, networks, address
     * ranges and addresses tied to it. The destinations are the containers found in those lists.
     * It then loads all of them and links groups, IP sets and the VM into one graph for
     * computeGraphPaths.
     */
    private ListenableFuture<List<List<NameKey>>> _computeEndpointPath(final VirtualMachineData vm, Set<ModelKey> containers)
            throws Exception {
        // This cast means the endpoint route works only when the source is an EntitySource, which
        // exposes the config store.
        EntitySource entitySource = (EntitySource) this.source;
        // Blocks to read the VM's denormalized object as of the current clock time.
        Message vmMessage = ConfigStoreUtils.retrieveDenormObjectAsync(
                entitySource.getConfigStore(),
                vm.getModelKey(),
                VirtualMachineDataDO.newBuilder(),
                Clock.instance().getCurrentTimeMillis()
        ).get();

        // Reparsing the serialized bytes yields a typed VirtualMachineDataDO from the generic
        // Message.
        VirtualMachineDataDO virtualMachineDataDO = VirtualMachineDataDO.parseFrom(vmMessage.toByteArray());
        Set<ModelKey> finalDestinations = new HashSet<>();

        // A container becomes a destination if any of the VM's reference lists names it. For
        // example, containers {B, C} and security groups {A, B} give {B}.
        for (ModelKey destination : containers) {
            if (Reference.toModelKeys(virtualMachineDataDO.getSecurityGroupsList()).contains(destination)) {
                finalDestinations.add(destination);
            }
        }

        for (ModelKey destination : containers) {
            if (Reference.toModelKeys(virtualMachineDataDO.getNetworkGroupsList()).contains(destination)) {
                finalDestinations.add(destination);
            }
        }

        for (ModelKey destination : containers) {
            if (Reference.toModelKeys(virtualMachineDataDO.getIpSetsList()).contains(destination)) {
                finalDestinations.add(destination);
            }
        }

        // Address ranges and networks are checked in one loop, with the same result as separate
        // loops.
        for (ModelKey destination : containers) {
            if (Reference.toModelKeys(virtualMachineDataDO.getAddressRangesList()).contains(destination)) {
                finalDestinations.add(destination);
            }
            if (Reference.toModelKeys(virtualMachineDataDO.getNetworksList()).contains(destination)) {
                finalDestinations.add(destination);
            }
        }

        for (ModelKey destination : containers) {
            if (Reference.toModelKeys(virtualMachineDataDO.getAddressGroupsList()).contains(destination)) {
                finalDestinations.add(destination);
            }
        }

        for (ModelKey destination : containers) {
            if (Reference.toModelKeys(virtualMachineDataDO.getAddressesList()).contains(destination)) {
                finalDestinations.add(destination);
            }
        }

        // The VM goes into the map first so member checks and ipset edges can target it.
        final Map<ModelKey, IEntity> entityMap = Maps.newConcurrentMap();
        entityMap.put(vm.getModelKey(), vm);

        // All seven reference lists are fetched in parallel with the canonical property group.
        ListenableFuture<List<IEntity>> futureAllSgs = fetchAll(Reference.toModelKeys(virtualMachineDataDO.getSecurityGroupsList()), BaseCoreEntity.PropertyName._canonical.name());
        ListenableFuture<List<IEntity>> networkGrps = fetchAll(Reference.toModelKeys(virtualMachineDataDO.getNetworkGroupsList()), BaseCoreEntity.PropertyName._canonical.name());
        ListenableFuture<List<IEntity>> futureAllIpsets = fetchAll(Reference.toModelKeys(virtualMachineDataDO.getIpSetsList()), BaseCoreEntity.PropertyName._canonical.name());
        ListenableFuture<List<IEntity>> networks = fetchAll(Reference.toModelKeys(virtualMachineDataDO.getNetworksList()), BaseCoreEntity.PropertyName._canonical.name());
        ListenableFuture<List<IEntity>> addressRanges = fetchAll(Reference.toModelKeys(virtualMachineDataDO.getAddressRangesList()), BaseCoreEntity.PropertyName._canonical.name());
        ListenableFuture<List<IEntity>> addressGroups = fetchAll(Reference.toModelKeys(virtualMachineDataDO.getAddressGroupsList()), BaseCoreEntity.PropertyName._canonical.name());
        ListenableFuture<List<IEntity>> addresses = fetchAll(Reference.toModelKeys(virtualMachineDataDO.getAddressesList()), BaseCoreEntity.PropertyName._canonical.name());
        // The order of the fetches here does not matter, because the results are flattened into
        // one map.
        ListenableFuture<List<List<IEntity>>> allGroupsFuture = Futures.successfulAsList(futureAllSgs, futureAllIpsets, networkGrps, networks, addressRanges, addressGroups, addresses);

        ListenableFuture<Void> finalFuture = Futures.transform(allGroupsFuture, new Function<List<List<IEntity>>, Void>() {
            @Nullable @Override
            public Void apply(@Nullable List<List<IEntity>> input) {
                // Lists from all fetches are flattened together, and entities that did not load
                // are skipped.
                for (IEntity entity : Iterables.concat(input)) {
                    if (entity != null)
                        entityMap.put(entity.getModelKey(), entity);
                }
                return null;
            }
        });

        return Futures.transform(finalFuture, new Function<Void, List<List<NameKey>>>() {
            @Nullable @Override
            public List<List<NameKey>> apply(@Nullable Void input) {
                //Lets add all edges
                for (ModelKey modelKey : entityMap.keySet()) {
                    if (modelKey.getObjectType() == ObjectType.SECURITY_GROUP.getNumber() ||
                            modelKey.getObjectType() == ObjectType.AWS_SECURITY_GROUP.getNumber() ||
                            modelKey.getObjectType() == ObjectType.UNIVERSAL_SECURITY_GROUP.getNumber() ||
                            modelKey.getObjectType() == ObjectType.PAN_ADDRESS_GROUP.getNumber() ||
                            modelKey.getObjectType() == ObjectType.CHECKPOINT_GROUP.getNumber() ||
                            modelKey.getObjectType() == ObjectType.NSGROUP.getNumber()) {
                        SecurityGroup sg = (SecurityGroup)entityMap.get(modelKey);
                        // A PAN address group is also linked to its single associated security
                        // group, when one is set.
                        if (modelKey.getObjectType() == ObjectType.PAN_ADDRESS_GROUP.getNumber()) {
                            Reference associatedSg = ((PANAddressGroupData) sg).getAssociatedSg();
                            if (associatedSg != null) {
                                addRelation(sg.getModelKey(), associatedSg.getModelKey());
                            }
                        }
                        // A checkpoint group can have several associated groups, and each gets an
                        // edge.
                        if (modelKey.getObjectType() == ObjectType.CHECKPOINT_GROUP.getNumber()) {
                            Set<Reference> associatedSgs = ((GenericFirewallGroupData) sg).getAssociatedSg();
                            if (associatedSgs != null) {
                                associatedSgs.forEach(associatedSg -> addRelation(sg.getModelKey(), associatedSg.getModelKey()));
                            }
                        }
                        // A group with any member of a type outside standardTypes is linked
                        // straight to the VM. Such members are not expanded, so the VM is treated
                        // as reached through this group.
                        if (hasOtherTypes(sg.getMembers(), standardTypes)) {
                            addRelation(sg.getModelKey(), vm.getModelKey());
                        }
                        // Members are linked when they are loaded, or when the member is the VM
                        // itself, which is in the map anyway.
                        for (Reference member : sg.getMembers()) {
                            if (entityMap.containsKey(member.getModelKey())) {
                                addRelation(sg.getModelKey(), member.getModelKey());
                            } else if (member.getModelKey().equals(vm.getModelKey())) {
                                addRelation(sg.getModelKey(), member.getModelKey());
                            }
                        }
                    } else {
                        // IP-set-like entities are linked directly to the VM, because the
                        // denormalized record already placed the VM in them. Other non-group
                        // types, including the VM, get no edge of their own here.
                        if (modelKey.getObjectType() == ObjectType.IPSET.getNumber() ||
                                modelKey.getObjectType() == ObjectType.UNIVERSAL_IPSET.getNumber() ||
                                modelKey.getObjectType() == ObjectType.PAN_ADDRESS.getNumber() ||
                                modelKey.getObjectType() == ObjectType.IP_COLLECTION.getNumber() ||
                                modelKey.getObjectType() == ObjectType.CHECKPOINT_HOST.getNumber() ||
                                modelKey.getObjectType() == ObjectType.CHECKPOINT_ADDRESS.getNumber() ||
                                modelKey.getObjectType() == ObjectType.CHECKPOINT_NETWORK.getNumber() ||
                                modelKey.getObjectType() == ObjectType.NSXT_IPSET.getNumber()) {
                            addRelation(modelKey, vm.getModelKey());
                        }
                    }
                }

                Graph graph = graphBuilder.build();
                return computeGraphPaths(graph, finalDestinations, entityMap);
            }
        });
    }

    /**
     * Returns true at the first member whose type is not in givenTypes. An empty member set
     * returns false.
     */
    private boolean hasOtherTypes(Set<Reference> members, Set<ObjectType> givenTypes) {
        boolean flag = false;
        for (Reference m: members) {
            ObjectType ot = ObjectType.valueOf(m.getModelKey().getObjectType());
            if (!givenTypes.contains(ot)) {
                flag = true;
                break;
            }
        }
        return flag;
    }
    /**
     * Adds both nodes before the edge so that the edge endpoints exist. Repeated calls with the
     * same pair reuse the keys.
     */
    private void addRelation(ModelKey from, ModelKey to) {
        graphBuilder.addNode(from.getKey());
        graphBuilder.addNode(to.getKey());
        // The member key is passed first and the container key second, marked as a one-way
        // containment edge.
        graphBuilder.addEdge(to.getKey(), from.getKey(), Edge.EdgeRelationship.CONTAINMENT, Edge.EdgeDirection.UNI);
    }

    /**
     * Starts one fetch per key in the given property group and combines them without failing the
     * whole set.
     */
    private <T extends IEntity> ListenableFuture<List<T>> fetchAll(Iterable<ModelKey> keys, String propertyGroup) throws Exception {
        List<ListenableFuture<T>> futures = new ArrayList<>();
        for (ModelKey modelKey : keys) {
            futures.add(source.get(modelKey, propertyGroup));
        }
        // A failed or empty fetch yields null in its position, so every caller checks for null.
        return Futures.successfulAsList(futures);
    }
}
