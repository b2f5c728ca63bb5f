/*
 * Component that groups other components into an ordered set, so containers nest into a tree with
 * leaves at the ends. It also holds an applet argument, group and secondary flags and an integer
 * object type, all plain settable values. computeNestedMembers walks that tree recursively and
 * flattens it.
 */
package com.pelvanix.model.core.system;

import com.pelvanix.model.core.system.applet.AppletArgument;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: data container.
 */
public class DataContainer extends DataComponent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.system.DataContainer.config";

    private AppletArgument appletArgument;
    private boolean groupNode;
    private boolean includeSecondary;
    /**
     * Kept in insertion order; since none of these component classes override equals, duplicates
     * are judged by object identity.
     */
    private Set<DataComponent> members = new LinkedHashSet<>();
    private int objectType;

    public AppletArgument getAppletArgument() {
        return appletArgument;
    }

    public void setAppletArgument(AppletArgument appletArgument) {
        this.appletArgument = appletArgument;
    }

    public boolean getGroupNode() {
        return groupNode;
    }

    public void setGroupNode(boolean groupNode) {
        this.groupNode = groupNode;
    }

    public boolean getIncludeSecondary() {
        return includeSecondary;
    }

    public void setIncludeSecondary(boolean includeSecondary) {
        this.includeSecondary = includeSecondary;
    }

    public Set<DataComponent> getMembers() {
        return members;
    }

    public void setMembers(Set<DataComponent> members) {
        // The given set is stored itself, not copied, so later addMember calls write into the
        // caller's set.
        this.members = members;
    }

    public int getObjectType() {
        return objectType;
    }

    public void setObjectType(int objectType) {
        this.objectType = objectType;
    }

    public void addMember(DataComponent value) {
        getMembers().add(value);
    }

    /**
     * @return the members of the container and, for members that are containers, theirs, down to
     *         the leaves
     */
    public Set<DataComponent> computeNestedMembers() {
        // Preorder: each member goes in before its own descendants, and a component reached twice
        // keeps its first place; e.g. members B (holding C) and D give B, C, D.
        Set<DataComponent> nested = new LinkedHashSet<>();
        for (DataComponent member : getMembers()) {
            nested.add(member);
            if (member instanceof DataContainer) {
                nested.addAll(((DataContainer) member).computeNestedMembers());
            }
        }
        return nested;
    }
}
