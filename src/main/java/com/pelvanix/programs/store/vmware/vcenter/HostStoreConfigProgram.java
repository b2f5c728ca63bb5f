/*
 * Stores vCenter host configuration. It builds a HostSystem core entity, reuses or creates its
 * HostData, maps it through HostMapper, and trims the vendor object down to network details before
 * storing it. The first time a host is stored, it writes an empty runtime record and, when a
 * firewall is associated with the host, queues a firewall host-addition message. Diff processing
 * compares the host with its canonical state just before the current time and queues inventory
 * change messages and SCSI disk reference add and remove messages. postExecute scans change
 * messages for switch port and vmknic creates or name changes, and appends denormalization events
 * for the netopa entities associated with them.
 */
package com.pelvanix.programs.store.vmware.vcenter;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.protobuf.ByteString;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.HostRuntime;
import com.pelvanix.model.core.IdAssociationEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.DiffResult;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ChangeEventType;
import com.pelvanix.model.protobufs.DenormalizationEvent;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.PropertyChange;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.vcenter.HostConfigInfo;
import com.pelvanix.model.vmware.vcenter.HostNetworkInfo;
import com.pelvanix.model.vmware.vcenter.core.HostSystem;
import com.pelvanix.programs.common.EntityAssociationService;
import com.pelvanix.programs.common.IEntityAssociationService;
import com.pelvanix.programs.firewall.functions.HostFirewallRuntimeComputation;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.programs.store.vmware.vcenter.mapper.HostMapper;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.common.ConfigKey;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** This BP corresponds to host storeConfig. */
public class HostStoreConfigProgram extends BaseVcStoreConfigProgram<HostSystem, HostData> {

	private final static Logger logger = LoggerFactory.getLogger(HostStoreConfigProgram.class);

	@Override
	protected HostSystem createCoreEntityInstance() {
		return new HostSystem();
	}

	@Override
	protected HostData getOrCreateDataEntityInstance(HostSystem coreObj, int customerId) {
		// Returns the data object already stored for this host when there is one, so mapping
		// starts from it; otherwise it starts from a fresh HostData.
		HostData obj = getOldDataObject(coreObj, customerId, coreObj.getEntityType());
		if (obj != null) {
			return obj;
		}
		return new HostData();
	}

	@Override
	protected void doMap(HostSystem coreObj, int customerId, List<SelfDescribingMessageDO> sdms) {

		// Map host related entities
		HostMapper mapper = new HostMapper(coreObj, session, customerId, false, executor, sdms, inventoryUtils);
		// The mapper is given the sdms list, so messages it produces join the ones this program
		// returns.
		mapper.map();
		
		//Handle Host Limit
		if (null != ((HostData)coreObj.getDataObject()).getVirtualMachines()) {
        	// The host's VM count is passed with ObjectType.VM for the limit check. A null VM
        	// collection skips the check, while an empty one passes zero.
        	generateEntitiesLimitsExceededEvent(coreObj, customerId, ((HostData)coreObj.getDataObject()).getVirtualMachines().size(), ObjectType.VM, sdms);
        }
	}

	@Override
	protected String getVendorType() {
		return VendorType.vmware.name();
	}

	@Override
	protected boolean doStoreDataObject(HostSystem host, int customerId, List<SelfDescribingMessageDO> sdms) {
		// The parent's result is returned unchanged; the runtime work below runs only after the
		// parent store has completed.
		boolean add = super.doStoreDataObject(host, customerId, sdms);

		try {
			HostData hostData = (HostData)host.getDataObject();
			// add an empty runtime entry
			HostRuntime hostRuntime = (HostRuntime)session.get(((HostData)host.getDataObject()).getModelKey(),BaseCoreEntity.PropertyName._runtime.name()).get();
			// A missing runtime record marks a host stored for the first time. The new record
			// carries only the host's guid and model key. Because the firewall message is queued
			// only here, a host that already has a runtime never triggers it again.
			if (hostRuntime == null) {	// new host
				hostRuntime = new HostRuntime();
				hostRuntime.setObjectGuid(hostData.getObjectGuid());
				hostRuntime.setModelKey(hostData.getModelKey());
				session.store(customerId, BaseCoreEntity.PropertyName._runtime.name(), hostRuntime, DebugContext.create(this.getClass().getName()));
				HostFirewallRuntimeComputation hostFwRuntimeComputaton = new HostFirewallRuntimeComputation();
				// A null model key means no firewall is linked to the host, and then no
				// firewall-runtime message is added.
				ModelKey fwMk = hostFwRuntimeComputaton.getAssociatedFirewall(hostData, session);
				if (fwMk != null) {
					logger.info("Adding host firewall-runtime processing SDM for host {} and firewall {}",hostData.getModelKey(),fwMk);
					sdms.add(hostFwRuntimeComputaton.getFirewallHostsAdditionSDM(fwMk, Sets.newHashSet(hostData.getModelKey()),this.getClass().getSimpleName(), session.getSessionInitTime()));
				}
			}
			return add;
		} catch (Exception ex) {
			// Checked exceptions from the session and firewall lookups are rethrown unchecked,
			// which aborts the store for this host.
			throw new RuntimeException(ex);
		}
	}
	
	@Override
	protected void storeVendorEntity(HostSystem entity, String propertyName, long timestamp, ConfigKey key) {
		// Trimming happens first, so only the reduced vendor object is handed to VmwareUtils for
		// persistence.
		refineVendorEntity(entity);
		VmwareUtils.<HostSystem>storeVendorEntity(entity, propertyName, timestamp, key,
				this.configStore, this.dataModel, logger);
	}
	
	/** Refine the host vendor entity to contain limited information.
	 *  We don't need to store all the host info.  Also, limit it to Vswitches and some other info. 
	 */
	private void refineVendorEntity(HostSystem entity) {
		// Assumes the vendor object is the vCenter HostSystem type; any other type fails the cast.
		com.pelvanix.model.vmware.vcenter.HostSystem originalVendorHost = (com.pelvanix.model.vmware.vcenter.HostSystem)entity.getVendorObject();
		com.pelvanix.model.vmware.vcenter.HostSystem newVendorHost = new com.pelvanix.model.vmware.vcenter.HostSystem();
		
		// Only the manager id, the managed object reference and the network list are carried over;
		// every other host field is dropped.
		newVendorHost.setManagerId(originalVendorHost.getManagerId());
		newVendorHost.setMor(originalVendorHost.getMor());
		newVendorHost.getNetwork().addAll(originalVendorHost.getNetwork());
		
		// The copy always gets a config and a network info, even when the original had no config,
		// so readers find an empty network info rather than null.
		HostConfigInfo config = new HostConfigInfo();
		HostNetworkInfo nwInfo = new HostNetworkInfo();
		config.setNetwork(nwInfo);
		newVendorHost.setConfig(config);
		
		// The entity is switched to the new object before the lists are filled. nwInfo is the same
		// instance already attached, so the addAll calls below still land in the stored object.
		entity.setVendorObject(newVendorHost);
		HostNetworkInfo hostNetworkInfo = (originalVendorHost.getConfig() != null) ? originalVendorHost.getConfig().getNetwork() : null;
		if (hostNetworkInfo != null) {
			// Of the network info, only vswitches, portgroups, proxy switches and vnics are kept.
			nwInfo.getVswitch().addAll(hostNetworkInfo.getVswitch());
			nwInfo.getPortgroup().addAll(hostNetworkInfo.getPortgroup());
			nwInfo.getProxySwitch().addAll(hostNetworkInfo.getProxySwitch());
			nwInfo.getVnic().addAll(hostNetworkInfo.getVnic());
		}
	}
	
	@Override
	protected void processBaseEntityDiff(HostData coreEntity, int customerId, DiffResult diff, List<SelfDescribingMessageDO> sdms) {
		
		try {
			// Reads the store as of currentTime minus one, which gives the host's canonical state
			// as it was before this run.
			IReadSession sessionAtOldTime = SessionFactory.getInstance().getReadSession(this.configStore, this.currentTime-1);
			HostData oldCoreEntity = (HostData)sessionAtOldTime.get(coreEntity.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
			// A non-null diff means an update. The else branch handles only hosts with no earlier
			// canonical state.
			if (diff != null) {
				//There was an update to the entity.
				if (coreEntity == null) {
					return;
				}
				
				// Change messages need an earlier state to compare with, so an update with none
				// queues nothing.
				if (oldCoreEntity != null) {
					// VmkNic
					SelfDescribingMessageDO vmknicSdms = inventoryUtils.getInventoryChangeSDM(oldCoreEntity.getVmknics(), coreEntity.getVmknics(), this.getClass().getName());
					if (vmknicSdms != null) {
						sdms.add(vmknicSdms);
					}
					
					// Datastore
					SelfDescribingMessageDO datastoreLinkSdms = inventoryUtils.getInventoryChangeSDM(oldCoreEntity.getDatastoreLinks(), coreEntity.getDatastoreLinks(), this.getClass().getName());
					if (datastoreLinkSdms != null) {
						sdms.add(datastoreLinkSdms);
					}
					
					// Host Disk
					SelfDescribingMessageDO hostDiskLinkSdms = inventoryUtils.getInventoryChangeSDM(oldCoreEntity.getHostDiskLinks(), coreEntity.getHostDiskLinks(), this.getClass().getName());
					if (hostDiskLinkSdms != null) {
						sdms.add(hostDiskLinkSdms);
					}
					
					// SCSI disk references are compared in both directions: additions come back as
					// a list and removals as a set. Both are tied to the old entity's model key.
					List<SelfDescribingMessageDO> hostDiskAddSdms = inventoryUtils.getReferenceAddSdms(oldCoreEntity.getScsiDisks(),
							coreEntity.getScsiDisks(), customerId, oldCoreEntity.getModelKey().getKey(), this.getClass().getName());
					if (NullOrEmpty.isFalse(hostDiskAddSdms)) {
						sdms.addAll(hostDiskAddSdms);
					}
					
					Set<SelfDescribingMessageDO> hostDiskRemoveSdms = inventoryUtils.getReferenceRemoveSdms(oldCoreEntity.getScsiDisks(),
							coreEntity.getScsiDisks(), customerId, oldCoreEntity.getModelKey().getKey(), this.getClass().getName());
					if (NullOrEmpty.isFalse(hostDiskRemoveSdms)) {
						sdms.addAll(hostDiskRemoveSdms);
					}
					
					SelfDescribingMessageDO hostVirtualSwitchSdms = inventoryUtils.getInventoryChangeSDM(oldCoreEntity.getHostVirtualSwitches(), coreEntity.getHostVirtualSwitches(), this.getClass().getName());
					if (hostVirtualSwitchSdms != null) {
						sdms.add(hostVirtualSwitchSdms);
					}
					
				}
			} else {
				// New Host
				if (oldCoreEntity == null) {
					// Comparing against an empty set makes every current SCSI disk of a new host
					// produce an add message.
					List<SelfDescribingMessageDO> hostDiskAddSdms = inventoryUtils.getReferenceAddSdms(new HashSet<Reference>(),
							coreEntity.getScsiDisks(), customerId, coreEntity.getModelKey().getKey(), this.getClass().getName());
					if (NullOrEmpty.isFalse(hostDiskAddSdms)) {
						sdms.addAll(hostDiskAddSdms);
					}
				}
			}
			return;
		} catch (Exception e) {
			// Logs the host key before rethrowing unchecked, so one host's failure stops the whole
			// diff step.
			logger.error(String.format("Error in processing diff for host %s",coreEntity.getModelKey()),e);
			throw Throwables.propagate(e);
		}
	}
	
	@Override
	public List<SelfDescribingMessageDO> postExecute(List<SelfDescribingMessageDO> sdms) {
        // The result starts as a copy of the input. Denormalization messages are appended to the
        // copy, and the input list is not modified.
        List<SelfDescribingMessageDO> retSDMs = Lists.newArrayList(sdms);

        for (SelfDescribingMessageDO sdm : sdms) {
            // Only change messages are inspected; every other message passes through untouched.
            if (sdm.getType().equals("com.pelvanix.model.change")){
            	//Generate all the Denorm Events for Attached Netopa Entities
            	long sdmTime = sdm.getTimestamp();
                // A session opened at each message's own timestamp makes the association lookups
                // see state as of that change.
                ISession session = SessionFactory.getInstance().getInitTimeSession(configStore, dataModel, sdmTime, changeEventQueue);
                IEntityAssociationService.EntityMap entityMap = new EntityAssociationService.EntityMap(session);
            	
            	for (ByteString payload : sdm.getPayloadsList()) {

                	try {
                		ChangeEvent changeEvent = (ChangeEvent) ChangeEvent.newBuilder().mergeFrom(payload).build();
                		ModelKey modelKey = new ModelKey(changeEvent.getModelKey());
                		
                		// An object type name outside the enum makes valueOf throw, and the catch
                		// below rethrows it.
                		ObjectType objectType = ObjectType.valueOf(modelKey.getObjectType());
                		// Only switch ports and vmknics can lead to netopa denormalization.
                		if(objectType != ObjectType.SWITCH_PORT &&
                				objectType != ObjectType.VMKNIC) {
                			continue;
                		}
                		
                		boolean isCreateEvent = false;
                		if (changeEvent.getEventType() == ChangeEventType.CREATE) {
                			isCreateEvent = true;
                		}
                		
                		boolean isPropertyChanged = false;
                		for (PropertyChange pc : changeEvent.getChangeList()) {
                			// The name match ignores case, so a change to "Name" counts as well.
                			if (pc.getPropertyPath().equalsIgnoreCase("name")) {
                				isPropertyChanged = true;
                				break;
                			}
                		}
                		
                		// Payloads that are neither a create nor a name change are skipped.
                		if (!isPropertyChanged && !isCreateEvent) {
                			logger.info("Neither a PropertyChange seen for entity mk:{}, nor a create event", modelKey.getKey());
                			continue;
                		}
                		
                		// Guids are looked up by the object id, and only the first one returned is
                		// used for the association lookup.
                		Iterable<String> objectGuids = session.getConfigStore().getObjectGUIDForId(sdm.getCustomerId(), modelKey.getObjectId()).get();
                		if (NullOrEmpty.isTrue(objectGuids))  {
                			logger.warn("Cannot find guid for vnic mk:{}", modelKey.getKey());
                			continue;
                		}
                		
                		IdAssociationEntity idAssociationEntity = null;
                		Set<Reference> associatedNetopaEntities = Sets.newHashSet();
                		// A switch port is resolved through the pnic association entity and a
                		// vmknic through the vtep association entity. A missing entity or an empty
                		// association skips the payload.
                		if (objectType == ObjectType.SWITCH_PORT) {
                			idAssociationEntity = entityMap.get(modelKey.getCustomerId(), "netopaPnicIdAssociationEntity", 
                					objectGuids.iterator().next(), ObjectType.PNICID_NETOPA_ENTITY_ASSOCIATION);
                			if (null == idAssociationEntity) {
                				logger.warn("Cannot find idAssociationEntity for pnic, mk:{}", modelKey.getKey());
                				continue;
                			}
                			associatedNetopaEntities = idAssociationEntity.getAssociatedEntities();
                			if (NullOrEmpty.isTrue(associatedNetopaEntities)) {
                				logger.warn("No netopa Entity associated with pnic, mk:{}", modelKey.getKey());
                				continue;
                			}
                		} else if (objectType == ObjectType.VMKNIC) {
                			idAssociationEntity = entityMap.get(modelKey.getCustomerId(), "netopaVtepIdAssociationEntity",
                					objectGuids.iterator().next(), ObjectType.VTEPID_NETOPA_ENTITY_ASSOCIATION);
                			if (null == idAssociationEntity) {
                				logger.warn("Cannot find idAssociationEntity for vmknic, mk:{}", modelKey.getKey());
                				continue;
                			}
                			associatedNetopaEntities = idAssociationEntity.getAssociatedEntities();
                			if (NullOrEmpty.isTrue(associatedNetopaEntities)) {
                				logger.warn("No netopa Entity associated with vmknic, mk:{}", modelKey.getKey());
                				continue;
                			}
                		}
                		
                		// One denormalization message is created per associated entity. The event
                		// carries the session init time, while the message timestamp comes from
                		// the source change message.
                		for (Reference netopaEntityRef : associatedNetopaEntities) {
							DenormalizationEvent denormalizationEvent = DenormalizationEvent.newBuilder().setModelKey(netopaEntityRef.getModelKey().getKey()).setEvtTimestamp(session.getSessionInitTime()).build();
							SelfDescribingMessageDO denormSdm = ProgramUtils.createSDM(sdm.getTimestamp(), modelKey.getCustomerId(),
									netopaEntityRef.getModelKey().getKey(), "com.pelvanix.model.denorm", getClass().getName(),
									denormalizationEvent);
							retSDMs.add(denormSdm);
							logger.info("Generated Denorm Event for Netopa Entity, mk:{}", netopaEntityRef.getModelKey().getKey());
						}
                		
                	} catch (Exception ex) {
                		// A failure on any payload aborts the whole postExecute call instead of
                		// skipping that payload.
                		throw Throwables.propagate(ex);
                	}
            	}
            }
        }

        return retSDMs;
    }
}
