package com.pelvanix.model.vmware.nsx.v4_0;

import com.pelvanix.model.core.BaseDataEntity;
import java.util.ArrayList;
import java.util.List;

/**
 * The NSX applied to list object as the collector sends it, read from JSON.
 */
public class AppliedToList {
    private List<AppliedTo> appliedTo = new ArrayList<>();

    public List<AppliedTo> getAppliedTo() {
        return appliedTo;
    }

    public void setAppliedTo(List<AppliedTo> appliedTo) {
        this.appliedTo = appliedTo;
    }

    /**
     * The canonical applied to as the programs store it in the config store.
     */
    public static class AppliedTo extends BaseDataEntity {
        private String isValid;
        private String type;
        private String value;

        public String getIsValid() {
            return isValid;
        }

        public void setIsValid(String isValid) {
            this.isValid = isValid;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
