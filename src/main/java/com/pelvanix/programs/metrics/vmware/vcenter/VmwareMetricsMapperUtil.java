package com.pelvanix.programs.metrics.vmware.vcenter;

import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.system.ModelConstants;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.ModelObjectMapper;
import com.pelvanix.model.protobufs.ManagedObjectReferenceDO;
import com.pelvanix.model.protobufs.MetricDetails;
import com.pelvanix.model.protobufs.MetricDetails.Group;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.storage.config.ConfigStore;

import org.apache.commons.lang3.tuple.Pair;

public class VmwareMetricsMapperUtil {

	private static final String VMKNIC_NAME_STARTING = "vmk";

	/*
	 * Associates the metrics to the correct model objects. For a few metric
	 * groups, the objects to which the metric should be associated are not
	 * known when metrics are generated in the data collector. For example,
	 * metric is generated for a VM NIC using MORef of the VM and some string
	 * identifier for the NIC (which is different from the guid).
	 * This method creates the correct association for such
	 * metrics as follows. 1. VM NIC Metrics are associated to the VNIC
	 * with the guid created from VM moref and VNIC name. 2. VM
	 * Snapshot Metrics are associated to the right snapshot using the name of
	 * the snapshot directly 3. Virtual Disk Metrics are associated to the
	 * VirtualDisk with the guid created from VM moref and instance name,
	 * if that disk exists.
	 */
	public static Pair<ObjectType, String> mapTypeForMetric(
			ConfigStore configStore, int customerId, String managerId,
			ManagedObjectReferenceDO morefId, MetricDetails.Group group,
			String instanceName) {
		// Moref types with no canonical type get no association at all, so the caller receives
		// null for that metric.
		String modelObjectType = ModelConstants.vcTypeToCanonicalType
				.get(morefId.getType());
		if (modelObjectType == null) {
			return null;
		}
		ObjectType objectType = ObjectType.valueOf(ModelObjectMapper
				.mapObjectType(modelObjectType));
		// This guid of the moref object itself is returned only when instanceName is null or
		// empty.
		String objectGuid = VMwareModelUtils.getObjectGuid(morefId.getVal(),
				managerId);
		// If there's no instance name, then just return the object type and
		// guid - which is the first unassociated object in the hierarchy for
		// the corresponding metric.
		if (instanceName != null && !instanceName.isEmpty()) {
			// Both stay null for groups and object types not handled below, and the check after
			// the switch then returns null instead of falling back to the parent object.
			String instanceGuid = null;
			ObjectType instanceObjectType = null;
			// For the following metrics associate with
			// the second level object, by using instance name. For example, for
			// a VM net metric, instanceName is the label of the VM nic.
			switch (objectType) {
			case VM:
				if (group == Group.net) {
					instanceObjectType = ObjectType.VNIC;
					instanceGuid = VMwareModelUtils.getInstanceObjectGuid(
							morefId.getVal(), managerId, instanceName);
				} else if (group == Group.datastore) {
					instanceObjectType = ObjectType.VM_DATASTORE_LINK;
					try {
						// The link guid is built from stored object ids, so the VM and the
						// datastore named by instanceName must both already be stored; if either
						// is missing the metric is dropped.
						Long vmOid = configStore
								.getObjectId(
										customerId,
										VMwareModelUtils.getObjectGuid(
												morefId.getVal(), managerId),
										true).get();
						if (vmOid == null) {
							return null;
						}
						Long dataStoreId = configStore
								.getObjectId(
										customerId,
										VMwareModelUtils.getObjectGuid(
												instanceName, managerId), true)
								.get();
						if (dataStoreId != null) {
							instanceGuid = VMwareModelUtils
									.getLinkObjectGuid(
											ModelKey.create(customerId,
													ObjectType.VM_VALUE,
													vmOid),
											ModelKey.create(
													customerId,
													80,
													dataStoreId));
						} else {
							return null;
						}
					} catch (Exception e) {
						// Lookup failures, checked ones included, are rethrown unchecked so the
						// caller sees an error rather than a null result.
						throw Throwables.propagate(e);
					}
				} else if (group == Group.virtualDisk) {
					instanceObjectType = ObjectType.VIRTUAL_DISK;
					try {
						// Unlike a VNIC guid, a virtual disk guid is returned only if it already
						// resolves to a stored object.
						instanceGuid = VMwareModelUtils.getInstanceObjectGuid(
								morefId.getVal(), managerId, instanceName);

						/* Check if virtual disk exists */
						Long virtualDiskOid = configStore
								.getObjectId(customerId, instanceGuid, true)
								.get();
						if (virtualDiskOid == null) {
							return null;
						}
					} catch (Exception e) {
						throw Throwables.propagate(e);
					}
				} else if (group == Group.snapshot) {
					instanceObjectType = ObjectType.VM_SNAPSHOT;
					// The snapshot guid uses the instance name alone, without the VM moref.
					instanceGuid = VMwareModelUtils.getObjectGuid(
							instanceName, managerId);
				}
				break;
			case HOST:
				if (group == Group.net) {
					// The prefix check ignores case, so "vmk0" and "VMK1" map to VMKNIC and any
					// other name, such as "vmnic0", maps to SWITCH_PORT.
					if (instanceName.toLowerCase()
							.startsWith(VMKNIC_NAME_STARTING))
						instanceObjectType = ObjectType.VMKNIC;
					else
						instanceObjectType = ObjectType.SWITCH_PORT;
					instanceGuid = VMwareModelUtils.getInstanceObjectGuid(
							morefId.getVal(), managerId, instanceName);
				}  else if (group == Group.datastore) {
					instanceObjectType = ObjectType.HOST_DATASTORE_LINK;
					try {
						Long hostOid = configStore
								.getObjectId(
										customerId,
										VMwareModelUtils.getObjectGuid(
												morefId.getVal(), managerId),
										true).get();
						if (hostOid == null) {
							return null;
						}
						Long dataStoreId = configStore
								.getObjectId(
										customerId,
										VMwareModelUtils.getObjectGuid(
												instanceName, managerId), true)
								.get();
						if (dataStoreId != null) {
							instanceGuid = VMwareModelUtils
									.getLinkObjectGuid(
											ModelKey.create(customerId,
													ObjectType.HOST_VALUE,
													hostOid),
											ModelKey.create(
													customerId,
													80,
													dataStoreId));
						} else {
							return null;
						}
					} catch (Exception e) {
						throw Throwables.propagate(e);
					}
				} else if (group == Group.disk
						&& !Strings.isNullOrEmpty(instanceName)) {
					instanceObjectType = ObjectType.HOST_DISK_LINK;
					try {
						String diskGuidName = instanceName;
						// Local disk names are combined with the host moref value before the disk
						// lookup.
						if (CommonUtils.isLocalDiskName(instanceName)) {
							diskGuidName = VMwareModelUtils.getLocalDiskName(
									instanceName, morefId.getVal());
						}
						Long hostOid = configStore
								.getObjectId(
										customerId,
										VMwareModelUtils.getObjectGuid(
												morefId.getVal(), managerId),
										true).get();
						if (hostOid == null) {// host does not exist
							return null;
						}
						Long hostScsiDiskId = configStore
								.getObjectId(
										customerId,
										VMwareModelUtils.getObjectGuid(
												diskGuidName, managerId), true)
								.get();
						if (hostScsiDiskId == null) {// disk does not exist
							return null;
						}
						instanceGuid = VMwareModelUtils
								.getLinkObjectGuid(
										ModelKey.create(customerId,
												ObjectType.HOST_VALUE,
												hostOid),
										ModelKey.create(
												customerId,
												144,
												hostScsiDiskId));

						/* Check if host_disk_link exists */
						Long hostDiskLinkOid = configStore
								.getObjectId(customerId, instanceGuid, true)
								.get();
						if (hostDiskLinkOid == null) {
							return null;
						}
					} catch (Exception e) {
						throw Throwables.propagate(e);
					}

				}
				break;
			default:
				break;
			}
			// This is also reached for unhandled groups on VM or HOST and for every other object
			// type that has an instance name.
			if (instanceGuid == null || instanceObjectType == null) {
				return null;
			}
			return Pair.of(instanceObjectType, instanceGuid);

		}
		return Pair.of(objectType, objectGuid);

	}

}
