/*
 * Maps policy-manager object GUIDs between an older and a newer path layout, and helps migrate
 * stored objects from one GUID to the other. The service class works against the config store: it
 * links a new GUID to the object id already held by an old GUID, or finds the old entity that must
 * be deleted once both GUIDs have their own ids. The nested enum holds one pair of conversion
 * functions per supported object type. Each function pulls a manager id and a path out of a GUID
 * with regexes, splits the path into segment ids and rebuilds a GUID through
 * PolicyManagerGuidCreator from a path format kept in a static map.
 */
package com.pelvanix.programs.store.vmware.policymanager.vmc;

import com.google.common.collect.Sets;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.policymanager.core.PolicyManagerGuidCreator;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each method works for one customer id and one pair of GUIDs, and takes every config store or
 * session result through get() before deciding anything.
 */
public class VMCApiMigrationService {
    private static final Logger logger = LoggerFactory.getLogger(VMCApiMigrationService.class.getName());
    /**
     * The config store and SessionUtils are both derived from this session in the constructor, so
     * all three refer to the same storage session.
     */
    private final ISession session;
    private final ConfigStore configStore;
    private final SessionUtils sessionUtils;

    public VMCApiMigrationService(ISession session) {
        this.session = session;
        this.configStore = session.getConfigStore();
        this.sessionUtils = new SessionUtils(session);
    }

    /**
     * Points newGuid at the object id that oldGuid already resolves to, so both GUIDs then reach
     * the same object. It does nothing when oldGuid has no id or newGuid already has one. With
     * doOp false it only logs, as a dry run. Any exception is caught and logged here and never
     * reaches the caller.
     */
    public void associateNewGuidToOldOid(int customerId, String oldGuid, String newGuid, boolean doOp) {
        try {
            // A missing id for the old GUID means there is no object to keep, so the method stops
            // before touching newGuid.
            Long oldOid = configStore.getObjectId(customerId, oldGuid).get();
            if (oldOid == null) {
                logger.info("ObjectId not found for oldGuid={}", oldGuid);
                return;
            }
            Long newOid = configStore.getObjectId(customerId, newGuid).get();
            // An existing id on newGuid is never overwritten; the outcome only differs in the log
            // line, which tells an association already in place from a clash with another object.
            if (newOid != null) {
                if (newOid.equals(oldOid)) {
                    logger.info("Both Guids Point to the same oid {},{},{}", oldGuid, newGuid, newOid);
                } else {
                    logger.info("NewGuid={} associated with different oid={}. Cannot re associate.", newGuid, newOid);
                }
                return;
            }

            logger.info("Associating oldGuid = {} with newGuid = {} for customerId = {}", oldGuid, newGuid, customerId);
            // The store is written only on this path, after both lookups have shown that oldGuid
            // has an id and newGuid has none.
            if (doOp) {
                configStore.associateGUIDWithId(customerId, newGuid, oldOid).get();
            }
            // Logged whether or not doOp is set, so a dry run prints the same completion line it
            // would print for a real write.
            logger.info("Guid Association complete for oldGuid = {} with newGuid = {} to oid = {} for customerId = {}", oldGuid, newGuid, oldOid, customerId);
        } catch (Exception e) {
            // Swallowing the exception lets a caller go on to the next GUID pair after one
            // association fails.
            CommonUtils.logException(logger, e, String.format("Exception occurred while associating oldGuid=%s with newGuid=%s for customerId=%s", oldGuid, newGuid, customerId));
        }
    }

    /**
     * Returns the key of the old entity when old and new GUIDs resolve to two different object ids
     * and the old entity can still be read, and null in every other case. A null therefore means
     * nothing is left to delete. Unlike the association method, exceptions from the store or
     * session reach the caller.
     */
    public ModelKey getOldEntityToDelete(int customerId, ObjectType ot, String oldGuid, String newGuid) throws Exception {
        Long oldOid = configStore.getObjectId(customerId, oldGuid).get();
        if (oldOid == null) {
            logger.info("ObjectId not found for oldGuid={}", oldGuid);
            return null;
        }

        Long newOid = configStore.getObjectId(customerId, newGuid).get();
        if (newOid == null) {
            logger.info("ObjectId not found for newGuid={}", newGuid);
            return null;
        }
        // One id shared by both GUIDs means the object was re-pointed rather than copied, so
        // deleting it would remove the live object.
        if (oldOid.equals(newOid)) {
            logger.info("Both Guids Point to the same oid oldGuid={}, newGuid={}, oid={}", oldGuid, newGuid, newOid);
            return null;
        }

        ModelKey oldEntityMk = new ModelKey(customerId, ot.getNumber(), oldOid);
        // The entity is requested by key with only the _canonical property name; a null result is
        // read as the old copy already being gone.
        IEntity iEntity = session.get(oldEntityMk, BaseCoreEntity.PropertyName._canonical.name()).get();
        if (iEntity == null) {
            logger.info("Cleanup already done for oldEntity={}, oldGuid={}", oldEntityMk, oldGuid);
            return null;
        }
        logger.info("Deletion of old Entity required for mk={}, oldGuid={}, newOid={}, newGuid={} ", oldEntityMk, oldGuid, newOid, newGuid);
        return oldEntityMk;
    }

    /**
     * Each constant ties an ObjectType to a new-to-old and an old-to-new GUID function. Every
     * function returns null when any id it needs cannot be found in the GUID.
     */
    public enum MigratedObjectType {
        MIGRATED_IPSEC_VPN_SERVICE(ObjectType.IPSEC_VPN_SERVICE,
                Functions.vpnNewToOld,
                Functions.vpnOldToNew),
        MIGRATED_IPSEC_VPN_RULE(ObjectType.IPSEC_VPN_POLICY_RULE,
                Functions.vpnRuleNewToOld,
                Functions.vpnRuleOldToNew),
        MIGRATED_POLICYMANAGER_FIREWALL_SECTION(ObjectType.POLICYMANAGER_FIREWALL_SECTION,
                Functions.firewallSectionNewToOld,
                Functions.firewallSectionOldToNew),
        MIGRATED_POLICYMANAGER_FIREWALL_RULE(ObjectType.POLICYMANAGER_FIREWALL_RULE,
                Functions.firewallRuleNewToOld,
                Functions.firewallRuleOldToNew),
        MIGRATED_POLICY_MANAGER_ENFORCEMENT_POINT(ObjectType.POLICY_MANAGER_ENFORCEMENT_POINT,
                Functions.enforcementPointNewToOld,
                Functions.enforcementPointOldToNew);

        /**
         * Holds the conversion lambdas. They read the format maps and guidCreator only when
         * applied, so those static fields, set after the enum constants are built, are ready by
         * the time a function runs.
         */
        private static class Functions {
            // VPN Service Transformations

            private static boolean nullCheck(String... strings) {
                // Returns true as soon as any argument is one that NullOrEmpty flags, so callers
                // can reject a GUID when any extracted piece is absent.
                for (String s : strings) {
                    if (NullOrEmpty.isTrue(s)) {
                        return true;
                    }
                }
                return false;
            }
            /**
             * The path is the part after the first "-/" in the GUID. The tier-0 and locale-service
             * ids are then cut from that path, and the old service path is rebuilt from them.
             */
            public static Function<String, String> vpnNewToOld = (String newGuid)-> {
                final String path = applyRegex(newGuid, VPN_PATH_REGEX);
                final String managerId = applyRegex(newGuid, L3VPN_CONTEXT_MANAGER_ID_REGEX);
                // TIER0_REGEX needs a slash after the id, so a path that ends right at the tier-0
                // id yields null here.
                final String tier0Id = applyRegex(path, TIER0_REGEX);
                final String localServiceId = applyRegex(path, LOCALE_SERVICE_REGEX);

                // Any one missing piece makes the whole conversion return null, and no partial
                // GUID is ever built.
                if (nullCheck(path, managerId, tier0Id, localServiceId)) {
                    return null;
                }

                // Example: tier-0 "t0" and locale service "ls" give the old path
                // /infra/tier-0s/t0/locale-services/ls/l3vpn-context.
                return guidCreator.createGuid(
                        ObjectType.IPSEC_VPN_SERVICE, managerId,
                        String.format(otToOldPathFormatMap.get(ObjectType.IPSEC_VPN_SERVICE.name()), tier0Id, localServiceId));
            };
            /**
             * Same extraction as the new-to-old service function, including the L3VpnContext
             * manager-id pattern; only the target format differs, ending in
             * ipsec-vpn-services/default.
             */
            public static Function<String, String> vpnOldToNew = (String oldGuid)-> {
                final String path = applyRegex(oldGuid, VPN_PATH_REGEX);
                final String managerId = applyRegex(oldGuid, L3VPN_CONTEXT_MANAGER_ID_REGEX);
                final String tier0Id = applyRegex(path, TIER0_REGEX);
                final String localServiceId = applyRegex(path, LOCALE_SERVICE_REGEX);

                if (nullCheck(path, managerId, tier0Id, localServiceId)) {
                    return null;
                }
                return guidCreator.createGuid(
                        ObjectType.IPSEC_VPN_SERVICE, managerId,
                        String.format(otToNewPathFormatMap.get(ObjectType.IPSEC_VPN_SERVICE.name()), tier0Id, localServiceId));
            };

            // VPN Rules Transformations
            public static Function<String, String> vpnRuleNewToOld = (String newGuid)-> {
                // The manager id is taken from an IPSecVpnRule tag, while the path regex is shared
                // with the service functions.
                final String path = applyRegex(newGuid, VPN_PATH_REGEX);
                final String managerId = applyRegex(newGuid, IPSEC_VPN_RULE_MANAGER_ID_REGEX);

                final String tier0Id = applyRegex(path, TIER0_REGEX);
                final String localServiceId = applyRegex(path, LOCALE_SERVICE_REGEX);
                // RULES_REGEX allows zero trailing slashes, so a rule id at the very end of the
                // path is still found.
                final String ruleId = applyRegex(path, RULES_REGEX);

                if (nullCheck(path, managerId, tier0Id, localServiceId, ruleId)) {
                    return null;
                }

                String oldPath = null;
                // A path under a session is a policy-based rule and maps to the old l3vpns layout;
                // any other rule sits directly under the VPN context.
                if (path.contains("/sessions")) {
                    final String newSessionId = applyRegex(path, SESSIONS_REGEX);
                    // Example: segment "L3VPN_s1" under /sessions/ gives session id "s1",
                    // producing /infra/tier-0s/t0/locale-services/ls/l3vpns/s1/rules/r1 for rule
                    // "r1".
                    final String sessionId = applyRegex(newSessionId, L3VPN_SESSION_REGEX);
                    if (nullCheck(newSessionId, sessionId)) {
                        return null;
                    }
                    oldPath = String.format(otToOldPathFormatMap.get(MigratedObjectType.getChildOtKey(ObjectType.POLICYMANAGER_POLICY_BASED_IPSEC_VPN_SESSION, ObjectType.IPSEC_VPN_POLICY_RULE)),
                            tier0Id, localServiceId, sessionId, ruleId);
                } else {
                    // The service-level rule keeps three ids, giving
                    // /infra/tier-0s/t0/locale-services/ls/l3vpn-context/rules/r1.
                    oldPath = String.format(otToOldPathFormatMap.get(MigratedObjectType.getChildOtKey(ObjectType.IPSEC_VPN_SERVICE, ObjectType.IPSEC_VPN_POLICY_RULE)),
                            tier0Id, localServiceId, ruleId);
                }
                return guidCreator.createGuid(ObjectType.IPSEC_VPN_POLICY_RULE, managerId, oldPath);
            };
            /**
             * Reverse of the rule function above: the manager id comes from an L3VpnRule tag, and
             * the rule path is rebuilt in the new ipsec-vpn-services layout.
             */
            public static Function<String, String> vpnRuleOldToNew = (String oldGuid)-> {
                final String path = applyRegex(oldGuid, VPN_PATH_REGEX);
                final String managerId = applyRegex(oldGuid, L3VPNRULE_MANAGER_ID_REGEX);
                final String tier0Id = applyRegex(path, TIER0_REGEX);
                final String localServiceId = applyRegex(path, LOCALE_SERVICE_REGEX);
                final String rulesId = applyRegex(path, RULES_REGEX);

                if (nullCheck(path, managerId, tier0Id, localServiceId, rulesId)) {
                    return null;
                }

                String oldPath = null;
                // An old path under /l3vpns maps to a session rule; the session id gains the
                // L3VPN_ prefix through the format string.
                if (path.contains("/l3vpns")) {
                    final String l3vpnsId = applyRegex(path, L3VPNS_REGEX);
                    if (nullCheck(l3vpnsId)) {
                        return null;
                    }
                    // Example: l3vpns id "s1" and rule "r1" give
                    // /infra/tier-0s/t0/locale-services/ls/ipsec-vpn-services/default/sessions/L3VPN_s1/rules/r1.
                    oldPath = String.format(otToNewPathFormatMap.get(MigratedObjectType.getChildOtKey(ObjectType.POLICYMANAGER_POLICY_BASED_IPSEC_VPN_SESSION, ObjectType.IPSEC_VPN_POLICY_RULE)),
                            tier0Id, localServiceId, l3vpnsId, rulesId);
                } else {
                    oldPath = String.format(otToNewPathFormatMap.get(MigratedObjectType.getChildOtKey(ObjectType.IPSEC_VPN_SERVICE, ObjectType.IPSEC_VPN_POLICY_RULE)),
                            tier0Id, localServiceId, rulesId);
                }
                return guidCreator.createGuid(ObjectType.IPSEC_VPN_POLICY_RULE, managerId, oldPath);
            };

            // Firewall Section Transformations
            public static Function<String, String> firewallSectionNewToOld = (String newGuid)-> {
                // The firewall GUID carries the manager id after "[CM]-[" and the path after the
                // next "-[" that starts with a slash.
                final String managerId = applyRegex(newGuid, CM_MANAGER_ID_REGEX);
                final String path = applyRegex(newGuid, FIREWALL_PATH_REGEX);

                final String domainId = applyRegex(path, DOMAINS_REGEX);
                // A new section path names a security policy; its id becomes the communication-map
                // id in the old path.
                final String securityPolicyId = applyRegex(path, SECURITY_POLICY_REGEX);
                if (nullCheck(managerId, path, domainId, securityPolicyId)) {
                    return null;
                }

                // Example: domain "d" and policy "p" give /infra/domains/d/communication-maps/p.
                return guidCreator.createGuid(ObjectType.POLICYMANAGER_FIREWALL_SECTION, managerId,
                        String.format(otToOldPathFormatMap.get(ObjectType.POLICYMANAGER_FIREWALL_SECTION.name()), domainId, securityPolicyId));
            };
            /**
             * Inverse of the section mapping: the communication-map id becomes the security-policy
             * id, giving /infra/domains/d/security-policies/p.
             */
            public static Function<String, String> firewallSectionOldToNew = (String oldGuid)-> {
                final String managerId = applyRegex(oldGuid, CM_MANAGER_ID_REGEX);
                final String path = applyRegex(oldGuid, FIREWALL_PATH_REGEX);

                final String domainId = applyRegex(path, DOMAINS_REGEX);
                // COMMUNICATION_MAPS_REGEX finds the map id even when it is the last segment of
                // the path.
                final String commMapId = applyRegex(path, COMMUNICATION_MAPS_REGEX);
                if (nullCheck(managerId, path, domainId, commMapId)) {
                    return null;
                }

                return guidCreator.createGuid(ObjectType.POLICYMANAGER_FIREWALL_SECTION, managerId,
                        String.format(otToNewPathFormatMap.get(ObjectType.POLICYMANAGER_FIREWALL_SECTION.name()), domainId, commMapId));
            };

            // Firewall Rule Transformations
            public static Function<String, String> firewallRuleNewToOld = (String newGuid)-> {
                // Rule GUIDs carry the manager id after "[CE]-[" rather than the "[CM]-[" used for
                // sections.
                final String managerId = applyRegex(newGuid, CE_MANAGER_ID_REGEX);
                final String path = applyRegex(newGuid, FIREWALL_PATH_REGEX);

                final String domainId = applyRegex(path, DOMAINS_REGEX);
                final String securityPolicyId = applyRegex(path, SECURITY_POLICY_REGEX);
                final String ruleId = applyRegex(path, RULES_REGEX);
                if (nullCheck(managerId, path, domainId, securityPolicyId, ruleId)) {
                    return null;
                }

                // Example: domain "d", policy "p" and rule "r" give
                // /infra/domains/d/communication-maps/p/communication-entries/r.
                return guidCreator.createGuid(ObjectType.POLICYMANAGER_FIREWALL_RULE, managerId,
                        String.format(otToOldPathFormatMap.get(ObjectType.POLICYMANAGER_FIREWALL_RULE.name()), domainId, securityPolicyId, ruleId));
            };
            /**
             * Maps communication-map and communication-entry ids onto security-policy and rule
             * ids, e.g. /infra/domains/d/security-policies/p/rules/r.
             */
            public static Function<String, String> firewallRuleOldToNew = (String oldGuid)-> {
                final String managerId = applyRegex(oldGuid, CE_MANAGER_ID_REGEX);
                final String path = applyRegex(oldGuid, FIREWALL_PATH_REGEX);

                final String domainId = applyRegex(path, DOMAINS_REGEX);
                final String commMapId = applyRegex(path, COMMUNICATION_MAPS_REGEX);
                // All three ids must be present; a GUID naming only a communication map is
                // rejected by the check below.
                final String commEntryId = applyRegex(path, COMMUNICATION_ENTRIES_REGEX);
                if (nullCheck(managerId, path, domainId, commMapId, commEntryId)) {
                    return null;
                }

                return guidCreator.createGuid(ObjectType.POLICYMANAGER_FIREWALL_RULE, managerId,
                        String.format(otToNewPathFormatMap.get(ObjectType.POLICYMANAGER_FIREWALL_RULE.name()), domainId, commMapId, commEntryId));
            };

            // Enforcement Point Transformations
            public static Function<String, String> enforcementPointNewToOld = (String newGuid)-> {
                // The enforcement-point manager id comes from its own tag, and the path is found
                // with the same "-/" pattern the VPN functions use.
                final String managerId = applyRegex(newGuid, ENFORCEMENT_POINT_MANAGER_ID_REGEX);
                // The path must hold both a site id and an enforcement-point id for the conversion
                // to go ahead.
                final String path = applyRegex(newGuid, VPN_PATH_REGEX);

                final String siteId = applyRegex(path, SITES_REGEX);
                final String enfId = applyRegex(path, ENFORCEMENT_POINT_REGEX);
                if (nullCheck(managerId, path, siteId, enfId)) {
                    return null;
                }

                // Example: site "s" and enforcement point "e" give
                // /infra/deployment-zones/s/enforcement-points/e.
                return guidCreator.createGuid(ObjectType.POLICY_MANAGER_ENFORCEMENT_POINT, managerId,
                        String.format(otToOldPathFormatMap.get(ObjectType.POLICY_MANAGER_ENFORCEMENT_POINT.name()), siteId, enfId));
            };
            /**
             * The deployment-zone id becomes the site id in the new path, e.g.
             * /infra/sites/s/enforcement-points/e.
             */
            public static Function<String, String> enforcementPointOldToNew = (String oldGuid)-> {
                final String managerId = applyRegex(oldGuid, ENFORCEMENT_POINT_MANAGER_ID_REGEX);
                final String path = applyRegex(oldGuid, VPN_PATH_REGEX);

                final String depZoneId = applyRegex(path, DEPLOYMENT_ZONES_REGEX);
                final String enfId = applyRegex(path, ENFORCEMENT_POINT_REGEX);
                if (nullCheck(managerId, path, depZoneId, enfId)) {
                    return null;
                }

                // Only the path format differs from the inverse function; the manager id is passed
                // through unchanged.
                return guidCreator.createGuid(ObjectType.POLICY_MANAGER_ENFORCEMENT_POINT, managerId,
                        String.format(otToNewPathFormatMap.get(ObjectType.POLICY_MANAGER_ENFORCEMENT_POINT.name()), depZoneId, enfId));
            };
        }

        /**
         * One creator shared by all conversion functions; it turns the object type, manager id and
         * rebuilt path into the resulting GUID.
         */
        public static PolicyManagerGuidCreator guidCreator = new PolicyManagerGuidCreator();

        // Regex Identifiers
        private static final String TIER0_REGEX = "/tier-0s/([^/]*)/";
        /**
         * The tier-0, locale-service and domain patterns demand a slash after the id, so they only
         * match segments that have more path after them.
         */
        private static final String LOCALE_SERVICE_REGEX = "/locale-services/([^/]*)/";
        private static final String RULES_REGEX = "/rules/([^/]*)/*";
        private static final String DOMAINS_REGEX = "/domains/([^/]*)/";
        private static final String SECURITY_POLICY_REGEX = "/security-policies/([^/]*)/*";
        private static final String SESSIONS_REGEX = "/sessions/([^/]*)/*";
        /**
         * Strips the L3VPN_ prefix from a session segment, so "L3VPN_s1" yields "s1".
         */
        private static final String L3VPN_SESSION_REGEX = "L3VPN_([^/]*)";

        // VPN Paths
        private static final String VPN_PATH_REGEX = "-(\\/[\\w-./]+)";
        /**
         * Each manager-id pattern captures the text between a bracketed tag plus "-" and a later
         * "-/"; the path pattern captures from the first "-/" onward.
         */
        private static final String L3VPN_CONTEXT_MANAGER_ID_REGEX = "\\[L3VpnContext\\]-([\\w-./]+)-/";
        private static final String IPSEC_VPN_RULE_MANAGER_ID_REGEX = "\\[IPSecVpnRule\\]-([\\w-./]+)-/";

        // Firewall Paths
        private static final String CE_MANAGER_ID_REGEX = "\\[CE\\]-\\[([\\w-./]+)";
        /**
         * Section and rule GUIDs share the path pattern but use different bracketed tags for the
         * manager id.
         */
        private static final String CM_MANAGER_ID_REGEX = "\\[CM\\]-\\[([\\w-./]+)";
        /**
         * The captured firewall path must start with a slash right after "-[".
         */
        private static final String FIREWALL_PATH_REGEX = "-\\[(/[\\w-./]+)";

        private static final String COMMUNICATION_ENTRIES_REGEX = "/communication-entries/([^/]*)/*";
        private static final String COMMUNICATION_MAPS_REGEX = "/communication-maps/([^/]*)/*";
        private static final String L3VPNS_REGEX = "/l3vpns/([^/]*)/*";
        private static final String L3VPNRULE_MANAGER_ID_REGEX = "\\[L3VpnRule\\]-([\\w-./]+)-/";

        // Enforcement Point Paths
        public static final String ENFORCEMENT_POINT_REGEX = "/enforcement-points/([^/]*)/*";
        public static final String DEPLOYMENT_ZONES_REGEX = "/deployment-zones/([^/]*)/*";
        public static final String SITES_REGEX = "/sites/([^/]*)/*";
        /**
         * These enforcement-point patterns are public, unlike the VPN and firewall ones.
         */
        public static final String ENFORCEMENT_POINT_MANAGER_ID_REGEX = "\\[NSXPolicyManagerEnforcementPoint\\]-([\\w-./]+)-/";

        /**
         * Per-constant state set once by the constructor.
         */
        private ObjectType ot;
        private Function<String, String> newToOldGuidTransformationFunction;
        private Function<String, String> oldToNewGuidTransformationFunction;
        /**
         * Keyed by ObjectType name, or by "PARENT-CHILD" from getChildOtKey where one type has
         * more than one path shape.
         */
        private static Map<String, String> otToOldPathFormatMap = new HashMap<>();
        private static Map<String, String> otToNewPathFormatMap = new HashMap<>();
        /**
         * Path fragments that mark a GUID as using the old layout, checked with a plain substring
         * match.
         */
        private static Map<ObjectType, Set<String>> otToOldGuidIdentifier = new HashMap<>();
        /**
         * Reverse lookup from ObjectType to constant, filled from values() at the end of the
         * static block.
         */
        private static Map<ObjectType, MigratedObjectType> otToMot = new HashMap<>();

        static {
            // Old layout formats; each %s receives ids in the order the conversion functions pass
            // them.
            otToOldPathFormatMap.put(ObjectType.IPSEC_VPN_SERVICE.name(), "/infra/tier-0s/%s/locale-services/%s/l3vpn-context");
            otToOldPathFormatMap.put(getChildOtKey(ObjectType.IPSEC_VPN_SERVICE, ObjectType.IPSEC_VPN_POLICY_RULE), "/infra/tier-0s/%s/locale-services/%s/l3vpn-context/rules/%s");
            otToOldPathFormatMap.put(getChildOtKey(ObjectType.POLICYMANAGER_POLICY_BASED_IPSEC_VPN_SESSION, ObjectType.IPSEC_VPN_POLICY_RULE), "/infra/tier-0s/%s/locale-services/%s/l3vpns/%s/rules/%s");
            otToOldPathFormatMap.put(ObjectType.POLICYMANAGER_FIREWALL_SECTION.name(), "/infra/domains/%s/communication-maps/%s");
            otToOldPathFormatMap.put(ObjectType.POLICYMANAGER_FIREWALL_RULE.name(), "/infra/domains/%s/communication-maps/%s/communication-entries/%s");

            otToOldPathFormatMap.put(ObjectType.POLICY_MANAGER_ENFORCEMENT_POINT.name(), "/infra/deployment-zones/%s/enforcement-points/%s");

            // New layout formats; the VPN ones always place services under
            // ipsec-vpn-services/default.
            otToNewPathFormatMap.put(ObjectType.IPSEC_VPN_SERVICE.name(), "/infra/tier-0s/%s/locale-services/%s/ipsec-vpn-services/default");
            otToNewPathFormatMap.put(getChildOtKey(ObjectType.IPSEC_VPN_SERVICE, ObjectType.IPSEC_VPN_POLICY_RULE), "/infra/tier-0s/%s/locale-services/%s/ipsec-vpn-services/default/rules/%s");
            otToNewPathFormatMap.put(getChildOtKey(ObjectType.POLICYMANAGER_POLICY_BASED_IPSEC_VPN_SESSION, ObjectType.IPSEC_VPN_POLICY_RULE), "/infra/tier-0s/%s/locale-services/%s/ipsec-vpn-services/default/sessions/L3VPN_%s/rules/%s");
            otToNewPathFormatMap.put(ObjectType.POLICYMANAGER_FIREWALL_SECTION.name(), "/infra/domains/%s/security-policies/%s");
            otToNewPathFormatMap.put(ObjectType.POLICYMANAGER_FIREWALL_RULE.name(), "/infra/domains/%s/security-policies/%s/rules/%s");

            otToNewPathFormatMap.put(ObjectType.POLICY_MANAGER_ENFORCEMENT_POINT.name(), "/infra/sites/%s/enforcement-points/%s");

            // Rules carry two markers because both service-level and session-level rules count as
            // old.
            otToOldGuidIdentifier.put(ObjectType.IPSEC_VPN_SERVICE, Sets.newHashSet("/l3vpn-context"));
            otToOldGuidIdentifier.put(ObjectType.IPSEC_VPN_POLICY_RULE, Sets.newHashSet("/l3vpn-context", "/l3vpns"));
            otToOldGuidIdentifier.put(ObjectType.POLICYMANAGER_POLICY_BASED_IPSEC_VPN_SESSION, Sets.newHashSet("/l3vpns"));
            otToOldGuidIdentifier.put(ObjectType.POLICYMANAGER_FIREWALL_SECTION, Sets.newHashSet("/communication-maps"));
            otToOldGuidIdentifier.put(ObjectType.POLICYMANAGER_FIREWALL_RULE, Sets.newHashSet("/communication-maps"));

            otToOldGuidIdentifier.put(ObjectType.POLICY_MANAGER_ENFORCEMENT_POINT, Sets.newHashSet("/deployment-zones"));

            // Runs after all constants exist; a type with no constant, such as the policy-based
            // VPN session, has no entry here.
            for(MigratedObjectType mot: values()) {
                otToMot.put(mot.getObjectType(), mot);
            }
        }

        /**
         * Stores the object type and both conversion functions; the functions are not applied
         * until getOldGuid or getNewGuid is called.
         */
        MigratedObjectType(ObjectType ot, Function<String, String> newToOldGuidTransformationFunction,
                           Function<String, String> oldToNewGuidTransformationFunction) {
            this.ot = ot;
            this.newToOldGuidTransformationFunction = newToOldGuidTransformationFunction;
            this.oldToNewGuidTransformationFunction = oldToNewGuidTransformationFunction;
        }

        /**
         * Returns null for an ObjectType with no constant.
         */
        public static MigratedObjectType getMigrateOT(ObjectType objectType) {
            return otToMot.get(objectType);
        }

        /**
         * Returns the key set of the static lookup map, one object type per constant.
         */
        public static Set<ObjectType> getAllOTs() {
            return otToMot.keySet();
        }

        /**
         * Returns null when the new GUID lacks any id its conversion needs.
         */
        public String getOldGuid(String newGuid) {
            return newToOldGuidTransformationFunction.apply(newGuid);
        }

        /**
         * Returns null when the old GUID lacks any id its conversion needs.
         */
        public String getNewGuid(String oldGuid) {
            return oldToNewGuidTransformationFunction.apply(oldGuid);
        }

        public ObjectType getObjectType() {
            return ot;
        }

        /**
         * Apart from the exclusions below, any object type that has a constant counts as needing
         * migration; the GUID itself is not parsed.
         */
        public static boolean isNewToOldMigrationRequired(ObjectType ot, String newGuid) {
            // guids with communication-entries, communication-maps or gateway-policies are never migrated back
            if(newGuid.contains("/communication-entries") || newGuid.contains("/communication-maps") || newGuid.contains("/gateway-policies")) {
                return false;
            }
            // Each of the five mapped types answers true here, while the policy-based VPN session
            // type answers false.
            return otToMot.containsKey(ot);
        }

        /**
         * True when the old GUID contains any marker listed for its type, e.g. "/l3vpns" for a VPN
         * rule.
         */
        public static boolean isOldToNewMigrationRequired(ObjectType ot, String oldGuid) {
            for(String s : otToOldGuidIdentifier.get(ot)) {
                if (oldGuid.contains(s)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Example: IPSEC_VPN_SERVICE and IPSEC_VPN_POLICY_RULE give
         * "IPSEC_VPN_SERVICE-IPSEC_VPN_POLICY_RULE".
         */
        private static String getChildOtKey(ObjectType parent, ObjectType child) {
            return String.format("%s-%s", parent.name(), child.name());
        }

        /**
         * Returns the first capture group of the first match, or null when the input is null or
         * nothing matches. A null input passes straight through, so a failed path extraction makes
         * every later segment lookup null as well.
         */
        public static String applyRegex(String path, String regEx) {
            if (path == null) {
                return null;
            }
            // The pattern is compiled again on each call.
            Pattern pattern = Pattern.compile(regEx);
            Matcher matcher = pattern.matcher(path);
            // find() searches anywhere in the string, so only the first occurrence is used when a
            // segment name repeats.
            if (matcher.find()) {
                return matcher.group(1);
            }
            return null;
        }
    }
}
