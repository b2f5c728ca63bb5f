package com.pelvanix.events.modules;

import com.google.common.base.Preconditions;
import com.pelvanix.events.AbstractEventFunction;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Module;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.common.InventoryLookupService;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.storage.session.ISession;

import java.util.Set;

import scala.concurrent.ExecutionContext;

/**
 * Module functions must implement common properties defined in this class
 */
public abstract class ModuleCommonEventFunction<T> extends AbstractEventFunction<Module>
{
    protected Module module;
    protected final VmwareUtils vmwareUtils;

    public ModuleCommonEventFunction(Module module, ISession session, String eventSource,
            InventoryLookupService invService, Schema schema, ExecutionContext ec,
            Set<ObjectType> disabledEventTypes)
    {
        super(session, eventSource, invService, schema, ec, disabledEventTypes);
        // A null module is rejected, so subclasses use it without checks.
        Preconditions.checkNotNull(module, "module");
        this.module = module;
        // One helper per function instance, bound to the same session.
        vmwareUtils = new VmwareUtils(session);
    }

    @Override
    public Module getAnchorEntity()
    {
        return this.module;
    }

    /***
     * sanitizes the reference to be a host and checks if the host is available.
     * @param reference reference expected to point to a host
     * @return the host, or null if the reference is not an available host
     * @throws Exception
     */
    protected IEntity shouldProceed(Reference reference) throws Exception
    {
        HostData host = null;
        if (reference != null)
        {
            // Object types are compared by protobuf number. Any non-host reference returns null
            // without a lookup.
            if (reference.getModelKey().getObjectType() != ObjectType.HOST.getNumber())
            {
                return null;
            }
            host = (HostData) session.get(reference.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
            // Missing and unavailable hosts both give null, so callers only need a null check.
            if ((host != null && !host.available()) || host == null)
            {
                return null;
            }
        }
        // A null reference also ends here with null.
        return  host;

    }
}
