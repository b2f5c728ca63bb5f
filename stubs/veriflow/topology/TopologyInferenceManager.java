// Stand-in for veriflow.topology.TopologyInferenceManager, the topology inference engine of an
// outside verification library, which no registry serves. The engine itself is not here: this plain
// stand-in lets the project's calls run; it infers no links and hands the network back as it came.
package veriflow.topology;

import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.model.veriflow.core.Network;
import com.pelvanix.storage.config.ConfigStore;

/**
 * Infers the links between the devices of one customer's network.
 */
public class TopologyInferenceManager {

    /** Policy key (namespace "policy") that turns on low profile mode for a customer. */
    static final String LOW_PROFILE_MODE_KEY = "vfLowProfileModeEnabled";

    private final ConfigStore configStore;
    private final int customerId;
    private IPolicyManager policyManager;

    public TopologyInferenceManager(ConfigStore configStore, int customerId) {
        this.configStore = configStore;
        this.customerId = customerId;
    }

    /**
     * Whether the customer runs in low profile mode, in which only the device and interface
     * categories are read; off unless the policy turns it on.
     */
    public static boolean isLowProfileModeEnabled(IPolicyManager policyManager, int customerId) {
        return policyManager.getSystemValue(customerId, IPolicyManager.NAMESPACE.POLICY.value,
                LOW_PROFILE_MODE_KEY, Boolean.FALSE);
    }

    /** Takes the policies that tune the inference. */
    public void setConfiguration(IPolicyManager policyManager) {
        this.policyManager = policyManager;
    }

    /**
     * Returns the network with the links inferred between its devices. Without the engine no link
     * is inferred: the network comes back as it was given.
     */
    public Network inferTopology(Network network) {
        return network;
    }
}
