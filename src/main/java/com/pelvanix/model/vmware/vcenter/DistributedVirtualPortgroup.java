/*
 * Holds a vCenter distributed virtual portgroup as read from JSON: its key and a nested Config
 * with the backing type, default port setting, owning switch reference and logical switch uuid.
 * Any field absent from the JSON stays null.
 */
package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter distributed virtual portgroup object as the collector sends it, read from JSON.
 */
public class DistributedVirtualPortgroup extends ManagedEntity {
    private Config config;
    private String key;

    public Config getConfig() {
        return config;
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * The vCenter config object as the collector sends it, read from JSON.
     */
    public static class Config {
        /**
         * Kept as the raw string; to match it against DistributedVirtualPortgroupBackingType
         * compare with value(), e.g. NSX splits to the single word "nsx" and yields "nsx", or call
         * fromValue, which throws IllegalArgumentException for an unmatched string.
         */
        private String backingType;
        /**
         * Declared as DVPortSetting, but Jackson fills it with a VMwareDVSPortSetting when the
         * JSON has that class's fields, so code needing those fields checks the runtime type
         * first.
         */
        private DVPortSetting defaultPortConfig;
        private ManagedObjectReference distributedVirtualSwitch;
        private String logicalSwitchUuid;

        public String getBackingType() {
            return backingType;
        }

        public void setBackingType(String backingType) {
            this.backingType = backingType;
        }

        public DVPortSetting getDefaultPortConfig() {
            return defaultPortConfig;
        }

        public void setDefaultPortConfig(DVPortSetting defaultPortConfig) {
            this.defaultPortConfig = defaultPortConfig;
        }

        public ManagedObjectReference getDistributedVirtualSwitch() {
            return distributedVirtualSwitch;
        }

        public void setDistributedVirtualSwitch(ManagedObjectReference distributedVirtualSwitch) {
            this.distributedVirtualSwitch = distributedVirtualSwitch;
        }

        public String getLogicalSwitchUuid() {
            return logicalSwitchUuid;
        }

        public void setLogicalSwitchUuid(String logicalSwitchUuid) {
            this.logicalSwitchUuid = logicalSwitchUuid;
        }
    }
}
