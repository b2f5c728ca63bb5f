package com.pelvanix.plan2;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.FlowTag;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.flowstore.IpTagsHelper;
import com.pelvanix.storage.flowstore.MinFlowHelper;
import com.pelvanix.storage.flowstore.model.MinFlowInfo;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/*
* Helper that can map supported entry from a search criteria definition to a property in
* a minimal flow object
*/

public class SearchToMinFlowPropertyMapper {
	/** Used to determine application based on groups */
	private final ArkinGroupMembershipCache arkinGroupMembershipCache;

	private static final String SEPARATOR = ".";
	private static final String APPLICATION = "application";
	private static final String SRC_IPENTITY_APPLICATION = "srcIpEntity" + SEPARATOR + APPLICATION;
	private static final String DST_IPENTITY_APPLICATION = "dstIPEntity" + SEPARATOR + APPLICATION;
	private static final String SRC_K8SERVICE_APPLICATION = "srcK8sInfo.k8sService" + SEPARATOR + APPLICATION;
	private static final String DST_K8SERVICE_APPLICATION = "dstK8sInfo.k8sService" + SEPARATOR + APPLICATION; 

	private final ImmutableMap<String, PropertySupplier> properties;

	private final IpTagsHelper ipTagsHelper;

	/**
	 * Built once per instance; the lambdas read the cache and tags helper only when invoked, not
	 * while the map is built.
	 */
	private ImmutableMap<String, PropertySupplier> getPropertyMap() {
		ImmutableMap.Builder<String, PropertySupplier> builder = ImmutableMap.builder();
		builder.put(SRC_IPENTITY_APPLICATION, (MinFlowInfo flow) -> {
			ModelKey srcIpEntityMk = new ModelKey(flow.cid, ObjectType.ENDPOINT_IP_ENTITY_VALUE, flow.srcIpEntity);
			// Copies into a new HashSet so each call returns its own mutable set.
			return new HashSet<>(arkinGroupMembershipCache.getAppsForMember(srcIpEntityMk));
		});
		builder.put(DST_IPENTITY_APPLICATION, (MinFlowInfo flow) -> {
			ModelKey dstIpEntityMk = new ModelKey(flow.cid, ObjectType.ENDPOINT_IP_ENTITY_VALUE, flow.dstIpEntity);
			return new HashSet<>(arkinGroupMembershipCache.getAppsForMember(dstIpEntityMk));
		});
		builder.put(SRC_K8SERVICE_APPLICATION, (MinFlowInfo flow) -> {
				ModelKey srcK8ServiceMk = new ModelKey(flow.cid, ObjectType.KUBERNETES_SERVICE_VALUE, flow.srcK8sService);
				return new HashSet<>(arkinGroupMembershipCache.getAppsForMember(srcK8ServiceMk));		
		});
		builder.put(DST_K8SERVICE_APPLICATION, (MinFlowInfo flow) -> {
				ModelKey dstK8ServiceMk = new ModelKey(flow.cid, ObjectType.KUBERNETES_SERVICE_VALUE, flow.dstK8sService);
				return new HashSet<>(arkinGroupMembershipCache.getAppsForMember(dstK8ServiceMk));		
		});
		builder.put("typeTag", (MinFlowInfo flow) -> {
			// Yields the lowercase enum name only for internet traffic; otherwise an empty set,
			// never null.
			if (flow.tagInternet(ipTagsHelper)) 
				return ImmutableSet.of(FlowTag.TAG_INTERNET_TRAFFIC.name().toLowerCase());
			return Collections.emptySet();
		});
		return builder.build();
	}

	public SearchToMinFlowPropertyMapper(ArkinGroupMembershipCache arkinGroupMembershipCache, IpTagsHelper ipTagsHelper) {
		this.arkinGroupMembershipCache = arkinGroupMembershipCache;
		this.ipTagsHelper = ipTagsHelper;
		properties = getPropertyMap();
	}

	/**
	 * @param property - must be supported by {@link MinFlowHelper} or be one of {@link #properties}
	 * @return true if property is one of the supported properties
	 */
	public boolean isSupported(String property) {
		String propertyWithoutMkSuffix = removeMkSuffix(property);
		// MinFlowHelper is checked first, so a name it supports takes precedence over an entry in
		// the map, matching getRawValues.
		return MinFlowHelper.isSupported(propertyWithoutMkSuffix) || properties.containsKey(propertyWithoutMkSuffix);
	}

	/**
	 * The query forms use the .modelKey suffix, but it has no meaning on Flow index
	 * @param property
	 * @return string without the .modelKey suffix for consumption in this helper
	 */
	private String removeMkSuffix(String property) {
		// Strips only one trailing suffix, e.g. "srcIpEntity.application.modelKey" becomes
		// "srcIpEntity.application"; other names pass through unchanged.
		if (property.endsWith(".modelKey")) {
			return property.substring(0, property.length() - ".modelKey".length());
		}
		return property;
	}

	/**
	 * This is a raw value and it is an unvalidated value.
	 *
	 * @param flow - flow to extract property from
	 * @param property - must be supported by {@link MinFlowHelper} or be one of {@link #properties}
	 * @return a set of values that the flow has for this property
	 */
	public Set getRawValues(MinFlowInfo flow, String property) throws StaleArkinGroupCacheException {
		String propertyWithoutMkSuffix = removeMkSuffix(property);
		// Same lookup order as isSupported, so anything isSupported accepts resolves here.
		if (MinFlowHelper.isSupported(propertyWithoutMkSuffix)) {
			return MinFlowHelper.getRawValues(flow, propertyWithoutMkSuffix);
		} else if (properties.containsKey(propertyWithoutMkSuffix)) {
			return properties.get(propertyWithoutMkSuffix).getRawValues(flow);
		}
		// Callers should check isSupported first to avoid this exception.
		throw new IllegalArgumentException("Unsupported property " + property);
	}

	/**
	 * Lookups against the group membership cache may throw StaleArkinGroupCacheException, which
	 * propagates to getRawValues callers.
	 */
	private interface PropertySupplier {
		Set getRawValues(MinFlowInfo flow) throws StaleArkinGroupCacheException;
	}
}
