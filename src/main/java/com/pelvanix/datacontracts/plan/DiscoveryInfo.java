/*
 * Holds how a group was discovered and converts it to and from its protobuf denormalized form.
 * convertFromDenorm reads only the parts whose has-checks pass, and convertToDenorm sets only the
 * parts that are not null, so unset parts stay unset in both directions. Discovery kinds cross
 * between the two enums by constant name, and references cross through toLite and toDenorm, which
 * copy a model key and an optional name.
 */
package com.pelvanix.datacontracts.plan;

import com.pelvanix.model.core.LiteReference;
import com.pelvanix.model.denormalized.ReferenceDO;

/**
 * How a group was discovered: by which source, and for flow-based discovery between which
 * groups.
 */
public class DiscoveryInfo {

    private DiscoverySource source;
    /**
     * Either group may be null; the converters carry each one separately.
     */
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
    /**
     * @return the contract of a discovery info kept in a group's denormalized form: its source (kind
     * and object), source group and destination group; parts the message lacks stay unset
     */
    public static DiscoveryInfo convertFromDenorm(com.pelvanix.model.denormalized.DiscoveryInfo denorm) {
        DiscoveryInfo info = new DiscoveryInfo();
        if (denorm.hasSource()) {
            com.pelvanix.model.denormalized.DiscoverySource source = denorm.getSource();
            // The type crosses by constant name, so both enums must keep the same names, and a
            // name missing from Type makes valueOf throw. For example, a source with type
            // FLOW_BASED and no source object becomes DiscoverySource(FLOW_BASED, null).
            info.setSource(new DiscoverySource(source.hasType() ? DiscoverySource.Type.valueOf(source.getType().name()) : null,
                    source.hasSource() ? toLite(source.getSource()) : null));
        }
        if (denorm.hasSourceGroup()) {
            info.setSourceGroup(toLite(denorm.getSourceGroup()));
        }
        if (denorm.hasDestinationGroup()) {
            info.setDestinationGroup(toLite(denorm.getDestinationGroup()));
        }
        return info;
    }

    /** @return the denormalized form of the discovery info, the reverse of {@link #convertFromDenorm} */
    public static com.pelvanix.model.denormalized.DiscoveryInfo convertToDenorm(DiscoveryInfo info) {
        com.pelvanix.model.denormalized.DiscoveryInfo.Builder denorm = com.pelvanix.model.denormalized.DiscoveryInfo.newBuilder();
        // Protobuf builder setters reject null, so each part is set only when present. A source
        // with neither type nor object still sets an empty source message, which convertFromDenorm
        // reads back as DiscoverySource(null, null).
        if (info.getSource() != null) {
            com.pelvanix.model.denormalized.DiscoverySource.Builder source =
                    com.pelvanix.model.denormalized.DiscoverySource.newBuilder();
            if (info.getSource().getType() != null) {
                source.setType(com.pelvanix.model.denormalized.DiscoverySource.Type.valueOf(info.getSource().getType().name()));
            }
            if (info.getSource().getSource() != null) {
                source.setSource(toDenorm(info.getSource().getSource()));
            }
            denorm.setSource(source);
        }
        if (info.getSourceGroup() != null) {
            denorm.setSourceGroup(toDenorm(info.getSourceGroup()));
        }
        if (info.getDestinationGroup() != null) {
            denorm.setDestinationGroup(toDenorm(info.getDestinationGroup()));
        }
        return denorm.build();
    }

    private static LiteReference toLite(ReferenceDO ref) {
        // The model key is copied as the message holds it; the name becomes null when the message
        // has none.
        return new LiteReference(ref.getModelKey(), ref.hasName() ? ref.getName() : null);
    }

    private static ReferenceDO toDenorm(LiteReference ref) {
        ReferenceDO.Builder builder = ReferenceDO.newBuilder();
        // Null parts are skipped, so a reference without a name builds a message without one,
        // which toLite turns back into a null name.
        if (ref.getModelKey() != null) {
            builder.setModelKey(ref.getModelKey());
        }
        if (ref.getName() != null) {
            builder.setName(ref.getName());
        }
        return builder.build();
    }

    /**
     * A mutable pair of kind and source reference; the three constructors let callers leave out
     * the reference or both, which then stay null.
     */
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
