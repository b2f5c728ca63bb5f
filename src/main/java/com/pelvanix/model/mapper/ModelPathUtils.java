package com.pelvanix.model.mapper;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.Futures;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.graph.traversal.model.ModelVertex;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.OperationalStatus;
import com.pelvanix.model.core.PathType;
import com.pelvanix.model.core.PathsAnchorEntity;
import com.pelvanix.model.core.PathsEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.system.IEntitySource;
import com.pelvanix.model.core.utils.PathUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.graph.Path;
import com.pelvanix.model.graph.PathComponent;
import com.pelvanix.model.graph.PathNode;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.utils.EntityUtils;
import com.pelvanix.model.utils.SessionBackedEntitySource;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.model.vmware.vcenter.core.PnicAssociation;
import com.pelvanix.model.vmware.vcenter.core.VmknicRuntime;
import com.pelvanix.model.vmware.vcenter.core.VnicRuntime;
import com.pelvanix.storage.session.IReadSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Helpers for the paths computed between network entities (e.g. from a VM's NIC to the switch
 * port it leaves by).
 */
public class ModelPathUtils {

    private static final String CANONICAL = BaseCoreEntity.PropertyName._canonical.name();
    private static final String RUNTIME = BaseCoreEntity.PropertyName._runtime.name();
    /** Object types of physical NICs: host pnics and switch ports. */
    private static final Set<Integer> PNIC_TYPES = new HashSet<>(Arrays.asList(ObjectType.PNIC_VALUE,
            ObjectType.SWITCH_PORT_VALUE));

    private final IReadSession session;

    public ModelPathUtils() {
        this(null);
    }

    /** @param session the session the entities of paths are read from */
    public ModelPathUtils(IReadSession session) {
        this.session = session;
    }

    /**
     * @return the entities along the path, in order: a node's own data where it is an entity, else
     * the canonical entity of the node's id (a model key string) read from the session
     */
    public List<IEntity> toEntityList(Path path) {
        return toEntityList(path, Collections.emptyMap());
    }

    /**
     * @param known entities already at hand by model key string; they are used before the node's
     *              data and the session
     */
    public List<IEntity> toEntityList(Path path, Map<String, IEntity> known) {
        List<IEntity> entities = new ArrayList<>();
        for (PathComponent component : path.getPathNodes()) {
            Node node = component instanceof PathNode ? ((PathNode) component).getNode() : (Node) component;
            String id = node.getId();
            IEntity entity = known.get(id);
            if (entity == null && node.getData() instanceof IEntity) {
                entity = (IEntity) node.getData();
            }
            if (entity == null) {
                if (session == null) {
                    throw new IllegalStateException("No session to read " + id + " from");
                }
                entity = Futures.getUnchecked(session.get(ModelKey.create(id),
                        BaseCoreEntity.PropertyName._canonical.name()));
            }
            if (entity == null) {
                throw new IllegalStateException("Entity of path node " + id + " not found");
            }
            entities.add(entity);
        }
        return entities;
    }

    /**
     * @return the anchored paths of the type, read from the session; references whose paths entity
     * is not stored are left out
     */
    public Iterable<PathsEntity> getPaths(PathsAnchorEntity anchor, PathType pathType) {
        List<PathsEntity> result = new ArrayList<>();
        for (Reference ref : anchor.getPaths(pathType)) {
            IEntity entity = Futures.getUnchecked(session.get(ref.getModelKey(), CANONICAL));
            if (entity instanceof PathsEntity) {
                result.add((PathsEntity) entity);
            }
        }
        return result;
    }

    /** {@link #filterPathBasedOnVnicAssociatedPnics(Iterable, ModelKey, IEntitySource)} reading from the session */
    public Iterable<Path> filterPathBasedOnVnicAssociatedPnics(Iterable<Path> paths, ModelKey vnic) {
        return filterPathBasedOnVnicAssociatedPnics(paths, vnic, sessionSource());
    }

    /**
     * @return the paths that pass one of the physical NICs the VM NIC is associated with (its
     * runtime's pnic associations); all paths when it has none
     */
    public Iterable<Path> filterPathBasedOnVnicAssociatedPnics(Iterable<Path> paths, ModelKey vnic,
                                                               IEntitySource source) {
        Set<String> pnics = associatedPnics(vnic, source);
        if (pnics.isEmpty()) {
            return paths;
        }
        List<Path> result = new ArrayList<>();
        for (Path path : paths) {
            if (nodeIds(path).stream().anyMatch(pnics::contains)) {
                result.add(path);
            }
        }
        return result;
    }

    /** {@link #filterPathBasedVnicToVmknicAssociation(Iterable, ModelKey, IEntitySource)} reading from the session */
    public Iterable<Path> filterPathBasedVnicToVmknicAssociation(Iterable<Path> paths, ModelKey vnic) {
        return filterPathBasedVnicToVmknicAssociation(paths, vnic, sessionSource());
    }

    /**
     * @return the paths whose VMkernel NICs (VTEPs) lead on to a physical NIC they are associated
     * with: a path through a VMkernel NIC with pnic associations is kept only when the next
     * physical NIC on it is one of them; other paths are kept
     */
    public Iterable<Path> filterPathBasedVnicToVmknicAssociation(Iterable<Path> paths, ModelKey vnic,
                                                                 IEntitySource source) {
        List<Path> result = new ArrayList<>();
        for (Path path : paths) {
            List<String> ids = nodeIds(path);
            boolean keep = true;
            for (int i = 0; i < ids.size() && keep; i++) {
                ModelKey mk = ModelKey.createIfValid(ids.get(i));
                if (mk == null || mk.getObjectType() != ObjectType.VMKNIC_VALUE) {
                    continue;
                }
                Set<String> pnics = associatedPnics(mk, source);
                if (pnics.isEmpty()) {
                    continue;
                }
                String nextPnic = null;
                for (int j = i + 1; j < ids.size() && nextPnic == null; j++) {
                    ModelKey next = ModelKey.createIfValid(ids.get(j));
                    if (next != null && PNIC_TYPES.contains(next.getObjectType())) {
                        nextPnic = ids.get(j);
                    }
                }
                keep = nextPnic == null || pnics.contains(nextPnic);
            }
            if (keep) {
                result.add(path);
            }
        }
        return result;
    }

    /** @return the model key strings of the pnics the NIC's runtime associates it with, of any kind */
    private static Set<String> associatedPnics(ModelKey nic, IEntitySource source) {
        Set<String> pnics = new HashSet<>();
        IEntity runtime = Futures.getUnchecked(source.get(nic, RUNTIME));
        Set<PnicAssociation> associations = runtime instanceof VnicRuntime
                ? ((VnicRuntime) runtime).getPnicAssociations()
                : runtime instanceof VmknicRuntime ? ((VmknicRuntime) runtime).getPnicAssociations()
                : Collections.emptySet();
        for (PnicAssociation association : associations) {
            for (Reference pnic : association.getPnics()) {
                if (pnic != null && pnic.getModelKey() != null) {
                    pnics.add(pnic.getModelKey().getKey());
                }
            }
        }
        return pnics;
    }

    private static List<String> nodeIds(Path path) {
        List<String> ids = new ArrayList<>();
        for (PathComponent component : path.getPathNodes()) {
            Node node = component instanceof PathNode ? ((PathNode) component).getNode() : (Node) component;
            if (node != null && node.getId() != null) {
                ids.add(node.getId());
            }
        }
        return ids;
    }

    private IEntitySource sessionSource() {
        if (session == null) {
            throw new IllegalStateException("No session to read the NICs' runtimes from");
        }
        return new SessionBackedEntitySource(session);
    }

    /**
     * @return the paths anchor of the entity (guid "PathsAnchor:" and the entity's guid), created and
     * stored in the session when it has none; absent when the entity is not stored
     */
    public static Optional<PathsAnchorEntity> getOrCreatePathsAnchorEntity(ModelKey entityMk, ISession session) {
        IEntity entity = Futures.getUnchecked(session.get(entityMk, CANONICAL));
        if (entity == null) {
            return Optional.absent();
        }
        String guid = PathUtils.getPathsAnchorGuid(entity);
        ModelKey anchorMk = new EntityUtils().getModelKeyFromGuid(session.getConfigStore(), entityMk.getCustomerId(),
                guid, PathsAnchorEntity.ENTITY_TYPE, true);
        IEntity stored = Futures.getUnchecked(session.get(anchorMk, CANONICAL));
        if (stored instanceof PathsAnchorEntity) {
            return Optional.of((PathsAnchorEntity) stored);
        }
        PathsAnchorEntity anchor = new PathsAnchorEntity();
        anchor.setModelKey(anchorMk);
        anchor.setObjectGuid(guid);
        anchor.setName(guid);
        anchor.setAnchorEntityRef(Reference.createCanonicalRef(entity));
        session.store(entityMk.getCustomerId(), CANONICAL, anchor, DebugContext.create(ModelPathUtils.class.getSimpleName()));
        return Optional.of(anchor);
    }

    /**
     * Makes the paths the anchored paths of the type: stores each (a path without a guid gets a
     * random one; its type is set), deletes the earlier paths of the type that are not among them,
     * and stores the anchor with their references. Paths of other types stay.
     */
    public static void updateAnchorPathsOfType(int customerId, Iterable<PathsEntity> paths, PathsAnchorEntity anchor,
                                               PathType pathType, ISession session) {
        DebugContext debugContext = DebugContext.create(ModelPathUtils.class.getSimpleName());
        EntityUtils entityUtils = new EntityUtils();
        Set<Reference> refs = new LinkedHashSet<>();
        for (PathsEntity path : paths) {
            if (path.getObjectGuid() == null) {
                path.setObjectGuid(pathRandomGuid());
            }
            if (path.getModelKey() == null) {
                path.setModelKey(entityUtils.getModelKeyFromGuid(session.getConfigStore(), customerId,
                        path.getObjectGuid(), PathsEntity.ENTITY_TYPE, true));
            }
            path.setPathType(pathType);
            session.store(customerId, CANONICAL, path, debugContext);
            refs.add(Reference.createCanonicalRef(path));
        }
        Set<ModelKey> kept = new HashSet<>();
        refs.forEach(ref -> kept.add(ref.getModelKey()));
        for (Reference old : anchor.getPaths(pathType)) {
            if (!kept.contains(old.getModelKey())) {
                IEntity stale = Futures.getUnchecked(session.get(old.getModelKey(), CANONICAL));
                if (stale != null) {
                    session.delete(stale, CANONICAL, debugContext);
                }
            }
        }
        anchor.setPaths(pathType, refs);
        session.store(customerId, CANONICAL, anchor, debugContext);
    }

    /**
     * Makes the paths the anchored paths of the type of the entity's paths anchor (created when it
     * has none); nothing happens when the entity is not stored.
     */
    public static void updatePathsAnchor(ModelKey entityMk, ISession session, Iterable<PathsEntity> paths,
                                         PathType pathType) {
        Optional<PathsAnchorEntity> anchor = getOrCreatePathsAnchorEntity(entityMk, session);
        if (anchor.isPresent()) {
            updateAnchorPathsOfType(entityMk.getCustomerId(), paths, anchor.get(), pathType, session);
        }
    }

    /**
     * @return one path per entity the relation (reference properties separated by dots, e.g.
     * "activePorts.switchPortBase") reaches from the entity: the entities from it to the one reached
     */
    public static List<Path> getPathFromRelation(ModelGraph modelGraph, ModelKey start, String relation) {
        Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph).start(start.getKey())
                .rel(relation).build();
        List<Path> paths = new ArrayList<>();
        while (processor.hasNext()) {
            processor.next();
            Path path = new Path();
            for (Object element : processor.getCurrentPath()) {
                if (element instanceof ModelVertex) {
                    path.addPathNode(PathUtils.pathNode(((ModelVertex) element).getModelKey()));
                }
            }
            paths.add(path);
        }
        return paths;
    }

    /**
     * @return the first switch port the physical NIC is connected to (e.g. the virtual ethernet
     * port of a fabric interconnect) that is operationally up or active, or null when there is none
     */
    public static SwitchPort getConnectedActiveVeth(ModelGraph modelGraph, ModelKey pnic) {
        ModelVertex pnicVertex = modelGraph.getVertex(pnic.getKey());
        if (pnicVertex == null || !(pnicVertex.getRawElement() instanceof SwitchPort)) {
            return null;
        }
        for (Reference connected : ((SwitchPort) pnicVertex.getRawElement()).getConnectedDevices()) {
            if (connected == null || connected.getModelKey() == null) {
                continue;
            }
            ModelVertex vertex = modelGraph.getVertex(connected.getModelKey().getKey());
            if (vertex != null && vertex.getRawElement() instanceof SwitchPort) {
                SwitchPort port = (SwitchPort) vertex.getRawElement();
                if (port.getOperationalStatus() == OperationalStatus.UP
                        || port.getOperationalStatus() == OperationalStatus.ACTIVE) {
                    return port;
                }
            }
        }
        return null;
    }

    /** @return a new random guid for a computed path entity */
    public static String pathRandomGuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * @return the MAC address with its colons and dots removed, so that "00:50:56:ab:cd:ef" and
     * "0050.56ab.cdef" both give "005056abcdef"; null for null
     */
    public static String removeColonOrDotFromMacAddress(String macAddress) {
        if (macAddress == null) {
            return null;
        }
        return macAddress.replaceAll("[:.]", "");
    }
}
