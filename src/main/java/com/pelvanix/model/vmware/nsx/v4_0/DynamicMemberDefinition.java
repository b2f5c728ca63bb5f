package com.pelvanix.model.vmware.nsx.v4_0;

import java.util.ArrayList;
import java.util.List;

/**
 * The NSX dynamic member definition object as the collector sends it, read from JSON.
 */
public class DynamicMemberDefinition {
    private DynamicMemberDefinition.DynamicSet dynamicSet;

    public DynamicMemberDefinition.DynamicSet getDynamicSet() {
        return dynamicSet;
    }

    public void setDynamicSet(DynamicMemberDefinition.DynamicSet dynamicSet) {
        this.dynamicSet = dynamicSet;
    }

    /**
     * The NSX dynamic set object as the collector sends it, read from JSON.
     */
    public static class DynamicSet {
        private List<DynamicCriteria> dynamicCriteria = new ArrayList<>();
        private String operator;

        public List<DynamicCriteria> getDynamicCriteria() {
            return dynamicCriteria;
        }

        public void setDynamicCriteria(List<DynamicCriteria> dynamicCriteria) {
            this.dynamicCriteria = dynamicCriteria;
        }

        public String getOperator() {
            return operator;
        }

        public void setOperator(String operator) {
            this.operator = operator;
        }
    }
}
