/*
 * Checks one NSX manager, and the appliance record it references, for risky configuration and
 * returns each problem found as an event. call() loads the manager group and appliance entities
 * from the session and then runs each check that is not disabled. Every check appends to one
 * shared list and is wrapped so that a failure is logged and the remaining checks still run. The
 * firewall and VXLAN checks read the manager itself, while the component, backup, NTP and syslog
 * checks run only when the appliance entity could be loaded. Two private fill helpers stamp the
 * manager reference, event type, impact and related and anchor entities onto each event before it
 * is added.
 */
package com.pelvanix.events.nsx;

import akka.dispatch.Futures;

import com.amazonaws.util.Base64;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.events.AbstractEventFunction;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.InventoryData;
import com.pelvanix.model.core.ManagerRoleType;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.events.ImpactType;
import com.pelvanix.model.core.events.NSXFirewallDefaultAllowAllRulesEvent;
import com.pelvanix.model.core.events.NSXManagerBaseEvent;
import com.pelvanix.model.core.events.Severity;
import com.pelvanix.model.core.events.VxLanRangeExhaustEvent;
import com.pelvanix.model.core.events.nsx.NSXBackupAuditLogExcludedEvent;
import com.pelvanix.model.core.events.nsx.NSXBackupNotRecordedEvent;
import com.pelvanix.model.core.events.nsx.NSXBackupNotScheduledEvent;
import com.pelvanix.model.core.events.nsx.NSXBackupSystemEventsExcludedEvent;
import com.pelvanix.model.core.events.nsx.NSXComponentEvent;
import com.pelvanix.model.core.events.nsx.NSXIpV6EnabledEvent;
import com.pelvanix.model.core.events.nsx.NSXNtpServerEvent;
import com.pelvanix.model.core.events.nsx.NSXSysLogServerEvent;
import com.pelvanix.model.core.events.nsx.NSXUnsecureBackupEvent;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.FirewallConfigDataDO;
import com.pelvanix.model.denormalized.RuleDataDO;
import com.pelvanix.model.denormalized.RuleSetType;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsx.core.BackupSettingsData;
import com.pelvanix.model.vmware.nsx.core.NSXAppliances;
import com.pelvanix.model.vmware.nsx.core.NSXComponentData;
import com.pelvanix.model.vmware.nsx.core.NSXManager;
import com.pelvanix.model.vmware.nsx.core.NSXManagerGroupInfo;
import com.pelvanix.model.vmware.nsx.core.RecordedBackupData;
import com.pelvanix.model.vmware.nsx.core.SegmentRange;
import com.pelvanix.model.vmware.vcenter.core.FirewallAction;
import com.pelvanix.programs.common.InventoryLookupService;
import com.pelvanix.storage.session.ISession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;

/**
 * This function generates events for an NSX manager and its appliances.
 */
public class NSXManagerEventsFunction extends AbstractEventFunction<NSXManager> {

    /**
     * The manager every check reads; set once in the constructor and never null after it.
     */
    private NSXManager nsxManager;

    /**
     * Percentage of the counted VXLAN segment range in use above which an exhaustion event is
     * raised; the comparison is strict, so exactly 90 does not raise.
     */
    private static final int VXLAN_USED_THRESHOLD = 90;

    /**
     * Name of the distributed firewall rule inspected for allow-all settings; it is matched
     * case-insensitively against rules in NSX standard rule sets only.
     */
    private static final String NSX_DFW_DEFAULT_RULE_NAME = "Default Rule";

    /**
     * Component id compared case-insensitively in addNSXComponentEvent; a stopped or disabled
     * component with this id is reported only when this manager is PRIMARY.
     */
    private static final String NSXREPLICATOR_SERVICE_ID = "NSXREPLICATOR";

    public NSXManagerEventsFunction(NSXManager nsxManager,
                                    ISession session,
                                    String eventSource,
                                    InventoryLookupService lookupService, Schema schema,
                                    ExecutionContext ec, Set<ObjectType> disabledEventTypes) {
        // The remaining arguments go to the base class, which supplies the session, event source,
        // logger and disabled-type lookup used throughout.
        super(session,
                eventSource,
                lookupService,
                schema,
                ec,
                disabledEventTypes);

        // Rejects a null manager with a NullPointerException carrying this message, so later
        // methods can dereference the field without checking.
        Preconditions.checkNotNull(nsxManager, "NSX Manager");
        this.nsxManager = nsxManager;
    }

    @Override
    public NSXManager getAnchorEntity() {
        return nsxManager;
    }


    /**
     * Each session.get(...).get() below blocks until the lookup finishes, and the finished list is
     * handed back in an already completed future.
     */
    @Override
    public Future<Iterable<IEvent>> call() throws Exception {

        logger.info("Started processing NSXManager Events for manager " + nsxManager.getManagerId());
        List<IEvent> events = new ArrayList<>();
        Reference nsxManagerRef = Reference.createCanonicalRef(nsxManager);
        // The set starts with this manager and grows by the group's members; only the VXLAN check
        // uses the widened set, while the other checks tag events with this manager alone.
        Set<Reference> nsxManagersRef = Sets.newHashSet(nsxManagerRef);
        Reference nsxManagerGroupRef = nsxManager.getNsxManagerGroup();
        if (nsxManagerGroupRef != null) {
            NSXManagerGroupInfo nsxManagerGroup = (NSXManagerGroupInfo) session.get(nsxManagerGroupRef.getModelKey(),
                    BaseCoreEntity.PropertyName._canonical.name()).get();
            // A missing group entity leaves the set holding just this manager.
            if (nsxManagerGroup != null) {
                nsxManagersRef.addAll(nsxManagerGroup.getManagers());
            }
        }
        Reference nsxAppliancesRef = nsxManager.getAppliances();
        NSXAppliances nsxAppliances = null;
        // When there is no appliance reference, or the lookup returns nothing, nsxAppliances stays
        // null and all appliance checks below are skipped.
        if (nsxAppliancesRef != null) {
            nsxAppliances = (NSXAppliances) session.get(nsxAppliancesRef.getModelKey(),
                    BaseCoreEntity.PropertyName._canonical.name()).get();
        }

        // Each check is gated on its own event type and wrapped separately, so an exception from
        // one, including unchecked ones rethrown from lambdas, is logged and does not stop the
        // rest.
        if (!isEventDisabled(ObjectType.VxLanRangeExhaustEvent)) {
            try {
                addVxLanRangeExhaustEvent(events, nsxManagerRef, nsxManagersRef);
            } catch (Exception e) {
                logger.error(String.format("Error while processing VxLanRangeExhaustEvent for %s, continuing",
                        nsxManager.getModelKey().getKey()), e);
            }
        }

        if (!isEventDisabled(ObjectType.NSXFirewallDefaultAllowAllRulesEvent)) {
            try {
                addNSXFirewallDefaultAllowAllRulesEvent(events, nsxManagerRef);
            } catch (Exception e) {
                logger.error(String.format("Error while processing NSXFirewallDefaultAllowAllRulesEvent for %s, continuing",
                        nsxManager.getModelKey().getKey()), e);
            }
        }


        if (nsxAppliances != null) {

            logger.info("Started processing Appliance Events for manager " + nsxManager.getManagerId());

            if (!isEventDisabled(ObjectType.NSXComponentEvent)) {
                try {
                    addNSXComponentEvent(events, nsxManagerRef, nsxAppliances);
                } catch (Exception e) {
                    logger.error(String.format("Error while processing NSXComponentEvent for %s, continuing",
                            nsxManager.getModelKey().getKey()), e);
                }
            }

            // One type gates all backup checks; the individual backup event types raised inside
            // addNSXBackupEvent are not checked against the disabled set.
            if (!isEventDisabled(ObjectType.NSXBackupEvent)) {
                try {
                    addNSXBackupEvent(events, nsxManagerRef, nsxAppliances);
                } catch (Exception e) {
                    logger.error(String.format("Error while processing NSXBackupEvent for %s, continuing",
                            nsxManager.getModelKey().getKey()), e);
                }
            }

            if (!isEventDisabled(ObjectType.NSXNtpServerEvent)) {
                try {
                    addNSXNtpServerEvent(events, nsxManagerRef, nsxAppliances);
                } catch (Exception e) {
                    logger.error(String.format("Error while processing NSXNtpServerEvent for %s, continuing",
                            nsxManager.getModelKey().getKey()), e);
                }
            }

            if (!isEventDisabled(ObjectType.NSXSysLogServerEvent)) {
                try {
                    addNSXSysLogServerEvent(events, nsxManagerRef, nsxAppliances);
                } catch (Exception e) {
                    logger.error(String.format("Error while processing NSXSysLogServerEvent for %s, continuing",
                            nsxManager.getModelKey().getKey()), e);
                }
            }

        }

        return Futures.successful(events);
    }


    private void addNSXIpV6EnabledEvent(List<IEvent> events, Reference nsxManagerRef) {

        logger.info("Checking for NSXIpV6EnabledEvent for manager {}", nsxManager.getManagerId());
        if (nsxManager.getIpV6Address() != null) {
            logger.info("Raising NSXIpV6EnabledEvent for manager {}", nsxManager.getManagerId());
            NSXIpV6EnabledEvent nsxIpV6EnabledEvent = new NSXIpV6EnabledEvent();
            fillNSXEvent(nsxIpV6EnabledEvent, nsxManagerRef, "",
                    ObjectType.NSXIpV6EnabledEvent);
            nsxIpV6EnabledEvent.setIpV6Address(nsxManager.getIpV6Address());
            events.add(nsxIpV6EnabledEvent);
        }
    }

    /**
     * Raises one event with an empty message when the appliance record reports no syslog server.
     */
    private void addNSXSysLogServerEvent(List<IEvent> events, Reference nsxManagerRef, NSXAppliances nsxAppliances) {
        if (!nsxAppliances.isSyslogServerConfigured()) {
            NSXSysLogServerEvent nsxSysLogServerEvent = new NSXSysLogServerEvent();
            fillNSXEvent(nsxSysLogServerEvent, nsxManagerRef, "",
                    ObjectType.NSXSysLogServerEvent);
            events.add(nsxSysLogServerEvent);
        }
    }

    /**
     * Raises one event with an empty message when the appliance record reports no NTP server.
     */
    private void addNSXNtpServerEvent(List<IEvent> events, Reference nsxManagerRef, NSXAppliances nsxAppliances) throws Exception {
        if (!nsxAppliances.isNtpServerConfigured()) {
            NSXNtpServerEvent nsxNtpServerEvent = new NSXNtpServerEvent();
            fillNSXEvent(nsxNtpServerEvent, nsxManagerRef, "",
                    ObjectType.NSXNtpServerEvent);
            events.add(nsxNtpServerEvent);
        }
    }

    /**
     * If backups are disabled or no settings exist, only the not-scheduled event is raised and the
     * other checks are skipped; otherwise the protocol, exclusion and recorded-backup checks can
     * each add events.
     */
    private void addNSXBackupEvent(List<IEvent> events, Reference nsxManagerRef, NSXAppliances nsxAppliances) throws Exception {

        BackupSettingsData backupSettingsData = nsxAppliances.getBackupSettings();
        NSXManagerBaseEvent nsxManagerBaseEvent = null;
        String message = "";
        if (!nsxAppliances.isBackupEnabled() || backupSettingsData == null) {
            nsxManagerBaseEvent = new NSXBackupNotScheduledEvent();
            fillNSXEvent(nsxManagerBaseEvent, nsxManagerRef, message,
                    ObjectType.NSXBackupNotScheduledEvent);
            events.add(nsxManagerBaseEvent);
        } else {
            // Raises the unsecure event only when a transfer protocol is recorded and it is not
            // SFTP in any letter case; for example "ftp" raises and "sftp" does not, while missing
            // metadata or protocol raises nothing.
            if (backupSettingsData.getBackupMetaData() != null && backupSettingsData.getBackupMetaData()
                    .getTransferProtocol() != null && !backupSettingsData.getBackupMetaData().getTransferProtocol().equalsIgnoreCase("SFTP")) {
                nsxManagerBaseEvent = new NSXUnsecureBackupEvent();
                fillNSXEvent(nsxManagerBaseEvent, nsxManagerRef, message,
                        ObjectType.NSXUnsecureBackupEvent);
                events.add(nsxManagerBaseEvent);
            }

            if (backupSettingsData.getBackupExclusion() != null && backupSettingsData.getBackupExclusion().getExclusions() != null)  {
                List<String> exclusions = backupSettingsData.getBackupExclusion().getExclusions();
                // Each list entry is checked on its own, so a list holding "AUDIT_LOGS" twice
                // yields two audit-log events; values other than the two names are ignored.
                for (String exclusion : exclusions) {
                    if (exclusion.equalsIgnoreCase("AUDIT_LOGS")) {
                        nsxManagerBaseEvent = new NSXBackupAuditLogExcludedEvent();
                        fillNSXEvent(nsxManagerBaseEvent, nsxManagerRef, message,
                                ObjectType.NSXBackupAuditLogExcludedEvent);
                        events.add(nsxManagerBaseEvent);
                    }
                    if (exclusion.equalsIgnoreCase("SYSTEM_EVENTS")) {
                        nsxManagerBaseEvent = new NSXBackupSystemEventsExcludedEvent();
                        fillNSXEvent(nsxManagerBaseEvent, nsxManagerRef, message,
                                ObjectType.NSXBackupSystemEventsExcludedEvent);
                        events.add(nsxManagerBaseEvent);
                    }
                }
            }

            RecordedBackupData recordedBackupData = nsxAppliances.getRecordedBackup();
            // A backup counts as recorded only when creation time, file size and file name are all
            // non-empty; a record with a file name but an empty size still raises the not-recorded
            // event.
            if (recordedBackupData == null || Strings.isNullOrEmpty(recordedBackupData.getCreationTime()) || Strings.isNullOrEmpty(recordedBackupData.getFileSize()) || Strings.isNullOrEmpty(recordedBackupData.getFileName())) {
                nsxManagerBaseEvent = new NSXBackupNotRecordedEvent();
                fillNSXEvent(nsxManagerBaseEvent, nsxManagerRef, message,
                        ObjectType.NSXBackupNotRecordedEvent);
                events.add(nsxManagerBaseEvent);
            }
        }
    }

    /**
     * Adds one event per component that is disabled or whose status is not RUNNING in any letter
     * case, each event carrying that component's data.
     */
    private void addNSXComponentEvent(List<IEvent> events, Reference nsxManagerRef, NSXAppliances nsxAppliances) throws Exception {

        Set<NSXComponentData> nsxComponents = nsxAppliances.getNsxComponents();
        String message = "";
        NSXComponentEvent nsxComponentEvent = null;
        if (NullOrEmpty.isFalse(nsxComponents)) {
            for (NSXComponentData data : nsxComponents) {
                if (!data.isEnabled() || !data.getStatus().equalsIgnoreCase("RUNNING")) {
                    // The replicator component is left unreported on non-primary managers; every
                    // other failing component is reported regardless of role.
                    if (data.getId().equalsIgnoreCase(NSXREPLICATOR_SERVICE_ID) && !nsxManager.getRole().equals(ManagerRoleType.PRIMARY)) {
                        logger.info("NSX Manager {} not primary, not raising replicator service not running event", nsxManager.getManagerId());
                    } else {
                        nsxComponentEvent = new NSXComponentEvent();
                        fillNSXEvent(nsxComponentEvent, nsxManagerRef, message,
                                ObjectType.NSXComponentEvent);
                        nsxComponentEvent.setNsxComponentData(data);
                        events.add(nsxComponentEvent);
                    }
                }
            }
        }
    }

    /**
     * Shared filler for the appliance checks: the related entities, anchor entities and manager
     * set each hold only this manager, recommendations are emptied and impact is RISK, but no
     * severity is set here. The event itself is returned, though the callers here ignore it.
     */
    private NSXManagerBaseEvent fillNSXEvent(NSXManagerBaseEvent event, Reference nsxManagerRef, String message, com.pelvanix.model.protobufs.ObjectType eventType) {
        event.setManager(nsxManagerRef);
        event.setEntityType(eventType);
        event.setEventImpactType(ImpactType.RISK.getValue());
        event.setRecommendations(Collections.EMPTY_SET);
        Set<Reference> relatedEntities = new HashSet<>();
        relatedEntities.add(nsxManagerRef);
        Set<Reference> anchorEntities = new HashSet<>();
        anchorEntities.add(nsxManagerRef);
        Set<Reference> nsxManagers = new HashSet<>();
        nsxManagers.add(nsxManagerRef);
        event.setNsxManagers(nsxManagers);
        // The message passed in is the empty string in every call within this class; the event
        // kind is always PROBLEM.
        updateBaseEventFields(event, relatedEntities, anchorEntities, eventSource, message, ObjectType.PROBLEM);
        return event;
    }

    /**
     * Reads the firewall's stored rule sets and raises at most one event when a default rule in a
     * standard rule set allows any source, destination and service.
     */
    private void addNSXFirewallDefaultAllowAllRulesEvent(List<IEvent> events,
                                                         Reference nsxManagerRef) throws Exception {
        Reference firewall = nsxManager.getFirewall();
        if (firewall == null) {
            logger.info("Firewall is not yet set in NSX Manager {}", nsxManager.getModelKey());
            return;
        }
        // The firewall and each rule are kept as Base64 strings in the _denorm property, decoded
        // and parsed below; a null or empty value means there is nothing to inspect, and the
        // method returns without an event.
        String fwData = (String) session.retrieve(firewall.getModelKey(),
                BaseCoreEntity.PropertyName._denorm.name()).get();
        // One-element arrays let the lambdas below record a result, since locals captured by a
        // lambda must be effectively final.
        boolean[] raiseEvent = {false};
        Reference[] fwRule = {null};

        if (NullOrEmpty.isTrue(fwData)) {
            return;
        }
        FirewallConfigDataDO fw = FirewallConfigDataDO.parseFrom(Base64.decode(fwData));
        if (fw.getRuleSetsList() == null) {
            logger.debug("Null rule set in firewall config data {}", fw.getModelKey());
            return;
        }
        fw.getRuleSetsList().forEach(ruleSet -> {
            if (RuleSetType.NSX_STANDARD.equals(ruleSet.getType()) &&
                    ruleSet.getRulesList() != null) {
                ruleSet.getRulesList().forEach(rule -> {
                    if (NSX_DFW_DEFAULT_RULE_NAME.equalsIgnoreCase(rule.getName())) {
                        try {
                            String ruleData = (String) session.retrieve(ModelKey.create(rule.getModelKey()),
                                    BaseCoreEntity.PropertyName._denorm.name()).get();
                            if (NullOrEmpty.isTrue(ruleData)) {
                                // Inside the lambda this return only skips the current rule; the
                                // scan continues with the next one.
                                return;
                            }
                            RuleDataDO ruleDataDO = RuleDataDO.parseFrom(Base64.decode(ruleData));
                            // All four conditions must hold: the action must equal ALLOW's action
                            // string ignoring case, and the rule must match any source, any
                            // destination and any service.
                            if (FirewallAction.ALLOW.getAction().equalsIgnoreCase(ruleDataDO.getAction()) &&
                                    ruleDataDO.getAnySource() && ruleDataDO.getAnyDestination() &&
                                    ruleDataDO.getAnyService()) {
                                raiseEvent[0] = true;
                                // When several default rules match across rule sets, the last one
                                // visited is the one reported.
                                fwRule[0] = Reference.createFromReferenceDO(rule);
                            }
                        } catch (Exception e) {
                            logger.error(e.getMessage(), e);
                            // The lambda cannot throw checked exceptions, so the failure is
                            // rethrown unchecked; it ends the scan and reaches the catch in
                            // call(), and no event is raised.
                            throw Throwables.propagate(e);
                        }
                    }
                });
            }
        });
        if (raiseEvent[0] && fwRule[0] != null) {
            NSXFirewallDefaultAllowAllRulesEvent event = new NSXFirewallDefaultAllowAllRulesEvent();
            event.setFirewall(firewall);
            event.setRule(fwRule[0]);

            // Unlike fillNSXEvent, this sets MAJOR severity; the manager set holds only this
            // manager.
            fillEvent(event, nsxManagerRef, ObjectType.NSXFirewallDefaultAllowAllRulesEvent,
                    Sets.newHashSet(nsxManagerRef), Severity.MAJOR, ImpactType.RISK);

            event.setRecommendations(Sets.newHashSet(
                    "com.pelvanix.events.nsx.NSXManagerEventsFunction.ConfigureDefaultFirewallRuleTo"
            ));

            // Update common fields
            Set<Reference> relatedEntities = new HashSet<>();
            // Reads back the manager set stored by fillEvent, so fillEvent must run before this
            // step or the related entities would miss the manager.
            relatedEntities.addAll(event.getNsxManagers());
            relatedEntities.add(firewall);
            relatedEntities.add(fwRule[0]);

            Set<Reference> anchorEntities = new HashSet<>();
            // The firewall, not the manager, is the anchor of this event.
            anchorEntities.add(firewall);

            final String eventMsg =
                    "com.pelvanix.events.nsx.NSXManagerEventsFunction.DistributedFirewallIsConfiguredTo";
            updateBaseEventFields(event, relatedEntities, anchorEntities,
                    eventSource, eventMsg, ObjectType.PROBLEM);
            events.add(event);
        }
    }

    /**
     * Compares the number of VXLAN segments in use with the size of the configured segment ranges
     * and raises one event when more than 90 percent are in use.
     */
    private void addVxLanRangeExhaustEvent(List<IEvent> events,
                                           Reference nsxManagerRef,
                                           Set<Reference> nsxManagersRef) throws Exception {
        Set<Reference> inventorySet = nsxManager.getInventorySet();
        long vxlanUsedCount = 0;
        for (Reference invRef : CollectionUtils.emptyIfNull(inventorySet)) {
            // Only inventory references whose object type is the VXLAN management-domain inventory
            // are loaded, and that inventory's member key count is taken as the used count; with
            // several such references, each one read replaces the earlier count.
            if (ObjectType.VXLAN_MANAGEMENT_DOMAIN_INVENTORY.getNumber() == invRef.getModelKey().getObjectType()) {
                InventoryData inventoryData = (InventoryData) session.get(invRef.getModelKey(),
                        BaseCoreEntity.PropertyName._canonical.name()).get();
                if (inventoryData != null && inventoryData.getInventory() != null) {
                    vxlanUsedCount = inventoryData.getInventory().getMemberModelKeyCount();
                }
            }
        }

        Set<SegmentRange> segmentRanges = nsxManager.getSegmentRanges();
        Set<SegmentRange> localSR = new HashSet<>();
        Set<SegmentRange> universalSR = new HashSet<>();
        long range = 0;
        // Ranges are inclusive on both ends, so 5000 to 5999 adds 1000. Universal ranges count
        // only on a PRIMARY manager: with local 5000 to 5999 and universal 10000 to 10999, a
        // primary counts 2000 and any other role counts 1000.
        for (SegmentRange sr : segmentRanges) {
            if (sr.isUniversal()) {
                if (ManagerRoleType.PRIMARY.equals(nsxManager.getRole())) {
                    range += (sr.getEnd() - sr.getStart() + 1);
                    universalSR.add(sr);
                }
            } else {
                range += (sr.getEnd() - sr.getStart() + 1);
                localSR.add(sr);
            }

        }
        long usedPercent = 0;
        // With zero segments in use, or with more in use than the counted range holds, the
        // percentage stays 0 and no event is raised.
        if (vxlanUsedCount > 0 && range >= vxlanUsedCount) {
            // Long division truncates before rounding: 909 used of 1000 gives 90 and raises
            // nothing, while 910 gives 91 and raises.
            usedPercent = Math.round(vxlanUsedCount * 100 / range);
        }
        if (usedPercent > VXLAN_USED_THRESHOLD) {
            VxLanRangeExhaustEvent event = new VxLanRangeExhaustEvent();
            // The event lists only ranges that were counted, so universal ranges appear only for a
            // primary manager.
            event.setLocalSR(localSR);
            event.setUniversalSR(universalSR);
            event.setUsedCount(vxlanUsedCount);
            // Here the manager set includes the group members gathered in call(), and the same set
            // becomes the related entities below.
            fillEvent(event, nsxManagerRef, ObjectType.VxLanRangeExhaustEvent,
                    nsxManagersRef, Severity.MAJOR, ImpactType.RISK);

            event.setRecommendations(Sets.newHashSet(
                    "com.pelvanix.events.nsx.NSXManagerEventsFunction.AddAdditionalLogicalSegments"
            ));

            // Update common fields
            Set<Reference> relatedEntities = new HashSet<>();
            relatedEntities.addAll(event.getNsxManagers());

            Set<Reference> anchorEntities = new HashSet<>();
            // The event is anchored to this manager alone, even when group members are related.
            anchorEntities.add(nsxManagerRef);

            final String eventMsg =
                    "com.pelvanix.events.nsx.NSXManagerEventsFunction.MoreThan90PercentsOfVXLANSegmentsUsed";
            updateBaseEventFields(event, relatedEntities, anchorEntities, eventSource, eventMsg,
                    ObjectType.PROBLEM);
            events.add(event);
        }
    }

    /**
     * Sets only the manager, entity type, manager set, severity and impact type; callers set
     * recommendations and base fields afterwards.
     */
    private void fillEvent(NSXManagerBaseEvent event, Reference manager, ObjectType ot,
                           Set<Reference> nsxManagersRef, Severity severity,
                           ImpactType impactType) {
        // The manager set is stored exactly as passed, so the caller decides whether group members
        // are included.
        event.setManager(manager);
        event.setEntityType(ot);
        event.setNsxManagers(nsxManagersRef);
        event.setEventSeverity(severity.getName());
        event.setEventImpactType(impactType.getValue());
    }


}
