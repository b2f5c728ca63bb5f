package com.pelvanix.model.vmware.vcenter;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.IOException;

/**
 * The vCenter vmware distributed virtual switch vlan spec object as the collector sends it, read from JSON.
 * The JSON names no type: a single vlanId number is an access spec (VlanIdSpec), a list of ranges a trunk spec.
 */
@JsonDeserialize(using = VmwareDistributedVirtualSwitchVlanSpec.Deserializer.class)
public class VmwareDistributedVirtualSwitchVlanSpec {

    /** Picks the spec class by the form of vlanId. */
    static class Deserializer extends JsonDeserializer<VmwareDistributedVirtualSwitchVlanSpec> {
        @Override
        public VmwareDistributedVirtualSwitchVlanSpec deserialize(JsonParser p, DeserializationContext ctxt)
                throws IOException {
            JsonNode vlanId = ((JsonNode) p.readValueAsTree()).path("vlanId");
            if (vlanId.isNumber()) {
                VmwareDistributedVirtualSwitchVlanIdSpec spec = new VmwareDistributedVirtualSwitchVlanIdSpec();
                spec.setVlanId(vlanId.intValue());
                return spec;
            }
            if (vlanId.isArray()) {
                VmwareDistributedVirtualSwitchTrunkVlanSpec spec = new VmwareDistributedVirtualSwitchTrunkVlanSpec();
                for (JsonNode range : vlanId) {
                    spec.getVlanId().add(ctxt.readTreeAsValue(range, NumericRange.class));
                }
                return spec;
            }
            return new VmwareDistributedVirtualSwitchVlanSpec();
        }
    }
}
