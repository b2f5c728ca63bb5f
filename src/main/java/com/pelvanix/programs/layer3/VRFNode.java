/*
 * Holds one VRF's NAT flag, its uplink and internal interface references, and its parent and child
 * VRFs, keyed by the inherited modelKey. Setters clear and refill the final collections, so
 * getters always return the same live objects. addParent and addChild refuse a node whose modelKey
 * is already present. Equality and hashing use modelKey, the NAT flag and both interface sets but
 * not parents or children, so comparing nodes never walks the parent and child links.
 */
package com.pelvanix.programs.layer3;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class VRFNode extends L3Node {

    private boolean natEnabled = false;
    private final Set<Reference> uplinkInterfaces = Sets.newHashSet();
    private final Set<Reference> internalInterfaces = Sets.newHashSet();
    private final List<VRFNode> parent = Lists.newArrayList();
    private final List<VRFNode> children = Lists.newArrayList();

    public VRFNode(ModelKey modelKey) {
        super(modelKey);
    }

    public boolean isNatEnabled() {
        return natEnabled;
    }

    public void setNatEnabled(boolean natEnabled) {
        this.natEnabled = natEnabled;
    }

    public Set<Reference> getUplinkInterfaces() {
        return uplinkInterfaces;
    }

    /**
     * A null or empty argument just leaves the set cleared; the same holds for the other setters.
     */
    public void setUplinkInterfaces(Set<Reference> uplinkInterfaces) {
        this.uplinkInterfaces.clear();
        if (NullOrEmpty.isFalse(uplinkInterfaces)) {
            this.uplinkInterfaces.addAll(uplinkInterfaces);
        }
    }

    public Set<Reference> getInternalInterfaces() {
        return internalInterfaces;
    }

    public void setInternalInterfaces(Set<Reference> internalInterfaces) {
        this.internalInterfaces.clear();
        if (NullOrEmpty.isFalse(internalInterfaces)) {
            this.internalInterfaces.addAll(internalInterfaces);
        }
    }

    public List<VRFNode> getParent() {
        return parent;
    }

    public void setParent(List<VRFNode> parent) {
        this.parent.clear();
        if (NullOrEmpty.isFalse(parent)) {
            this.parent.addAll(parent);
        }
    }

    public List<VRFNode> getChildren() {
        return children;
    }

    public void setChildren(List<VRFNode> children) {
        this.children.clear();
        if (NullOrEmpty.isFalse(children)) {
            this.children.addAll(children);
        }
    }

    /**
     * Returns false without adding when a node with the same modelKey is already a parent, even if
     * its other fields differ. It returns true only when the add happens. addChild applies the
     * same rule to children.
     */
    public boolean addParent(VRFNode node) {
        return !isAlreadyAdded(parent, node) && parent.add(node);
    }

    public boolean addChild(VRFNode node) {
        return !isAlreadyAdded(children, node) && children.add(node);
    }

    /**
     * Matches by modelKey only, not by equals, so nodes with equal keys but different interfaces
     * still count as duplicates.
     */
    private boolean isAlreadyAdded(List<VRFNode> nodes, VRFNode node) {
        if (NullOrEmpty.isTrue(nodes)) {
            return false;
        }

        List<ModelKey> modelKeys = nodes.stream().map(n -> n.modelKey).collect(Collectors.toList());
        return modelKeys.contains(node.modelKey);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VRFNode node = (VRFNode) o;

        return natEnabled == node.natEnabled &&
                modelKey.equals(node.modelKey) &&
                (uplinkInterfaces != null ?
                        uplinkInterfaces.equals(node.uplinkInterfaces) :
                        node.uplinkInterfaces == null) &&
                (internalInterfaces != null ?
                        internalInterfaces.equals(node.internalInterfaces) :
                        node.internalInterfaces == null);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal nodes hash alike. Because the sets are mutable,
        // changing a node's interfaces after putting it in a hash-based collection changes its
        // hash.
        int result = modelKey.hashCode();
        result = 31 * result + (natEnabled ? 1 : 0);
        result = 31 * result + (uplinkInterfaces != null ? uplinkInterfaces.hashCode() : 0);
        result = 31 * result + (internalInterfaces != null ? internalInterfaces.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Parents and children are left out of the text, as they are from equals.
        return "Node{" +
                "modelKey=" + modelKey +
                ", natEnabled=" + natEnabled +
                ", uplinkInterfaces=" + uplinkInterfaces +
                ", internalInterfaces=" + internalInterfaces +
                '}';
    }
}
