/*
 * Wraps the list of OSPF interfaces, each a vnic index with its area, cost, timers, priority and
 * MTU-ignore flag.
 */
package com.pelvanix.model.vmware.nsx.v4_0;

import java.util.ArrayList;
import java.util.List;

/**
 * The NSX ospf interfaces object as the collector sends it, read from JSON.
 */
public class OspfInterfaces {
    /**
     * Starts empty, so getOspfInterface returns null only after a setter stores null; the getter
     * returns this list itself, not a copy.
     */
    private List<OspfInterface> ospfInterface = new ArrayList<>();

    public List<OspfInterface> getOspfInterface() {
        return ospfInterface;
    }

    public void setOspfInterface(List<OspfInterface> ospfInterface) {
        this.ospfInterface = ospfInterface;
    }

    /** One interface (vnic) of an edge that runs OSPF, and its OSPF settings. */
    public static class OspfInterface {
        private Integer vnic;
        /**
         * Same Integer type as Ospf.OspfAreas.OspfArea.areaId, so matching an interface to its
         * area needs equals: with ==, two separate Integer objects holding 1000 can compare
         * unequal, while two boxed from 0 share the cache and compare equal.
         */
        private Integer areaId;
        private Integer cost;
        /**
         * Cost, timers and priority are stored as given with no range or order check, so a
         * deadInterval below helloInterval is kept as is.
         */
        private Integer helloInterval;
        private Integer deadInterval;
        private Integer priority;
        /**
         * Boxed, so the value is true, false or null; using isMtuIgnore() directly in an if throws
         * NullPointerException when it was never set.
         */
        private Boolean mtuIgnore;

        /** @return the index of the vnic */
        public Integer getVnic() {
            return vnic;
        }

        public void setVnic(Integer vnic) {
            this.vnic = vnic;
        }

        public Integer getAreaId() {
            return areaId;
        }

        public void setAreaId(Integer areaId) {
            this.areaId = areaId;
        }

        public Integer getCost() {
            return cost;
        }

        public void setCost(Integer cost) {
            this.cost = cost;
        }

        public Integer getHelloInterval() {
            return helloInterval;
        }

        public void setHelloInterval(Integer helloInterval) {
            this.helloInterval = helloInterval;
        }

        public Integer getDeadInterval() {
            return deadInterval;
        }

        public void setDeadInterval(Integer deadInterval) {
            this.deadInterval = deadInterval;
        }

        public Integer getPriority() {
            return priority;
        }

        public void setPriority(Integer priority) {
            this.priority = priority;
        }

        public Boolean isMtuIgnore() {
            return mtuIgnore;
        }

        public void setMtuIgnore(Boolean mtuIgnore) {
            this.mtuIgnore = mtuIgnore;
        }
    }
}
