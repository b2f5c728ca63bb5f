package com.pelvanix.datacontracts.plan;

import com.pelvanix.model.core.LiteReference;

/**
 * How a group was discovered: by which source, and for flow-based discovery between which
 * groups.
 */
public class DiscoveryInfo {

    private DiscoverySource source;
    private LiteReference sourceGroup;
    private LiteReference destinationGroup;

    public DiscoverySource getSource() {
        return source;
    }

    public void setSource(DiscoverySource source) {
        this.source = source;
    }

    public LiteReference getSourceGroup() {
        return sourceGroup;
    }

    public void setSourceGroup(LiteReference sourceGroup) {
        this.sourceGroup = sourceGroup;
    }

    public LiteReference getDestinationGroup() {
        return destinationGroup;
    }

    public void setDestinationGroup(LiteReference destinationGroup) {
        this.destinationGroup = destinationGroup;
    }

    /** What discovered a group: a kind of discovery and, where there is one, the entity it came from. */
    public static class DiscoverySource {

        /** The kinds of discovery. */
        public enum Type {
            CUSTOM_PATTERN,
            FLOW_BASED,
            SERVICE_NOW
        }

        private Type type;
        private LiteReference source;

        public DiscoverySource() {
        }

        public DiscoverySource(Type type) {
            this.type = type;
        }

        public DiscoverySource(Type type, LiteReference source) {
            this.type = type;
            this.source = source;
        }

        public Type getType() {
            return type;
        }

        public void setType(Type type) {
            this.type = type;
        }

        public LiteReference getSource() {
            return source;
        }

        public void setSource(LiteReference source) {
            this.source = source;
        }
    }
}
