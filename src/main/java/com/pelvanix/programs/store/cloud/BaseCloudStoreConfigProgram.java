/*
 * Holds the shared behaviour of the cloud store programs. Vendor entities are never stored,
 * because shouldStoreVendorEntity returns false and storeVendorEntity does nothing, and core
 * entities are plain BaseCoreEntity instances. getManagerRef builds the manager reference from the
 * vendor object's manager id and records the vendor type in a field that getVendorType reads
 * later, so getManagerRef must run first on the instance. Subclasses share one CloudObjectMapper
 * and one CloudUtils through the getters.
 */
package com.pelvanix.programs.store.cloud;

import com.pelvanix.model.cloud.CloudObjectMapper;
import com.pelvanix.model.cloud.CloudUtils;
import com.pelvanix.model.core.GenericTag;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.TagSource;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.common.core.BaseCoreEntity;
import com.pelvanix.programs.store.GenericStoreConfigProgram;
import com.pelvanix.storage.common.ConfigKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class BaseCloudStoreConfigProgram extends
		GenericStoreConfigProgram<BaseCoreEntity> {
	/**
	 * Null until getManagerRef runs; while it is null, getVendorType logs the error and returns an
	 * empty string.
	 */
	private String cloudVendorType;
	private CloudObjectMapper cloudObjectMapper = new CloudObjectMapper();
	private CloudUtils cloudUtils = new CloudUtils();
	/**
	 * Name of the _canonical property, which subclasses pass as the store name to
	 * getOrCreateObject and session.store.
	 */
	final static String CANONICAL = com.pelvanix.model.core.BaseCoreEntity.PropertyName._canonical.name();

	@Override
	protected boolean shouldStoreVendorEntity() {
		return false;
	}

	@Override
	protected Reference getManagerRef(BaseCoreEntity newObj, int customerId) {
		String managerId = newObj.getVendorObject().getManagerId();
		// Side effect that getVendorType depends on.
		cloudVendorType = newObj.getVendorObject().getVendorType();
		// The guid is built from the vendor type, CLOUD_MANAGER and the manager id, and the object
		// type is the vendor-specific mapping of CLOUD_MANAGER.
		return sessionUtils
				.createRef(
						customerId,
						cloudUtils.getCloudEntityGuid(cloudVendorType,
								ObjectType.CLOUD_MANAGER, managerId),
						cloudObjectMapper.getCloudVendorOT(
								ObjectType.CLOUD_MANAGER, cloudVendorType));
	}

	@Override
	protected void storeVendorEntity(BaseCoreEntity entity,
			String propertyName, long timestamp, ConfigKey defaultLookupKey) {
		// Do nothing.
	}

	@Override
	protected BaseCoreEntity createCoreEntityInstance() {
		return new BaseCoreEntity();
	}

	@Override
	protected String getVendorType() {
		try{
			// The vendor type is lower-cased before valueOf, so it resolves only to a constant
			// whose name is spelled in lower case. Any failure, such as a null field or no
			// matching constant, is logged and yields "".
			return VendorType.valueOf(cloudVendorType.toLowerCase()).name();	
		}catch(Exception ex) {
			logger.error("Could not fetch Vendor Name for {}",cloudVendorType,ex);
			return "";
		}
		
	}

	protected CloudObjectMapper getCloudObjectMapper() {
		return cloudObjectMapper;
	}

	protected CloudUtils getCloudUtils() {
		return cloudUtils;
	}
	protected List<GenericTag> convertToGenericTags(Map<String,String> tags){
		List<GenericTag> genericTags = new ArrayList<>();
		for(Map.Entry<String, String> entry : tags.entrySet()){
			// Each map entry becomes one GenericTag with a one-element value list and source
			// AZURE; an empty map gives an empty list.
			final List<String> tagValues = new ArrayList<String>(){{add(entry.getValue());}};
			genericTags.add(new GenericTag(TagSource.AZURE, entry.getKey(), tagValues));
		}
		return genericTags;
	}
}
