package com.pelvanix.programs.store.latency;

import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.flow.ReporterCache;
import com.pelvanix.programs.flow.lookup.FlowStatsEntityGuidFinder;
import com.pelvanix.programs.utils.Layer3DomainHelper;
import com.pelvanix.programs.utils.NetopaGuidFinder;
import com.pelvanix.storage.DebugContext;

/**
 * Only builds lookup helpers at start and adds no processing of its own.
 */
public class NetopaLatencyStoreConfigProgram extends BaseSDMProcessor {

    private NetopaGuidFinder netopaGuidFinder;

    private Layer3DomainHelper l3DomainHelper;

    private DebugContext debugContext;

    private static final String NETOPA_VNICPNIC_CONFIG_TYPE = "com.pelvanix.model.vmware.netopa.vnicpniclatency.config";
    private static final String NETOPA_TUNNEL_CONFIG_TYPE = "com.pelvanix.model.vmware.netopa.vtepvteplatency.config";
    private static final String NETOPA_VNICVNIC_CONFIG_TYPE = "com.pelvanix.model.vmware.netopa.vnicvniclatency.config";

    @Override
    public boolean doStart() {
        boolean retVal = super.doStart();
        // If the base start fails, none of the helpers are created.
        if (!retVal) {
            return false;
        }

        l3DomainHelper = Layer3DomainHelper.getInstance(configStore);

        // Both finders are built on the same config store and layer 3 helper.
        FlowStatsEntityGuidFinder flowStatsEntityGuidFinder =
                FlowStatsEntityGuidFinder.getInstance(configStore, l3DomainHelper,
                        ReporterCache.getInstance(configStore));

        netopaGuidFinder =
                NetopaGuidFinder.getInstance(configStore, l3DomainHelper, ReporterCache.getInstance(configStore),
                        flowStatsEntityGuidFinder);

        // Debug context is keyed by this class name.
        debugContext = DebugContext.create(this.getClass().getName());

        return true;
    }
}
