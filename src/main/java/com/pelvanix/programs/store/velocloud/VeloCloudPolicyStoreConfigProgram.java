/*
 * Converts one business policy sent by a VeloCloud manager into a VeloCloudBusinessPolicy entity.
 * transform parses the entity's JSON into a VeloCloudPolicy, then loads or creates the stored
 * policy by a GUID built from the entity id and manager id. extractPolicy then fills in the name,
 * match, action and segment, and either a profile or an edge scope. The match and action helpers
 * copy only the fields the source message reports as present, and they turn VeloCloud ids into
 * references by GUID. Per-call values held in fields (enterprise, manager, customer and edge ids,
 * plus the tag set) are shared by all helpers, so transform must set them before any helper runs.
 */
package com.pelvanix.programs.store.velocloud;

import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.dp.velocloud.VeloCloudAppFilter;
import com.pelvanix.dp.velocloud.VeloCloudBackHaulEdge;
import com.pelvanix.dp.velocloud.VeloCloudDestinationFilter;
import com.pelvanix.dp.velocloud.VeloCloudFilterDefinition;
import com.pelvanix.dp.velocloud.VeloCloudPolicy;
import com.pelvanix.dp.velocloud.VeloCloudPolicyAction;
import com.pelvanix.dp.velocloud.VeloCloudPolicyMatch;
import com.pelvanix.dp.velocloud.VeloCloudPolicyNAT;
import com.pelvanix.dp.velocloud.VeloCloudPolicyQOS;
import com.pelvanix.dp.velocloud.VeloCloudPolicyRouteConfig;
import com.pelvanix.dp.velocloud.VeloCloudPolicyRouteDetails;
import com.pelvanix.dp.velocloud.VeloCloudPolicySLA;
import com.pelvanix.dp.velocloud.VeloCloudPolicyScheduler;
import com.pelvanix.dp.velocloud.VeloCloudSourceFilter;
import com.pelvanix.model.common.BaseEntity;
import com.pelvanix.model.common.KeyValue;
import com.pelvanix.model.core.GenericTag;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.TagSource;
import com.pelvanix.model.core.sdwan.SDWanPolicyEnums;
import com.pelvanix.model.core.sdwan.SDWanPolicyEnums.Scope;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelConstants.VeloCloudConstants.SupportedTags;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.sdwan.velocloud.AppMatch;
import com.pelvanix.model.sdwan.velocloud.DestinationMatch;
import com.pelvanix.model.sdwan.velocloud.MatchFilter;
import com.pelvanix.model.sdwan.velocloud.PolicyAction;
import com.pelvanix.model.sdwan.velocloud.PolicyMatch;
import com.pelvanix.model.sdwan.velocloud.PolicyNAT;
import com.pelvanix.model.sdwan.velocloud.PolicyPortRange;
import com.pelvanix.model.sdwan.velocloud.PolicyQoS;
import com.pelvanix.model.sdwan.velocloud.PolicyRouteConfig;
import com.pelvanix.model.sdwan.velocloud.PolicyRouteDetails;
import com.pelvanix.model.sdwan.velocloud.PolicySLA;
import com.pelvanix.model.sdwan.velocloud.PolicyScheduler;
import com.pelvanix.model.sdwan.velocloud.SourceMatch;
import com.pelvanix.model.sdwan.velocloud.VeloCloudBusinessPolicy;
import com.pelvanix.model.vmware.common.core.BaseCoreEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VeloCloudPolicyStoreConfigProgram extends BaseVeloCloudStoreConfigProgram {

	/**
	 * Set by transform and extractPolicy and read by the helpers when they build entity ids and
	 * references. Each transform call overwrites them.
	 */
	private String enterpriseId;
	private String managerId;
	private int customerId;
	private String edgeId;
	private String profileId;
	/**
	 * Tags gathered while extracting one policy. The set is cleared at the start of each transform
	 * and copied onto the policy at the end.
	 */
	private Set<GenericTag> tags = new HashSet<>();
	private Reference managerRef;
	
	@Override
	protected List<IEntity> transform(BaseCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
		this.customerId = customerId;
		List<IEntity> retEntityList = new ArrayList<>();
		managerRef = getManagerRef(newObj,customerId);
		BaseEntity veloCloudEntity = newObj.getVendorObject();
		// The set lives on the instance, so clearing it here keeps tags from the previous policy
		// off this one.
		tags.clear();
		managerId = veloCloudEntity.getManagerId();
		logger.info("Transform policyId: {} for managerId: {} and customerId: {}",veloCloudEntity.getEntityId(), managerId,customerId);
		VeloCloudPolicy dpPolicy = VeloCloudObjectConverter.getInstance().readValue(veloCloudEntity.getEntityData(), 
				VeloCloudPolicy.class);
		// Must be set before extractPolicy, because every enterprise-scoped entity id built below,
		// such as segment, profile, edge, app and link, uses it.
		enterpriseId = dpPolicy.getEnterpriseId();
		String guid = GuidUtils.getVeloCloudEntityGuid(veloCloudEntity.getEntityId(),managerId, ObjectType.VELOCLOUD_BUSINESS_POLICY);
		VeloCloudBusinessPolicy policy;
		try {
			// A lookup failure is logged and rethrown unchecked, so transform returns no partly
			// filled policy.
			policy = (VeloCloudBusinessPolicy) sessionUtils.getOrCreateObject(customerId, guid, ObjectType.VELOCLOUD_BUSINESS_POLICY,com.pelvanix.model.core.BaseCoreEntity.PropertyName._canonical.name());
		} catch (Exception e) {
			logger.error("Unable to fetch velocloud business policy for ruleId {} and managerId {}",dpPolicy.getRuleLogicalId(),
					managerId,e);
			throw new RuntimeException(e);
		}
		policy.setId(dpPolicy.getRuleLogicalId());
		policy.setVendorId(dpPolicy.getRuleLogicalId());
		policy.setManager(managerRef);
		//populate policy infos
		extractPolicy(dpPolicy,policy);
		List<KeyValue> assocEntities = veloCloudEntity.getAssociatedEntities();
		// The first associated entity's value becomes the policy's sequence. Integer.parseInt
		// throws NumberFormatException if that value is not a decimal integer, and the sequence
		// stays unset when there are no associated entities.
		if (NullOrEmpty.isFalse(assocEntities)) {
			policy.setSequence(Integer.parseInt(assocEntities.get(0).getValue()));
		}
		policy.setTags(new ArrayList<>(tags));
		retEntityList.add(policy);
		return retEntityList;
	}

	private void extractPolicy(VeloCloudPolicy dpPolicy, VeloCloudBusinessPolicy policy) {
		policy.setName(dpPolicy.getName());
		policy.setMatch(extractMatch(dpPolicy.getMatch()));
		// Assigned before extractAction runs, because extractRouteDetails builds router interface
		// and link ids from edgeId.
		edgeId = dpPolicy.getEdgeId();
		policy.setAction(extractAction(dpPolicy.getAction()));
		// The segment reference is always built, with the segment id scoped under the enterprise
		// and then turned into a GUID with the manager id.
		String segmentId = VeloCloudUtils.getEnterpriseEntityId(enterpriseId, dpPolicy.getSegmentId());
		policy.setSegment(sessionUtils.createRef(customerId,
				GuidUtils.getVeloCloudEntityGuid(segmentId, managerId, ObjectType.VELOCLOUD_SEGMENT),
				ObjectType.VELOCLOUD_SEGMENT));
		// A profile id makes the rule enterprise-scoped and tied to that profile. Without one, the
		// rule is scoped to a single edge. Each branch clears the other reference and adds the
		// matching Profile or Edge tag.
		if (NullOrEmpty.isFalse(dpPolicy.getProfileId())) {
			profileId = dpPolicy.getProfileId();
			String entityId = VeloCloudUtils.getEnterpriseEntityId(enterpriseId, profileId);
			policy.setProfile(sessionUtils.createRef(customerId,
					GuidUtils.getVeloCloudEntityGuid(entityId, managerId, ObjectType.VELOCLOUD_PROFILE),
					ObjectType.VELOCLOUD_PROFILE));
			policy.setType(Scope.Enterprise);
			policy.setEdge(null);
			setTag(SupportedTags.Profile,null);
		} else {
			edgeId = dpPolicy.getEdgeId();
			policy.setType(Scope.Edge);
			String edgeEntityId = VeloCloudUtils.getEnterpriseEntityId(enterpriseId, edgeId);
			String edgeGuid = GuidUtils.getVeloCloudEntityGuid(edgeEntityId, managerId, ObjectType.VELOCLOUD_EDGE);
			// The edge reference is set only when the store already holds a model key for the
			// edge's GUID. Otherwise the policy keeps no edge and only a log line records it.
			ModelKey edgeMK = sessionUtils.getModelKey(customerId, edgeGuid, ObjectType.VELOCLOUD_EDGE);
			if (null != edgeMK) {
				policy.setEdge(sessionUtils.createRef(customerId,edgeGuid, ObjectType.VELOCLOUD_EDGE));
			}else {
				logger.info("Unable to set edge for policyId: {} and edge guid {}", 
					dpPolicy.getRuleLogicalId(),edgeGuid);
			}
			policy.setProfile(null);
			setTag(SupportedTags.Edge,null);
		}
	}

	/**
	 * Each of the three parts is always extracted, so the source policy's match must carry app,
	 * source and destination objects.
	 */
	private PolicyMatch extractMatch(VeloCloudPolicyMatch dpMatch) {
		PolicyMatch match = new PolicyMatch();
		AppMatch appMatch = extractApp(dpMatch.getApp());
		match.setApplication(appMatch);
		SourceMatch sourceMatch = extractSource(dpMatch.getSource());
		match.setSource(sourceMatch);
		DestinationMatch destinationMatch = extractDest(dpMatch.getDestination());
		match.setDestination(destinationMatch);
		return match;
	}

	/**
	 * An id of -1 marks an unset value. With appId -1, a class id other than -1 matches an L7
	 * application category, while a missing class id or -1 means any application. Any other case,
	 * including no appId at all, is looked up as a destination service. For example, appId -1 and
	 * classId 5 give a category reference with isAny false, and appId 12 gives a destination
	 * service reference.
	 */
	private AppMatch extractApp(VeloCloudAppFilter dpApp) {
		AppMatch match = new AppMatch();
		if(dpApp.hasAppId() && dpApp.getAppId()==-1) {
			if(dpApp.hasClassId() && dpApp.getClassId()!=-1) {
				String appEntityId = VeloCloudUtils.getEnterpriseEntityId(String.valueOf(enterpriseId), String.valueOf(dpApp.getClassId()));
				String guid = GuidUtils.getVeloCloudEntityGuid(appEntityId,managerId,ObjectType.VELOCLOUD_L7_APPLICATION_CATEGORY);
				Reference appRef = sessionUtils.createRef(customerId, guid, ObjectType.VELOCLOUD_L7_APPLICATION_CATEGORY);
				match.setApp(appRef);
				match.setIsAny(false);
				setTag(SupportedTags.veloCloudL7ApplicationCategory,null);
			}else {
				match.setIsAny(true);
			}
		}else {
			String appEntityId = VeloCloudUtils.getEnterpriseEntityId(String.valueOf(enterpriseId), String.valueOf(dpApp.getAppId()));
			String guid = GuidUtils.getVeloCloudEntityGuid(appEntityId,managerId,ObjectType.VELOCLOUD_DESTINATION_SERVICE);
			Reference appRef = sessionUtils.createRef(customerId, guid, ObjectType.VELOCLOUD_DESTINATION_SERVICE);
			match.setApp(appRef);
			match.setIsAny(false);
			setTag(SupportedTags.Application,null);
		}
		// DSCP is copied only when present and not -1.
		if(dpApp.hasDscp() && dpApp.getDscp()!=-1) {
			match.setDscpTag(dpApp.getDscp());
		}
		return match;
	}

	/**
	 * Each call adds a new SDWAN tag named after the enum constant. values is null for marker tags
	 * and carries extra data only for NonVeloCloudSite.
	 */
	private void setTag(SupportedTags supportedTag, List<String> values) {
		GenericTag tag= new GenericTag(TagSource.SDWAN, supportedTag.name(), values);
		tags.add(tag);
		
	}

	private SourceMatch extractSource(VeloCloudSourceFilter dpSource) {
		SourceMatch match = new SourceMatch();
		if(dpSource.hasOsVersion() && dpSource.getOsVersion()!=-1) {
			// The OS version is used as an index into OS.values(), so it must lie between 0 and
			// the enum's size minus one, or ArrayIndexOutOfBoundsException is thrown. For example,
			// 0 maps to the first declared constant.
			match.setOs(SDWanPolicyEnums.OS.values()[dpSource.getOsVersion()]);
		}
		// Without a source definition, both the filter and isAny stay unset.
		if(dpSource.hasSource()) {
			match.setFilter(extractFilter(dpSource.getSource()));
			match.setIsAny(checkIsAny(dpSource.getSource()));
		}
		return match;
	}

	/**
	 * An IP of "any", null or empty means the filter matches any address.
	 */
	private boolean checkIsAny(VeloCloudFilterDefinition dpFilter) {
		if("any".equals(dpFilter.getIp()) || NullOrEmpty.isTrue(dpFilter.getIp())) {
			return true;
		} else
			return false;
	}

	private MatchFilter extractFilter(VeloCloudFilterDefinition dpFilter) {
		MatchFilter filter = new MatchFilter();
		// Only IPv4 text becomes an IpAddress, built with the definition's multicast value. Other
		// text adds an Unsupported tag. It also adds IPV6 for standard IPv6 text, or
		// NonVeloCloudSite carrying the string when VeloCloudUtils.isNonVelocloudSite accepts it.
		if(dpFilter.hasIp() && !"any".equals(dpFilter.getIp())) {
			if(IpAddressUtils.isIPv4Address(dpFilter.getIp())) {
				IpAddress ip = IpAddress.create(dpFilter.getIp(),dpFilter.getSpecificMulticast());
				filter.setIp(ip);
			}else {
				//TODO: Handle for IPV6
				setTag(SupportedTags.Unsupported,null);
				if(IpAddressUtils.isIPv6StdAddress(dpFilter.getIp())) {
					setTag(SupportedTags.IPV6,null);
				}else if(VeloCloudUtils.isNonVelocloudSite(dpFilter.getIp())){
					setTag(SupportedTags.NonVeloCloudSite,Arrays.asList(dpFilter.getIp()));
				}
			}
		}
		// A VLAN, when present, is copied and also flagged with a vLAN tag.
		if(dpFilter.hasVlan()) {
			filter.setVlan(dpFilter.getVlan());
			setTag(SupportedTags.vLAN,null);
		}
		// A range is kept when both bounds are present and at least one of them is not -1. So low
		// 80 and high 80 give the range 80 to 80, while -1 and -1 give no range.
		if(dpFilter.hasPortHigh() && dpFilter.hasPortLow() 
				&& (dpFilter.getPortHigh()!=-1 || dpFilter.getPortLow()!=-1)) {
			PolicyPortRange portRange = new PolicyPortRange();
			portRange.setStart(dpFilter.getPortLow());
			portRange.setEnd(dpFilter.getPortHigh());
			filter.setPortRange(portRange);
		}
		return filter;
	}

	private DestinationMatch extractDest(VeloCloudDestinationFilter dpDest) {
		DestinationMatch match = new DestinationMatch();
		// The hostname is copied only when it is present and non-empty.
		if(dpDest.hasHostname() && NullOrEmpty.isFalse(dpDest.getHostname())) {
			match.setHostName(dpDest.getHostname());
		}
		if(dpDest.hasProtocol()) {
			match.setProtocol(dpDest.getProtocol());
		}
		// Handled the same way as the source: the filter and isAny both come from the destination
		// definition.
		if(dpDest.hasDestination()) {
			match.setFilter(extractFilter(dpDest.getDestination()));
			match.setIsAny(checkIsAny(dpDest.getDestination()));
		}
		return match;
	}

	/**
	 * Each action part is converted only if present and is otherwise left unset. The three route
	 * directions share extractRouteDetails, so they all use the edgeId set in extractPolicy.
	 */
	private PolicyAction extractAction(VeloCloudPolicyAction dpAction) {
		PolicyAction action = new PolicyAction();
		if(dpAction.hasNat()) {
			action.setNat(extractNAT(dpAction.getNat()));
		}
		if(dpAction.hasQos()) {
			action.setQos(extractQoS(dpAction.getQos()));
		}
		if(dpAction.hasSla()) {
			action.setSla(extractSLA(dpAction.getSla()));
		}
		if(dpAction.hasRouteType()) {
			action.setRouteType(dpAction.getRouteType());
		}
		if(dpAction.hasEdge2CloudRouteAction()) {
			action.setEdge2Cloud(extractRouteDetails(dpAction.getEdge2CloudRouteAction()));
		}
		if(dpAction.hasEdge2DataCenterRouteAction()) {
			action.setEdge2DataCenter(extractRouteDetails(dpAction.getEdge2DataCenterRouteAction()));
		}
		if(dpAction.hasEdge2EdgeRouteAction()) {
			action.setEdge2Edge(extractRouteDetails(dpAction.getEdge2EdgeRouteAction()));
		}
		return action;
	}

	private PolicyNAT extractNAT(VeloCloudPolicyNAT dpNat) {
		PolicyNAT nat= new PolicyNAT();
		// A value of "no" means no address for that side of the NAT. Any other present value is
		// wrapped in an IpAddress.
		if(dpNat.hasSourceIP() && !"no".equals(dpNat.getSourceIP())) {
			IpAddress sourceNatIp = IpAddress.create(dpNat.getSourceIP(),28);
			nat.setSourceIp(sourceNatIp);
		}
		if(dpNat.hasDestinationIP() && !"no".equals(dpNat.getDestinationIP())) {
			IpAddress destNatIp = IpAddress.create(dpNat.getDestinationIP(),28);
			nat.setDestinationIp(destNatIp);
		}
		return nat;
	}

	private PolicyQoS extractQoS(VeloCloudPolicyQOS dpQoS) {
		PolicyQoS qos = new PolicyQoS();
		if(dpQoS.hasType()) {
			// QoSType.valueOf needs the exact constant name, and an unknown type throws
			// IllegalArgumentException, which aborts the whole transform.
			qos.setType(SDWanPolicyEnums.QoSType.valueOf(dpQoS.getType()));
		}
		if(dpQoS.hasRx()) {
			// Receive and transmit schedulers are converted separately by the same helper and may
			// each be absent.
			qos.setRxScheduler(extractScheduler(dpQoS.getRx()));
		}
		if(dpQoS.hasTx()) {
			qos.setTxScheduler(extractScheduler(dpQoS.getTx()));
		}
		return qos;
	}

	private PolicyScheduler extractScheduler(VeloCloudPolicyScheduler dpScheduler) {
		PolicyScheduler scheduler = new PolicyScheduler();
		// Every scheduler field is copied only when the message reports it as present, so absent
		// values keep the PolicyScheduler defaults.
		if(dpScheduler.hasBandwidth()) {
			scheduler.setBandwidth(dpScheduler.getBandwidth());
		}
		if(dpScheduler.hasBandwidthWithCapPCT()) {
			scheduler.setBandwidthWithCapPCT(dpScheduler.getBandwidthWithCapPCT());
		}
		if(dpScheduler.hasBurst()) {
			scheduler.setBurst(dpScheduler.getBurst());
		}
		if(dpScheduler.hasLatency()) {
			scheduler.setLatency(dpScheduler.getLatency());
		}
		if(dpScheduler.hasPriority()) {
			// The priority string must match a Priority constant name exactly, or valueOf throws
			// IllegalArgumentException.
			scheduler.setPriority(SDWanPolicyEnums.Priority.valueOf(dpScheduler.getPriority()));
		}
		if(dpScheduler.hasQueueLength()) {
			scheduler.setQueueLength(dpScheduler.getQueueLength());
		}
		return scheduler;
	}

	private PolicySLA extractSLA(VeloCloudPolicySLA dpSLA) {
		PolicySLA sla = new PolicySLA();
		// Each SLA threshold is copied only when present. Loss percent is converted to long on the
		// way in.
		if(dpSLA.hasJitterInMS()) {
			sla.setJitterInMS(dpSLA.getJitterInMS());
		}
		if(dpSLA.hasLatencyInMS()) {
			sla.setLatencyInMS(dpSLA.getLatencyInMS());
		}
		if(dpSLA.hasLossPCT()) {
			sla.setLossPCT((long)dpSLA.getLossPCT());
		}
		return sla;
	}

	private PolicyRouteDetails extractRouteDetails(VeloCloudPolicyRouteDetails dpRouteDetails) {
		PolicyRouteDetails routeDetails = new PolicyRouteDetails();
		if(dpRouteDetails.hasInterface()) {
			// The router interface id combines the enterprise, the edge from extractPolicy and the
			// interface name, then becomes a GUID with the manager id.
			String riEntityId = VeloCloudUtils.getEdgeRouterInterfaceId(enterpriseId, edgeId, dpRouteDetails.getInterface());
			routeDetails.setRouterInterface(
					sessionUtils.createRef(customerId, GuidUtils.getVeloCloudEntityGuid(riEntityId, managerId, ObjectType.ROUTER_INTERFACE), 
							ObjectType.ROUTER_INTERFACE));
		}
		if(dpRouteDetails.hasLinkPolicy()) {
			// The linkPolicy, serviceGroup and routePolicy strings are mapped with valueOf, which
			// throws IllegalArgumentException on any name the enum lacks.
			routeDetails.setLinkPolicy(SDWanPolicyEnums.LinkPolicy.valueOf(dpRouteDetails.getLinkPolicy()));
		}
		if(dpRouteDetails.hasRouteCfg()) {
			routeDetails.setRouteConfig(extractRouteConfig(dpRouteDetails.getRouteCfg()));
		}
		if(dpRouteDetails.hasVlanId()) {
			routeDetails.setVlan(dpRouteDetails.getVlanId());
		}
		if(dpRouteDetails.hasLinkInnerDscpTag()) {
			routeDetails.setLinkInnerDscpTag(dpRouteDetails.getLinkInnerDscpTag());
		}
		if(dpRouteDetails.hasLinkOuterDscpTag()) {
			routeDetails.setLinkOuterDscpTag(dpRouteDetails.getLinkOuterDscpTag());
		}
		if(dpRouteDetails.hasServiceGroup()) {
			// The service group value is stored as the route's preference.
			routeDetails.setPreference(SDWanPolicyEnums.ServiceGroup.valueOf(dpRouteDetails.getServiceGroup()));
		}
		// "auto" means no fixed link, so a link reference is built only for an explicit logical
		// id, scoped by enterprise and edge.
		if(dpRouteDetails.hasLinkInternalLogicalId() && !"auto".equals(dpRouteDetails.getLinkInternalLogicalId())) {
			String linkEntityId = VeloCloudUtils.getLinkEnterpriseId(enterpriseId, edgeId, dpRouteDetails.getLinkInternalLogicalId());
			routeDetails.setLink(
					sessionUtils.createRef(customerId, GuidUtils.getVeloCloudEntityGuid(linkEntityId, managerId, ObjectType.VELOCLOUD_LINK), 
							ObjectType.VELOCLOUD_LINK));
		}
		if(dpRouteDetails.hasWanLink()) {
		}
		if(dpRouteDetails.hasRoutePolicy()) {
			routeDetails.setRoutePolicy(SDWanPolicyEnums.RoutePolicy.valueOf(dpRouteDetails.getRoutePolicy()));
		}
		return routeDetails;
	}

	private PolicyRouteConfig extractRouteConfig(VeloCloudPolicyRouteConfig dpRouteConfig) {
		PolicyRouteConfig routeConfig = new PolicyRouteConfig();
		if(dpRouteConfig.hasName()) {
			routeConfig.setName(dpRouteConfig.getName());
		}
		if(dpRouteConfig.hasDataCenterIp()) {
			// The data center address is wrapped in an IpAddress whenever present, with no IPv4
			// check as in extractFilter.
			routeConfig.setDataCenterIp(IpAddress.create(dpRouteConfig.getDataCenterIp(), 28));
		}
		if(dpRouteConfig.hasType()) {
			routeConfig.setType(dpRouteConfig.getType());
		}
		if(dpRouteConfig.hasBackhaulEdgesAutoSelection()) {
			routeConfig.setBackhaulEdgesAutoSelection(dpRouteConfig.getBackhaulEdgesAutoSelection());
		}
		if(dpRouteConfig.hasBypassGateway()) {
			routeConfig.setBypassGateway(dpRouteConfig.getBypassGateway());
		}
		// Each backhaul edge that reports an edge id adds an edge reference built from its logical
		// id under the enterprise. Edges without one are skipped.
		if(dpRouteConfig.getBackHaulEdgesCount()>0) {
			for(VeloCloudBackHaulEdge edge : dpRouteConfig.getBackHaulEdgesList()) {
				if(edge.hasEdgeId()) {
					String edgeEntityId = VeloCloudUtils.getEnterpriseEntityId(enterpriseId, edge.getEdgeLogicalId());
					routeConfig.addBackHaulEdge(
							sessionUtils.createRef(customerId, GuidUtils.getVeloCloudEntityGuid(edgeEntityId, managerId, ObjectType.VELOCLOUD_EDGE), 
									ObjectType.VELOCLOUD_EDGE));
				}
			}
		}
		return routeConfig;
	}

	
}
