/*
 * Builds, filters and rewrites lookup entries that tie an IP prefix to a flow context. The entry
 * type and the flow context type are both derived from the flow context's object type, through two
 * switches with different defaults. Replacement works by IP range: entries whose range equals a
 * replacement's range are removed and the replacements are added, which is how flow contexts are
 * swapped in place on a set.
 */
package com.pelvanix.programs.utils;

import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.FlowContext;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.LookupEntry;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.protobufs.ObjectType;

import java.util.Collections;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

public class NsxAdminDomainUtils {
    /**
     * The catch-all IPv4 prefix, used both to filter out the default entry and to create it.
     */
    private static final IpAddress DEFAULT_CIDR = IpAddress.createFromCidr("0.0.0.0/0");

    public static Set<LookupEntry> removeDefaultLookupEntry(Set<LookupEntry> lookupEntries ) {
        if(NullOrEmpty.isTrue(lookupEntries)) {
            return Collections.emptySet();
        }
        return lookupEntries.stream()
            .filter(Objects::nonNull)
            .filter(e -> e.getIpAddress() != null)
            .filter(e -> !DEFAULT_CIDR.equals(e.getIpAddress()))
            .collect(Collectors.toSet());
    }

    public static LookupEntry getDefaultLookupEntry(Reference flowContext) {
        return getLookupEntry(DEFAULT_CIDR, flowContext);
    }

    public static LookupEntry getLookupEntry(IpAddress ip, Reference flowContext) {
        return getLookupEntry(ip, flowContext, null);
    }

    /**
     * The address is rebuilt from its network address and prefix length, and the type comes from
     * the flow context's object type, so flowContext and its model key must be non-null. A null or
     * empty connectionId leaves the id unset.
     */
    public static LookupEntry getLookupEntry(IpAddress ip, Reference flowContext, String connectionId) {
        LookupEntry entry = new LookupEntry();
        entry.setFlowContext(flowContext);
        entry.setIpAddress(IpAddress.create(ip.getNetworkAddress(), ip.getPrefixLength()));
        entry.setType(getEntryType(ObjectType.valueOf(flowContext.getModelKey().getObjectType())));
        if(NullOrEmpty.isFalse(connectionId)) {
            entry.setConnectionId(connectionId);
        }
        return entry;
    }

    /**
     * Object types not listed here, LAYER3_DOMAIN included, fall back to NSX_EDGE.
     */
    public static FlowContext.Type getFlowContextType(ObjectType flowContextOT) {
        switch (flowContextOT) {
            case AWS_FLOW_CONTEXT:
                return FlowContext.Type.AWS_VPC;
            case AZURE_FLOW_CONTEXT:
                return FlowContext.Type.AZURE_VNET;
            case NSXT_FLOW_CONTEXT:
                return FlowContext.Type.NSXT_ROUTER;
            case POLICYMANAGER_FLOW_CONTEXT:
                return FlowContext.Type.POLICYMANAGER_ROUTER;
            case VELOCLOUD_ADMIN_DOMAIN:
                return FlowContext.Type.VELOCLOUD_EDGE;
            case HCX_L2_EXTENSION_ADMIN_DOMAIN:
                return FlowContext.Type.HCX_L2E;
            case NSXT_FEDERATION_ADMIN_DOMAIN:
                return FlowContext.Type.NSXT_FEDERATION;
            case NSXT_MANAGER_FLOW_CONTEXT:
                return FlowContext.Type.NSXT_MANAGER;
            default :
                return FlowContext.Type.NSX_EDGE;
        }
    }
    /**
     * Object types not listed here fall back to OTHER; AZURE_FLOW_CONTEXT has no case, so its
     * entries get OTHER, although getFlowContextType maps it.
     */
    private static LookupEntry.Type getEntryType(ObjectType domainOT) {
        switch (domainOT) {
            case AWS_FLOW_CONTEXT:
                return LookupEntry.Type.AWS;
            case NSXT_FLOW_CONTEXT:
                return LookupEntry.Type.NSXT;
            case POLICYMANAGER_FLOW_CONTEXT:
                return LookupEntry.Type.VMC;
            case VELOCLOUD_ADMIN_DOMAIN:
                return LookupEntry.Type.VELOCLOUD;
            case HCX_L2_EXTENSION_ADMIN_DOMAIN:
                return LookupEntry.Type.HCX;
            case NSXT_FEDERATION_ADMIN_DOMAIN:
                return LookupEntry.Type.NSXT_FED;
            case NSXT_MANAGER_FLOW_CONTEXT:
                return LookupEntry.Type.NSXT_MANAGER;
            case LAYER3_DOMAIN:
                return LookupEntry.Type.NSXV;
            default:
                return LookupEntry.Type.OTHER;
        }
    }

    public static void addOrReplaceLookupEntries(Set<LookupEntry> allEntries, Set<LookupEntry> replacements) {
        //replacement entries are expected to have same IPs with a different domain/type
        Set<IpAddress> ips = replacements.stream()
            .map(LookupEntry::getIpAddress)
            .collect(Collectors.toSet());

        Iterator<LookupEntry> it = allEntries.iterator();
        while (it.hasNext()) {
            LookupEntry input =it.next();
            if (input == null) {
                continue;
            }

            Pair<Long, Long> range = IpAddressUtils.getRange(input.getIpAddress());
            for (IpAddress ip : ips) {
                Pair<Long, Long> range1 = IpAddressUtils.getRange(ip);
                if (range.getLeft().equals(range1.getLeft()) && range.getRight().equals(range1.getRight())) {
                    //same range
                    it.remove();
                    break;
                }
            }
        }
        allEntries.addAll(replacements);
    }

    /**
     * Moves every entry whose flow context is a stretched admin domain over to newFlowContext.
     */
    public static void changeDomainForStretchedDomainEntries(Set<LookupEntry> lookupEntries,
                                                             Reference newFlowContext) {
        changeFlowContextForLookupEntries(lookupEntries, newFlowContext,
            lookupEntry -> ModelUtils.isStretchedAdminDomain(lookupEntry.getFlowContext().getModelKey()));

    }

    /**
     * Copies each non-null entry that passes the filter, with the new flow context, the same IP
     * and connection id, and a type recomputed from the new context. The copies have their
     * originals' ranges, so addOrReplaceLookupEntries removes the originals and inserts the
     * copies. An entry that fails the filter is removed as well when its range equals that of a
     * passing entry. Null or empty sets are left as they are.
     */
    public static void changeFlowContextForLookupEntries(Set<LookupEntry> lookupEntries,
                                                          Reference newFlowContext,
                                                          Predicate<LookupEntry> filterFunction) {
        if(NullOrEmpty.isTrue(lookupEntries)) {
            return ;
        }

        Set<LookupEntry> filteredTrue = lookupEntries.stream()
                .filter(Objects::nonNull)
                .filter(filterFunction)
                .map(le -> getLookupEntry(le.getIpAddress(), newFlowContext
                    , le.getConnectionId())
                )
                .collect(Collectors.toSet());
        addOrReplaceLookupEntries(lookupEntries, filteredTrue);
    }
}
