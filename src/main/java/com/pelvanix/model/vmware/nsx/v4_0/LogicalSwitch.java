/*
 * Extends BaseDataEntity with a logical switch's ids, its universal flag and a list of
 * distributed-switch contexts. Each context names a backing type and value, an MTU and the switch
 * it sits on. The nested Switch holds only an object id, so a context refers to its switch by id
 * and does not embed it. Accessors read and write fields with no checks.
 */
package com.pelvanix.model.vmware.nsx.v4_0;

import com.pelvanix.model.core.BaseDataEntity;
import java.util.ArrayList;
import java.util.List;

/**
 * The canonical logical switch as the programs store it in the config store.
 */
public class LogicalSwitch extends BaseDataEntity {
    /**
     * A wrapper Boolean read through isIsUniversal, so null is a possible result.
     */
    private Boolean isUniversal;
    private String objectId;
    /**
     * Boxed numeric id, null until set; vdnScopeId beside it is kept as text.
     */
    private Integer vdnId;
    private String vdnScopeId;
    /**
     * Starts as an empty list, so the getter never returns null unless a setter stores null; it
     * returns this list itself, not a copy.
     */
    private List<LogicalSwitch.VdsContextWithBacking> vdsContextWithBacking = new ArrayList<>();

    public Boolean isIsUniversal() {
        return isUniversal;
    }

    public void setIsUniversal(Boolean isUniversal) {
        this.isUniversal = isUniversal;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public Integer getVdnId() {
        return vdnId;
    }

    public void setVdnId(Integer vdnId) {
        this.vdnId = vdnId;
    }

    public String getVdnScopeId() {
        return vdnScopeId;
    }

    public void setVdnScopeId(String vdnScopeId) {
        this.vdnScopeId = vdnScopeId;
    }

    public List<LogicalSwitch.VdsContextWithBacking> getVdsContextWithBacking() {
        return vdsContextWithBacking;
    }

    public void setVdsContextWithBacking(List<LogicalSwitch.VdsContextWithBacking> vdsContextWithBacking) {
        this.vdsContextWithBacking = vdsContextWithBacking;
    }

    /**
     * The NSX switch object as the collector sends it, read from JSON.
     */
    public static class Switch {
        private String objectId;

        public String getObjectId() {
            return objectId;
        }

        public void setObjectId(String objectId) {
            this.objectId = objectId;
        }
    }

    /**
     * The NSX vds context with backing object as the collector sends it, read from JSON.
     */
    public static class VdsContextWithBacking {
        private String backingType;
        private String backingValue;
        private Integer mtu;
        /**
         * Named switchValue because switch is a Java keyword; getSwitch and setSwitch expose it
         * under the bean property name "switch".
         */
        private Switch switchValue;

        public String getBackingType() {
            return backingType;
        }

        public void setBackingType(String backingType) {
            this.backingType = backingType;
        }

        public String getBackingValue() {
            return backingValue;
        }

        public void setBackingValue(String backingValue) {
            this.backingValue = backingValue;
        }

        public Integer getMtu() {
            return mtu;
        }

        public void setMtu(Integer mtu) {
            this.mtu = mtu;
        }

        public Switch getSwitch() {
            return switchValue;
        }

        public void setSwitch(Switch switchValue) {
            this.switchValue = switchValue;
        }
    }
}
