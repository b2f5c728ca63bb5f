/*
 * Reacts to a logical port's VM change by marking dependent rules for recompute instead of
 * computing VNIC deltas. The watched set holds the port when rules depend on logical ports. It
 * holds the port's logical switch when rules depend on switches. The switch is found by reading
 * the port and then its layer-2 network from the session.
 */
package com.pelvanix.programs.security.handler;

import com.pelvanix.model.MkDOUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.NSXTLogicalPort;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ModelKeyDO;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsxt.core.NSXTLayer2Network;
import com.pelvanix.programs.security.cache.FirewallTranslationCache;
import com.pelvanix.programs.security.container.FWRuleVnicRelUpdateSet;
import com.pelvanix.storage.session.IReadSession;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class NSXTPortVMFWTranslationHandler extends FWTranslationHandler {

    public NSXTPortVMFWTranslationHandler(IReadSession session, FirewallTranslationCache translationCache,
            ModelKeyDO mkDO) {
        super(session, translationCache, mkDO);
    }

    @Override
    protected void doRun(ModelKeyDO goMkDO, ChangeEvent changeEvent, FirewallTranslationCache translationCache,
            Map<ModelKeyDO, FWRuleVnicRelUpdateSet> out) {
       
        // The set starts empty, so when neither dependency type is present the set checked below
        // is empty.
        Set<ModelKeyDO> goMkDos = new HashSet<>();
        if (translationCache.fwDependsOn(ObjectType.NSXT_LOGICAL_PORT)) {
            goMkDos.add(goMkDO);
        }
        if (translationCache.fwDependsOn(ObjectType.NSXT_LOGICAL_SWITCH)) {
            ModelKeyDO nsxtLSMkDO = getNSXTLogicalSwitch(goMkDO);
            if (nsxtLSMkDO != null) {
                goMkDos.add(nsxtLSMkDO);
            }
        }

        if (!translationCache.fwDependsOn(goMkDos)) {
            // ignore the change as no recompute is required
            return;
        }

        // No per-VNIC work is done here; the watched set is handed as a whole to the recompute
        // path.
        setForRecompute(goMkDos, out);
    }

    /**
     * Returns null after logging when the port or its layer-2 network is missing, or when any read
     * or cast throws. A broken chain therefore leaves the switch out of the watched set.
     */
    private ModelKeyDO getNSXTLogicalSwitch(ModelKeyDO goMkDO) {
        try {
            // Reads the port's canonical form; a stored object of another class fails the cast and
            // lands in the catch block.
            NSXTLogicalPort logicalPort = (NSXTLogicalPort) session.get(MkDOUtils.mk(goMkDO), BaseCoreEntity.PropertyName._canonical.name()).get();
            if (logicalPort == null || logicalPort.getLayer2Network() == null) {
                logger.error("LP/Layer2 network is null for mk: " + MkDOUtils.mk(goMkDO));
                return null;
            }
            NSXTLayer2Network layer2Network = (NSXTLayer2Network) session.get(logicalPort.getLayer2Network().getModelKey(),
                    BaseCoreEntity.PropertyName._canonical.name()).get();
            if (layer2Network == null || layer2Network.getLogicalSwitch() == null) {
                logger.error("Layer 2 network/LS null for for mk: " + MkDOUtils.mk(goMkDO));
                return null;
            }

            return MkDOUtils.mkDO(layer2Network.getLogicalSwitch().getModelKey());
        } catch (Exception e) {
            logger.error("Error in fetching goMkDO: " + MkDOUtils.mk(goMkDO), e);
            return null;
        }
    }
}
