/*
 * Checks one NSX controller cluster and returns the problem events it finds. call first builds the
 * set of NSX managers: the cluster's own manager plus every manager in that manager's group. It
 * then loads each controller once, sorting them into disconnected controllers, not-running
 * controllers and the distinct hosts they run on. Five checks then read those sets and append to
 * one shared event list, and each check can be turned off by its event type. Each check sets its
 * common fields through fillEvent and finishes with the base class's updateBaseEventFields, and
 * the list comes back as an already-completed Future.
 */
package com.pelvanix.events.nsx;

import akka.dispatch.Futures;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.events.AbstractEventFunction;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.ServerAppliance;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.events.ImpactType;
import com.pelvanix.model.core.events.NSXControllerBaseEvent;
import com.pelvanix.model.core.events.NSXControllerClusterMajorityEvent;
import com.pelvanix.model.core.events.NSXControllerNotActiveCountEvent;
import com.pelvanix.model.core.events.NSXControllersDeployedCountEvent;
import com.pelvanix.model.core.events.NSXControllersOnSameHostEvent;
import com.pelvanix.model.core.events.Severity;
import com.pelvanix.model.core.events.nsx.ControllerSysLogServerEvent;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsx.core.NSXController;
import com.pelvanix.model.vmware.nsx.core.NSXControllerCluster;
import com.pelvanix.model.vmware.nsx.core.NSXManager;
import com.pelvanix.model.vmware.nsx.core.NSXManagerGroupInfo;
import com.pelvanix.programs.common.InventoryLookupService;
import com.pelvanix.storage.session.ISession;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;

public class NSXControllerEventsFunction extends AbstractEventFunction<NSXControllerCluster> {
	/**
	 * The cluster being evaluated, set once in the constructor and never null; it is the anchor
	 * entity and the source of the manager reference placed on every event.
	 */
	private NSXControllerCluster controllerCluster;


	/**
	 * Passes everything but the cluster to the base class and rejects a null cluster at once,
	 * failing with a NullPointerException whose message is "controllerCluster".
	 */
	public NSXControllerEventsFunction(NSXControllerCluster controllerCluster,
									   ISession session, String eventSource, InventoryLookupService invService, Schema schema, ExecutionContext executionContext, Set<ObjectType> disabledEventTypes) {
		super(session, eventSource, invService, schema, executionContext, disabledEventTypes);
		Preconditions.checkNotNull(controllerCluster, "controllerCluster");
		this.controllerCluster = controllerCluster;
	}

	@Override
	public NSXControllerCluster getAnchorEntity() {
		return controllerCluster;
	}

	@Override
	public Future<Iterable<IEvent>> call() throws Exception {
		List<IEvent> events = new ArrayList<>();
		Set<Reference> nsxControllers = controllerCluster.getControllers();
		Set<Reference> disconnectedControllers = new HashSet<>();
		Set<Reference> controllerHosts = new HashSet<>();
		Set<Reference> inactiveControllers = new HashSet<>();
		// Starts with the cluster's own manager so that events still carry a manager when the
		// manager or its group cannot be loaded.
		Set<Reference> nsxManagersRef = Sets.newHashSet(controllerCluster.getManager());
		Reference controllerClusterRef = Reference.createCanonicalRef(controllerCluster);

		// Each lookup asks the session for the canonical form of the entity. A null result only
		// narrows the manager set, leaving just the cluster's own manager.
		NSXManager nsxManager = (NSXManager) session.get(controllerCluster.getManager().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
		if (nsxManager != null){
			Reference nsxManagerGroupRef = nsxManager.getNsxManagerGroup();
			if (nsxManagerGroupRef != null){
				NSXManagerGroupInfo nsxManagerGroup = (NSXManagerGroupInfo) session.get(nsxManagerGroupRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
				if (nsxManagerGroup != null){
					nsxManagersRef.addAll(nsxManagerGroup.getManagers());
				}
			}
		}

		// A controller that cannot be loaded lands in none of the three sets but still counts in
		// nsxControllers, so the later counts treat it as deployed and active.
		for(Reference nc : CollectionUtils.emptyIfNull(nsxControllers)){
			NSXController nsxController = (NSXController) session.get(nc.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
			if (nsxController != null){
				NSXController.MajorityStatus majorityStatus = nsxController.getMajorityStatus();
				// Only the Disconnected majority status counts here; any other status, or none,
				// leaves the controller out of the majority check.
				if (majorityStatus != null && NSXController.MajorityStatus.Disconnected.equals(majorityStatus) ){
					disconnectedControllers.add(nc);
				}

				// controllerHosts is a set, so controllers on the same host add one entry. Three
				// controllers all on host h1 give a set of size 1.
				if (nsxController.getHost() != null){
					controllerHosts.add(nsxController.getHost());
				}

				// A controller is inactive when its status is present and is not "RUNNING",
				// compared without regard to case. "running" counts as active, while "STOPPED"
				// marks the controller inactive.
				if (!NullOrEmpty.isTrue(nsxController.getStatus()) && !CONTROLLER_STATUS_RUNNING.equalsIgnoreCase(nsxController.getStatus())){
					inactiveControllers.add(nc);
				}
			}
		}

		// The checks run in a fixed order, so any events come back in this order: majority,
		// deployed count, not-active count, same host, syslog.
		if (!isEventDisabled(ObjectType.NSXControllerClusterMajorityEvent)) {
			try {
				addNSXControllerClusterMajorityEvent(events, disconnectedControllers, nsxManagersRef, controllerClusterRef);
			}
			catch (Exception e){
				logger.error(String.format("Error while processing NSXControllerClusterMajorityEvent for %s, continuing",controllerClusterRef.getModelKey().getKey()), e);
			}
		}
		if (!isEventDisabled(ObjectType.NSXControllersDeployedCountEvent)) {
			try {
				addNSXControllersCountEvent(events, nsxControllers, nsxManagersRef, controllerClusterRef);
			}
			catch (Exception e){
				logger.error(String.format("Error while processing NSXControllersCountEvent for %s, continuing",controllerClusterRef.getModelKey().getKey()), e);
			}
		}
		if (!isEventDisabled(ObjectType.NSXControllerNotActiveCountEvent)) {
			try {
				addNSXControllerNotActiveCountEvent(events, inactiveControllers, nsxControllers, nsxManagersRef, controllerClusterRef);
			}
			catch (Exception e){
				logger.error(String.format("Error while processing NSXControllerNotActiveCountEvent for %s, continuing",controllerClusterRef.getModelKey().getKey()), e);
			}
		}
		if (!isEventDisabled(ObjectType.NSXControllersVMOnSameHostEvent)) {
			try {
				addNSXControllersOnSameHostEvent(events, nsxControllers, controllerHosts, nsxManagersRef, controllerClusterRef);
			}
			catch (Exception e){
				logger.error(String.format("Error while processing NSXControllersOnSameHostEvent for %s, continuing",controllerClusterRef.getModelKey().getKey()), e);
			}
		}
		if (!isEventDisabled(ObjectType.ControllerSysLogServerEvent)) {
			try {
				addNSXControllerSysLogServerEvent(events, nsxControllers, nsxManagersRef,  controllerClusterRef);
			}
			catch (Exception e){
				logger.error(String.format("Error while processing NSXControllerSysLogServerEvent for %s, continuing",controllerClusterRef.getModelKey().getKey()), e);
			}
		}

		return Futures.successful(events);
	}

	/**
	 * Loads each controller again, then its appliance, and raises one event per controller whose
	 * appliance reports no syslog server. Unlike the other checks, the event is anchored on that
	 * controller rather than the cluster.
	 */
	private void addNSXControllerSysLogServerEvent(List<IEvent> events, Set<Reference> nsxControllers, Set<Reference> nsxManagersRef, Reference controllerClusterRef) throws Exception {
		logger.info("Evaluating for {} ", ObjectType.ControllerSysLogServerEvent.name());
		for (Reference nc : CollectionUtils.emptyIfNull(nsxControllers)) {
			NSXController nsxController = (NSXController) session.get(nc.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
			if (nsxController != null && nsxController.getAppliance() != null){
				ServerAppliance appliance = (ServerAppliance) session.get(nsxController.getAppliance().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
				if (appliance != null && !appliance.isSyslogServerConfigured()){
					ControllerSysLogServerEvent event = new ControllerSysLogServerEvent();
					event.setController(nc);
					event.setNsxControllers(nsxControllers);
					fillEvent(event, controllerCluster.getManager(), ObjectType.ControllerSysLogServerEvent, controllerClusterRef, nsxManagersRef, Severity.INFO, ImpactType.RISK);
					Set<String> recommendations = new HashSet<>();
					recommendations.add(Controller_Syslog_Recommendation);
					event.setRecommendations(recommendations);
					// This replaces the severity text that fillEvent set from Severity.INFO just
					// above.
					event.setEventSeverity("Info");
					Set<Reference> relatedEntities = new HashSet<>();
					relatedEntities.add(nc);
					relatedEntities.add(controllerClusterRef);
					relatedEntities.addAll(event.getNsxManagers());
					Set<Reference> anchorEntities = new HashSet<>();
					anchorEntities.add(nc);
					String eventMsg = No_SyslogServerConfigured_Message;
					updateBaseEventFields(event, relatedEntities, anchorEntities, eventSource,eventMsg, ObjectType.PROBLEM);
					events.add(event);
					logger.info("Raised ControllerSysLogServerEvent for controller {} ", nsxController.getId());
				}
			}
		}
	}

	/**
	 * Raises one event when the cluster has more than one controller but only one distinct host
	 * was found. Two controllers both on h1 raise it; a single controller never does. Only
	 * controllers that loaded and had a host count toward the hosts.
	 */
	private void addNSXControllersOnSameHostEvent(List<IEvent> events, Set<Reference> nsxControllers, Set<Reference> controllerHosts, Set<Reference> nsxManagersRef, Reference controllerClusterRef) {
		logger.info("Evaluating for {} ", ObjectType.NSXControllersVMOnSameHostEvent.name());
		if (nsxControllers.size() > 1 && controllerHosts.size() == 1){
			NSXControllersOnSameHostEvent event = new NSXControllersOnSameHostEvent();
			event.setNsxControllers(nsxControllers);
			// With exactly one host in the set, this first element is that shared host; the same
			// host is also added to the related entities below.
			event.setHost(controllerHosts.iterator().next());
			fillEvent(event, controllerCluster.getManager(), ObjectType.NSXControllersVMOnSameHostEvent, controllerClusterRef, nsxManagersRef, Severity.MEDIUM, ImpactType.RISK);

			event.setRecommendations(Sets.newHashSet(Controller_Same_Host_Recommendation));
			Set<Reference> relatedEntities = new HashSet<>();
			relatedEntities.addAll(nsxControllers);
			relatedEntities.add(controllerClusterRef);
			relatedEntities.addAll(event.getNsxManagers());
			relatedEntities.add(controllerHosts.iterator().next());
			Set<Reference> anchorEntities = new HashSet<>();
			anchorEntities.add(controllerClusterRef);
			String eventMsg = AllNSXControllersDeployedToSameHost;
			updateBaseEventFields(event, relatedEntities, anchorEntities, eventSource,eventMsg, ObjectType.PROBLEM);
			events.add(event);
		}
	}

	/**
	 * Any disconnected controller, even one, raises a single CRITICAL health event that lists
	 * every disconnected controller at once.
	 */
	private void addNSXControllerClusterMajorityEvent(List<IEvent> events, Set<Reference> disconnectedControllers, Set<Reference> nsxManagersRef, Reference controllerClusterRef) {
		logger.info("Evaluating for {} ", ObjectType.NSXControllerClusterMajorityEvent.name());
		if (disconnectedControllers.size() > 0) {
			NSXControllerClusterMajorityEvent event = new NSXControllerClusterMajorityEvent();
			event.setDisconnectedControllers(disconnectedControllers);
			fillEvent(event, controllerCluster.getManager(), ObjectType.NSXControllerClusterMajorityEvent, controllerClusterRef, nsxManagersRef, Severity.CRITICAL, ImpactType.HEALTH);
			Set<String> recommendations = new HashSet<>();
			recommendations.add(Verify_VMs_Powered_On);
			recommendations.add(Verify_VMs_Connected_To_Network);
			event.setRecommendations(recommendations);

			Set<Reference> relatedEntities = new HashSet<>();
			relatedEntities.addAll(disconnectedControllers);
			relatedEntities.add(controllerClusterRef);
			relatedEntities.addAll(event.getNsxManagers());
			Set<Reference> anchorEntities = new HashSet<>();
			anchorEntities.add(controllerClusterRef);
			String eventMsg = SomeNotCommunicatingWithNSXManager;
			updateBaseEventFields(event, relatedEntities, anchorEntities, eventSource,eventMsg, ObjectType.PROBLEM);
			events.add(event);
		}
	}

	/**
	 * Uses the full membership count, loaded or not. Zero to two controllers give the
	 * fewer-than-three message. Four or six give the even-number message. Three, five or any other
	 * odd count of three or more return without an event.
	 */
	private void addNSXControllersCountEvent(List<IEvent> events, Set<Reference> nsxControllers, Set<Reference> nsxManagersRef, Reference controllerClusterRef) {
		logger.info("Evaluating for {} ", ObjectType.NSXControllersDeployedCountEvent.name());
		int controllerCount = Iterables.size(nsxControllers);
		String eventMsg = "";
		// Stays empty; this event carries no recommendations.
		Set<String> recommendations = new HashSet<>();
		// Raise when fewer than three controllers, or an even number of three or more
		if (controllerCount < 3){
			eventMsg = FewerThanThreeControllersDeployed;
		}
		else if (controllerCount > 2 && controllerCount % 2 == 0){
			eventMsg = EvenNumberNSXControllersToBeDeployed;
		}
		else return;
			NSXControllersDeployedCountEvent event = new NSXControllersDeployedCountEvent();
			event.setNsxControllers(nsxControllers);
			fillEvent(event, controllerCluster.getManager(), ObjectType.NSXControllersDeployedCountEvent, controllerClusterRef, nsxManagersRef, Severity.MAJOR, ImpactType.RISK);
			event.setRecommendations(recommendations);
			Set<Reference> relatedEntities = new HashSet<>();
			relatedEntities.addAll(nsxControllers);
			relatedEntities.add(controllerClusterRef);
			relatedEntities.addAll(event.getNsxManagers());
			Set<Reference> anchorEntities = new HashSet<>();
			anchorEntities.add(controllerClusterRef);
			updateBaseEventFields(event, relatedEntities, anchorEntities, eventSource, eventMsg, ObjectType.PROBLEM);
			event.setMessage(eventMsg);
			events.add(event);
	}

	/**
	 * Raises an event when at least one controller is inactive and fewer than three controllers
	 * are left active. With 4 controllers and 2 inactive, 4 - 2 = 2 < 3 raises it; with 5 and 2
	 * inactive, 3 remain and no event is raised.
	 */
	private void addNSXControllerNotActiveCountEvent(List<IEvent> events, Set<Reference> inactiveControllers, Set<Reference> nsxControllers, Set<Reference> nsxManagersRef, Reference controllerClusterRef) {
		logger.info("Evaluating for {} ", ObjectType.NSXControllerNotActiveCountEvent.name());
	    // Active is total minus inactive, so a controller that could not be loaded counts as
	    // active here.
	    if (!NullOrEmpty.isTrue(inactiveControllers) && Iterables.size(nsxControllers) - Iterables.size(inactiveControllers) < 3){
            NSXControllerNotActiveCountEvent event = new NSXControllerNotActiveCountEvent();
            event.setInactiveControllers(inactiveControllers);
            fillEvent(event, controllerCluster.getManager(), ObjectType.NSXControllerNotActiveCountEvent, controllerClusterRef, nsxManagersRef, Severity.HIGH, ImpactType.RISK);
            Set<String> recommendations = new HashSet<>();
            recommendations.add(Verify_VMs_Powered_On);
            recommendations.add(Verify_VMs_Connected_To_Network);
            event.setRecommendations(recommendations);
            Set<Reference> relatedEntities = new HashSet<>();
            relatedEntities.addAll(inactiveControllers);
            relatedEntities.add(controllerClusterRef);
            relatedEntities.addAll(event.getNsxManagers());
            Set<Reference> anchorEntities = new HashSet<>();
            anchorEntities.add(controllerClusterRef);
            String eventMsg = FewerThanThreeControllersActive;
            updateBaseEventFields(event, relatedEntities, anchorEntities, eventSource, FewerThanThreeControllersActive, ObjectType.PROBLEM);
            events.add(event);
        }
	}

	/**
	 * Sets the fields shared by all controller events: manager, event type, cluster, the full
	 * manager set, severity and impact type.
	 */
	private void fillEvent(NSXControllerBaseEvent event, Reference manager, ObjectType objectType, Reference controllerClusterRef, Set<Reference> nsxManagersRef, Severity severity, ImpactType impactType) {
		// Every event built in one call gets the same nsxManagersRef set passed in from call. The
		// related-entity lists then read it back through getNsxManagers.
		event.setManager(manager);
		event.setEntityType(objectType);
		event.setControllerCluster(controllerClusterRef);
		event.setNsxManagers(nsxManagersRef);
		event.setEventSeverity(severity.getName());
		event.setEventImpactType(impactType.getValue());
	}

	/**
	 * Controller status that means the controller is active; call compares against it without
	 * regard to case.
	 */
	private static final String CONTROLLER_STATUS_RUNNING = "RUNNING";
	/**
	 * The rest of these constants are dotted key strings. They are placed as-is on the events as
	 * recommendation entries or as the event message.
	 */
	private static final String Controller_Syslog_Recommendation = "com.pelvanix.events.nsx.NSXControllerEventsFunction.ConfigureSyslogServer";
	private static final String Controller_Same_Host_Recommendation = "com.pelvanix.events.nsx.NSXControllerEventsFunction.MoveVMsToDifferentHosts";
	private static final String No_SyslogServerConfigured_Message = "com.pelvanix.events.nsx.NSXControllerEventsFunction.SyslogServerNotConfigured";
	private static final String AllNSXControllersDeployedToSameHost = "com.pelvanix.events.nsx.NSXControllerEventsFunction.AllNSXControllersDeployedToSameHost";
	private static final String FewerThanThreeControllersDeployed = "com.pelvanix.events.nsx.NSXControllerEventsFunction.FewerThanThreeControllersDeployed";
	private static final String Verify_VMs_Powered_On = "com.pelvanix.events.nsx.NSXControllerEventsFunction.VerifyAllVMsPoweredOn";
	private static final String Verify_VMs_Connected_To_Network = "com.pelvanix.events.nsx.NSXControllerEventsFunction.VerifyAllVMsConnectedToNetwork";
	private static final String EvenNumberNSXControllersToBeDeployed = "com.pelvanix.events.nsx.NSXControllerEventsFunction.EvenNumberNSXControllersToBeDeployed";
	private static final String SomeNotCommunicatingWithNSXManager = "com.pelvanix.events.nsx.NSXControllerEventsFunction.SomeNotCommunicatingWithNSXManager";
	private static final String FewerThanThreeControllersActive = "com.pelvanix.events.nsx.NSXControllerEventsFunction.FewerThanThreeControllersActive";

}
