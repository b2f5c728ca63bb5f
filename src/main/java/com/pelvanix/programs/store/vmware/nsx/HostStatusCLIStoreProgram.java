/*
 * Reads raw CLI status text from the vendor entity and looks up the host's canonical HostData by a
 * GUID built from the entity id and manager id. It sets the host's health status and returns the
 * host as the transformed result, while appending a HostUnHealthyEvent message to sdms. The
 * event's manager key points at a vCenter manager reference built from the manager's hostname.
 */
package com.pelvanix.programs.store.vmware.nsx;

import com.google.common.base.Throwables;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.KeyValue;
import com.pelvanix.model.common.BaseEntity;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.HostHealthStatus;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.CustomEventInfo;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.common.core.BaseCoreEntity;
import com.pelvanix.programs.store.GenericStoreConfigProgram;
import com.pelvanix.programs.store.vmware.nsxt.NSXTSdmUtils;
import com.pelvanix.storage.common.ConfigKey;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses host status CLI output into the host's health status and opens or closes a host unhealthy event.
 */
public class HostStatusCLIStoreProgram extends
		GenericStoreConfigProgram<BaseCoreEntity> {

	/**
	 * Any occurrence of this text anywhere in the output counts as healthy.
	 */
	private static final String STATUS_HEALTHY = "Status: HEALTHY";
	private static final String STATUS_KEY = "Status: ";


	@Override	
	protected boolean shouldStoreVendorEntity() {
		// Together with the empty storeVendorEntity below, this keeps the raw CLI entity from
		// being persisted.
		return false;
	}
	
	@Override
	protected Reference getManagerRef(BaseCoreEntity newObj, int customerId) {
		// The manager id is reduced to its hostname before a VC_MANAGER reference is built;
		// transform uses the same reference for the event's manager key.
		String managerId = CommonUtils.extractHostname(newObj.getVendorObject().getManagerId()); 
		return sessionUtils.createRef(customerId, managerId, ObjectType.VC_MANAGER);
	}

	@Override
	protected void storeVendorEntity(BaseCoreEntity entity, String propertyName, long timestamp, ConfigKey key) {

	}

	@Override
	protected List<IEntity> transform(BaseCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
		List<IEntity> ret = new ArrayList<>();
		BaseEntity entity = newObj.getVendorObject();
		logger.info("Starting HostStatusCLIStoreProgram transform for {} customerId {}", entity.getEntityId(), customerId);
		try {
			String hostStatus = entity.getEntityData();
			String hostGuid = VMwareModelUtils.getObjectGuid(entity.getEntityId(), entity.getManagerId());
			HostData hostData = (HostData) sessionUtils.get(customerId, hostGuid, ObjectType.HOST, com.pelvanix.model.core.BaseCoreEntity.PropertyName._canonical.name()).get();
			if (hostData == null) {
				logger.warn("Host is not present with guid {} and manager {}", hostGuid, entity.getManagerId());
				return ret;
			}

			List<ModelKey> deviceModelKeys = new ArrayList<>();
			// The host's management devices are passed to the event as related model keys.
			hostData.getManagementDevices().forEach(device -> deviceModelKeys.add(device.getModelKey()));

			HostHealthStatus healthStatus;
			if (!hostStatus.contains(STATUS_HEALTHY)) {
				StringBuilder message = new StringBuilder();
				// Lines are read up to the first one that starts with the status key. The text
				// after each line's first comma is concatenated with no separator, and a line with
				// no comma is kept whole because indexOf gives -1. Example: lines 'a,Disk slow',
				// 'b,NIC down' and 'Status: DEGRADED' give the message 'Disk slowNIC down' and the
				// status text ' DEGRADED', trimmed to DEGRADED.
				String[] statuses = hostStatus.split("\\r?\\n");
				String healthStatusStr = "";
				for (String status: statuses ) {
					if (status.startsWith(STATUS_KEY)) {
						healthStatusStr = status.substring(status.indexOf(":")+1);
						break;
					}
					message.append(status.substring(status.indexOf(",")+1));
				}
				// If no status line exists, an empty string is looked up. An UNKNOWN result is
				// only logged; it is still stored on the host and used as the event key.
				healthStatus = HostHealthStatus.getStatus(healthStatusStr.trim());
				if (healthStatus == HostHealthStatus.UNKNOWN) {
					logger.warn("Health Status of host {} is {}", hostGuid, healthStatusStr);
				}
				KeyValue keyValue = new KeyValue();
				keyValue.setKey(healthStatus.getStatus());
				keyValue.setValue(message.toString().trim());
				sdms.add(NSXTSdmUtils.createCustomEventSDMWithPayload(ObjectType.HostUnHealthyEvent, hostData.getModelKey(),
						deviceModelKeys, getManagerRef(newObj, customerId).getModelKey(), CustomEventInfo.OperationType.OPEN, currentTime, keyValue, null));
			} else {
				// A healthy host closes the event with no payload and is set to HEALTHY.
				sdms.add(NSXTSdmUtils.createCustomEventSDM(ObjectType.HostUnHealthyEvent, hostData.getModelKey(),
						deviceModelKeys, getManagerRef(newObj, customerId).getModelKey(), CustomEventInfo.OperationType.CLOSE, currentTime));
				healthStatus = HostHealthStatus.HEALTHY;
			}
			hostData.setStatus(healthStatus);
			ret.add(hostData);
		} catch (Exception e) {
			logger.error("Error in processing the host health status", e);
			// Errors are logged and rethrown unchecked, so a failure fails the whole transform
			// instead of returning an empty list.
			throw Throwables.propagate(e);
		}
		return ret;
	}


	@Override
	protected BaseCoreEntity createCoreEntityInstance() {
		return new BaseCoreEntity();
	}

	@Override
	protected String getVendorType() {
		return VendorType.vmware.name();
	}

}
