/*
 * Base for event functions tied to one manager. It requires a non-null manager at construction,
 * keeps it for subclasses, and returns that same instance as the anchor entity.
 */
package com.pelvanix.events.nsxt;

import com.google.common.base.Preconditions;
import com.pelvanix.events.AbstractEventFunction;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsxt.core.NSXTManager;
import com.pelvanix.programs.common.InventoryLookupService;
import com.pelvanix.storage.session.ISession;

import java.util.Set;

import scala.concurrent.ExecutionContext;

public abstract class NSXTBaseEventFunction<T> extends AbstractEventFunction<NSXTManager> {
    /**
     * Subclasses read this field directly when they filter and build events.
     */
    protected NSXTManager nsxtManager;

    public NSXTBaseEventFunction(NSXTManager nsxtManager, ISession session, String eventSource,
            InventoryLookupService invService, Schema schema, ExecutionContext ec, Set<ObjectType> disabledEventTypes) {
        super(session, eventSource, invService, schema, ec, disabledEventTypes);
        // Fails fast with a NullPointerException, so subclasses can use nsxtManager without null
        // checks.
        Preconditions.checkNotNull(nsxtManager, "nsxtManager");
        this.nsxtManager = nsxtManager;
    }

    @Override
    public NSXTManager getAnchorEntity() {
        return this.nsxtManager;
    }
}
