/*
 * Maps NSX service resource type names to the NSX model classes that represent them, so a caller
 * can pick the class that matches a given resource type string. The table is filled once when the
 * class loads and cannot be changed afterwards.
 */
package com.pelvanix.programs.store.vmware.nsxt;

import com.vmware.nsx.model.ALGTypeNSService;
import com.vmware.nsx.model.EtherTypeNSService;
import com.vmware.nsx.model.ICMPTypeNSService;
import com.vmware.nsx.model.IGMPTypeNSService;
import com.vmware.nsx.model.IPProtocolNSService;
import com.vmware.nsx.model.L4PortSetNSService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class ResourceIdentifierStructureImplementationMapper {

    /**
     * Read-only view built in the static block; names must match exactly, including case.
     */
    private final static Map<String, Class> resourceIdentifierStructureImplementationMap;

    static {
        Map<String, Class> modifiableMap = new HashMap<>();

        modifiableMap.put("EtherTypeNSService", EtherTypeNSService.class);
        modifiableMap.put("IPProtocolNSService", IPProtocolNSService.class);
        modifiableMap.put("IGMPTypeNSService", IGMPTypeNSService.class);
        modifiableMap.put("ICMPTypeNSService", ICMPTypeNSService.class);
        modifiableMap.put("ALGTypeNSService", ALGTypeNSService.class);
        modifiableMap.put("L4PortSetNSService", L4PortSetNSService.class);

        resourceIdentifierStructureImplementationMap = Collections.unmodifiableMap(modifiableMap);
    }

    /**
     * Returns null for any name that is not in the table, including null.
     */
    public static Class getStructureImplementationClass(String resourceIdentifierString) {
        return resourceIdentifierStructureImplementationMap.get(resourceIdentifierString);
    }
}
