/*
 * Detects firewall rules masked by other rules and turns each masking pair into a problem event
 * for one customer. generateEvents reads masking settings from customer policy, gathers the model
 * keys of the supported firewalls, and passes them to the batch computeFirewallMaskingEvents. That
 * method runs the per-firewall overload under a time limit on a one-thread executor and collects
 * every RuleMaskResult. One versioned session, opened at the start, serves all loads and supplies
 * the timestamp used to open and close protection events. Results become FirewallRuleMaskEvent
 * objects only after all firewalls are processed.
 */
package com.pelvanix.events;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SimpleTimeLimiter;
import com.pelvanix.common.Clock;
import com.pelvanix.common.PelvanixExecutors;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.events.firewall.mask.FirewallMaskingProcessor;
import com.pelvanix.events.firewall.mask.MaskingConfig;
import com.pelvanix.events.firewall.mask.MaskingUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.FirewallRuleMaskEvent;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.events.ProtectionLimitType;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.firewall.policymanager.PolicyManagerFirewallConfigData;
import com.pelvanix.model.vmware.policymanager.core.helper.PolicyManagerSddcType;
import com.pelvanix.model.vmware.vcenter.core.FirewallConfigData;
import com.pelvanix.programs.ProblemDetectionBaseProgram;
import com.pelvanix.programs.events.ProtectionEventService;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

public final class FirewallRuleMaskEventGenerationProgram extends ProblemDetectionBaseProgram {
   /**
    * Firewall object types scanned for masking. Hash-set order decides which type is loaded first,
    * so the per-type log lines come in no fixed order.
    */
   public static final Set<ObjectType> supportedFirewalls = Sets.newHashSet(ObjectType.DISTRIBUTED_FIREWALL, ObjectType.NSXT_FIREWALL, ObjectType.POLICYMANAGER_FIREWALL);

   @Override
   protected Iterable<IEvent> generateEvents(int customerId) {
      // When the event type is disabled, an empty list is returned before any session or policy
      // lookup.
      if (this.isEventDisabled(ObjectType.FirewallRuleMaskEvent)) {
         logger.warn("Skipping firewall mask event program, since event is disabled");
         return new ArrayList();
      } else {
         logger.info("Starting FirewallRuleMaskEventGenerationProgram for customerId {}", customerId);
         long total = CommonUtils.perfLog(logger, super.getClass().getSimpleName(), 0L);
         // The session is pinned to the current time, so every later load and both
         // protection-event calls see the same version and the same session init time.
         ISession session = SessionFactory.getInstance().getVersionMaxTimeSession(this.configStore, this.dataModel, Clock.instance().getCurrentTimeMillis(), this.changeEventQueue);
         MaskingConfig maskingConfig = this.getMaskingConfigFromPolicy(customerId);
         Set<ModelKey> fwConfigMks = this.getSupportedFWConfigMks(customerId, session, maskingConfig);
         ProtectionEventService protectionEventService = new ProtectionEventService(this.configStore, customerId);
         List<IEvent> events = this.computeFirewallMaskingEvents(fwConfigMks, session, maskingConfig, protectionEventService);
         logger.info("Total events computed - {}", events.size());
         logger.info("Successfully completed FirewallRuleMaskEventGenerationProgram for customerId {}", customerId);
         CommonUtils.perfLog(logger, super.getClass().getSimpleName(), total);
         return events;
      }
   }

   /**
    * Unions model keys across the supported types. A key found under two types appears once,
    * because the result is a set.
    */
   public Set<ModelKey> getSupportedFWConfigMks(int customerId, ISession session, MaskingConfig maskingConfig) {
      Set<ModelKey> allfwMks = new HashSet();
      Iterator firewallTypeIterator = supportedFirewalls.iterator();

      while(firewallTypeIterator.hasNext()) {
         ObjectType fwObjectType = (ObjectType)firewallTypeIterator.next();
         // Reads as (neither NSXT nor policy manager) OR NSXT masking enabled.
         // DISTRIBUTED_FIREWALL is always scanned. With isNsxtFwMaskingEnabled false,
         // NSXT_FIREWALL and POLICYMANAGER_FIREWALL are both skipped.
         if (!fwObjectType.equals(ObjectType.NSXT_FIREWALL) && !fwObjectType.equals(ObjectType.POLICYMANAGER_FIREWALL) || maskingConfig.isNsxtFwMaskingEnabled()) {
            Iterable<ModelKey> fwMkItr = (Iterable)Futures.getUnchecked(session.getAllModelKeys(customerId, fwObjectType, BaseCoreEntity.PropertyName._canonical.name()));
            Set<ModelKey> fwMks = Sets.newHashSet(fwMkItr.iterator());
            // Policy manager firewalls need a second, per-key load to drop on-premises ones. The
            // count logged below is taken after that filter.
            if (fwObjectType == ObjectType.POLICYMANAGER_FIREWALL) {
               fwMks = this.applyPolicyFwFilter(session, fwMks);
            }

            logger.info("Count of {} firewalls - {}", fwObjectType, ((Set)fwMks).size());
            allfwMks.addAll((Collection)fwMks);
         }
      }

      return allfwMks;
   }

   /**
    * Each firewall is processed in turn. A failure or timeout on one is logged, and its partial
    * results are discarded while the loop moves on. A failure while loading the firewall config
    * escapes the loop and skips the remaining firewalls; the finally block still shuts down the
    * executor.
    */
   public List<IEvent> computeFirewallMaskingEvents(Iterable<ModelKey> fwConfigMks, ISession session, MaskingConfig maskingConfig, ProtectionEventService protectionEventService) {
      // One thread is enough because callWithTimeout blocks until each firewall finishes or times
      // out.
      ListeningExecutorService timeLimiterExecutor = PelvanixExecutors.instance().newFixedSizeExecutor(1, "fwmask-time-limiter");
      SimpleTimeLimiter timeLimiter = SimpleTimeLimiter.create(timeLimiterExecutor);
      List<FirewallMaskingProcessor.RuleMaskResult> maskResults = new ArrayList();
      try {
      Iterator fwConfigMkIterator = fwConfigMks.iterator();

      while(fwConfigMkIterator.hasNext()) {
         ModelKey fwConfigMk = (ModelKey)fwConfigMkIterator.next();
         FirewallConfigData fwConfigObj = (FirewallConfigData)Futures.getUnchecked(session.get(fwConfigMk, BaseCoreEntity.PropertyName._canonical.name()));

         try {
            // The lambda calls the single-firewall overload below. Its results are added only if
            // it returns within getTimeLimitPerFirewallInSecs seconds.
            Collection<FirewallMaskingProcessor.RuleMaskResult> fwMaskResults = (Collection)timeLimiter.callWithTimeout(() -> {
               return this.computeFirewallMaskingEvents(fwConfigObj, session, maskingConfig, protectionEventService);
            }, maskingConfig.getTimeLimitPerFirewallInSecs(), TimeUnit.SECONDS);
            maskResults.addAll(fwMaskResults);
         } catch (Exception e) {
            // Only a timeout opens a FwMaskTime protection event, keyed by the firewall's bookmark
            // and the session init time. Any other exception is only logged.
            if (e instanceof TimeoutException) {
               logger.error("Rule masking computation timed out for firewall {}", fwConfigMk, e);
               if (protectionEventService != null) {
                  protectionEventService.openEvent(ProtectionLimitType.FwMaskTime, fwConfigMk, fwConfigObj.getManager().getModelKey(), (String)null, (String)null, (String)null, session.getSessionInitTime(), MaskingUtils.getProtectionEventBookmark(fwConfigMk));
               }
            } else {
               logger.error("Error while rule masking computation for firewall {}", fwConfigMk, e);
            }
         }

         // Runs for every firewall, whether it succeeded, failed or timed out, with the same
         // bookmark and session init time used when opening the event.
         if (protectionEventService != null) {
            protectionEventService.closeEventsBeforeTs(MaskingUtils.getProtectionEventBookmark(fwConfigMk), session.getSessionInitTime());
         }
      }

      } finally {
         // This runs once the loop ends, whether every firewall was processed or an exception escaped.
         timeLimiterExecutor.shutdown();
      }
      // Events are built from whatever results were collected, even when some firewalls failed.
      return this.createFirewallRuleMaskEvents(maskResults);
   }

   /**
    * The processor receives the program's own executor for its internal work. The time-limiter
    * thread only waits on this call.
    */
   public Collection<FirewallMaskingProcessor.RuleMaskResult> computeFirewallMaskingEvents(FirewallConfigData fwConfigObj, ISession session, MaskingConfig maskingConfig, ProtectionEventService protectionEventService) {
      logger.info("Computing firewall masking events for firewall - {}", fwConfigObj.getModelKey());
      Stopwatch stopwatch = Stopwatch.createStarted();
      FirewallMaskingProcessor fwMaskingProcessor = new FirewallMaskingProcessor(session, maskingConfig, protectionEventService, this.executor);
      Collection<FirewallMaskingProcessor.RuleMaskResult> fwMaskResults = fwMaskingProcessor.computeMaskingRules(fwConfigObj);
      stopwatch.stop();
      logger.info("Count of events for firewall - {} is {}. Took {} millis", new Object[]{fwConfigObj.getModelKey(), fwMaskResults.size(), stopwatch.elapsed(TimeUnit.MILLISECONDS)});
      return fwMaskResults;
   }

   @Override
   public String getProgramKey() {
      return super.getClass().getSimpleName();
   }

   /**
    * Fills MaskingConfig by reflection. For each declared field it reads the Policy annotation's
    * key and looks up that key in the FIREWALL_MASK namespace.
    */
   @VisibleForTesting
   public MaskingConfig getMaskingConfigFromPolicy(int customerId) {
      MaskingConfig maskingConfig = new MaskingConfig();
      Field[] fields = MaskingConfig.class.getDeclaredFields();
      int fieldCount = fields.length;

      for(int i = 0; i < fieldCount; ++i) {
         Field field = fields[i];

         try {
            // A field without the Policy annotation makes this throw. The catch below logs it, and
            // the field keeps its default.
            IPolicyManager.PROPERTY policyKey = field.getAnnotation(MaskingConfig.Policy.class).value();
            Object configuredValue = this.policyManager.getSystemValue(customerId, IPolicyManager.NAMESPACE.FIREWALL_MASK.value, policyKey.value);
            // Needed so private fields can be read and written by reflection.
            field.setAccessible(true);
            // A null policy value leaves the field's initial value in place. A value of the wrong
            // type makes set throw; this is logged and the default remains.
            if (configuredValue != null) {
               field.set(maskingConfig, configuredValue);
            }

            // Logs the value actually in effect, whether it came from policy or is the default.
            logger.info("Masking config: {} = {}", policyKey.value, field.get(maskingConfig));
         } catch (Exception e) {
            logger.error("Error while fetching masking config for field {}", field.getName(), e);
         }
      }

      return maskingConfig;
   }

   /**
    * Keeps a key only if its config loads as non-null and its SDDC type is not ONPREM. Keys whose
    * object is missing in the session are dropped.
    */
   private Set applyPolicyFwFilter(ISession session, Set<ModelKey> fwMks) {
      Set<ModelKey> filteredMks = (Set)fwMks.stream().filter((modelKey) -> {
         PolicyManagerFirewallConfigData fwConfigData = (PolicyManagerFirewallConfigData)Futures.getUnchecked(session.get(modelKey, BaseCoreEntity.PropertyName._canonical.name()));
         if (fwConfigData != null && fwConfigData.getSddcType() != PolicyManagerSddcType.ONPREM) {
            return true;
         } else {
            return false;
         }
      }).collect(Collectors.toSet());
      return filteredMks;
   }

   /**
    * Builds one event per result. Rule references start as the result's own rule keys and are
    * replaced by policy manager rule keys from the associated-entity sets when present.
    */
   private List<IEvent> createFirewallRuleMaskEvents(List<FirewallMaskingProcessor.RuleMaskResult> maskResults) {
      List<IEvent> events = new ArrayList();
      Iterator maskResultIterator = maskResults.iterator();

      while(maskResultIterator.hasNext()) {
         FirewallMaskingProcessor.RuleMaskResult maskResult = (FirewallMaskingProcessor.RuleMaskResult)maskResultIterator.next();
         boolean hasAssociatedPolicyFwRules = false;
         ModelKey maskedRuleMk = maskResult.getMaskedRuleModelKey();
         ModelKey maskingRuleMk = maskResult.getMaskingRuleModelKey();
         Reference maskedRuleRef = new Reference(maskedRuleMk);
         Reference maskingRuleRef = new Reference(maskingRuleMk);
         Reference managerRef = new Reference(maskResult.getManagerMk());
         Reference associatedMaskedRuleRef = null;
         Reference associatedMaskingRuleRef = null;
         Reference associatedManagerRef = null;
         FirewallRuleMaskEvent event = new FirewallRuleMaskEvent();
         event.setIsMultiMasked(false);
         event.setMaskingFirewallRule(maskingRuleRef);
         event.setMaskedFirewallRule(maskedRuleRef);
         Set<Reference> relatedEntities = new HashSet();
         // The plain masked rule, masking rule and manager are always related entities, even when
         // associated rules replace them on the event.
         relatedEntities.addAll(ImmutableSet.of(maskedRuleRef, maskingRuleRef, managerRef));
         Set<ModelKey> maskedRuleAssociatedEntities = maskResult.getMaskedRuleAssociatedEntities();
         Set<ModelKey> maskingRuleAssociatedEntities = maskResult.getMaskingRuleAssociatedEntities();
         Iterator associatedEntityIterator;
         if (maskedRuleAssociatedEntities != null) {
            associatedEntityIterator = maskedRuleAssociatedEntities.iterator();

            while(associatedEntityIterator.hasNext()) {
               ModelKey associatedEntity = (ModelKey)associatedEntityIterator.next();
               // 944: associated firewall rule, 929: its manager
               if (associatedEntity.getObjectType() == ObjectType.POLICYMANAGER_FIREWALL_RULE_VALUE) {
                  associatedMaskedRuleRef = new Reference(associatedEntity);
                  relatedEntities.add(associatedMaskedRuleRef);
                  event.setMaskedFirewallRule(associatedMaskedRuleRef);
               } else if (associatedEntity.getObjectType() == ObjectType.NSX_POLICY_MANAGER_VALUE) {
                  associatedManagerRef = new Reference(associatedEntity);
                  relatedEntities.add(associatedManagerRef);
               }
            }
         }

         maskingRuleAssociatedEntities = maskResult.getMaskingRuleAssociatedEntities();
         if (maskingRuleAssociatedEntities != null) {
            associatedEntityIterator = maskingRuleAssociatedEntities.iterator();

            while(associatedEntityIterator.hasNext()) {
               ModelKey associatedEntity = (ModelKey)associatedEntityIterator.next();
               if (associatedEntity.getObjectType() == ObjectType.POLICYMANAGER_FIREWALL_RULE_VALUE) {
                  associatedMaskingRuleRef = new Reference(associatedEntity);
                  relatedEntities.add(associatedMaskingRuleRef);
                  event.setMaskingFirewallRule(associatedMaskingRuleRef);
               } else if (associatedEntity.getObjectType() == ObjectType.NSX_POLICY_MANAGER_VALUE && !relatedEntities.contains(associatedManagerRef)) {
                  associatedManagerRef = new Reference(associatedEntity);
                  relatedEntities.add(associatedManagerRef);
               }
            }
         }

         // True whenever both sets are non-null, even if empty. In that case the manager is
         // associatedManagerRef, which stays null if neither set held a manager key.
         if (maskingRuleAssociatedEntities != null && maskedRuleAssociatedEntities != null) {
            hasAssociatedPolicyFwRules = true;
         }

         if (hasAssociatedPolicyFwRules) {
            event.setMaskedFirewallRuleSeqNum(maskResult.getMaskedRuleAssociatedRuleSeqNo());
            event.setMaskingFirewallRuleSeqNum(maskResult.getMaskingRuleAssociatedRuleSeqNo());
            event.setManager(associatedManagerRef);
         } else {
            event.setMaskedFirewallRuleSeqNum(maskResult.getMaskedRuleSeqNum());
            event.setMaskingFirewallRuleSeqNum(maskResult.getMaskingRuleSeqNum());
            event.setManager(managerRef);
         }

         // A fresh random GUID is assigned on every run, so the same masking pair gets a new
         // identity each time it is reported.
         event.setObjectGuid(UUID.randomUUID().toString());
         event.setRelatedEntities(relatedEntities);
         // The anchor is always the plain masked rule, even when an associated rule replaced it as
         // the event's masked rule.
         event.setAnchorEntities(ImmutableSet.of(maskedRuleRef));
         event.setSourceId(super.getClass().getName());
         event.setTimestampInMs(Clock.instance().getCurrentTimeMillis());
         event.setEventType(ObjectType.PROBLEM);
         events.add(event);
      }

      return events;
   }
}
