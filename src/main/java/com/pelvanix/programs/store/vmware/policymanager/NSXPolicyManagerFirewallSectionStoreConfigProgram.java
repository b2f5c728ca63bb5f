/*
 * Converts one policy manager firewall section entity into a stored section object. The Base64
 * protobuf communication map supplies a JSON string with the category, id, display name and audit
 * fields, and it also supplies a list of rule ids that become rule references. transform derives
 * the section GUID, loads or creates the section, fills it through resetFirewallSection and links
 * the manager. For on-prem SDDCs with the federation flag set, it also gets a global security
 * policy, cross-links it with the section and returns both. Errors are logged and rethrown
 * unchecked.
 */
package com.pelvanix.programs.store.vmware.policymanager;

import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvanix.collector.config.DPConstants;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.dp.policyManager.PolicyManagerCommunicationMap;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.ScopeType;
import com.pelvanix.model.core.utils.AuditLogUtils;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.firewall.policymanager.PolicyManagerFirewallSection;
import com.pelvanix.model.vmware.policymanager.PolicyManagerEntity;
import com.pelvanix.model.vmware.policymanager.core.BasePolicyCoreEntity;
import com.pelvanix.model.vmware.policymanager.core.NSXGlobalSecurityPolicy;
import com.pelvanix.model.vmware.policymanager.core.PolicyManagerGuidCreator;
import com.pelvanix.model.vmware.policymanager.firewall.Category;

import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class NSXPolicyManagerFirewallSectionStoreConfigProgram extends BaseNsxPolicyStoreConfigProgram {

    @Override
    protected List<IEntity> transform(BasePolicyCoreEntity newObj, int customerId,
            List<SelfDescribingMessageDO> sdms) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        List<IEntity> ret = super.transform(newObj, customerId, sdms);
        PolicyManagerEntity policyManagerEntity = newObj.getVendorObject();
        String firewallSectionId = policyManagerEntity.getEntityId();
        String managerId = CommonUtils.extractHostname(policyManagerEntity.getManagerId());

        PolicyManagerGuidCreator policyManagerGuidCreator = getGuidCreator();
        String managerGuid = policyManagerGuidCreator.getNSXPolicyManagerGuid(managerId);

        // Built from the manager hostname and the section id, so the same section from the same
        // manager maps to the same stored object on every run.
        String firewallSectionGuid = policyManagerGuidCreator
                .createGuid(ObjectType.POLICYMANAGER_FIREWALL_SECTION, managerId, firewallSectionId);
        try {
            logger.info("Starting transform for policy manager firewall section: {}, managerId: {}, customerId {}",
                    firewallSectionId, managerId, customerId);
            // A decoding or protobuf parse failure is caught below, logged and rethrown.
            PolicyManagerCommunicationMap policyManagerCommunicationMap = PolicyManagerCommunicationMap
                    .parseFrom(Base64.getDecoder().decode(policyManagerEntity.getEntityData()));

            PolicyManagerFirewallSection dataObj = (PolicyManagerFirewallSection) sessionUtilsProxy
                    .getOrCreateObject(
                            customerId, firewallSectionGuid, ObjectType.POLICYMANAGER_FIREWALL_SECTION,
                            BaseCoreEntity.PropertyName._canonical.name());
            // Overwrites the section's properties on each run; the manager reference is set
            // afterwards.
            resetFirewallSection(dataObj, policyManagerCommunicationMap, firewallSectionId, policyManagerEntity,
                    managerId,
                    customerId);
            dataObj.setManager(sessionUtilsProxy.createRef(customerId,
                    managerGuid, ObjectType.NSX_POLICY_MANAGER));

            // Federation flow
            if ((DPConstants.PolicyManagerDPConstants.SDDC_TYPE.ONPREM.name()
                    .equals(policyManagerEntity.getSddcType()))
                    && loadFederationFlag(customerId)) {
                // The JSON is parsed again here, because resetFirewallSection parses its own copy.
                JsonObject communicationMapJsonObj = new JsonParser()
                        .parse(policyManagerCommunicationMap.getCommunicationMap()).getAsJsonObject();
                NSXGlobalSecurityPolicy nsxGlobalSecurityPolicy = (NSXGlobalSecurityPolicy) createFederationObject(
                        customerId,
                        dataObj, policyManagerEntity, communicationMapJsonObj, ObjectType.NSX_GBL_SECURITY_POLICY,
                        logger);
                // When no global policy is returned, the section keeps its scope type and nothing
                // extra is added to the result.
                if (nsxGlobalSecurityPolicy != null) {
                    nsxGlobalSecurityPolicy.addSitePolicyFwSection(sessionUtilsProxy.createRef(customerId,
                            dataObj.getObjectGuid(),
                            ObjectType.POLICYMANAGER_FIREWALL_SECTION));
                    // Setting SectionId, Precedence and Category of site policy
                    nsxGlobalSecurityPolicy.setSectionId(dataObj.getSectionId());
                    nsxGlobalSecurityPolicy.setPrecedence(dataObj.getPrecedence());
                    nsxGlobalSecurityPolicy.setCategory(dataObj.getCategory());
                    // Marks the section as global-manager scoped only once the global policy has
                    // been linked to it.
                    dataObj.setScopeType(ScopeType.GLOBAL_MANAGER);
                    dataObj.setNsxGlobalSecurityPolicy(sessionUtils.createRef(customerId,
                            nsxGlobalSecurityPolicy.getObjectGuid(),
                            ObjectType.NSX_GBL_SECURITY_POLICY));
                    // The global policy is appended before the section in the returned list.
                    ret.add(nsxGlobalSecurityPolicy);
                }
            }
            ret.add(dataObj);
            stopwatch.stop();
            logger.info("{} milli sec time taken for processing policy manager: {} firewall section: {}",
                    stopwatch.elapsed(TimeUnit.MILLISECONDS), managerId, firewallSectionId);
        } catch (Exception e) {
            logger.error(
                    "Error while transforming Policy Manager Firewall Section {}, manager {}, customerId {},"
                    + " Error {}",
                    firewallSectionId, managerId, customerId, e);
            throw Throwables.propagate(e);
        }
        return ret;
    }

    /**
     * Reads the required JSON keys "category", "id" and "display_name"; if a key is missing,
     * Gson's get returns null and getAsString throws. Category.valueOf needs an exact enum name,
     * and both errors reach transform, which rethrows them.
     */
    private void resetFirewallSection(PolicyManagerFirewallSection dataObj,
            PolicyManagerCommunicationMap policyManagerCommunicationMap, String firewallSectionId,
            PolicyManagerEntity policyManagerEntity, String managerId, int customerId) {
        logger.info("Setting policy manager firewall section: {} properties.", firewallSectionId);

        JsonObject communicationMapJsonObj = new JsonParser()
                .parse(policyManagerCommunicationMap.getCommunicationMap()).getAsJsonObject();
        String category = communicationMapJsonObj.get("category").getAsString();
        String vendorId = communicationMapJsonObj.get("id").getAsString();
        String vendorName = communicationMapJsonObj.get("display_name").getAsString();
        dataObj.setSectionId(firewallSectionId);
        dataObj.setVendorId(vendorId);
        dataObj.setCategory(Category.valueOf(category));
        dataObj.setName(vendorName);
        // Holds both the vendor id and the display name; when the two are equal, the set has one
        // entry.
        Set<String> otherName = new HashSet<>();
        otherName.add(vendorId);
        otherName.add(vendorName);
        dataObj.setOtherNames(otherName);
        dataObj.setPrecedence(policyManagerCommunicationMap.getMapSequenceNumber());
        setAuditLogs(dataObj, communicationMapJsonObj);
        List<String> firewallTypes = getAssociatedEntityValue(
                policyManagerEntity.getAssociatedEntities(), "FIREWALL_TYPE");
        // Only the first FIREWALL_TYPE value is used; with none, the firewall type left by an
        // earlier run stays unchanged.
        if (NullOrEmpty.isFalse(firewallTypes)) {
            dataObj.setFirewallType(firewallTypes.get(0));
        }
        // Each rule id is turned into a GUID with the same scheme the config program uses, and the
        // resulting set replaces the section's rule references wholesale.
        Set<Reference> rules = policyManagerCommunicationMap
                .getRulesList().stream()
                .map(s -> getGuidCreator().createGuid(ObjectType.POLICYMANAGER_FIREWALL_RULE, managerId, s))
                .map(guid -> sessionUtils.createRef(customerId, guid, ObjectType.POLICYMANAGER_FIREWALL_RULE))
                .collect(Collectors.toSet());
        dataObj.setFirewallRules(rules);
    }

    /**
     * Each audit field prefers the plain key and falls back to the underscore-prefixed key. A null
     * user counts as missing, and so does a timestamp of -1; for example, a -1 from "create_time"
     * makes the value from "_create_time" be used instead.
     */
    private void setAuditLogs(IEntity dataObj, JsonObject jsonObject) {
        String createUser = CommonUtils.getAsString(jsonObject, "create_user") != null
                ? CommonUtils.getAsString(jsonObject, "create_user")
                : CommonUtils.getAsString(jsonObject, "_create_user");
        String lastModifiedUser = CommonUtils.getAsString(jsonObject, "last_modified_user") != null
                ? CommonUtils.getAsString(jsonObject, "last_modified_user")
                : CommonUtils.getAsString(jsonObject, "_last_modified_user");
        long createTimestamp = CommonUtils.getAsLong(jsonObject, "create_time") != -1
                ? CommonUtils.getAsLong(jsonObject, "create_time")
                : CommonUtils.getAsLong(jsonObject, "_create_time");
        long lastModifiedTimestamp = CommonUtils.getAsLong(jsonObject, "last_modified_time") != -1
                ? CommonUtils.getAsLong(jsonObject, "last_modified_time")
                : CommonUtils.getAsLong(jsonObject, "_last_modified_time");
        dataObj.setAuditLogEntities(AuditLogUtils.getAuditLogEntities(createUser, createTimestamp, lastModifiedUser,
                lastModifiedTimestamp));
    }
}
