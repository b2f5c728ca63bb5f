/*
 * Records a universal security group or universal IP set on the manager-group info of an NSX
 * manager. It builds a reference for the manager from the customer and manager id, loads the
 * manager, follows its group reference and loads the group. It then adds a reference to the given
 * entity according to the object type and stores the group. A missing manager or group is logged
 * and skipped, while any exception is logged and rethrown as unchecked.
 */
package com.pelvanix.programs.store.vmware.nsx;

import com.google.common.base.Throwables;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsx.core.NSXManager;
import com.pelvanix.model.vmware.nsx.core.NSXManagerGroupInfo;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NSXManagerGroupInfoUtils {

    private static final Logger logger = LoggerFactory.getLogger(NSXManagerGroupInfoUtils.class.getName());

    public static void updateNSXManagerGroup(String managerId, String entityGuid, ISession session, int customerId, DebugContext debugContext, ObjectType ot) {
        try {
            SessionUtils sessionUtils = new SessionUtils(session);
            Reference nsxManagerRef = sessionUtils.createRef(customerId, managerId, ObjectType.NSX_MANAGER);
            // The reference built here is used only to get the model key for loading the canonical
            // NSXManager.
            NSXManager nsxManager = (NSXManager) session.get(nsxManagerRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
            if (nsxManager == null) {
                NSXManagerGroupInfoUtils.logger.error("Unable to update NSXManagerGroupInfo as NSXManager entity is null for customerId={}, managerId={}, nsxManagerMk={}", new Object[] { customerId, managerId, nsxManagerRef.getModelKey() });
                return ;
            }
            Reference mgrGroupRef = nsxManager.getNsxManagerGroup();
            // A manager with no group reference is left alone: nothing is added and nothing is
            // stored.
            if (mgrGroupRef != null) {
                Reference objectRef = sessionUtils.createRef(customerId, entityGuid, ot);
                NSXManagerGroupInfo mgrGroup = (NSXManagerGroupInfo) session.get(mgrGroupRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                if (mgrGroup == null) {
                    NSXManagerGroupInfoUtils.logger.error("Unable to update NSXManagerGroupInfo as NSXManagerGroupInfo entity is null for customerId={}, managerId={}, mgrGroupMk={}", new Object[] { customerId, managerId, mgrGroupRef.getModelKey() });
                    return ;
                }
                // Only these two object types add a reference. For any other type, the group is
                // still stored, but unchanged.
                if (ot.equals(ObjectType.UNIVERSAL_SECURITY_GROUP))
                    mgrGroup.addUniversalSG(objectRef);
                else if (ot.equals(ObjectType.UNIVERSAL_IPSET))
                    mgrGroup.addUniversalIPSet(objectRef);
                session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), mgrGroup, debugContext);
            }
        } catch (Exception e) {
            String msg = String.format("Failed to get entity: %s", new Object[] { e.getMessage() });
            NSXManagerGroupInfoUtils.logger.error(msg, e);
            // Throwables.propagate rethrows unchecked exceptions and errors as they are and wraps
            // checked ones, so callers must handle failures.
            throw Throwables.propagate(e);
        }
    }
}
