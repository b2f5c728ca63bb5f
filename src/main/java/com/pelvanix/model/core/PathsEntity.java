package com.pelvanix.model.core;

import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.graph.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Entity: paths entity.
 */
public class PathsEntity extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.PathsEntity.config";

    private ModelKey endNode;
    private String path;
    private PathType pathType;
    private List<Path> paths = new ArrayList<>();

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

    public List<Path> getPaths() {
        return paths;
    }

    public void setPaths(List<Path> paths) {
        this.paths = paths;
    }
}
