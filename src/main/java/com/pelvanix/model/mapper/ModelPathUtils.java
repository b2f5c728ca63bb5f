package com.pelvanix.model.mapper;

import com.google.common.util.concurrent.Futures;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.graph.Path;
import com.pelvanix.model.graph.PathComponent;
import com.pelvanix.model.graph.PathNode;
import com.pelvanix.storage.session.IReadSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Helpers for the paths computed between network entities (e.g. from a VM's NIC to the switch
 * port it leaves by).
 */
public class ModelPathUtils {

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
