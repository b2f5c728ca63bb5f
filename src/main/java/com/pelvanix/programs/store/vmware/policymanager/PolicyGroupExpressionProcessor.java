/*
 * Turns the membership expressions of an NSX policy group into a set of references to model
 * entities. processExpressions sends each expression, by its exact class, to a handler. Paths
 * become references to policy groups, segments or generic entities. IP addresses become endpoint
 * IP entities. MAC addresses, identity groups and condition criteria become generic entities, and
 * external ids are resolved against every vCenter mapped to the manager. Most handlers store
 * entities through the shared session as a side effect, so building the set already writes to the
 * store. All results are merged into one set bound to a single customer and manager.
 */
package com.pelvanix.programs.store.vmware.policymanager;

import com.google.common.collect.Sets;
import com.vmware.nsx_policy.model.Condition;
import com.vmware.nsx_policy.model.ConjunctionOperator;
import com.vmware.nsx_policy.model.ExternalIDExpression;
import com.vmware.nsx_policy.model.IPAddressExpression;
import com.vmware.nsx_policy.model.IdentityGroupExpression;
import com.vmware.nsx_policy.model.IdentityGroupInfo;
import com.vmware.nsx_policy.model.MACAddressExpression;
import com.vmware.nsx_policy.model.NestedExpression;
import com.vmware.nsx_policy.model.PathExpression;
import com.vmware.vapi.bindings.Structure;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.EndpointIPEntity;
import com.pelvanix.model.core.GenericEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.PropertyValue;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.policymanager.core.PolicyManagerGuidCreator;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.programs.common.EntityAssociationService;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.programs.store.vmware.vcpolicymanagermappings.PolicyManagerMappingFunctions;
import com.pelvanix.programs.utils.Layer3DomainHelper;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PolicyGroupExpressionProcessor {

    private final Logger logger = LoggerFactory.getLogger(getClass().getName());

    private final int customerId;

    private final String managerId;

    private final ISession session;

    private final SessionUtils sessionUtils;

    private final EntityAssociationService entityAssociationService;

    private final PolicyManagerMappingFunctions mappingFunctions;

    private final Layer3DomainHelper layer3DomainHelper;

    private final VmwareUtils vmwareUtils;

    /**
     * SessionUtils and VmwareUtils are built over the same session, so all lookups and stores made
     * by this instance go through one session.
     */
    public PolicyGroupExpressionProcessor(int customerId,
                                          String managerId,
                                          ISession session,
                                          EntityAssociationService entityAssociationService,
                                          PolicyManagerMappingFunctions mappingFunctions) {
        this.customerId = customerId;
        this.managerId = managerId;
        this.entityAssociationService = entityAssociationService;
        this.session = session;
        this.sessionUtils = new SessionUtils(session);
        this.mappingFunctions = mappingFunctions;
        this.layer3DomainHelper = Layer3DomainHelper.getInstance(session.getConfigStore());
        this.vmwareUtils = new VmwareUtils(this.session);
    }


    public Set<Reference> processExpressions(List<Structure> expressions) throws Exception {

        // A null or empty list yields a new empty set, never null.
        if (NullOrEmpty.isTrue(expressions)) {
            return Sets.newHashSet();
        } else {
            Set<Reference> memberReferences = Sets.newHashSet();
            for (Structure expression : expressions) {
                Set<Reference> expMemberRefs = processExpression(expression);
                // Handlers can return an empty set, for example for a top-level conjunction, and
                // those results are skipped.
                if (NullOrEmpty.isFalse(expMemberRefs)) {
                    memberReferences.addAll(expMemberRefs);
                }
            }
            return memberReferences;
        }
    }

    private Set<Reference> processExpression(Structure expression) throws Exception {

        // The type is compared by exact class, not instanceof, so a subclass of any listed type
        // falls through to the unsupported branch and contributes no members.
        Class expressionType = expression.getClass();

        if (expressionType == NestedExpression.class) {
            NestedExpression nestedExpression = (NestedExpression) expression;
            return processNestedExpression(nestedExpression.getExpressions());

        } else if (expressionType == PathExpression.class) {

            PathExpression pathExpression = (PathExpression) expression;
            return processPaths(pathExpression.getPaths());

        } else if (expressionType == IPAddressExpression.class) {

            IPAddressExpression ipAddressExpression = (IPAddressExpression) expression;
            return processIpAddresses(ipAddressExpression.getIpAddresses());
        } else if (expressionType == MACAddressExpression.class) {

            MACAddressExpression macAddressExpression = (MACAddressExpression) expression;
            return processMacAddresses(macAddressExpression.getMacAddresses());
        } else if (expressionType == ExternalIDExpression.class) {

            ExternalIDExpression externalIDExpression = (ExternalIDExpression) expression;
            return processExternalIds(externalIDExpression.getMemberType(), externalIDExpression.getExternalIds());

        } else if (expressionType == Condition.class) {
            Condition conditionExpression = (Condition) expression;
            return processConditionExpression(conditionExpression);

        } else if (expressionType == IdentityGroupExpression.class) {
            IdentityGroupExpression identityGroupExpression = (IdentityGroupExpression) expression;
            return processIdentityGroupExpression(identityGroupExpression.getIdentityGroups());
        } else if (expressionType == ConjunctionOperator.class ) {
            // top-level conjunctions carry no members and are ignored
        } else {
            logger.error("Unsupported Expression type {}", expressionType);
        }
        // Reached only for ConjunctionOperator and unsupported types, which add no members.
        return Sets.newHashSet();
    }

    private Set<Reference> processMacAddresses(List<String> macAddresses) throws Exception {
        Set<Reference> macRefs = Sets.newHashSet();

        // Each MAC becomes its own generic entity of type "MAC ADDRESS", named by the MAC and
        // carrying it as a property.
        for(String mac : macAddresses) {
            PropertyValue pv = new PropertyValue();
            pv.setName("MAC ADDRESS");
            pv.setValue(mac);

            macRefs.add(createGenericEntity("MAC ADDRESS", mac, Sets.newHashSet(pv)));
        }
        return macRefs;
    }

    private Set<Reference> processNestedExpression(List<Structure> expressions) throws Exception {
        // Conditions and conjunctions are gathered separately and interleaved by the builder. The
        // whole nested expression becomes a single MEMBERSHIP_CRITERIA entity named by the
        // criteria string.
        MembershipCriteriaBuilder membershipCriteriaBuilder = new MembershipCriteriaBuilder();

        for (Structure exp : expressions) {
            Class c = exp.getClass();

            if (c == Condition.class) {
                membershipCriteriaBuilder.addCondition((Condition) exp);
            } else if (c == ConjunctionOperator.class) {
                membershipCriteriaBuilder.addConjunction(((ConjunctionOperator) exp).getConjunctionOperator());
            } else {
                // Any other nested type, such as a path expression inside the nest, is logged and
                // left out of the criteria string.
                logger.error("Unknown expression type {}", c.getName());
            }
        }
        String membershipCriteria = membershipCriteriaBuilder.build();

        PropertyValue pv = new PropertyValue();
        pv.setName("CRITERIA");
        pv.setValue(membershipCriteria);

        return Sets.newHashSet(createGenericEntity("MEMBERSHIP_CRITERIA", membershipCriteria, Sets.newHashSet(pv)));

    }

    private Set<Reference> processConditionExpression(Condition conditionExpression) throws Exception {

        // A lone condition is rendered the same way as a nested one, so an equal condition gives
        // the same entity name whether or not it was nested.
        MembershipCriteriaBuilder membershipCriteriaBuilder = new MembershipCriteriaBuilder();
        membershipCriteriaBuilder.addCondition(conditionExpression);

        String membershipCriteria = membershipCriteriaBuilder.build();

        PropertyValue pv = new PropertyValue();
        pv.setName("CRITERIA");
        pv.setValue(membershipCriteria);

        return Sets.newHashSet(createGenericEntity("MEMBERSHIP_CRITERIA", membershipCriteria, Sets.newHashSet(pv)));
    }


    /**
     * Builds the generic entity for this manager and customer, stores its canonical form, and
     * returns a canonical reference that carries the entity name.
     */
    private Reference createGenericEntity(String typeName, String entityName, Set<PropertyValue> pvs) throws Exception {

        GenericEntity genericEntity = vmwareUtils.createGenericEntity(typeName, entityName, pvs, managerId, customerId);

        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), genericEntity, DebugContext.create(this.getClass().getName()));

        return Reference.createCanonicalRefWithName(genericEntity);
    }

    private Set<Reference> processExternalIds(String memberType, List<String> externalIds) throws Exception {

        // External ids are resolved once per vCenter mapped to this policy manager and merged;
        // with no mapped vCenter the result is empty.
        Set<VCManager> vcs = mappingFunctions.getVCManagersForPolicy(customerId, managerId);

        Set<Reference> externalIdRefs = Sets.newHashSet();

        for (VCManager vc : vcs) {
            externalIdRefs.addAll(vmwareUtils.processExternalIds(memberType, externalIds, customerId, vc, entityAssociationService, managerId, session));
        }
        return externalIdRefs;
    }


    private Set<Reference> processIpAddresses(List<String> ipAddresses) throws Exception {

        Set<Reference> ipRefs = Sets.newHashSet();

        for (String ip : ipAddresses) {

            IpAddress ipAddress;

            if (ip.contains("/")) {
                ipAddress = IpAddress.createFromCidr(ip);
            } else {
                ipAddress = IpAddress.create(ip, ip.contains(":") ? 128 : 32);
            }

            // The GUID depends on the address, its type and the customer's default layer-3 domain,
            // so the same IP resolves to the same entity every time.
            String ipGuid = GuidUtils.getIPEntityGuid(ipAddress.getIpAddress(), ipAddress
                    .getIpAddressType(), this.layer3DomainHelper.getDefaultDomain(customerId).getObjectId());

            EndpointIPEntity endpointIPEntity = (EndpointIPEntity) sessionUtils
                    .getOrCreateObject(customerId, ipGuid, ObjectType.ENDPOINT_IP_ENTITY, BaseCoreEntity.PropertyName._canonical.name());

            // Only a freshly created entity, one with no address yet, is filled in and stored; an
            // existing one is left unchanged.
            if (endpointIPEntity.getIpAddress() == null) {
                endpointIPEntity.setName(ip);
                endpointIPEntity.setIpAddress(ipAddress);

                session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), endpointIPEntity, DebugContext.create(this.getClass().getName()));
            }

            ipRefs.add(Reference.createCanonicalRefWithName(endpointIPEntity));
        }

        return ipRefs;

    }

    private Set<Reference> processPaths(List<String> paths) throws Exception {


        PolicyManagerGuidCreator guidCreator = new PolicyManagerGuidCreator();

        Set<Reference> references = Sets.newHashSet();

        for (String path : paths) {

            // The entity type comes from the second-to-last path segment; for
            // "/infra/domains/default/groups/web" that is "groups".
            ObjectType entityType = getEntityTypeFromPath(path);

            switch (entityType) {
                case POLICY_GROUPS:
                case POLICYMANAGER_SEGMENT:
                    // Groups and segments are referenced only by their model key, so no entity is
                    // stored for them here.
                    String entityGuid = guidCreator.createGuid(entityType, managerId, path);
                    ModelKey mk = sessionUtils.getOrCreateModelKey(customerId, entityGuid, entityType);
                    references.add(new Reference(mk));
                    break;

                default:
                    logger.warn("Entity Type {} not supported. Creating Generic Entity For it.", entityType);

                    PropertyValue pv = new PropertyValue();
                    pv.setName("PATH");
                    pv.setValue(path);

                    // An unsupported path gets a generic entity whose type name is the collection
                    // segment (for example "ports") and whose name is the full path.
                    references.add(createGenericEntity(getEntityNameFromPath(path), path,Sets.newHashSet(pv)));

                    break;
            }
        }
        return references;
    }


    private Set<Reference> processIdentityGroupExpression(List<IdentityGroupInfo> identityGroups) throws Exception {

        Set<Reference> memeberRefs = Sets.newHashSet();
        // Each identity group becomes one generic entity named by its distinguished name, typed by
        // the IdentityGroupInfo class name, with its DN, base DN and SID as properties.
        for (IdentityGroupInfo igInfo : identityGroups) {
            Set<PropertyValue> pvs = Sets.newHashSet();
            pvs.add(new PropertyValue("Distinguished Name", igInfo.getDistinguishedName()));
            pvs.add(new PropertyValue("Domain Base Distinguished Name", igInfo.getDomainBaseDistinguishedName()));
            pvs.add(new PropertyValue("Security Identifier", igInfo.getSid()));

            memeberRefs.add(createGenericEntity(IdentityGroupInfo.class.getTypeName(), igInfo.getDistinguishedName(), pvs));
        }

        return memeberRefs;
    }



    private ObjectType getEntityTypeFromPath(String path) {

        String entityName = getEntityNameFromPath(path);

        switch (entityName) {
            case "groups":
                return ObjectType.POLICY_GROUPS;
            case "segments":
                return ObjectType.POLICYMANAGER_SEGMENT;
            case "ports":
                // ports are treated as generic entities
            default:
                logger.warn("Entity {} is not supported. Returning Generic Entity.", entityName);
                return ObjectType.GENERIC_ENTITY;
        }
    }


    /**
     * String.split drops trailing empty strings, so "/a/groups/web/" still gives "groups".
     */
    private String getEntityNameFromPath(String path) {
        String[] splits = path.split("/");
        return splits[splits.length - 2];
    }


    /**
     * A new builder is created for each expression, so its lists never carry over between groups.
     */
    private class MembershipCriteriaBuilder {

        private ArrayList<String> conditions = new ArrayList<>();

        private ArrayList<String> conjunctions = new ArrayList<>();


        public void addCondition(Condition condition) {
            // Each condition is rendered as "memberType: key operator value", for example
            // "VirtualMachine: Tag EQUALS web".
            conditions.add(String.format("%s: %s %s %s", condition.getMemberType(),
                    condition.getKey(), condition.getOperator(), condition.getValue()));

        }

        public void addConjunction(String conjunctionOperator) {
            conjunctions.add(conjunctionOperator);
        }

        /**
         * Puts the next conjunction after each condition while any remain. Conditions [A, B] with
         * conjunctions [AND] give "A AND B", and no conditions give an empty string.
         */
        public String build() {
            StringBuilder sb = new StringBuilder();

            Iterator<String> conjunctionIt = conjunctions.iterator();

            for (String condition : conditions) {
                sb.append(condition);
                if (conjunctionIt.hasNext()) {
                    sb.append(" ");
                    sb.append(conjunctionIt.next());
                    sb.append(" ");
                }
            }

            return sb.toString();

        }

    }



}
