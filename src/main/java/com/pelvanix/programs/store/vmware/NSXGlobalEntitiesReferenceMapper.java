/*
 * After the superclass's post-processing, checks a global NSX entity by its object type and, when
 * its list of site-level counterparts is empty, appends a delete message for the entity's model
 * key to the outgoing sdms list, with this class's name passed as the source. Five object types
 * are handled: manager, segment, group, firewall rule and security policy. Any other type is only
 * logged as a warning.
 */
package com.pelvanix.programs.store.vmware;

import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.policymanager.core.NSXGlobalFirewallRule;
import com.pelvanix.model.vmware.policymanager.core.NSXGlobalGroup;
import com.pelvanix.model.vmware.policymanager.core.NSXGlobalManager;
import com.pelvanix.model.vmware.policymanager.core.NSXGlobalSecurityPolicy;
import com.pelvanix.model.vmware.policymanager.core.NSXGlobalSegment;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.InventoryUtils;

import java.util.List;

public class NSXGlobalEntitiesReferenceMapper extends GenericReferenceMapperStoreProgram {
	@Override
	protected void postProcess(IEntity entity, List<SelfDescribingMessageDO> sdms, ISession session) {
		// The base mapping runs first, so any messages it appends to sdms come before a delete
		// appended below.
		super.postProcess(entity, sdms, session);
		InventoryUtils inventoryUtils = new InventoryUtils(session);
		
		// Delete global entities that no longer have any site-level counterparts
		switch (entity.getModelKey().getObjectType()) {
		    case ObjectType.NSX_GBL_MANAGER_VALUE:
			       if (((NSXGlobalManager) entity).getPolicyManagers().isEmpty()) {
					sdms.add(inventoryUtils.generateDeleteSDM(entity.getModelKey(), NSXGlobalEntitiesReferenceMapper.class.getName()));	
				}
			       break;
		    case ObjectType.NSX_GBL_SEGMENT_VALUE:
			       if (((NSXGlobalSegment) entity).getSitePolicySegments().isEmpty()) {
					sdms.add(inventoryUtils.generateDeleteSDM(entity.getModelKey(), NSXGlobalEntitiesReferenceMapper.class.getName()));	
				}
			       break;
		    case ObjectType.NSX_GBL_GROUP_VALUE:
			       if (((NSXGlobalGroup) entity).getSitePolicyGroups().isEmpty()) {
					sdms.add(inventoryUtils.generateDeleteSDM(entity.getModelKey(), NSXGlobalEntitiesReferenceMapper.class.getName()));	
				}
			       break;
		    case ObjectType.NSX_GBL_FW_RULE_VALUE:
			       if (((NSXGlobalFirewallRule) entity).getSitePolicyFwRules().isEmpty()) {
					sdms.add(inventoryUtils.generateDeleteSDM(entity.getModelKey(), NSXGlobalEntitiesReferenceMapper.class.getName()));	
				}
			       break;
				    case ObjectType.NSX_GBL_SECURITY_POLICY_VALUE:
					       // For a security policy, the counterparts checked are its site policy
					       // firewall sections, not rules.
					       if (((NSXGlobalSecurityPolicy) entity).getSitePolicyFwSections().isEmpty()) {
							sdms.add(inventoryUtils.generateDeleteSDM(entity.getModelKey(), NSXGlobalEntitiesReferenceMapper.class.getName()));	
						}
					       break;
			default:
				// Unsupported types produce no message, so the entity is left in place.
				logger.warn("ObjectType is not supported for deletion, entity mk {}", entity.getModelKey());
				break;
		}
	}

	
}
