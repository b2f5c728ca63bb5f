package com.pelvanix.programs.plan.rules;

import com.pelvanix.model.graph.PropertyBag;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A firewall rule recommended from the flows between two groups: who talks to whom (sources and
 * destinations), over which protocols and destination ports, why (the flows it covers) and for
 * which kinds of traffic (its types, e.g. VM_ASSOCIATED). Two rules are equal when they allow the
 * same traffic, whatever their types and flows.
 */
public class GeneratedRule {

    public Set<String> protocols;
    /** Display form of each port range, e.g. "443 [https]" or "8080". */
    public Set<String> ports;
    public Set<Range> portRanges;
    public Set<Entity> sources;
    public Set<Entity> destinations;
    /** Model keys of the existing firewall rules that already allow this traffic. */
    public Set<Object> ruleModelKeys;
    public RelatedFlows relatedFlows;
    private final Set<String> type;

    /**
     * @param portRanges the destination port ranges with their display form; copied, so the caller
     *                   may reuse the map
     */
    public GeneratedRule(Set<String> protocols, Map<Range, String> portRanges, Set<Entity> sources,
                         Set<Entity> destinations, Collection<?> ruleModelKeys, RelatedFlows relatedFlows,
                         Set<String> type) {
        this.protocols = new LinkedHashSet<>(protocols);
        this.portRanges = new LinkedHashSet<>(portRanges.keySet());
        this.ports = new LinkedHashSet<>(portRanges.values());
        this.sources = new LinkedHashSet<>(sources);
        this.destinations = new LinkedHashSet<>(destinations);
        this.ruleModelKeys = new LinkedHashSet<>(ruleModelKeys);
        this.relatedFlows = relatedFlows;
        this.type = type;
    }

    /**
     * The name of the rule: its sources, destinations and protocols, e.g. "web-app-TCP". Rules
     * that differ only in their ports have the same name.
     */
    public String getName() {
        return String.join(",", names(sources)) + "-" + String.join(",", names(destinations)) + "-"
                + String.join(",", protocols);
    }

    /**
     * The kinds of traffic the rule was generated for; the set itself, so types can be added.
     */
    public Set<String> getType() {
        return type;
    }

    private static Set<String> names(Set<Entity> entities) {
        Set<String> names = new LinkedHashSet<>();
        for (Entity entity : entities) {
            names.add(entity.toString());
        }
        return names;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GeneratedRule)) {
            return false;
        }
        GeneratedRule that = (GeneratedRule) o;
        return Objects.equals(protocols, that.protocols) && Objects.equals(ports, that.ports)
                && Objects.equals(portRanges, that.portRanges) && Objects.equals(sources, that.sources)
                && Objects.equals(destinations, that.destinations);
    }

    @Override
    public int hashCode() {
        return Objects.hash(protocols, ports, portRanges, sources, destinations);
    }

    @Override
    public String toString() {
        return getName() + " ports " + ports + " types " + type;
    }

    /**
     * A source or destination of a rule: a stored entity (ref), or a group that has no entity,
     * named by its id ("Internet", "Others", ...).
     */
    public static class Entity {
        public Reference ref;
        public String id;
        /**
         * The properties of the group the entity stands for (e.g. APPEARS_IN_P2P_RULE, Internal);
         * not part of its identity.
         */
        public PropertyBag propertyBag;

        public Entity(Reference ref, String id) {
            this.ref = ref;
            this.id = id;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Entity)) {
                return false;
            }
            Entity that = (Entity) o;
            return Objects.equals(ref, that.ref) && Objects.equals(id, that.id);
        }

        @Override
        public int hashCode() {
            return Objects.hash(ref, id);
        }

        /**
         * The entity's name once known, else its model key; the id for a group without entity.
         */
        @Override
        public String toString() {
            if (ref == null) {
                return id;
            }
            return ref.name == null || ref.name.isEmpty() ? ref.modelKey : ref.name;
        }
    }

    /**
     * A stored entity by its model key string; the name is looked up after the rule is made.
     */
    public static class Reference {
        public String modelKey;
        public String name;

        public Reference(String modelKey, String name) {
            this.modelKey = modelKey;
            this.name = name;
        }

        public String getModelKey() {
            return modelKey;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        /** Two references are to the same entity when their model keys are equal. */
        @Override
        public boolean equals(Object o) {
            return o instanceof Reference && Objects.equals(modelKey, ((Reference) o).modelKey);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(modelKey);
        }
    }

    /**
     * A range of ports, both ends included; one port is a range from it to itself.
     */
    public static class Range {
        private final int lower;
        private final int upper;

        public Range(int lower, int upper) {
            this.lower = lower;
            this.upper = upper;
        }

        public int getLower() {
            return lower;
        }

        public int getUpper() {
            return upper;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Range && lower == ((Range) o).lower && upper == ((Range) o).upper;
        }

        @Override
        public int hashCode() {
            return 31 * lower + upper;
        }

        @Override
        public String toString() {
            return lower == upper ? Integer.toString(lower) : lower + "-" + upper;
        }
    }

    /**
     * The flows a rule covers: how many, and the flow query that lists them (may be null).
     */
    public static class RelatedFlows {
        private final int count;
        private final String query;

        public RelatedFlows(int count, String query) {
            this.count = count;
            this.query = query;
        }

        public int getCount() {
            return count;
        }

        public String getQuery() {
            return query;
        }
    }
}
