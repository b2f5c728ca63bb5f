package com.pelvanix.query.runner;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A metric projected by a query over the objects of a result (or of one group of it): which
 * metric (its spec) and the aggregates computed over it (its data).
 */
public final class AggregateSeries {

    private AggregateSeries() {
    }

    /**
     * The projected metric: its property name and, when the query names them, its unit and
     * display name. Specs are equal when all three are, so a lookup spec names the metric with the
     * same unit and display name as the query's projection.
     */
    public static final class Spec {
        public final String property;
        public final String unit;
        public final String displayName;

        public Spec(String property, String unit, String displayName) {
            this.property = property;
            this.unit = unit;
            this.displayName = displayName;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Spec)) {
                return false;
            }
            Spec spec = (Spec) o;
            return Objects.equals(property, spec.property) && Objects.equals(unit, spec.unit)
                    && Objects.equals(displayName, spec.displayName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(property, unit, displayName);
        }

        @Override
        public String toString() {
            return property;
        }
    }

    /**
     * The aggregates of the metric by operation name (SUM, AVG, MAX, ...), as numbers.
     */
    public static final class Data {
        public final Map<String, Object> aggs;

        public Data() {
            this(new LinkedHashMap<>());
        }

        public Data(Map<String, Object> aggs) {
            this.aggs = aggs;
        }

        @Override
        public String toString() {
            return aggs.toString();
        }
    }
}
