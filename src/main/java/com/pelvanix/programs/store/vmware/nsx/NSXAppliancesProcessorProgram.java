/*
 * Builds a canonical NSX appliances object for an NSX manager from a vendor appliances proto. It
 * finds the manager by hostname and returns an empty list when none exists. Otherwise it gets or
 * creates the appliances object under a guid formed from the NSX_APPLIANCES type name and the raw
 * manager id. It copies backup, component, NTP and syslog data onto that object and links it to
 * the manager's VM and canonical reference. Three boolean flags are then derived from the next
 * backup time, the NTP server value and the syslog server value.
 */
package com.pelvanix.programs.store.vmware.nsx;

import com.google.common.base.Throwables;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.NSXAppliancesProto;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsx.core.BackupSettingsData;
import com.pelvanix.model.vmware.nsx.core.NSXAppliances;
import com.pelvanix.model.vmware.nsx.core.NSXAppliancesEntity;
import com.pelvanix.model.vmware.nsx.core.NSXComponentData;
import com.pelvanix.model.vmware.nsx.core.NSXManager;
import com.pelvanix.model.vmware.nsx.core.NTPServerData;
import com.pelvanix.model.vmware.nsx.core.NextBackupScheduleData;
import com.pelvanix.model.vmware.nsx.core.RecordedBackupData;
import com.pelvanix.model.vmware.nsx.core.SysLogServerData;
import com.pelvanix.programs.store.GenericStoreConfigProgram;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.common.ConfigKey;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NSXAppliancesProcessorProgram extends
		GenericStoreConfigProgram<NSXAppliancesEntity> {

	private final Logger logger = LoggerFactory.getLogger(this.getClass()
			.getName());

	@Override
	protected boolean shouldStoreVendorEntity() {
		// storeVendorEntity below is empty as well, so only the canonical appliances object is
		// produced.
		return false;
	}

	@Override
	protected Reference getManagerRef(NSXAppliancesEntity newObj,
			int customerId) {
		NSXAppliancesProto vendorObject = (NSXAppliancesProto) newObj
				.getVendorObject();
		String managerId = CommonUtils.extractHostname(vendorObject
				.getManagerid());
		// The manager reference uses the hostname as both its id and its name, under the NSX
		// manager entity type.
		return ProgramUtils.createCanonicalRef(configStore, customerId,
				managerId, NSXManager.ENTITY_TYPE, managerId);
	}

	@Override
	protected void storeVendorEntity(NSXAppliancesEntity entity,
			String propertyName, long timestamp, ConfigKey key) {
	}

	@Override
	protected List<IEntity> transform(NSXAppliancesEntity newObj,
			int customerId, List<SelfDescribingMessageDO> sdms) {
		logger.info("Started processing for NSX Appliances...");
		List<IEntity> ret = new ArrayList<>();
		NSXAppliancesProto proto = (NSXAppliancesProto) newObj
				.getVendorObject();

		VmwareUtils vmwareUtils = new VmwareUtils(session);
		try {
			NSXManager nsxManager = vmwareUtils.getNSXManager(customerId,
					VmwareUtils.extractHostname(proto.getManagerid()));
			// An unknown manager yields an empty result, so nothing is stored for these
			// appliances.
			if (nsxManager == null) {
				logger.info("No NSX Manager found for id {} at time {}",
						proto.getManagerid(), currentTime);
				return ret;
			}
			// The guid uses the full manager id from the proto, while the manager lookup above
			// uses only its hostname.
			NSXAppliances appliances = sessionUtils
					.getOrCreateObject(
							customerId,
							VMwareModelUtils.getObjectGuid(
									ObjectType.NSX_APPLIANCES.name(),
									proto.getManagerid()),
							ObjectType.NSX_APPLIANCES,
							BaseCoreEntity.PropertyName._canonical.name());

			// The raw manager id also serves as the display name.
			appliances.setName(proto.getManagerid());
			appliances.setBackupSettings(BackupSettingsData
					.protoToBackupSettingsData(proto.getServerAppliance()
							.getBackupSettings()));
			appliances.setNsxComponents(NSXComponentData
					.protoToNSXComponentData(proto.getNsxComponentsList()));
			appliances.setManager(getManagerRef(newObj, customerId));
			// The manager id set here is the one stored on the found NSXManager, not the proto
			// value.
			appliances.setManagerId(nsxManager.getManagerId());
			appliances.setNextBackupSchedule(NextBackupScheduleData
					.protoToNextBackupScheduleData(proto.getServerAppliance()
							.getNextBackupSchedule()));
			appliances.setRecordedBackup(RecordedBackupData
					.protoToRecordedBackupData(proto.getServerAppliance()
							.getRecordedBackups()));
			appliances.setNtpServer(NTPServerData.protoToNTPServer(proto
					.getServerAppliance().getNtpServer()));
			appliances.setSyslogServer(SysLogServerData
					.protoToSysLogServer(proto.getServerAppliance()
							.getSysLogServer()));
			appliances.setRoleType(ObjectType.NSX_MANAGER);
			appliances.setDevice(nsxManager.getVm());
			appliances.setRole(Reference.createCanonicalRef(nsxManager));
			/*
			 * Backup is enabled when a next execution time is scheduled.
			 */
			if (!NullOrEmpty.isTrue(appliances.getNextBackupSchedule()
					.getNextExecutionTime())) {
				appliances.setBackupEnabled(true);
			} else {
				appliances.setBackupEnabled(false);
			}

			// The NTP flag uses the same negated NullOrEmpty test as the backup flag, applied to
			// the NTP server value.
			if (!NullOrEmpty.isTrue(appliances.getNtpServer().getNtpServer())) {
				appliances.setNtpServerConfigured(true);
			} else {
				appliances.setNtpServerConfigured(false);
			}

			// The syslog flag is derived the same way from the syslog server value.
			if (!NullOrEmpty.isTrue(appliances.getSyslogServer()
					.getSyslogServer())) {
				appliances.setSyslogServerConfigured(true);
			} else {
				appliances.setSyslogServerConfigured(false);
			}

			ret.add(appliances);
		} catch (Exception e) {
			logger.error("Error in setting NSX Appliances services", e);
			// propagate throws by itself, so the logging and return below run only when processing
			// succeeded or the manager was missing.
			Throwables.propagate(e);
		}
		logger.info("Completed processing for {} NSX Appliances.", ret.size());
		return ret;
	}

	@Override
	protected NSXAppliancesEntity createCoreEntityInstance() {
		return new NSXAppliancesEntity();
	}

	@Override
	protected String getVendorType() {
		// No vendor type is reported for appliances.
		return null;
	}
}
