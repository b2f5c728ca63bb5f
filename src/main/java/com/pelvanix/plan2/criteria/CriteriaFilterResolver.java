/*
 * Turns placeholder names used in criteria filters into concrete values: fully qualified property
 * names chosen by object type and by source or destination side, the scope key, or the document
 * ids behind a VM scope. All state is set in the constructor, so resolve may be called repeatedly
 * in any order.
 */
package com.pelvanix.plan2.criteria;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.EntityKeyName;
import com.pelvanix.model.core.system.IParameterResolver;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.plan.PlanUtils;
import com.pelvanix.resourcemanager.ResourceManager;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CriteriaFilterResolver implements IParameterResolver {

    private boolean src;

    /**
     * Object type used for SCOPE_PROPERTY: taken from the scope key, or from the scope's
     * underlying type when a VM scope id is given.
     */
    private ObjectType scopeOt;

    private ObjectType groupOt;

    private ModelKey scopeId;

    /**
     * Stays null unless a non-empty VM scope id was passed, and then VM_SCOPE throws.
     */
    private ModelKey vmScopeId;

    private final ResourceManager resourceManager;

    private static final Logger logger = LoggerFactory.getLogger(CriteriaFilterResolver.class);

    /**
     * @param src
     *            true for source, false otherwise
     * @param scopeId
     *            scope id
     * @param vmScopeId
     *            scope id refer to VM even though the scope is something different
     * @param groupOt
     *            group object type
     * @param resourceManager
     *            resource manager
     */
    public CriteriaFilterResolver(boolean src, String scopeId, String vmScopeId, ObjectType groupOt, ResourceManager resourceManager) {
        Preconditions.checkNotNull(groupOt, "group ot");
        Preconditions.checkNotNull(resourceManager, "resourceManager");

        this.resourceManager = resourceManager;
        this.src = src;
        this.groupOt = groupOt;
        this.scopeId = ModelKey.create(scopeId);
        this.scopeOt = ObjectType.valueOf(this.scopeId.getObjectType());

        // With a VM scope id, scopeOt is replaced by the underlying type PlanUtils reports for the
        // scope, while scopeId keeps the original key for SCOPE_KEY.
        if (NullOrEmpty.isFalse(vmScopeId)) {
            this.vmScopeId = ModelKey.create(vmScopeId);
            this.scopeOt = PlanUtils.getUnderlyingType(ModelKey.create(scopeId), resourceManager);
        }
    }

    @Override
    public Object resolve(String property) {
        Preconditions.checkNotNull(property, "property to be resolved");
        // Matching is exact and case sensitive, and any other name ends in the
        // IllegalArgumentException at the bottom.
        if ("SCOPE_PROPERTY".equals(property)) {
            return PlanUtils.getFullyQualifiedPropertyName(scopeOt, src);
        } else if ("SCOPE_KEY".equals(property)) {
            return scopeId.getKey();
        } else if ("VM_SCOPE".equals(property)) {
            if (vmScopeId == null) {
                throw new IllegalArgumentException("Property valid when vm scopeId is set " + property);
            }
            // Any exception from loading is rethrown by Throwables.propagate, with checked ones
            // wrapped in a RuntimeException.
            try {
                return PlanUtils.loadDocIds(vmScopeId, resourceManager);
            } catch (Exception e) {
                Throwables.propagate(e);
            }
        } else if ("GROUP_PROPERTY".equals(property)) {
            return PlanUtils.getFullyQualifiedPropertyName(groupOt, src);
        } else if ("MICRO_SEG_ENDPOINT_PROPERTY".equals(property)) {
            return PlanUtils.getFullyQualifiedPropertyName(ObjectType.MICRO_SEG_ENDPOINT, src);
        }
        throw new IllegalArgumentException("Property not supported " + property);
    }

    public Object resolve(List<EntityKeyName> entities, String property) {
        if (entities.size() > 0) {
            EntityKeyName entity = entities.get(0);
            ModelKey modelKey = ModelKey.create(entity.getModelKey());
            // Only the first entity is checked. If it has a SECURITY_ALL key and SCOPE_KEY is
            // requested, the key is rebuilt from the scope's customer id, that object type and id
            // 1. Empty lists and all other cases fall back to resolve(property).
            if ((modelKey.getObjectType() == ObjectType.SECURITY_ALL.getNumber()) && "SCOPE_KEY".equals(property)) {
                return ModelKey.create(this.scopeId.getCustomerId(), modelKey.getObjectType(), 1L).getKey();
            }
        }

        return resolve(property);
    }
}
