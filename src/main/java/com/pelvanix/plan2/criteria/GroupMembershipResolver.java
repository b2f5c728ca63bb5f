/*
 * Supplies, by name, the values that membership query fragments need for one group within a scope:
 * the scope property and key, the group's member property, the comparison operator and the group
 * key. The scope type comes from the scope key, or from the type underlying the scope when a VM
 * scope is given, and that type chooses the scope property. Tag groups use "in" with a
 * parenthesised list; all other groups use "=" with a single quoted key.
 */
package com.pelvanix.plan2.criteria;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.EntityKeyName;
import com.pelvanix.model.core.system.IParameterResolver;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.plan2.Group;
import com.pelvanix.programs.plan.PlanUtils;
import com.pelvanix.resourcemanager.ResourceManager;
import com.pelvanix.storage.flowstore.FlowConstants;

import java.util.List;

public class GroupMembershipResolver implements IParameterResolver {

	public static final String EQUAL = "=";
	public static final String IN = "in";

	private Group group;
	private ObjectType scopeOt;
	private ObjectType groupOt;
	private ModelKey scopeId;
	private ModelKey vmScopeId;
	private ResourceManager resourceManager;

	public GroupMembershipResolver(Group group, ObjectType groupOt, String scopeId, String vmScopeId, ResourceManager resourceManager) {

		Preconditions.checkNotNull(group, "group");
		Preconditions.checkNotNull(groupOt, "group ot");

		this.resourceManager = resourceManager;
		this.group = group;
		this.groupOt = groupOt;
		this.scopeId = ModelKey.create(scopeId);
		this.scopeOt = ObjectType.valueOf(this.scopeId.getObjectType());

		// With a VM scope, the scope type is replaced by the scope's underlying type, and
		// SCOPE_KEY then returns the VM scope key.
		if (NullOrEmpty.isFalse(vmScopeId)) {
			this.vmScopeId = ModelKey.create(vmScopeId);
			this.scopeOt = PlanUtils.getUnderlyingType(ModelKey.create(scopeId), resourceManager);
		}
	}

	@Override
	public Object resolve(String property) {

		Preconditions.checkNotNull(property, "property to be resolved");

		if ("SCOPE_PROPERTY".equals(property)) {
			return getScopeProperty(vmScopeId, scopeOt);
		}

		if ("SCOPE_KEY".equals(property)) {
			if (this.vmScopeId != null) {
				return this.vmScopeId.getKey();
			}
			return this.scopeId.getKey();
		}

		if ("GROUP_PROPERTY".equals(property)) {
			return FlowConstants.getMemberProperty(groupOt);
		}

		if ("OPERATOR".equals(property)) {

			if (groupOt == ObjectType.GENERIC_TAG) {
				return IN;
			}
			return EQUAL;
		}

		if ("GROUP_KEY".equals(property)) {

			// Example: the tag group key "k1:a~k2:b" becomes ('k1:a','k2:b'), which fits the "in"
			// operator; any other group key g1 becomes 'g1'.
			String id = Group.extractKey(group.id, group.modelKey, group.propertyBag);

			if (groupOt == ObjectType.GENERIC_TAG) {

				String[] parts = id.split("~");
				String join = Joiner.on("','").join(parts);
				return "('" + join + "')";
			}
			return "'" + id + "'";
		}

		if ("MICRO_SEG_ENDPOINT_PROPERTY".equals(property)) {
			return FlowConstants.getMemberProperty(ObjectType.MICRO_SEG_ENDPOINT);
		}

		// GROUP_TYPE returns the ObjectType itself rather than a String, and VM_SCOPE returns null
		// when no VM scope is set.
		if ("GROUP_TYPE".equals(property)) {
			return groupOt;
		}

		if ("VM_SCOPE".equals(property)) {
			return vmScopeId == null ? null : vmScopeId.getKey();
		}

		throw new IllegalArgumentException("Property not supported " + property);
	}

	private String getScopeProperty(ModelKey vmScopeId, ObjectType scopeOt) {

		// A VM scope of type VM and a query result context both map to the document id,
		// SECURITY_ALL is rejected, and every other type uses its member property.
		if (vmScopeId != null && scopeOt == ObjectType.VM) {
			return ("__document_id");
		}
		if (scopeOt == ObjectType.QUERY_RESULT_CONTEXT) {
			return "__document_id";
		}
		if (scopeOt != ObjectType.SECURITY_ALL) {
			return FlowConstants.getMemberProperty(scopeOt);
		}
		throw new IllegalStateException("Unable to resolve scope property " + scopeOt);
	}

	/**
	 * The entities are ignored; the result depends only on the property name.
	 */
	public Object resolve(List<EntityKeyName> entities, String property) {
		return resolve(property);
	}
}
