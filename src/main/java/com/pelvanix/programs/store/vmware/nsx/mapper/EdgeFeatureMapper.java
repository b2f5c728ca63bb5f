/*
 * Turns an edge device's feature block into stored EdgeFeature entities and returns canonical
 * references to them. mapEdgeFeatures checks twelve feature sections in turn and skips any that
 * are null. For each section present it calls storeEdgeFeature with a fixed feature-type label and
 * an enabled flag. storeEdgeFeature builds a guid from the shared prefix and that label, then
 * fills the entity and stores it through the session held by this mapper.
 */
package com.pelvanix.programs.store.vmware.nsx.mapper;

import com.google.common.base.Throwables;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.schema.CoreDomainClass;
import com.pelvanix.model.utils.EntityUtils;
import com.pelvanix.model.vmware.nsx.core.EdgeFeature;
import com.pelvanix.model.vmware.nsx.core.NSXManager;
import com.pelvanix.model.vmware.nsx.v4_0.Features;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@CoreDomainClass
public class EdgeFeatureMapper {

	private ISession session;
	public final Logger logger = LoggerFactory.getLogger(getClass());

	public EdgeFeatureMapper(ISession session) {
		this.session = session;
	}

	/**
	 * features must be non-null because it is dereferenced at once. The returned set holds one
	 * reference per section present, and is empty when every section is null.
	 */
	public Set<Reference> mapEdgeFeatures(Features features, String entityId, Reference edgeDeviceRef, String managerId,
			int customerId) {
		Set<Reference> edgeRef = new HashSet<>();
		// This prefix is shared by every feature of one edge. If CommonUtils.extractHostname
		// yields "mgr1" for managerId and entityId is "edge-5", the prefix is "[mgr1]-[edge-5]".
		String guidConstant = String.format("[%s]-[%s]", CommonUtils.extractHostname(managerId), entityId);
		if (features.getL2Vpn() != null) {
			// The L2VPN and firewall flags are strings, so only an exact "true" counts as enabled.
			// A null value, "TRUE" or any other text gives false.
			Reference ref = storeEdgeFeature(edgeDeviceRef, managerId, customerId, guidConstant, "EdgeL2VPN",
					"true".equals(features.getL2Vpn().getEnabled()));
			if (ref != null)
				edgeRef.add(ref);
		}
		if (features.getFirewall() != null) {
			Reference ref = storeEdgeFeature(edgeDeviceRef, managerId, customerId, guidConstant, "EdgeFirewall",
					"true".equals(features.getFirewall().getEnabled()));
			if (ref != null)
				edgeRef.add(ref);
		}
		if (features.getSslvpnConfig() != null) {
			Reference ref = storeEdgeFeature(edgeDeviceRef, managerId, customerId, guidConstant, "EdgeSSLVPNConfig", 
					features.getSslvpnConfig().isEnabled());
			if (ref != null)
				edgeRef.add(ref);
		}
		if (features.getDns() != null) {
			Reference ref = storeEdgeFeature(edgeDeviceRef, managerId, customerId, guidConstant, "EdgeDNS", 
					features.getDns().isEnabled());
			if (ref != null)
				edgeRef.add(ref);
		}
		if (features.getRouting() != null) {
			Reference ref = storeEdgeFeature(edgeDeviceRef, managerId, customerId, guidConstant, "EdgeRouting", 
					features.getRouting().isEnabled());
			if (ref != null)
				edgeRef.add(ref);
		}
		if (features.getHighAvailability() != null) {
			Reference ref = storeEdgeFeature(edgeDeviceRef, managerId, customerId, guidConstant, "EdgeHighAvailability", 
					features.getHighAvailability().isEnabled());
			if (ref != null)
				edgeRef.add(ref);
		}
		if (features.getSyslog() != null) {
			Reference ref = storeEdgeFeature(edgeDeviceRef, managerId, customerId, guidConstant, "EdgeSyslog", 
					features.getSyslog().isEnabled());
			if (ref != null)
				edgeRef.add(ref);
		}
		if (features.getLoadBalancer() != null) {
			Reference ref = storeEdgeFeature(edgeDeviceRef, managerId, customerId, guidConstant, "EdgeLoadBalancer", 
					features.getLoadBalancer().isEnabled());
			if (ref != null)
				edgeRef.add(ref);
		}
		if (features.getIpsec() != null) {
			Reference ref = storeEdgeFeature(edgeDeviceRef, managerId, customerId, guidConstant, "EdgeIPsec", 
					features.getIpsec().isEnabled());
			if (ref != null)
				edgeRef.add(ref);
		}
		if (features.getDhcp() != null) {
			Reference ref = storeEdgeFeature(edgeDeviceRef, managerId, customerId, guidConstant, "EdgeDHCP", 
					features.getDhcp().isEnabled());
			if (ref != null)
				edgeRef.add(ref);
		}
		if (features.getNat() != null) {
			Features.Nat nat = features.getNat();
			// NAT has no enabled flag here. It counts as enabled only when natRules exists and
			// NullOrEmpty.isFalse holds for its rule list.
			boolean isNatEnabled = nat.getNatRules() != null && NullOrEmpty.isFalse(nat.getNatRules().getNatRule());
			Reference ref = storeEdgeFeature(edgeDeviceRef, managerId, customerId, guidConstant, "EdgeNAT", 
					isNatEnabled);
			if (ref != null)
				edgeRef.add(ref);
		}
		if (features.getBridges() != null) {
			Reference ref = storeEdgeFeature(edgeDeviceRef, managerId, customerId, guidConstant, "EdgeBridges", 
					features.getBridges().isEnabled());
			if (ref != null)
				edgeRef.add(ref);
		}
		return edgeRef;
	}

	/**
	 * The guid continues the earlier example: adding "EdgeDNS" gives "[mgr1]-[edge-5]-[EdgeDNS]".
	 * Any exception is rethrown through Throwables.propagate, which leaves unchecked exceptions
	 * unchanged and wraps checked ones in a RuntimeException. A failure therefore aborts
	 * mapEdgeFeatures, and the later features in its sequence are not stored.
	 */
	private Reference storeEdgeFeature(Reference edgeDeviceRef, String managerId, int customerId, String guidConstant,
			String featureType, boolean featureEnabled) {
		String featureGuid = String.format("%s-[%s]", guidConstant, featureType);
		try {
			// A new object is built on every call, so the stored entity carries only the fields
			// set below.
			EdgeFeature edgeFeature = new EdgeFeature();
			// The key is derived from featureGuid, customerId and the entity type. The same
			// manager host, edge and feature label therefore resolve to the same key.
			final ModelKey modelKey = new EntityUtils().getModelKeyFromGuid(session.getConfigStore(), customerId,
					featureGuid, EdgeFeature.ENTITY_TYPE, true);
			edgeFeature.setModelKey(modelKey);
			edgeFeature.setName(featureType);
			edgeFeature.setObjectGuid(featureGuid);
			edgeFeature.setDevice(edgeDeviceRef);
			edgeFeature.setEnabled(featureEnabled);
			// The manager reference is rebuilt from managerId on every feature call.
			Reference reference = ProgramUtils.createCanonicalRef(session.getConfigStore(), customerId, managerId,
					NSXManager.ENTITY_TYPE, managerId);
			edgeFeature.setManager(reference);
			this.session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), edgeFeature,
					DebugContext.create(getClass().getSimpleName()));
			return Reference.createCanonicalRef(edgeFeature);
		} catch (Exception e) {
			throw Throwables.propagate(e);
		}
	}

}
