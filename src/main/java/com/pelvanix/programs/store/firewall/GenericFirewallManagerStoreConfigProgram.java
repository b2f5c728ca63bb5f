/*
 * Converts one generic firewall manager entity, parsed from JSON into a GenericFirewallManager
 * protobuf, into one canonical GenericFirewallManagerData keyed by a GUID from the manager id and
 * entity id. transform copies identity, address, version and features, then links the first NSX
 * manager and the first vCenter manager it can resolve from the listed IPs, before vendor-specific
 * processing runs. The vendor read during transform is kept in a field so getVendorType can return
 * it. transform reads that value back while building VendorInfo, so the field must be set before
 * that step.
 */
package com.pelvanix.programs.store.firewall;

import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.googlecode.protobuf.format.JsonFormat;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.GenericGuid;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VendorInfo;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.firewall.GenericFirewallEntity;
import com.pelvanix.model.firewall.GenericFirewallManager;
import com.pelvanix.model.firewall.core.GenericFirewallCoreEntity;
import com.pelvanix.model.firewall.core.GenericFirewallManagerData;
import com.pelvanix.model.firewall.core.util.GenericFirewallVendorTypeObjectTypeMapper;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsx.core.NSXManager;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GenericFirewallManagerStoreConfigProgram extends GenericBaseFirewallStoreConfigProgram {

	/**
	 * Set by each transform call and read through getVendorType; null until the first transform.
	 */
	private String vendor;

	@Override
	protected boolean shouldStoreVendorEntity() {
		// Answers the base class's store-vendor-entity check with false; transform here returns
		// only the converted manager data.
		return false;
	}

	/**
	 * Converts {@link GenericFirewallCoreEntity} to {@link GenericFirewallManagerData}
	 *
	 */
	@Override
	protected List<IEntity> transform(GenericFirewallCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
		Stopwatch stopwatch = Stopwatch.createStarted();
		logger.info("Starting transform for {} customerId {}", this.getClass(), customerId);

		List<IEntity> resultEntityList = new ArrayList<>();
		GenericFirewallEntity genericFWEntity = newObj.getVendorObject();
		try {
			String managerId = genericFWEntity.getManagerId();
			GenericFirewallManager.Builder managerBuilder = GenericFirewallManager.newBuilder();
			JsonFormat.merge(genericFWEntity.getData(), managerBuilder);
			GenericFirewallManager manager = managerBuilder.build();
			vendor = manager.getVendor();
			String managerGuid = generateGuid(managerId, manager.getEntityId());
			String type = manager.getType();
			String entityType = GenericFirewallVendorTypeObjectTypeMapper.getConfigEntityType(vendor, type,
					GenericFirewallManagerData.BASE_ENTITY_TYPE);

			GenericFirewallManagerData managerData = ConfigStoreUtils.getOrCreateCanonicalObject(configStore, managerGuid, customerId, entityType,
					GenericFirewallManagerData.class, currentTime);
			managerData.resetPrimaryData();
			// IPv4 addresses are stored as /32 hosts and IPv6 as /128; an address that is neither
			// is left unset after the reset above.
			if (IpAddress.isIpV4(manager.getIpAddress())) {
				managerData.setIpAddress(IpAddress.create(manager.getIpAddress(), 32));
			} else if (IpAddress.isIpV6(manager.getIpAddress())) {
				managerData.setIpAddress(IpAddress.create(manager.getIpAddress(), 128));
			}
			// The GUID above uses the raw entity id; only the stored vendor id is sanitized.
			managerData.setVendorId(GenericGuid.sanitize(manager.getEntityId()));
			// The manager id is reduced to its host name before it is stored.
			managerData.setManagerId(CommonUtils.extractHostname(managerId));
			managerData.setManager(getManagerRef(newObj, customerId));
			managerData.setName(manager.getName());
			managerData.setType(manager.getType());
			if (manager.getVersion() != null && manager.hasVersion()) {
				managerData.setVersion(manager.getVersion());
			}
			managerData.setVendorString(vendor);
			managerData.setObjectGuid(managerGuid);
			managerData.setFeatures(getFeatureMultimap(manager.getFeaturesList()));
			VendorInfo vendorInfo = new VendorInfo();
			// getVendorType returns the vendor field set above, so the vendor name goes through
			// VendorType lookup first.
			vendorInfo.setVendor(VendorType.getTypeFromVendorName(getVendorType()).getVendorName());
			if (manager.hasVersion()) {
				vendorInfo.setVersion(manager.getVersion());
			}
			managerData.setManagerInfo(vendorInfo);
			managerData.setServiceName(manager.getServiceName());
			
			VmwareUtils vmwareUtils = new VmwareUtils(session);
			List<String> nsxIPAddressList = manager.getNsxIPsList();
            if(nsxIPAddressList != null) {
            	// IPs are tried in order: a null lookup or an exception is logged and the next IP
            	// is tried. The first match sets the reference and stops the loop, and if none
            	// match, no NSX manager is set. The group program reads this reference's name as
            	// the NSX manager id.
            	for (String nsxIPAddress : nsxIPAddressList) {
            		try {
	            		NSXManager nsxManagerObj = vmwareUtils.getNSXManagerByManagerId(customerId, nsxIPAddress);
	            		if(nsxManagerObj == null) {
	            			logger.error("No NSX manager found for nsx ip: " + nsxIPAddress);
	            			continue;
	            		}
	            		Reference nsxManager = Reference.createCanonicalRef(nsxManagerObj);
	            		managerData.setNsxManager(nsxManager);
	            		// Once we have one, just break
	            		break;
            		} catch(Exception e) {
            			logger.error("Error in retrieving NSX manager for nsx ip: " + nsxIPAddress, e);
            		}
            	}
            }
            List<String> vcIPAddressList = manager.getVcIPsList();
            if(vcIPAddressList != null) {
            	// Same first-match rule as the NSX loop, here for the vCenter manager reference.
            	for (String vcIPAddress : vcIPAddressList) {
            		try {
	            		VCManager vcManagerObj = vmwareUtils.getVCManagerByIpAddress(customerId, vcIPAddress);
	            		if(vcManagerObj == null) {
	            			logger.error("No VC manager found for vc ip: " + vcIPAddress);
	            			continue;
	            		}
	            		Reference vcManager = Reference.createCanonicalRef(vcManagerObj);
	            		managerData.setVcManager(vcManager);
	            		// Once we have one, just break
	            		break;
            		} catch(Exception e) {
            			logger.error("Error in retrieving VC manager for vc ip: " + vcIPAddress, e);
            		}
            	}
            	
            }
			
			// Call processForVendor method for vendor specific code path
			processForVendor(vendor, managerData, manager, customerId, managerId, session);
			resultEntityList.add(managerData);
		} catch (Exception e) {
			logger.error("Error in mapping manager :{}", vendor, e);
			// Any failure, including bad JSON, is logged with the vendor (possibly null) and
			// rethrown unchecked.
			throw Throwables.propagate(e);
		}
		logger.info("Completed transform for {} customerId {}, ret size {}, time taken(ms) {}", this.getClass(), customerId,
				resultEntityList.size(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
		stopwatch.stop();
		return resultEntityList;
	}

	@Override
	protected String getVendorType() {
		return vendor;
	}

}
