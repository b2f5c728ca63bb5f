/*
 * Parses one tier-0 or tier-1 NSX Policy interface JSON and exposes the fields both share,
 * whichever type was parsed. The constructor picks the target class from the type argument and
 * copies display name, subnets, path and id. It leaves the other tier's object null. Type is
 * filled only for tier-0 interfaces; for tier-1, getType returns null.
 */
package com.pelvanix.programs.store.vmware.policymanager;

import com.vmware.nsx_policy.model.InterfaceSubnet;
import com.vmware.nsx_policy.model.Tier0Interface;
import com.vmware.nsx_policy.model.Tier1Interface;
import com.pelvanix.collector.config.DPConstants;
import com.pelvanix.programs.store.vmware.policymanager.deserializers.PolicyManagerCustomObjectMapper;

import java.io.IOException;
import java.util.List;

public class NSXPolicyInterfaceStoreWrapper {

    /**
     * Only the field matching the constructor's type argument is set; the other stays null.
     */
    Tier0Interface tier0Interface;
    Tier1Interface tier1Interface;
    String displayName;
    String type;
    List<InterfaceSubnet> interfaceSubnet;
    String path;
    String id;

    /**
     * Any type other than TIER0 is parsed as tier-1, and JSON that cannot be mapped fails the
     * constructor with IOException.
     */
    public NSXPolicyInterfaceStoreWrapper(String providerInterfaceJson, DPConstants.PolicyManagerDPConstants.INTERFACEJSON_TYPE type) throws IOException {
        if  (type.equals(DPConstants.PolicyManagerDPConstants.INTERFACEJSON_TYPE.TIER0)) {
            this.tier1Interface = null;
            // Uses the shared policy manager mapper, so the tier-0 and tier-1 branches parse with
            // the same settings.
            this.tier0Interface = PolicyManagerCustomObjectMapper.SINGLETON_INSTANCE.readValue(providerInterfaceJson, Tier0Interface.class);
            this.displayName = this.tier0Interface.getDisplayName();
            this.type = this.tier0Interface.getType();
            this.interfaceSubnet = this.tier0Interface.getSubnets();
            this.path = this.tier0Interface.getPath();
            this.id = this.tier0Interface.getId();

        } else {

            this.tier1Interface = PolicyManagerCustomObjectMapper.SINGLETON_INSTANCE.readValue(providerInterfaceJson, Tier1Interface.class);
            this.displayName = this.tier1Interface.getDisplayName();
            this.type = null;
            this.interfaceSubnet = this.tier1Interface.getSubnets();
            this.path = this.tier1Interface.getPath();
            this.id = this.tier1Interface.getId();
            this.tier0Interface = null;


        }
        String ip = "";
    }



    public String getDisplayName(){
        return this.displayName;
    }

    public String getType(){
        return this.type;
    }

    public  List<InterfaceSubnet> getSubnets(){
        return this.interfaceSubnet;
    }

    public  String getPath(){
        return this.path;
    }

    public String getId(){
        return this.id;
    }
}
