/*
 * Turns one NSX-T transport zone record into a canonical transport zone entity for a customer. The
 * vendor JSON held in the wrapped entity is parsed into the SDK's TransportZone model, and the
 * canonical object is fetched or created under a GUID built from the zone id and the manager's
 * hostname. Scalar fields are copied across, and named uplink teaming policies become references.
 * Host switch references are resolved through NSXTSdmUtils, either from a Base64 protobuf spec
 * attached to the record or, when that is absent, from the zone's host switch name. Any failure is
 * rethrown unchecked, so the caller gets either a one-element list or an exception.
 */
package com.pelvanix.programs.store.vmware.nsxt;

import com.google.common.base.Throwables;
import com.vmware.nsx.model.TransportZone;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.dp.nsxt.HostSwitchSpec;
import com.pelvanix.dp.nsxt.HostSwitchesSpec;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.GenericGuid;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsxt.KeyValue;
import com.pelvanix.model.vmware.nsxt.NSXTEntity;
import com.pelvanix.model.vmware.nsxt.core.BaseNsxtCoreEntity;
import com.pelvanix.model.vmware.nsxt.core.NSXTGuidCreator;
import com.pelvanix.model.vmware.nsxt.core.NSXTTransportZone;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NSXTTransportZoneStoreConfigProgram extends BaseNsxtStoreConfigProgram<BaseNsxtCoreEntity> {

	// transform vendor object into canonical object
	@Override
	protected List<IEntity> transform(BaseNsxtCoreEntity newObj, int customerId, List sdms) {
		List<IEntity> ret = new ArrayList<>();
		NSXTEntity nsxtEntity = (NSXTEntity) newObj.getVendorObject();
		logger.debug("Starting transform for {} customerId {}", nsxtEntity.getEntityId(), customerId);
		try {
			NSXTCustomObjectMapper mapper = NSXTCustomObjectMapper.getNSXTCustomMapper();
			// The entity data is the raw vendor JSON, read with the NSX-T mapper so that it maps
			// onto the SDK model class.
			TransportZone vendorTz = mapper.readValue(nsxtEntity.getEntityData(), TransportZone.class);
			String managerId = CommonUtils.extractHostname(nsxtEntity.getManagerId());
			// The GUID pairs the vendor id with the manager hostname rather than the full manager
			// id, so the same zone id seen through two managers yields two distinct entities.
			String tzGuid = new GenericGuid(vendorTz.getId(), managerId).getGuid();
			NSXTTransportZone tz = (NSXTTransportZone) sessionUtils.getOrCreateObject(customerId, tzGuid,
					ObjectType.NSXT_TRANSPORT_ZONE,
					BaseCoreEntity.PropertyName._canonical.name());
			tz.setManager(getManagerRef(newObj, customerId));
			tz.setName(vendorTz.getDisplayName());
			tz.setHostSwitchName(vendorTz.getHostSwitchName());
			tz.setType(vendorTz.getTransportType());
			tz.setVendorId(vendorTz.getId());
			tz.setHostSwitchMode(vendorTz.getHostSwitchMode());
			Set<Reference> uplinkTeamingPolicyRefs = new HashSet<>();
			// Teaming names are turned into GUIDs scoped to this manager, and the HashSet drops
			// duplicate names; a null name list simply leaves the set empty.
			for (String teamingName : CollectionUtils.emptyIfNull(vendorTz.getUplinkTeamingPolicyNames())) {
				String namedPolicyGuid = NSXTGuidCreator.createGuid(ObjectType.NSXT_NAMED_TEAM_POLICY, teamingName, managerId);
				uplinkTeamingPolicyRefs.add(sessionUtils.createRef(customerId, namedPolicyGuid, ObjectType.NSXT_NAMED_TEAM_POLICY));
			}
			tz.setUplinkTeamingPolicies(uplinkTeamingPolicyRefs);

			HostSwitchesSpec hostSwitchesSpec = null;
			// The spec travels as an associated key/value whose value is Base64-encoded protobuf
			// bytes; if several entries carry the key, the last one wins.
			for (KeyValue keyValue : CollectionUtils.emptyIfNull(nsxtEntity.getAssociatedEntities())) {
				if ("host_switch_spec".equals(keyValue.getKey()))
					hostSwitchesSpec = HostSwitchesSpec.parseFrom(Base64.getDecoder().decode(keyValue.getValue().getBytes()));
			}

			Set<Reference> hostSwichesRef = new HashSet<>();

			if(hostSwitchesSpec != null) {
				for (HostSwitchSpec spec : hostSwitchesSpec.getHostSwitchList()) {
					String hostSwitchUid = spec.getHostSwitchUid();
					String hostSwitchType = spec.getHostSwitchType();
					String managedByServer = spec.getManagedByServer();
					Reference vdsRef = NSXTSdmUtils.getHostSwitchReference(hostSwitchUid, hostSwitchType, managerId,
							managedByServer, customerId, session, configStore, logger);
					// References that cannot be resolved come back null and are skipped, so the
					// set may end up smaller than the spec list or empty.
					if (vdsRef != null) {
						hostSwichesRef.add(vdsRef);
					}
				}
			} else {
				// no host switch spec: fall back to the transport zone's host switch name
				Reference vdsRef = NSXTSdmUtils.getHostSwitchReference(vendorTz.getHostSwitchName(), null, managerId,
						null, customerId, session, configStore, logger);
				if(vdsRef != null) {
					hostSwichesRef.add(vdsRef);
				}
			}

			tz.setHostSwitch(hostSwichesRef);
			ret.add(tz);
		} catch (Exception e) {
			// Checked exceptions from parsing or decoding are wrapped as unchecked, so nothing
			// partial is returned.
			throw Throwables.propagate(e);
		}
		return ret;
	}
}
