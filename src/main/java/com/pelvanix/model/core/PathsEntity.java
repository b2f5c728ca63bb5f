/*
 * Holds paths of one PathType found from an entity. Besides the list it keeps one representative
 * path and its end node. The create factory is the only code here that derives anything, filling
 * the representative path and end node from the first path given.
 */
package com.pelvanix.model.core;

import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.PathUtils;
import com.pelvanix.model.graph.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Entity: paths entity.
 */
public class PathsEntity extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.PathsEntity.config";

    /**
     * Model key of the node where the representative path ends, as PathUtils computes it. It is
     * null when no path was given.
     */
    private ModelKey endNode;
    private Path path;
    private PathType pathType;
    private List<Path> paths = new ArrayList<>();

    public ModelKey getEndNode() {
        return endNode;
    }

    public void setEndNode(ModelKey endNode) {
        this.endNode = endNode;
    }

    public Path getPath() {
        return path;
    }

    public void setPath(Path path) {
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

    /**
     * @return a paths entity of the type holding the paths; its path and end node are those of
     *         the first path
     */
    public static PathsEntity create(PathType pathType, Path... paths) {
        PathsEntity entity = new PathsEntity();
        entity.setPathType(pathType);
        // Copies the varargs into a new ArrayList so the stored list can grow and does not share
        // the caller's array.
        entity.setPaths(new ArrayList<>(java.util.Arrays.asList(paths)));
        // With no paths, the list is empty and both path and endNode stay null.
        if (paths.length > 0) {
            entity.setPath(paths[0]);
            entity.setEndNode(PathUtils.getEndNodeModelKey(paths[0]));
        }
        return entity;
    }
}
