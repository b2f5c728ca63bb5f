/*
 * Classifies virtual machines and flows for layer-2 extension checks. Each check reads only tags,
 * domain references or lookup-domain keys, and none keeps any state.
 */
package com.pelvanix.programs.flow;

import com.pelvanix.model.core.EndpointIPEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.FlowInfoDO;

public final class L2ExtensionHelper {

    private static final String HYBRIDITY = "hybridity";
    private static final String INTERCONNECT_APPLIANCES = "interconnect-appliances";

    /**
     * True when any tag's key equals the hybridity key, ignoring case, and that tag's values
     * contain the appliance value exactly.
     */
    public static boolean isHCXInterconnectAppliance(VirtualMachineData vm) {
        return vm.getTags().stream()
                .filter(tag->tag.getKey().equalsIgnoreCase(HYBRIDITY))
                .filter(tag->tag.getValues().contains(INTERCONNECT_APPLIANCES))
                .count() > 0;
    }

    /**
     * Either endpoint alone being in an object-type-1318 domain makes the flow count. A null
     * endpoint or null domain reference yields false.
     */
    final boolean isStretchedL2Flow(EndpointIPEntity sourceEip, EndpointIPEntity destinationEip) {
        if(sourceEip == null || destinationEip == null) {
            return false;
        }

        final Reference sourceDomainRef = sourceEip.getDomainRef();
        final Reference destinationDomainRef = destinationEip.getDomainRef();

        if(sourceDomainRef == null || destinationDomainRef == null) {
            return false;
        }

        return 1318 == sourceDomainRef.getModelKey().getObjectType() ||
                1318 == destinationDomainRef.getModelKey().getObjectType();
    }

    /**
     * Stricter than the check above: both lookup domains must be present, both must be of type
     * 1318, and their model keys must be equal.
     */
    final boolean isSwitchedFlow(FlowInfoDO.Builder builder) {
        if(!builder.hasSrcLookupDomain() || !builder.hasDstLookupDomain()) {
            return false;
        }

        final ModelKey srcLookupDomainMk = ModelKey.create(builder.getSrcLookupDomain().getModelKey());
        final ModelKey dstLookupDomainMk = ModelKey.create(builder.getDstLookupDomain().getModelKey());

        if(1318 != srcLookupDomainMk.getObjectType() ||
                1318 != dstLookupDomainMk.getObjectType()) {
            return false;
        }

        return srcLookupDomainMk.equals(dstLookupDomainMk);

    }
}
