/*
 * Holds two string-keyed maps, one to string values and one to Integer counts.
 */
package com.pelvanix.model.aws.ec2.core;

import com.pelvanix.model.core.BaseDataEntity;
import java.util.Map;

/**
 * A canonical AWS object of the config store.
 */
public class AWSInterfaceCountExtended extends BaseDataEntity {
    /**
     * Unlike most collections in this package, both maps start null, so callers must set them or
     * check for null first.
     */
    private Map<String, String> interfaceInstanceMap;
    /**
     * Values are boxed Integers, so get on a missing key returns null, and unboxing that null
     * throws.
     */
    private Map<String, Integer> interfaceSGCountMap;

    public Map<String, String> getInterfaceInstanceMap() {
        return interfaceInstanceMap;
    }

    public void setInterfaceInstanceMap(Map<String, String> interfaceInstanceMap) {
        this.interfaceInstanceMap = interfaceInstanceMap;
    }

    public Map<String, Integer> getInterfaceSGCountMap() {
        return interfaceSGCountMap;
    }

    public void setInterfaceSGCountMap(Map<String, Integer> interfaceSGCountMap) {
        this.interfaceSGCountMap = interfaceSGCountMap;
    }
}
