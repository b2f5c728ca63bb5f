package com.pelvanix.datacontracts;

import com.pelvanix.datacontracts.plan.application.Application;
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
