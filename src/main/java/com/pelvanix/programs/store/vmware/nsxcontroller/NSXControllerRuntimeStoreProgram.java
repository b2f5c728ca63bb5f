package com.pelvanix.programs.store.vmware.nsxcontroller;

import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsx.core.HostVtepRecord;
import com.pelvanix.model.vmware.nsx.core.NSXController;
import com.pelvanix.model.vmware.nsx.core.NSXControllerRuntime;
import com.pelvanix.model.vmware.nsx.core.NSXManager;
import com.pelvanix.model.vmware.nsx.core.VtepRecord;
import com.pelvanix.model.vmware.nsx.core.VxlanLayer2ManagementDomain;
import com.pelvanix.model.vmware.nsx.v4_0.NSXRecordEntity;
import com.pelvanix.model.vmware.nsx.v4_0.RecordEntity;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.programs.common.EntityAssociationService;
import com.pelvanix.programs.common.IEntityAssociationService;
import com.pelvanix.programs.store.vmware.nsxcontroller.mapper.VtepRecordMapper;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NSXControllerRuntimeStoreProgram {

	private final Logger logger = LoggerFactory.getLogger(getClass());
	private final int customerId;
	private final ISession session;
	private final String managerId;
	private final VCManager vcManager;
	private final NSXControllerUtils nsxControllerUtils;
	private final SessionUtils sessionUtils;
	private final DebugContext debugContext;
	private IEntityAssociationService iIdEntityAssociateService;

	public NSXControllerRuntimeStoreProgram(int customerId, ISession session, String managerId, VCManager vcManager) {
		this.customerId = customerId;
		this.session = session;
		this.managerId = managerId;
		this.vcManager = vcManager;
		this.nsxControllerUtils = new NSXControllerUtils(session);
		this.sessionUtils = new SessionUtils(session);
		this.debugContext = DebugContext.create(getClass().getName());
		this.iIdEntityAssociateService = new EntityAssociationService(this.session);
	}

	/**
	 * Maps one controller's VTEP records into its runtime object, its VXLAN layer 2 management
	 * domains, the hosts and the controllers. Any missing manager, controller cluster, controller
	 * model key or controller ends the call before anything is stored.
	 */
	public void doMap(NSXRecordEntity entity) throws Exception {

		// HashMap of all the HostData objects which are needed to be updated in
		// session
		Map<String, HostData> hostDataMap = new HashMap<>();

		// IP address of NSX controller
		String controllerIpAddress = entity.getControllerIpAddress();

		// This HashMap holds the network id as key and the set of
		// vtep records of that network as its value
		Map<String, Set<VtepRecord>> vxlanVtepRecordMap = new HashMap<>();

		// newHostVtepRecordsMap holds the HostVtepRecords, keyed by host id,
		// that will be stored in the current controller runtime
		Map<String, HostVtepRecord> newHostVtepRecordsMap = new HashMap<>();

		// This map contains the information of all HostVtepRecords present in
		// the current NSXControllerRuntime object which will be used later
		Map<String, HostVtepRecord> storedHostVtepRecordsMap = new HashMap<>();

		// Fetches the NSXManager for the manager id
		VmwareUtils vmwareUtils = new VmwareUtils(session);
		NSXManager nsxManager = vmwareUtils.getNSXManager(customerId, this.managerId);
		if (nsxManager == null) {
			logger.warn("NSX Manager is not present for manager id {}", this.managerId);
			return;
		}

		Reference controllerClusterRef = nsxManager.getControllerCluster();
		if (controllerClusterRef == null) {
			logger.error("Failed to find NSX controller cluster reference for nsx: {} , ip: {}",
					nsxManager.getModelKey(), controllerIpAddress);
			return;
		}
		
		String nsxControllerGuid = NSXController.getNSXControllerAlternateGuid(controllerClusterRef.getObjectGuid(),controllerIpAddress);
		ModelKey nsxControllerMK = nsxControllerUtils.getNSXControllerModelKey(customerId ,nsxManager.getObjectGuid(),
				controllerIpAddress); 
		logger.info("processing vtep records for controller {}", controllerIpAddress);

		// Fetching NSXControllerRuntime from the session or creating a new one
		// if it doesn't exist
		if (nsxControllerMK == null) {
			logger.error("Failed to find NSX controller model key for parentGuid: {} , ip: {}",
					nsxManager.getObjectGuid(), controllerIpAddress);
			return;
		}

		NSXControllerRuntime nsxControllerRuntime = getOrCreateNSXControllerRuntime(nsxControllerMK);

		// loop over the stored HostVtepRecords and populate storedHostVtepRecordsMap
		// with the key as host id and value as HostVtepRecord
		for (HostVtepRecord hostVtepRecord : nsxControllerRuntime.getHostVtepRecords()) {
			storedHostVtepRecordsMap.put(hostVtepRecord.getHostId(), hostVtepRecord);
		}

		// Mapping the retrieved information to NSXControllerRuntime objects and
		// filling up the newMap which contains the information that is fetched
		for (RecordEntity recordEntity : entity.getEntity()) {
			// The mapper returns the host's record and also adds that host's VTEPs to
			// vxlanVtepRecordMap, keyed by network id.
			VtepRecordMapper vtepRecordMapper = new VtepRecordMapper(session, customerId, logger, managerId, vcManager,
					nsxControllerUtils);
			HostVtepRecord hostVtepRecord = vtepRecordMapper.getHostVtepRecords(recordEntity, vxlanVtepRecordMap);
			if (hostVtepRecord == null) {
				logger.error("hostVtepRecord found to be null");
				continue;
			}
			HostVtepRecord storedHostVtepRecord = storedHostVtepRecordsMap.get(hostVtepRecord.getHostId());
			// A record whose data was fetched is never replaced by one for the same host that was
			// not. The stored record is kept, and its VTEPs are merged back into the per-network
			// sets, so those networks still get them below.
			if (storedHostVtepRecord != null && storedHostVtepRecord.getDataFetched()) {
				if (!hostVtepRecord.getDataFetched()) {
					newHostVtepRecordsMap.put(storedHostVtepRecord.getHostId(), storedHostVtepRecord);

					for (VtepRecord vtepRecord : storedHostVtepRecord.getVtepRecords()) {
						// Taking the set out and putting it back adds the stored VTEP to any set
						// the mapper already built for that network, or starts a new one.
						Set<VtepRecord> vtepRecordSet = vxlanVtepRecordMap.remove(vtepRecord.getNetworkId());
						if (vtepRecordSet == null) {
							vtepRecordSet = new HashSet<>();
						}
						vtepRecordSet.add(vtepRecord);
						vxlanVtepRecordMap.put(vtepRecord.getNetworkId(), vtepRecordSet);
					}
				} else {
					newHostVtepRecordsMap.put(hostVtepRecord.getHostId(), hostVtepRecord);
				}
			} else {
				newHostVtepRecordsMap.put(hostVtepRecord.getHostId(), hostVtepRecord);
			}
		}

		// The controller is read only after the mapping loop. If it is missing now, the mapped
		// records are dropped and neither the runtime nor any domain is stored.
		NSXController nsxController = session.<NSXController>get(nsxControllerMK, BaseCoreEntity.PropertyName._canonical.name()).get();
		if (nsxController == null) {
			logger.error("Failed to fing NSX Controller for ip {}, manager {} at time {}", controllerIpAddress,
					nsxManager.getModelKey().getKey(), session.getSessionInitTime());
			return;
		}

		Iterable<ModelKey> controllerMks = session
				.getAllModelKeys(customerId, ObjectType.NSX_CONTROLLER, BaseCoreEntity.PropertyName._canonical.name())
				.get();
		Iterable<NSXController> controllers = sessionUtils.<NSXController>getEntities(controllerMks,
				BaseCoreEntity.PropertyName._canonical.name()).get();

		Set<NSXController> otherControllers = new HashSet<>();
		Set<NSXController> updatedOtherControllers = new HashSet<>();
		// Gathers the other controllers of the same manager, leaving out this one. Each domain
		// attached to this controller below is removed from them, so one domain ends up on one
		// controller of the manager.
		for (NSXController controller : controllers) {
			if (controller.getManager().getModelKey().getKey().equals(nsxManager.getModelKey().getKey())
					&& !controller.getModelKey().equals(nsxController.getModelKey())) {
				otherControllers.add(controller);
			}
		}

		logger.info("VXLAN Vtep records size {} for controller {}", vxlanVtepRecordMap.size(), controllerIpAddress);

		for (Set<VtepRecord> vtepRecords : vxlanVtepRecordMap.values()) {
			Reference hostRef = null;
			Reference vxlanLayer2ManagementDomainRef = null;
			if (vtepRecords.isEmpty())
				continue;
			// Only the first VTEP of each network gives the host and the layer 2 management
			// domain. HashSet order is unspecified, so with several hosts in one network, any one
			// of them may be picked.
			for (VtepRecord record : vtepRecords) {
				hostRef = record.getHost();
				vxlanLayer2ManagementDomainRef = record.getLayer2ManagementDomain();
				break; // we need just one vtep.
			}
			if (vxlanLayer2ManagementDomainRef == null)
				continue;
			nsxController.addLayer2ManagementDomain(vxlanLayer2ManagementDomainRef);

			for (NSXController controller : otherControllers) {
				boolean removed = controller.removeLayer2ManagementDomain(vxlanLayer2ManagementDomainRef);
				if (removed) {
					updatedOtherControllers.add(controller);
				} else {
					logger.debug("No change to controller {}", controller.getModelKey().getKey());
				}
			}

			VxlanLayer2ManagementDomain vxlanLayer2ManagementDomain = session
					.<VxlanLayer2ManagementDomain>get(vxlanLayer2ManagementDomainRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name())
					.get();
			if (vxlanLayer2ManagementDomain == null)
				continue;

			vxlanLayer2ManagementDomain.setVtepRecords(vtepRecords);

			logger.info("Setting nsx controller (ip: {} , mk: {}) in vxlanlayer2managementdomain {}", controllerIpAddress,
					nsxControllerMK.getKey(), vxlanLayer2ManagementDomainRef.getModelKey().getKey());

			// Finds the controller reference using the nsxControllerGuid
			// and the manager id
			Set<Reference> associatedReferences = iIdEntityAssociateService.getAssociatedReferences(customerId,
					nsxControllerGuid, ObjectType.NSX_CONTROLLER, nsxManager.getManagerId());
			// With no reference for this controller, the domain is not stored. It has already been
			// added to this controller and removed from the others above.
			if (associatedReferences.size() < 1) {
				logger.error("No NSX Controller exist for guid {}, manager {} at time {}", nsxControllerGuid,
						nsxManager.getManagerId(), session.getSessionInitTime());
				continue;
			}
			Reference nsxControllerRef = associatedReferences.iterator().next();

			vxlanLayer2ManagementDomain.setController(nsxControllerRef);
			session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), vxlanLayer2ManagementDomain,
					debugContext);

			// The host is put in the map only when a domain was added, and stays there after. One
			// HostData instance then collects every domain of that host across networks, and only
			// hosts that changed are stored after the loop.
			HostData hostData = hostDataMap.get(hostRef.getModelKey().getKey());
			if (hostData == null) {
				hostData = session.<HostData>get(hostRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
				if (hostData == null)
					continue;
			}

			boolean added = hostData.addLayer2ManagementDomain(vxlanLayer2ManagementDomainRef);
			if (added) {
				// updating the hashmap for host data if the model has been
				// updated
				hostDataMap.put(hostRef.getModelKey().getKey(), hostData);
			} else {
				logger.debug("No change to host {}", hostRef.getModelKey().getKey());
			}
		}

		// storing all modified host data objects in session
		for (HostData hostData : hostDataMap.values()) {
			session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), hostData, debugContext);
		}

		// This controller is stored on every call, even when no domain was added.
		session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), nsxController, debugContext);

		for (NSXController controller : updatedOtherControllers) {
			logger.info("Storing updated other controller {}", controller.getModelKey().getKey());
			session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), controller, debugContext);
		}

		// The stored host records are replaced as a whole. A host with no record in this entity
		// drops out of the runtime.
		nsxControllerRuntime.setHostVtepRecords(new HashSet<>(newHostVtepRecordsMap.values()));

		// Setting the manager and model key in the NSX Controller Runtime object
		// and saving it into the session

		nsxControllerRuntime.setManager(Reference.createCanonicalRef(nsxManager));
		// A runtime just created by getOrCreateNSXControllerRuntime has no model key until this
		// line.
		nsxControllerRuntime.setModelKey(nsxControllerMK);
		session.store(customerId, BaseCoreEntity.PropertyName._runtime.name(), nsxControllerRuntime, debugContext);

	}

	/**
	 * Returns the stored runtime for the controller, or an empty one that the caller must fill and
	 * store.
	 */
	private NSXControllerRuntime getOrCreateNSXControllerRuntime(ModelKey modelKey) throws Exception {
		NSXControllerRuntime controllerRuntime = session.<NSXControllerRuntime>get(modelKey, BaseCoreEntity.PropertyName._runtime.name()).get();
		if (controllerRuntime == null) {
			controllerRuntime = new NSXControllerRuntime();
		}
		return controllerRuntime;
	}

}
