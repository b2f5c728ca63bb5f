package com.pelvanix.datacontracts;

import com.pelvanix.datacontracts.plan.application.Application;
import java.util.Comparator;
import java.util.List;

/**
 * One application of a listing, with the extra properties asked for (flow counts, problems
 * ...).
 */
public class ApplicationData {

    public Application value;
    public List<KeyValue> extraProps;

    public ApplicationData() {
    }

    public ApplicationData(Application value) {
        this.value = value;
    }

    public Application getValue() {
        return value;
    }

    public List<KeyValue> getExtraProps() {
        return extraProps;
    }

    public void setExtraProps(List<KeyValue> extraProps) {
        this.extraProps = extraProps;
    }

    /**
     * Orders applications by a sort field of the listing: "name", "info.lastModifiedTimestamp" or
     * "groupDef.__numSubGroup" (the number of tiers); any other field sorts by name. sortOrder
     * "desc" (any case) reverses the order. Missing values sort first.
     */
    public static Comparator<ApplicationData> getComparator(String sortBy, String sortOrder) {
        Comparator<ApplicationData> comparator;
        if ("info.lastModifiedTimestamp".equals(sortBy)) {
            comparator = Comparator.comparingLong(d -> d.value == null || d.value.getInfo() == null
                    ? Long.MIN_VALUE : d.value.getInfo().getLastModifiedTimestamp());
        } else if ("groupDef.__numSubGroup".equals(sortBy)) {
            comparator = Comparator.comparingInt(ApplicationData::tierCount);
        } else {
            comparator = Comparator.comparing(d -> d.value == null ? null : d.value.getName(),
                    Comparator.nullsFirst(Comparator.<String>naturalOrder()));
        }
        return "desc".equalsIgnoreCase(sortOrder) ? comparator.reversed() : comparator;
    }

    private static int tierCount(ApplicationData data) {
        if (data.value == null) {
            return -1;
        }
        if (data.value.getTierCount() != null) {
            return data.value.getTierCount();
        }
        return data.value.getTiers() == null ? 0 : data.value.getTiers().size();
    }

    /** One extra property of an application. */
    public static class KeyValue {
        public String key;
        public Object value;

        public KeyValue() {
        }

        public KeyValue(String key, Object value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public Object getValue() {
            return value;
        }
    }
}
