/*
 * Holds the Check Point manager that subclasses share and offers it as their anchor entity. The
 * NSX manager reference is read from it once at construction. It also classifies NSX fabric agents
 * as Check Point or not by the object type of their partner service manager's model key.
 */
package com.pelvanix.events.checkpoint;

import com.google.common.base.Preconditions;
import com.pelvanix.events.AbstractEventFunction;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.firewall.core.GenericFirewallManagerData;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsx.core.FabricAgent;
import com.pelvanix.programs.common.InventoryLookupService;
import com.pelvanix.storage.session.ISession;

import java.util.Set;

import scala.concurrent.ExecutionContext;

/**
 * Base class of all event functions for generic firewall - checkpoint - enabled for nsx partner integration.
 */
public abstract class CheckpointNsxBaseEventFunction<T> extends AbstractEventFunction<GenericFirewallManagerData> {

    protected GenericFirewallManagerData checkpointManager;
    /**
     * Copied from checkpointManager.getNsxManager() in the constructor and not refreshed later.
     * Subclasses compare fabric agents' managers against this snapshot.
     */
    protected Reference nsxManager;

    public CheckpointNsxBaseEventFunction(GenericFirewallManagerData checkpointManager, ISession session, String eventSource, InventoryLookupService invService,
             Schema schema, ExecutionContext ec, Set<ObjectType> disabledEventTypes) {
        super(session, eventSource, invService, schema, ec, disabledEventTypes);

        // Runs after super, so a null manager fails construction before getNsxManager is ever
        // called on it.
        Preconditions.checkNotNull(checkpointManager, "checkpointManager");
        this.checkpointManager = checkpointManager;
        nsxManager = checkpointManager.getNsxManager();
    }

    @Override
    public GenericFirewallManagerData getAnchorEntity() {
        return checkpointManager;
    }

    /**
     * Only the two listed object type numbers return true, and any other value returns false.
     */
    protected boolean isCheckpointFabricAgent(FabricAgent fabricAgent) {
        // object type numbers of the partner service managers that count as checkpoint
        switch (fabricAgent.getPartnerServiceManager().getModelKey().getObjectType()) {
            case 313:
            case 325:
                return true;
            default:
                return false;
        }
    }

}
