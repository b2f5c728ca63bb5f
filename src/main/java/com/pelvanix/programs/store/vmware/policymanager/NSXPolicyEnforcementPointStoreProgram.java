/*
 * Turns one NSX Policy enforcement point record, held as JSON in the vendor object, into a stored
 * enforcement point entity linked to its policy manager. transform keeps the base class's results
 * and parses the path and connection address from the JSON. It fetches or creates the enforcement
 * point by a GUID built from the manager host and path, then sets its address, name, path and
 * manager reference. Next it loads the manager: if absent, it returns without the enforcement
 * point; otherwise it returns both, with the new reference merged into the manager's set. Any
 * exception is logged and rethrown unchecked.
 */
package com.pelvanix.programs.store.vmware.policymanager;

import com.google.common.base.Throwables;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.policymanager.PolicyManagerEntity;
import com.pelvanix.model.vmware.policymanager.core.BasePolicyCoreEntity;
import com.pelvanix.model.vmware.policymanager.core.NSXPolicyManager;
import com.pelvanix.model.vmware.policymanager.core.PolicyManagerEnforcementPoint;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NSXPolicyEnforcementPointStoreProgram extends BaseNsxPolicyStoreConfigProgram {
    @Override
    protected List<IEntity> transform(BasePolicyCoreEntity newObj, int customerId,
            List<SelfDescribingMessageDO> sdms) {
        logger.info("In NSXPolicyEnforcementPointStoreProgram");
        // Base class entities come first in the returned list; the ones built here are appended
        // after them.
        List<IEntity> ret = super.transform(newObj, customerId, sdms);
        PolicyManagerEntity policyManagerEntity = newObj.getVendorObject();
        logger.debug("Starting transform for {} customerId {}", policyManagerEntity.getEntityId(), customerId);
        try {
            String enforcementPointJson = policyManagerEntity.getEntityData();
            JsonParser parser = new JsonParser();
            JsonObject enforcementPointJsonObj = parser.parse(enforcementPointJson).getAsJsonObject();
            JsonElement enforcementPointPathElement = enforcementPointJsonObj.get("path");
            // A missing path field leaves the path null, and that null is used for the GUID and
            // stored as is.
            String enforcementPointPath = enforcementPointPathElement == null ? null : enforcementPointPathElement.getAsString();

            // The extracted host, not the raw manager id, feeds both GUIDs and the loopback
            // substitution below.
            String managerId = CommonUtils.extractHostname(policyManagerEntity.getManagerId());
            String managerGuid = getGuidCreator().getNSXPolicyManagerGuid(managerId);

            String epGuid = GuidUtils.getNSXPolicyManagerEnforcementPointGuid(managerId, enforcementPointPath);
            PolicyManagerEnforcementPoint enforcementPoint = (PolicyManagerEnforcementPoint) sessionUtilsProxy
                    .getOrCreateObject(customerId, epGuid, ObjectType.POLICY_MANAGER_ENFORCEMENT_POINT,
                            BaseCoreEntity.PropertyName._canonical.name());
            JsonObject jsonObject = enforcementPointJsonObj.getAsJsonObject("connection_info");
            // Throws if connection_info or enforcement_point_address is absent; the catch below
            // logs it and rethrows.
            String enforcementPointIp = jsonObject.get("enforcement_point_address").getAsString();
            if (enforcementPointIp.contains("127.0.0.1")){
                enforcementPoint.setIpAddress(managerId);
            }else {
                enforcementPoint.setIpAddress(enforcementPointIp);
            }
            enforcementPoint.setName(enforcementPointIp);


            enforcementPoint.setEnforcementPointPath(enforcementPointPath);

            Reference policyManagerReference = sessionUtilsProxy.createRef(customerId, managerGuid, ObjectType.NSX_POLICY_MANAGER);
            enforcementPoint.setManager(policyManagerReference);
            logger.info("For customer {}, added manager reference {} to enforcement point {}", customerId, policyManagerReference.getModelKey(), enforcementPointPath);

            // Loaded so its enforcement point set can be extended; the reference above has already
            // been set even when this manager turns out missing.
            NSXPolicyManager manager = (NSXPolicyManager) sessionUtilsProxy.get(customerId, managerGuid, ObjectType.NSX_POLICY_MANAGER, BaseCoreEntity.PropertyName._canonical.name()).get();

            // Skip the enforcement point if its manager has not been stored yet
            if (manager == null){
                logger.warn("Skipping enforcement point entity creation since NSX Policy Manager not yet created for customer {}, manager {}, enforcementpoint {}", customerId, managerId, enforcementPointPath);
                // Only the base class entities are returned; the enforcement point fetched or
                // created above is left out.
                return ret;
            }

            ret.add(enforcementPoint);

            // Copied into a new HashSet so the reference is added without changing the manager's
            // current collection.
            Set<Reference> epRefs = new HashSet<Reference>(manager.getEnforcementPoints());
            epRefs.add(sessionUtilsProxy
                    .createRef(customerId, epGuid, ObjectType.POLICY_MANAGER_ENFORCEMENT_POINT));
            manager.setEnforcementPoints(epRefs);
            logger.info("Added enforcement point {} for manager {}", enforcementPointPath, managerId);
            // The manager is returned too, so the caller receives its updated enforcement point
            // set.
            ret.add(manager);
        } catch (Exception e) {
            logger.error("Error transforming policy manager enforcement point DTO. {}", e);
            // Throwables.propagate rethrows runtime exceptions as is and wraps checked ones in a
            // RuntimeException, so transform declares none.
            throw Throwables.propagate(e);
        }
        return ret;
    }
}
