/*
 * Reads the path, resource type and display name from an NSX policy service entry that may be one
 * of five concrete entry classes. Each class gets its own instanceof branch with casts, because
 * the accessors are called on the concrete types and not on Structure. The three values are
 * collected into a small holder that code in the same package can read.
 */
package com.pelvanix.programs.store.vmware.policymanager;

import com.vmware.nsx_policy.model.ALGTypeServiceEntry;
import com.vmware.nsx_policy.model.ICMPTypeServiceEntry;
import com.vmware.nsx_policy.model.IGMPTypeServiceEntry;
import com.vmware.nsx_policy.model.IPProtocolServiceEntry;
import com.vmware.nsx_policy.model.L4PortSetServiceEntry;
import com.vmware.vapi.bindings.Structure;

public class NSXPolicyServiceUtil {


    /**
     * Checks the entry against each of the five supported classes and fills the same three fields
     * from whichever one matches. Any other Structure gives null, and so does a null argument,
     * since instanceof is false for null.
     */
    public ServiceDetails extractServiceDetails(Structure serviceEntryVendorObject) {
        ServiceDetails details = new ServiceDetails();
        if (serviceEntryVendorObject instanceof ALGTypeServiceEntry) {
            details.serviceEntryPath = ((ALGTypeServiceEntry) serviceEntryVendorObject).getPath();
            details.serviceType = ((ALGTypeServiceEntry) serviceEntryVendorObject).getResourceType();
            details.displayName = ((ALGTypeServiceEntry) serviceEntryVendorObject).getDisplayName();
        } else if (serviceEntryVendorObject instanceof ICMPTypeServiceEntry) {
            details.serviceEntryPath = ((ICMPTypeServiceEntry) serviceEntryVendorObject).getPath();
            details.serviceType = ((ICMPTypeServiceEntry) serviceEntryVendorObject).getResourceType();
            details.displayName = ((ICMPTypeServiceEntry) serviceEntryVendorObject).getDisplayName();
        } else if (serviceEntryVendorObject instanceof IGMPTypeServiceEntry) {
            details.serviceEntryPath = ((IGMPTypeServiceEntry) serviceEntryVendorObject).getPath();
            details.serviceType = ((IGMPTypeServiceEntry) serviceEntryVendorObject).getResourceType();
            details.displayName = ((IGMPTypeServiceEntry) serviceEntryVendorObject).getDisplayName();
        } else if (serviceEntryVendorObject instanceof IPProtocolServiceEntry) {
            details.serviceEntryPath = ((IPProtocolServiceEntry) serviceEntryVendorObject).getPath();
            details.serviceType = ((IPProtocolServiceEntry) serviceEntryVendorObject).getResourceType();
            details.displayName = ((IPProtocolServiceEntry) serviceEntryVendorObject).getDisplayName();
        } else if (serviceEntryVendorObject instanceof L4PortSetServiceEntry) {
            details.serviceEntryPath = ((L4PortSetServiceEntry) serviceEntryVendorObject).getPath();
            details.serviceType = ((L4PortSetServiceEntry) serviceEntryVendorObject).getResourceType();
            details.displayName = ((L4PortSetServiceEntry) serviceEntryVendorObject).getDisplayName();
        } else {
            // Callers must handle null here, because no holder is created for an unsupported entry
            // type.
            return null;
        }
        return details;
    }

    /**
     * The fields are package-private with no accessors, so only classes in this package can read
     * them.
     */
    public static class ServiceDetails {
        String serviceEntryPath;
        String serviceType;
        String displayName;
    }


}
