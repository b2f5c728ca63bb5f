package com.pelvanix.model.core;

import com.pelvanix.model.core.system.ModelKey;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: paths entity.
 */
public class PathsEntity extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.PathsEntity.config";

    private ModelKey endNode;
    private String path;
    private PathType pathType;
    private Set<Reference> paths = new LinkedHashSet<>();

    public ModelKey getEndNode() {
        return endNode;
    }

    public void setEndNode(ModelKey endNode) {
        this.endNode = endNode;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public PathType getPathType() {
        return pathType;
    }

    public void setPathType(PathType pathType) {
        this.pathType = pathType;
    }

    public Set<Reference> getPaths() {
        return paths;
    }

    public void setPaths(Set<Reference> paths) {
        this.paths = paths;
    }
}
