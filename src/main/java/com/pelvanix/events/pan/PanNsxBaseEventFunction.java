/*
 * Abstract base for event functions anchored on a PAN manager that is linked to an NSX manager.
 * The constructor requires a non-null PAN manager and reads the NSX manager reference from it
 * once. Subclasses read both protected fields in their call methods.
 */
package com.pelvanix.events.pan;

import com.google.common.base.Preconditions;
import com.pelvanix.events.AbstractEventFunction;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.pan.core.PANManager;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.common.InventoryLookupService;
import com.pelvanix.storage.session.ISession;

import java.util.Set;

import scala.concurrent.ExecutionContext;

public abstract class PanNsxBaseEventFunction<T> extends AbstractEventFunction<PANManager>{

    protected PANManager panManager;
    protected Reference nsxManager;

    public PanNsxBaseEventFunction(PANManager panManager, ISession session,
                             String eventSource, InventoryLookupService invService, Schema schema, ExecutionContext ec,
                             Set<ObjectType> disabledEventTypes) {
        super(session, eventSource, invService, schema,ec,disabledEventTypes);
        // A null PAN manager fails here with the message "panManager", before its NSX manager is
        // read on the next lines.
        Preconditions.checkNotNull(panManager, "panManager");
        this.panManager = panManager;
        // Captured once, so later changes to the PAN manager's NSX link are not seen, and the
        // value may be null, which subclasses check themselves.
        this.nsxManager = panManager.getNsxManager();
    }


    @Override
    public PANManager getAnchorEntity() {
        return panManager;
    }

}
