package com.pelvanix.programs.store.vmware.nsxt;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vmware.nsx.model.HaVipConfig;
import com.vmware.nsx.model.LogicalRouter;
import com.vmware.nsx.model.VIPSubnet;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.ScopeType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads HA VIP and federation settings from NSX-T router data.
 */
public class NSXTRouterDeviceHelper {

    /**
     * This method is responsible for creating a map from redundant uplink port id to vip address with prefix
     * @param logicalRouter logical router object
     * @return map from redundant uplink port id to vip address with prefix
     */
    public Map<String, String> extractVipPortMap(LogicalRouter logicalRouter) {

        // A missing router, advanced config or VIP config list yields an empty map.
        boolean initialCheck = logicalRouter != null &&
            logicalRouter.getAdvancedConfig() != null &&
            logicalRouter.getAdvancedConfig().getHaVipConfigs() != null;

        Map<String, String> uplinkPortIdIpMap = new HashMap<>();
        if (!initialCheck) {
            return uplinkPortIdIpMap;
        }
        List<HaVipConfig> haVipConfigs = logicalRouter.getAdvancedConfig().getHaVipConfigs();
        for (HaVipConfig haVipConfig : haVipConfigs) {
            if (CommonUtils.toBoolean(haVipConfig.getEnabled()) && NullOrEmpty.isFalse(haVipConfig.getHaVipSubnets())) {
                // Only the first subnet and its first active address are used. An empty active
                // address list throws.
                VIPSubnet vipSubnet = haVipConfig.getHaVipSubnets().get(0);
                String ip = vipSubnet.getActiveVipAddresses().get(0);
                long prefix = vipSubnet.getPrefixLength();
                for (String uplinkPortId : haVipConfig.getRedundantUplinkPortIds()) {
                    if (NullOrEmpty.isFalse(uplinkPortId)) {
                        uplinkPortIdIpMap.putIfAbsent(uplinkPortId, ip + "/" +prefix);
                    }
                }
            }
        }
        return uplinkPortIdIpMap;
    }

    /**
     * This method is responsible for creating a FederationVRFConfig object from the JSON string
     * @param entityData JSON string of the VRF entity
     * @return FederationVRFConfig object
     */
    public NSXTRouterDeviceHelper.FederationVRFConfig fetchFederationConfig(String entityData) {
        JsonParser parser = new JsonParser();
        // The input must parse to a JSON object, or getAsJsonObject throws.
        JsonObject jsonObj = parser.parse(entityData).getAsJsonObject();
        NSXTRouterDeviceHelper.FederationVRFConfig vrfConfig = new NSXTRouterDeviceHelper.FederationVRFConfig();
        // If the VRF json doesn't have inter-site config, then the vrf is not a part of federation and hence is of
        // SINGLE_MANAGER scope
        if (jsonObj.has("inter_site_config")) {
            JsonObject interSiteConfig = jsonObj.get("inter_site_config").getAsJsonObject();
            // Without site_span_config, operationMode stays null while the scope is still
            // GLOBAL_MANAGER.
            if (interSiteConfig.has("site_span_config")) {
                JsonObject siteSpanConfig = interSiteConfig.get("site_span_config").getAsJsonObject();
                vrfConfig.operationMode = CommonUtils.getAsString(siteSpanConfig, "locale_operation_mode");
            }
            vrfConfig.scopeType = ScopeType.GLOBAL_MANAGER;
        } else {
            vrfConfig.scopeType = ScopeType.SINGLE_MANAGER;
        }
        return vrfConfig;
    }

    static class FederationVRFConfig {
        public String operationMode;
        public ScopeType scopeType;
    }

}
