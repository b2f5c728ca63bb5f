/*
 * Holds the Azure kind of a cloud flow context in the config store, the type CloudObjectMapper
 * gives for CLOUD_FLOW_CONTEXT under vendor AZURE. It adds a network reference, a flow lookup
 * table and a type to what CloudFlowContext holds.
 */
package com.pelvanix.model.cloud.azure.core;

import com.pelvanix.model.core.EipBasedFlowLookupTable;
import com.pelvanix.model.core.FlowContext.Type;
import com.pelvanix.model.cloud.core.CloudFlowContext;
import com.pelvanix.model.core.Reference;

/**
 * A canonical Azure object of the config store.
 */
public class AzureFlowContext extends CloudFlowContext {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.AzureFlowContext.config";
    private Reference cloudNetwork;
    /**
     * A boxed Character, so it reads null until set rather than a default char.
     */
    private Character uniqueIdentity;
    private EipBasedFlowLookupTable flowLookupTable;
    /**
     * Uses the Type nested in FlowContext, imported by name.
     */
    private Type type;

    public Reference getCloudNetwork() {
        return cloudNetwork;
    }

    public void setCloudNetwork(Reference cloudNetwork) {
        this.cloudNetwork = cloudNetwork;
    }

    public Character getUniqueIdentity() {
        return uniqueIdentity;
    }

    public void setUniqueIdentity(Character uniqueIdentity) {
        this.uniqueIdentity = uniqueIdentity;
    }

    public EipBasedFlowLookupTable getFlowLookupTable() {
        return flowLookupTable;
    }

    public void setFlowLookupTable(EipBasedFlowLookupTable flowLookupTable) {
        this.flowLookupTable = flowLookupTable;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }
}
