/*
 * Builds and maintains one AWS flow context per VPC, whose lookup table maps route destination
 * addresses to the flow context or Layer 3 entries that traffic should reach. createAWSFlowContext
 * loads the VPC and resolves its account id. It derives the context guid, assigns a per-domain
 * unique id and builds the table by walking getVPCRouteTables, getRoutesforRT and
 * getLookupEntries. It then stores the short-IP association and the context.
 * updateAWSFlowContextLookupTable rebuilds only the table, or falls back to creation, and
 * deleteAwsFlowContext releases the unique id. All instance methods share one session, its
 * SessionUtils wrapper and the unique-id service; the static helpers only build protobuf change
 * messages.
 */
package com.pelvanix.programs.layer3;

import com.google.protobuf.ByteString;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.aws.AWSUtils;
import com.pelvanix.model.aws.core.AWSAccountManager;
import com.pelvanix.model.aws.core.AWSFlowContext;
import com.pelvanix.model.aws.core.AWSNextHopType;
import com.pelvanix.model.aws.core.AWSRoute;
import com.pelvanix.model.aws.core.AWSVPC;
import com.pelvanix.model.aws.core.AWSVPCRouteTable;
import com.pelvanix.model.aws.core.AWSVpcPeeringConnection;
import com.pelvanix.model.aws.core.AWSVpnConnection;
import com.pelvanix.model.aws.core.AWSVpnGateway;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.EipBasedFlowLookupTable;
import com.pelvanix.model.core.FlowContext;
import com.pelvanix.model.core.IdAssociationEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.LookupEntry;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ChangeEventType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.utils.DomainUniqueIdService;
import com.pelvanix.programs.utils.Layer3DomainUtils;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.elasticsearch.common.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AWSFlowContextService {
	
	private static final Logger logger = LoggerFactory.getLogger(AWSFlowContextService.class);
	
	private final ISession session;
	private final SessionUtils sessionUtils;
	private final DebugContext  debugContext;
	private final Layer3DomainUtils l3DUtils;
	private final DomainUniqueIdService domainUniqueIdService;
	/**
	 * Customer id given to the constructor; it is used only for the VRF lookup in
	 * getVPCRouteTables, while other methods take the customer id from the model key they are
	 * handed.
	 */
	private final int cid;
	/**
	 * Name of the canonical property group, passed to every session read and store in this class.
	 */
	private final String canonicalPropertyName = BaseCoreEntity.PropertyName._canonical.name();
	
	/**
	 * The same customer id and DomainUniqueIdService are passed on to Layer3DomainUtils, so VPN
	 * lookups and unique ids are resolved for the same customer.
	 */
	public AWSFlowContextService(int customerId,ISession session, DomainUniqueIdService domainUniqueIdService) {
		this.session=session;
		this.sessionUtils=new SessionUtils(session);
		this.debugContext=DebugContext.create(getClass().getName());
		this.l3DUtils= new Layer3DomainUtils(customerId, session, domainUniqueIdService);
		this.domainUniqueIdService=domainUniqueIdService;
		this.cid = customerId;
	}

	/**
	 * Each AWS VPC is considered as a logical separate router. Hence, create a siloed flow context for each VPC.
	 *
	 * @param vpcMk
	 * @return
	 * @throws Exception
	 */
	public AWSFlowContext createAWSFlowContext(ModelKey vpcMk) throws Exception {
		logger.info("Creating flow context for AWS Vpc {}", vpcMk);
		// Only the canonical property group is read; a null result means the VPC is no longer
		// stored.
		AWSVPC awsVpc = session.<AWSVPC>get(vpcMk, canonicalPropertyName).get();

		// If the VPC does not exist anymore then do nothing.
		if(awsVpc == null) {
			logger.info("AWS Vpc {} does not exist, skipping flow context creation", vpcMk);
			return null;
		}

		int customerId=vpcMk.getCustomerId();

		//Fetch account id
		String vpcAccountId = AWSUtils.getVpcAccountId(session, awsVpc);
		// The account id is part of the flow context guid, so without it no context can be
		// addressed and null is returned before anything is written.
		if(Strings.isNullOrEmpty(vpcAccountId)) {
			logger.info("Could not fetch account id for Vpc {}, skipping flowcontext creation", awsVpc.getModelKey());
			return null;
		}
		// The guid depends only on account id and VPC vendor id, so the update path and the local
		// and peering lookup entries derive the same guid and reach the same context object.
		String awsFlowContextGuid=GuidUtils.getAwsFlowContextGuid(vpcAccountId, awsVpc.getVendorId());
		// getOrCreateObject returns the stored context if one exists, so calling this method again
		// overwrites type, VPC, identity, table and name on the existing object.
		AWSFlowContext awsFlowContext=(AWSFlowContext) sessionUtils.getOrCreateObject(customerId, awsFlowContextGuid,
				ObjectType.AWS_FLOW_CONTEXT, canonicalPropertyName);
		Reference awsFlowContextRef= sessionUtils.createRef(customerId,awsFlowContextGuid,ObjectType.AWS_FLOW_CONTEXT);
		// The unique id is a single char per domain and is released again in deleteAwsFlowContext.
		char contextUniqueId = domainUniqueIdService.getOrCreateUniqueIdForDomain(customerId, awsFlowContextGuid, ObjectType.AWS_FLOW_CONTEXT);
		// The table is built before anything is stored, so a failure while fetching routes is
		// logged inside the helpers and leaves a smaller or empty table rather than aborting
		// creation.
		EipBasedFlowLookupTable flowLookupTable = constructFlowLookupTable(awsVpc, vpcAccountId);

		awsFlowContext.setType(FlowContext.Type.AWS_VPC);
		awsFlowContext.setVpc(new Reference(vpcMk));
		awsFlowContext.setUniqueIdentity(contextUniqueId);
		awsFlowContext.setFlowLookupTable(flowLookupTable);
		awsFlowContext.setName(awsVpc.getName());

		// Create short Ip association
		String shortIpGuid=GuidUtils.getShortIpAssociationGuid(contextUniqueId);
		// The association object is keyed by the context's unique id and collects references to
		// the flow contexts that carry that id.
		IdAssociationEntity idAssociationEntity=(IdAssociationEntity) sessionUtils
				.getOrCreateObject(customerId, shortIpGuid, ObjectType.ID_TO_ID_ASSOCIATION,
						canonicalPropertyName);
		// The association is written only when addAssociatedEntity returns true; otherwise the
		// store call is skipped.
		if(idAssociationEntity.addAssociatedEntity(awsFlowContextRef))
			session.store(customerId,canonicalPropertyName,idAssociationEntity,	debugContext);

		// The context is stored after its association, and the same instance is returned to the
		// caller.
		session.store(customerId, canonicalPropertyName, awsFlowContext, debugContext);
		logger.info("Stored aws flow context {} for aws vpc {}", awsFlowContextRef.getModelKey(), vpcMk);
		return awsFlowContext;

	}


	/**
	 * Merges the entries of every route in every route table of the VPC's VRF into one HashSet, so
	 * entries that compare equal collapse into one; with no tables or routes an empty table, not
	 * null, is set.
	 */
	private EipBasedFlowLookupTable constructFlowLookupTable(AWSVPC awsVpc, String accountId) {

		EipBasedFlowLookupTable eipBasedFlowLookupTable = new EipBasedFlowLookupTable();
		Set<LookupEntry> flowLookupEntries = new HashSet<LookupEntry>();

		// Get the Route Table For VPC
		for(AWSVPCRouteTable awsVpcRouteTable : getVPCRouteTables(awsVpc, accountId)) {

			// Get AWS Routes For Route Table
			for(AWSRoute route : getRoutesforRT(awsVpcRouteTable)){
				// Create lookupTable based on AWS Route object.
				Set <LookupEntry> routeLookupEntries = getLookupEntries(route, awsVpc);
				// Routes whose next hop is not handled also yield an empty set, so they are logged
				// here as errors too.
				if(NullOrEmpty.isFalse(routeLookupEntries))
					flowLookupEntries.addAll(routeLookupEntries);
				else
					logger.error("Could not process AWS route {}", route.toString());
			}
		}
		eipBasedFlowLookupTable.setLookupEntries(flowLookupEntries);
		return eipBasedFlowLookupTable;
	}


	/**
	 * Resolves route tables through the VPC's logical router rather than the VPC itself; every
	 * failure is logged and swallowed, so the result may be partial or empty but never null.
	 */
	private Set<AWSVPCRouteTable> getVPCRouteTables(AWSVPC awsVpc, String accountId) {
		Set<AWSVPCRouteTable> awsvpcRouteTables = new HashSet<>();
		try{
			//Fetch Logical Router - AWS flow context is at VPC level, so each VPC's vrf's route table is considered.
			String awsLogicalRouterId = AWSUtils.getAWSVRFId(awsVpc.getVendorId());
			// The VRF guid combines the account id with a VRF id derived from the VPC vendor id,
			// and the lookup uses the cid field.
			LogicalRouter vrf = sessionUtils.<LogicalRouter>get(cid, AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_VRF, awsLogicalRouterId),
					ObjectType.LOGICAL_ROUTER, canonicalPropertyName).get();
			if(vrf != null) {
				if(NullOrEmpty.isFalse(vrf.getRouteTables())) {
					for(Reference rtRef: vrf.getRouteTables()) {
						// Route tables missing from the session are skipped, so the other tables
						// of the VRF are still processed.
						AWSVPCRouteTable rt = session.<AWSVPCRouteTable>get(rtRef.getModelKey(), canonicalPropertyName).get();
						if(rt != null)
							awsvpcRouteTables.add(rt);
						else
							logger.error("Could not fetch routeTable {} for vrf {}", rtRef.getModelKey(), vrf.getModelKey());
					}
				}else
					logger.error("Route tables not set for vrf {}, of vpc {}", vrf.getModelKey(), awsVpc.getVendorId());
			} else
				logger.error("Could not fetch vrf for vpc {}", awsVpc.getVendorId());
		}catch(Exception e) {
			logger.error("Error while getting Route Tables for vpc {}", awsVpc.getModelKey(), e);
		}
		return awsvpcRouteTables;
	}


	/**
	 * Same pattern one level down: fetches each referenced route, skips missing ones and returns
	 * an empty set on null routes or any exception.
	 */
	private Set<AWSRoute> getRoutesforRT(AWSVPCRouteTable awsvpcRouteTable) {
		Set<AWSRoute> routes = new HashSet<>();
		try{
			if(NullOrEmpty.isFalse(awsvpcRouteTable.getRoutes())) {
				for(Reference routeRef: awsvpcRouteTable.getRoutes()) {
					AWSRoute route = session.<AWSRoute>get(routeRef.getModelKey(), canonicalPropertyName).get();
					if(route != null)
						routes.add(route);
					else
						logger.error("Could not fetch route {} for AWSVPCRouteTable {}", routeRef.getModelKey(), awsvpcRouteTable.getModelKey());
				}
			} else
				logger.error("Routes set to null for AWSVPCRouteTable {}", awsvpcRouteTable.getModelKey());
		}catch(Exception e) {
			logger.error("Error while fetching routes of AWSVPCRouteTable {}", awsvpcRouteTable.getModelKey(), e);
		}
		return routes;
	}

	/**
	 * Turns one route into lookup entries according to its next-hop type; local and peering routes
	 * give at most one entry, while a virtual gateway route may give several through its VPN
	 * connections.
	 */
	private Set<LookupEntry> getLookupEntries(AWSRoute awsRoute, AWSVPC awsVpc) {

		logger.info("Create lookup entries for awsRoute type {} and vpc {}", awsRoute.getNextHopType(), awsVpc.getModelKey());

		// Routes lacking a network or a next hop cannot be mapped and give an empty set.
		if(NullOrEmpty.isTrue(awsRoute.getNetwork()) || NullOrEmpty.isTrue(awsRoute.getNextHop()))
			return Collections.emptySet();

		// Parse Networks of AWS Route Entries.
		Set<IpAddress> ips = IpAddressUtils.parseNetworks(awsRoute.getNetwork());

		// Parsing may yield nothing, in which case no entry can carry an address.
		if(NullOrEmpty.isTrue(ips))
			return Collections.emptySet();

		int customerId = awsVpc.getModelKey().getCustomerId();
		Reference vpcRef = new Reference(awsVpc.getModelKey());

		Set<LookupEntry> retLookupEntries = new HashSet<LookupEntry>();

		// If route next hop type is local, then this route points to local vpc, hence create flow lookup entry to vpc
		if(awsRoute.getNextHopType().equals(AWSNextHopType.LOCAL.getValue())) {
			try {
				//Fetch account id
				String vpcAccountId = AWSUtils.getVpcAccountId(session, awsVpc);
				if(Strings.isNullOrEmpty(vpcAccountId)) {
					logger.info("Could not fetch account id for Vpc {}, skipping local route entry creation", awsVpc.getModelKey());
				}else {
					String flowContextGuid = GuidUtils.getAwsFlowContextGuid(vpcAccountId, awsVpc.getVendorId());
					// The reference is built from the same guid formula as createAWSFlowContext,
					// so it names the context currently being built even before it is stored.
					Reference fMk = sessionUtils.createRef(customerId, flowContextGuid, ObjectType.AWS_FLOW_CONTEXT);
					LookupEntry le = new LookupEntry();

					// Only the first element of the parsed set is used as the entry address; the
					// same holds in the peering branch.
					le.setIpAddress(ips.iterator().next());
					le.setFlowContext(fMk);
					le.setType(LookupEntry.Type.AWS);;
					retLookupEntries.add(le);
				}
			}catch(Exception e) {
				logger.error("Error creating local route lookup entry for vpc {}", awsVpc.getModelKey(), e);
			}

		}

		// If route next hop was some peer connection then this route points to remote vpc, hence the entry should point to the remote vpc flow context.
		else if(awsRoute.getNextHopType().equals(AWSNextHopType.PEERING_CONNECTION.getValue())) {
			LookupEntry le = new LookupEntry();
			// Unlike the gateway branch, the peering connection guid is built without an account
			// or manager id.
			String awsVpcPeeringConnectionGuid = AWSUtils.getAWSEntityGuid(null, ObjectType.AWS_VPC_PEERING_CONNECTION, awsRoute.getNextHop());

			try {
				AWSVpcPeeringConnection awsVpcPeeringConnection = sessionUtils.<AWSVpcPeeringConnection>get(customerId,
						awsVpcPeeringConnectionGuid, ObjectType.AWS_VPC_PEERING_CONNECTION, canonicalPropertyName).get();

				if(awsVpcPeeringConnection != null) {
					Reference routeTargetVpcRef = null;
					// The route's own VPC is matched against both ends of the peering; the other
					// end is the target. Example: a route in VPC A over peering A(acceptor) to
					// B(requester) yields target B.
					if(awsVpcPeeringConnection.getAcceptorVpc().equals(vpcRef)) {
						routeTargetVpcRef = awsVpcPeeringConnection.getRequesterVpc();
					}else if(awsVpcPeeringConnection.getRequesterVpc().equals(vpcRef)) {
						routeTargetVpcRef = awsVpcPeeringConnection.getAcceptorVpc();
					}else {
						logger.error("Next hop peering connection {}, does not contain route owner vpc. "
								+ "This should not happen. Error in route table.", awsVpcPeeringConnectionGuid);
					}

					logger.info("Identified RouteTargetVPC {}", routeTargetVpcRef);

					if(routeTargetVpcRef != null) {
						// The target VPC is loaded by the guid held in its reference, with the
						// customer id of the route's VPC.
						AWSVPC routeTargetVpc = sessionUtils.<AWSVPC>get(customerId, routeTargetVpcRef.getObjectGuid(),
								ObjectType.AWS_VPC, canonicalPropertyName).get();

						if(routeTargetVpc != null) {
							//Fetch account id
							String vpcAccountId = AWSUtils.getVpcAccountId(session, routeTargetVpc);
							if(Strings.isNullOrEmpty(vpcAccountId)) {
								logger.info("Could not fetch account id for Vpc {}, skipping route entry creation", routeTargetVpc.getModelKey());
							}else {
								String flowContextGuid = GuidUtils.getAwsFlowContextGuid(vpcAccountId, routeTargetVpc.getVendorId());
								// The entry points at the remote VPC's flow context, whose guid is
								// derived from the remote VPC's own account id and vendor id.
								ModelKey flowCtxMk = sessionUtils.getModelKey(customerId, flowContextGuid, ObjectType.AWS_FLOW_CONTEXT);
								le.setIpAddress(ips.iterator().next());
								le.setFlowContext(new Reference(flowCtxMk));
								le.setType(LookupEntry.Type.AWS);
								retLookupEntries.add(le);
							}
						}
					}else
						logger.info("RouteTargetVPC not found for peering connection, {}", awsVpcPeeringConnection.getManager());
				}else
					logger.info("AWSVPCPeerConnection {} is null", awsVpcPeeringConnectionGuid);
			}catch(Exception e) {
				logger.error("Could not fetch Aws Vpc Peering Connection {}, skipping route creation", awsVpcPeeringConnectionGuid, e);
			}
		}
		//If next hop was a hardware vpn then add a lookup to corresponding layer 3 vrf/router/switch
		else if(awsRoute.getNextHopType().equals(AWSNextHopType.GATEWAY.getValue())) {
			// Only gateway next hops whose id starts with "vgw" are mapped; any other gateway
			// target is logged and yields no entry.
			if(awsRoute.getNextHop().startsWith("vgw")) {
				try {
					// The VPC's account manager supplies the manager id that scopes the VPN
					// gateway guid.
					AWSAccountManager manager = session.<AWSAccountManager>get(awsVpc.getManager().getModelKey(),
							BaseCoreEntity.PropertyName._canonical.name()).get();

					String awsVpnGatewayGuid = AWSUtils.getAWSEntityGuid(manager.getManagerId(), ObjectType.AWS_VPN_GATEWAY, awsRoute.getNextHop());
					AWSVpnGateway awsVpnGateway = sessionUtils.<AWSVpnGateway>get(customerId, awsVpnGatewayGuid,
							ObjectType.AWS_VPN_GATEWAY, BaseCoreEntity.PropertyName._canonical.name()).get();

					if(awsVpnGateway != null) {

						// Each VPN connection's customer gateway IP is handed to
						// Layer3DomainUtils, which supplies the entries; connections without a
						// usable IP are logged and skipped.
						for(Reference vpnConnectionRef : awsVpnGateway.getVpnConnections()) {
							AWSVpnConnection vpnConnection = session.<AWSVpnConnection>get(vpnConnectionRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
							if(vpnConnection != null && vpnConnection.getCustomerGateWay() != null && vpnConnection.getCustomerGateWay().getIp() != null
									&& NullOrEmpty.isFalse(vpnConnection.getCustomerGateWay().getIp().getIpAddress())) {

								String ip = vpnConnection.getCustomerGateWay().getIp().getIpAddress();
								Set<LookupEntry> vpnConnectionLookupEntries = l3DUtils.getLookupEntriesForVPN(ip);

								if(NullOrEmpty.isFalse(vpnConnectionLookupEntries)) {
									retLookupEntries.addAll(vpnConnectionLookupEntries);
								}

							}else {
								logger.error("Could not fetch Aws Vpn Connection {}, skipping route creation", vpnConnectionRef.getModelKey());
							}
						}
					}else {
						logger.error("Could not fetch Aws Vpn Gateway {}, skipping route creation", awsVpnGatewayGuid);
					}
				}catch(Exception e) {
					// Entries already added from earlier VPN connections stay in the result when a
					// later step throws.
					logger.error("Error while processing route, {}, ", awsRoute, e);
				}
			}else {
				logger.info("Not Handling the Next Hop {} for flowContextEntry", awsRoute.getNextHop());
			}
		}else
			logger.info("Not Handling the Next Hop {} for flowContextEntry", awsRoute.getNextHopType());

		return retLookupEntries;
	}

	/**
	 * Wraps a CREATE change event for the VPC, with event and new timestamps both set to the given
	 * timestamp, as serialized bytes in a self-describing message.
	 */
	public static SelfDescribingMessageDO getAWSVpcCreateChangeSDM(Reference vpc, int customerId, String source, long timestamp) {
		ChangeEvent event = ChangeEvent.newBuilder()
				.setEventType(ChangeEventType.CREATE)
				.setEvtTimestamp(timestamp)
				.setNewTimestamp(timestamp)
				.setModelKey(vpc.getModelKey().toString())
				.setPropertyGroup(BaseCoreEntity.PropertyName._canonical.name())
				.build();
		return SelfDescribingMessageDO.newBuilder()
				.setSourceId(source)
				.setCustomerId(customerId)
				.setTimestamp(timestamp)
				.setType("com.pelvanix.model.change.AwsVpcCreateChange")
				.setHashKey("L3GraphTrigger")
				.addPayloads(ByteString.copyFrom(event.toByteArray()))
				.build();
	}

	/**
	 * Same shape as the VPC helper; only the model key and the message type string differ.
	 */
	public static SelfDescribingMessageDO getAWSVpnConnectionCreateChangeSdm(Reference vpnConnection, int customerId, String source, long timeStamp) {
		ChangeEvent event = ChangeEvent.newBuilder().setEventType(ChangeEventType.CREATE).
				setEvtTimestamp(timeStamp)
				.setNewTimestamp(timeStamp)
				.setModelKey(vpnConnection.getModelKey().toString())
				.setPropertyGroup(BaseCoreEntity.PropertyName._canonical.name()).build();
		return SelfDescribingMessageDO.newBuilder().
				setSourceId(source)
				.setCustomerId(customerId)
				.setTimestamp(timeStamp)
				.setType("com.pelvanix.model.change.AwsVpnConnectionCreate")
				.setHashKey("L3GraphTrigger")
				.addPayloads(ByteString.copyFrom(event.toByteArray()))
				.build();
	}


	/**
	 * Same shape again, for a VPC peering connection; all three helpers use the same hash key.
	 */
	public static SelfDescribingMessageDO getAWSVpcPeeringConnectionCreateChangeSdm(Reference vpcPeeringConnection, int customerId, String source, long timeStamp) {
		ChangeEvent event = ChangeEvent.newBuilder().setEventType(ChangeEventType.CREATE).
				setEvtTimestamp(timeStamp)
				.setNewTimestamp(timeStamp)
				.setModelKey(vpcPeeringConnection.getModelKey().toString())
				.setPropertyGroup(BaseCoreEntity.PropertyName._canonical.name()).build();
		return SelfDescribingMessageDO.newBuilder().
				setSourceId(source)
				.setCustomerId(customerId)
				.setTimestamp(timeStamp)
				.setType("com.pelvanix.model.change.AwsVpcPeeringConnectionCreate")
				.setHashKey("L3GraphTrigger")
				.addPayloads(ByteString.copyFrom(event.toByteArray()))
				.build();
	}


	/**
	 * On change of the AWS entity, which is used in the flow lookup creation of the flow context, rebuild the flow context lookup table.
	 *
	 * @param vpcMk
	 * @throws Exception
	 */
	void updateAWSFlowContextLookupTable(ModelKey vpcMk) throws Exception {
		logger.info("Updating flow context lookup table for AWS Vpc {}", vpcMk);
		AWSVPC awsVpc = session.<AWSVPC>get(vpcMk, canonicalPropertyName).get();

		// If the VPC doesnot exist anymore then do nothing.
		if(awsVpc == null) {
			logger.info("AWS Vpc {} does not exist. Nothing to do!", vpcMk);
			return;
		}

		int customerId=vpcMk.getCustomerId();

		//Fetch account id
		String vpcAccountId = AWSUtils.getVpcAccountId(session, awsVpc);
		if(Strings.isNullOrEmpty(vpcAccountId)) {
			logger.info("Could not fetch account id for Vpc {}, skipping flow context update", awsVpc.getModelKey());
			return;
		}
		String awsFlowContextGuid=GuidUtils.getAwsFlowContextGuid(vpcAccountId, awsVpc.getVendorId());

		AWSFlowContext awsFlowContext = sessionUtils.<AWSFlowContext>get(customerId, awsFlowContextGuid,
				ObjectType.AWS_FLOW_CONTEXT, canonicalPropertyName).get();

		if(awsFlowContext == null) {
			logger.info("Flow context {} for vpc {} does not exist, Creating Flow Context", awsFlowContextGuid, vpcMk);
			createAWSFlowContext(vpcMk);
			return;
		}

		// The context was confirmed to exist just above, so this call fetches it again and
		// replaces the object read by the earlier get.
		awsFlowContext=(AWSFlowContext) sessionUtils
				.getOrCreateObject(customerId, awsFlowContextGuid, ObjectType.AWS_FLOW_CONTEXT, canonicalPropertyName);

		// The whole table is rebuilt from the current routes and replaces the stored one, so
		// entries for removed routes disappear.
		EipBasedFlowLookupTable flowLookupTable=constructFlowLookupTable(awsVpc, vpcAccountId);
		awsFlowContext.setFlowLookupTable(flowLookupTable);
		session.store(customerId, canonicalPropertyName, awsFlowContext, debugContext);
		logger.info("Updated lookup table of aws flow context {} for aws vpc {}", awsFlowContext.getModelKey(),
				vpcMk);
	}

	/**
	 * Only the unique id is released here; no session store or delete call is made for the context
	 * or its association.
	 */
	public final void deleteAwsFlowContext(ModelKey awsFlowContextMk) throws Exception {
		logger.info("Delete aws flow context {}", awsFlowContextMk);
		AWSFlowContext awsFlowContext= session.<AWSFlowContext>get(awsFlowContextMk, BaseCoreEntity.PropertyName._canonical.name()).get();
		// Nothing happens when the context is not found or has no unique identity.
		if(awsFlowContext!=null && awsFlowContext.getUniqueIdentity()!=null)
			domainUniqueIdService.removeUniqueId(awsFlowContextMk.getCustomerId(), awsFlowContext.getUniqueIdentity());
	}

}
