package com.pelvanix.model.core;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Entity: paths anchor entity. Anchors the paths computed from one entity (e.g. a VM's NIC): the
 * references of its PathsEntity objects, by path type.
 */
public class PathsAnchorEntity extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.PathsAnchorEntity.config";

    private Reference anchorEntityRef;
    private Map<PathType, Set<Reference>> paths = new EnumMap<>(PathType.class);

    public Reference getAnchorEntityRef() {
        return anchorEntityRef;
    }

    public void setAnchorEntityRef(Reference anchorEntityRef) {
        this.anchorEntityRef = anchorEntityRef;
    }

    public Map<PathType, Set<Reference>> getPaths() {
        return paths;
    }

    public void setPaths(Map<PathType, Set<Reference>> paths) {
        this.paths = paths == null ? new EnumMap<>(PathType.class) : paths;
    }

    /** @return the references of the anchored paths of the type; none when there are none */
    public Set<Reference> getPaths(PathType pathType) {
        Set<Reference> refs = paths.get(pathType);
        return refs == null ? new LinkedHashSet<>() : refs;
    }

    /** Replaces the anchored paths of the type; an empty set drops the type. */
    public void setPaths(PathType pathType, Set<Reference> refs) {
        if (refs == null || refs.isEmpty()) {
            paths.remove(pathType);
        } else {
            paths.put(pathType, new LinkedHashSet<>(refs));
        }
    }
}
