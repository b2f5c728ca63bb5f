/*
 * Converts an NSX-T server pool's JSON into a stored server pool entity, plus one pool member and
 * one service node for each backend VM or Kubernetes pod found by search. transform fills the
 * pool's own fields and tags, then hands off to getPoolRefsForMembersOrGroups. That method builds
 * search queries from the pool's members, member group or Kubernetes tags, and getPoolMembers
 * resolves the matches into members and service nodes. Each service node is linked both ways to
 * its VM or pod, with the reverse link sent as field-update messages. Created members and nodes
 * are appended to the same output list before the pool itself.
 */
package com.pelvanix.programs.store.vmware.nsxt;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.GenericGuid;
import com.pelvanix.model.core.GenericTag;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.NSXTPoolMember;
import com.pelvanix.model.core.NSXTServerPool;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.TagSource;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.kubernetes.KubernetesPod;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.genericlb.core.GLBMethod;
import com.pelvanix.model.genericlb.core.GLBSEPState;
import com.pelvanix.model.genericlb.core.LBCoreDevice;
import com.pelvanix.model.genericlb.core.LBCorePoolMember;
import com.pelvanix.model.genericlb.core.LBCoreServiceNode;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsxt.NSXTEntity;
import com.pelvanix.model.vmware.nsxt.core.BaseNsxtCoreEntity;
import com.pelvanix.programlibrary.QueryRunner;
import com.pelvanix.programs.FieldUpdateData;
import com.pelvanix.programs.store.vmware.GenericReferenceUtils;
import com.pelvanix.query.SearchUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

public class NSXTServerPoolStoreConfigProgram extends BaseNsxtStoreConfigProgram<BaseNsxtCoreEntity> {

	public static final String NSXT = "NSX-T";
	public static final int DEFAULT_MIN_ACTIVE_MEMS = 1;
	public static final int DEFAULT_MAX_TCP_CONNS = 0;
	/**
	 * Filled with a member's IP address and a router model key, in that order.
	 */
	public static final String VMS_GET_QUERY = "vm where IP Address = '%s' and defaultVRF.modelKey = '%s'";
	/**
	 * Filled, in order, with service name, manager id, namespace and cluster id taken from the
	 * pool's ncp tags.
	 */
	public static final String K8S_PODS_GET_QUERY = "kubernetes pods where services.name = '%s' and manager = '%s'"
			+ " and namespace = '%s' and objectMeta.k8scluster.vendorId = '%s'";
	public static final String VMS_SEC_QUERY = "vms where securityGroups.vendorId  = '%s'";
	/**
	 * Field name on VMs and pods that the generic reference updates add to or overwrite.
	 */
	public static final String LB_SVC_NODE_KEY = "lbServiceNodes";
	/**
	 * Shared by the pool member's GUID seed and its vendor id, so both carry the same prefix.
	 */
	public static final String POOL_MEMBER_PREFIX = "PoolMember-";
	private QueryRunner queryRunner = new QueryRunner();

	/**
	 * Created in doStart; every query in getPoolMembers depends on it, so transform must not run
	 * before start.
	 */
	private SearchUtils searchUtils;

	@Override
	protected boolean doStart() {
		super.doStart();
		// Built after super.doStart() so the data model, schema, config store and search client it
		// receives are already set up.
		this.searchUtils = new SearchUtils(dataModel, schema, this.configStore, null, this.esClient, false, true);
		return true;
	}

	/**
	 * Any exception is logged and rethrown unchecked, so one malformed pool fails the whole
	 * transform rather than storing a partial pool. The pool is added to the result last, after
	 * the members and service nodes that getPoolRefsForMembersOrGroups appends.
	 */
	@Override
	protected List<IEntity> transform(BaseNsxtCoreEntity newObj, int customerId,
			List<SelfDescribingMessageDO> unsuccessfulAssociations) {

		List<IEntity> ret = new ArrayList<IEntity>();
		NSXTEntity nsxtEntity = ((NSXTEntity) newObj.getVendorObject());
		String managerId = CommonUtils.extractHostname(newObj.getVendorObject().getManagerId());
		logger.info("Starting transform for {} customerId {}", nsxtEntity.getEntityId(), customerId);
		try {
			String poolGuid = newObj.getObjectGuid();
			JsonParser parser = new JsonParser();
			JsonObject nsxtEntityJson = parser.parse(nsxtEntity.getEntityData()).getAsJsonObject();
			String entityId = nsxtEntityJson.get("id").getAsString();

			// Looked up by the incoming GUID, so a pool already in the session is updated in
			// place, not duplicated.
			NSXTServerPool lbCorePool = (NSXTServerPool) this.sessionUtils.getOrCreateObject(customerId, poolGuid,
					ObjectType.NSXT_SERVER_POOL, BaseCoreEntity.PropertyName._canonical.name());
			lbCorePool.setVendorId(entityId);
			Optional.ofNullable(CommonUtils.getAsString(nsxtEntityJson, "display_name")).ifPresent(lbCorePool::setName);
			String lbMethod = CommonUtils.getAsString(nsxtEntityJson, "algorithm");
			// A missing or empty algorithm leaves any existing LB method unchanged.
			if (NullOrEmpty.isFalse(lbMethod))
				lbCorePool.setLbMethod(GLBMethod.getType(lbMethod));
			ModelKey lbCorePoolMK = lbCorePool.getModelKey();
			// An existing model key is kept; a new one is created only for a pool that has none.
			if (lbCorePoolMK == null)
				lbCorePoolMK = this.sessionUtils.getOrCreateModelKey(customerId, poolGuid,
						ObjectType.NSXT_SERVER_POOL);
			lbCorePool.setModelKey(lbCorePoolMK);
			lbCorePool.setManager(getManagerRef(newObj, customerId));
			lbCorePool.setModel(NSXT);
			List<GenericTag> genericTags = new ArrayList<GenericTag>();
			// Each tag entry becomes a GenericTag keyed by its scope with the tag string as its
			// only value.
			if (nsxtEntityJson.has("tags")) {
				JsonArray tagsArray = nsxtEntityJson.get("tags").getAsJsonArray();
				for (JsonElement je : CollectionUtils.emptyIfNull(tagsArray)) {
					JsonObject tagObj = je.getAsJsonObject();
					GenericTag genTag = new GenericTag(TagSource.NSXT, tagObj.get("scope").getAsString(),
							Collections.singletonList(tagObj.get("tag").getAsString()));
					genericTags.add(genTag);
				}
			}
			// Tags must be set before the member lookup, because setSubgroups reads them to decide
			// whether the pool is backed by Kubernetes pods.
			lbCorePool.setTags(genericTags);
			Set<Reference> poolMembers = getPoolRefsForMembersOrGroups(lbCorePool, nsxtEntityJson, managerId, customerId,
					unsuccessfulAssociations, ret);
			lbCorePool.setPoolMembers(poolMembers);
			int minActiveMembers = CommonUtils.getAsInt(nsxtEntityJson, "min_active_members");
			// getAsInt yields -1 for a missing field, so an absent min_active_members becomes 1.
			if (minActiveMembers == -1)
				minActiveMembers = DEFAULT_MIN_ACTIVE_MEMS;
			lbCorePool.setMinActiveMembers(minActiveMembers);
			int maxTCPConns = CommonUtils.getAsInt(nsxtEntityJson, "tcp_multiplexing_number");
			// Same -1 check: an absent tcp_multiplexing_number becomes 0.
			if (maxTCPConns == -1)
				maxTCPConns = DEFAULT_MAX_TCP_CONNS;
			lbCorePool.setMaxTcpMultiplexing(maxTCPConns);
			Boolean isTCPMultiplexEnabled = CommonUtils.getAsBoolean(nsxtEntityJson, "tcp_multiplexing_enabled");
			// A missing or null tcp_multiplexing_enabled counts as disabled.
			lbCorePool.setTcpMultiplexing(isTCPMultiplexEnabled==null?false:isTCPMultiplexEnabled.booleanValue());
			if (nsxtEntityJson.has("snat_translation")
					&& nsxtEntityJson.getAsJsonObject("snat_translation").has("type")) {
				lbCorePool.setSnatType(
						CommonUtils.getAsString(nsxtEntityJson.getAsJsonObject("snat_translation"), "type"));
			}
			ret.add(lbCorePool);
			return ret;
		} catch (Exception e) {
			logger.warn("Unable to parse Server pool from JSON data");
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Chooses how backends are found: pod pools query by their three ncp tags, other pools query
	 * per member IP (only when a logical router is known) and once more for the member group.
	 * Results of all queries are merged into one reference set, and duplicates collapse in the
	 * HashSet.
	 */
	private Set<Reference> getPoolRefsForMembersOrGroups(NSXTServerPool lbCorePool, JsonObject nsxtEntityJson,
			String managerId, int customerId, List<SelfDescribingMessageDO> unsuccessfulAssociations,
			List<IEntity> ret) {
		Map<String, String> k8sTags = new HashMap<>();
		boolean isPod = setSubgroups(lbCorePool, k8sTags);
		JsonArray memberArray = nsxtEntityJson.getAsJsonArray("members");
		Set<Reference> poolMembers = new HashSet<>();
		Reference routerRef = null;
		// The router lookup is only attempted for non-pod pools that have members and a device;
		// otherwise routerRef stays null and the per-member VM queries below are skipped.
		if (memberArray != null && memberArray.size() != 0 && !isPod) {
			if (lbCorePool.getLbDevice() != null) {
				try {
					LBCoreDevice device = (LBCoreDevice) session.get(lbCorePool.getLbDevice().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
					routerRef = device.getLogicalRouterRef();
				} catch (Exception ex) {
					// A failed device read is logged and leaves routerRef null, which disables the
					// member queries without failing the pool.
					logger.error("Unable to process device");
				}
			}
		}
		/**
		 * Populate memberInfo with common member data (Individual member data + Grouping object data)
		 */
		Map<String, JsonObject> memberInfo = new HashMap<>();
		for (JsonElement je : CollectionUtils.emptyIfNull(memberArray)) {
			JsonObject poolMemberJson = je.getAsJsonObject();
			String ipAddress = CommonUtils.getAsString(poolMemberJson, "ip_address");
			// Keyed by IP so getPoolMembers can match a found VM or pod back to its member JSON;
			// at each query the map holds this member and those before it.
			memberInfo.put(ipAddress, poolMemberJson);
			// Calling query if it has router reference

			if (!isPod && routerRef != null) {
				String query = constructQueryForVMs(poolMemberJson, routerRef.getModelKey().getKey());
				poolMembers.addAll(
						getPoolMembers(managerId, customerId, -1, lbCorePool, unsuccessfulAssociations, query, ret, false, memberInfo));
			}
		}
		// Pod pools run a single query for the whole service instead of one per member.
		if (isPod) {
			// Calling query only if it is a k8s pod
			String query = constructQueryForK8SPod(managerId, k8sTags);
			poolMembers.addAll(
					getPoolMembers(managerId, customerId, -1, lbCorePool, unsuccessfulAssociations, query, ret, true, memberInfo));
		}

		// Repeat same steps for member_groups
		if (nsxtEntityJson.has("member_group") && nsxtEntityJson.getAsJsonObject("member_group").has("grouping_object")) {
			JsonObject memObj = nsxtEntityJson.getAsJsonObject("member_group");
			JsonObject groupObjJson = memObj.getAsJsonObject("grouping_object");
			// Customized members replace member entries that share the same IP, because they are
			// put into the same map after the members.
			if (memObj.has("customized_members")){
				/**
				 * Consider customized_members info into member data
				 */
				JsonArray custMembers = memObj.getAsJsonArray("customized_members");
				/**
				 * Add the customized members data also to member info
				 * If customers have given customized members ip and admin state,
				 * we should consider their data over original members data.
				 */
				for(JsonElement element : custMembers){
					JsonObject custMemObj = element.getAsJsonObject();
					// Here the IP is nested inside an ip_address object under the key IPAddress,
					// unlike plain members where ip_address is a string.
					String ipAddress = CommonUtils.getAsString(custMemObj.getAsJsonObject("ip_address"),"IPAddress");
					memberInfo.put(ipAddress, custMemObj);
				}
			}
			// The manager id fills the router model key slot; if the grouping object targets an
			// NSGroup, the security group query is built instead and the second value is not used.
			String query = constructQueryForVMs(groupObjJson, managerId);
			poolMembers.addAll(
					getPoolMembers(managerId, customerId, CommonUtils.getAsInt(memObj, "port"), lbCorePool,
							unsuccessfulAssociations, query, ret, false, memberInfo));
		}
		return poolMembers;
	}

	/**
	 * Runs one search and turns each hit into a pool member and service node, appending both to
	 * entitiesToStore and linking them to each other. A failure on one entity is logged and skips
	 * only that entity; a failure in the query itself returns whatever was collected so far. A
	 * null or empty query, or no hits, returns an empty set.
	 */
	private Set<Reference> getPoolMembers(final String managerId, final int customerId, int port, NSXTServerPool lbCorePool,
			List<SelfDescribingMessageDO> unsuccessfulAssociations, String query, List<IEntity> entitiesToStore,
			boolean isPod, Map<String, JsonObject> membersInfo) {
		Set<Reference> poolMembers = new HashSet<>();
		try {
			logger.info("Query for nsxt pool member: {}", query);
			if(NullOrEmpty.isTrue(query)){
				logger.info("VMs/K8S Pods through Query is empty");
				return poolMembers;
			}
			Set<ModelKey> modelKeys = queryRunner.runQuery(query, searchUtils, customerId,
					this.session.getSessionInitTime());
			if (NullOrEmpty.isTrue(modelKeys)) {
				logger.info("ModelKeys for VMs/K8S Pods through Query is empty");
				return poolMembers;
			}
			modelKeys.forEach(p -> {
				try {
					IEntity entity = (IEntity) session.get(p, BaseCoreEntity.PropertyName._canonical.name()).get();
					if (entity != null) {
						// Pods take the address from their IP object and yield null when it is
						// absent; VMs use their primary IP. Entities with no IP are skipped.
						String ipAddress =
								isPod?((KubernetesPod)entity).getIpAddress() != null? ((KubernetesPod)entity).getIpAddress().getIpAddress() :null: ((VirtualMachineData) entity).getPrimaryIpAddress();
						if(NullOrEmpty.isFalse(ipAddress)) {
							JsonObject memJsonObject = membersInfo.get(ipAddress);
							String adminState = null;
							String memberName = entity.getName();
							// Without matching member JSON the admin state stays null and the
							// entity's own name is used.
							if(memJsonObject!=null) {
								adminState = CommonUtils.getAsString(memJsonObject, "admin_state");
								if(memJsonObject.has("display_name")){
									memberName = CommonUtils.getAsString(memJsonObject, "display_name");
								}
							}
							LBCorePoolMember lbCorePoolMember = getOrCreateLBPoolMember(ipAddress,
									memberName, managerId, customerId,
									port, lbCorePool, memJsonObject);
							// Members inherit the same pod or VM subtype as the pool query that
							// found them.
							setSubTypeOnEntity(lbCorePoolMember, isPod);
							LBCoreServiceNode lbCoreServiceNode = getOrCreateServiceNode(ipAddress,
									memberName, managerId, customerId, adminState, lbCorePool);
							addEntityToServiceNode(entity, lbCoreServiceNode, customerId, unsuccessfulAssociations);
							// Links both directions: the node lists the member and the member
							// points to the node.
							lbCoreServiceNode.addMember(this.sessionUtils.createRef(customerId, lbCorePoolMember.getObjectGuid(),
									ObjectType.NSXT_POOL_MEMBER));
							lbCorePoolMember.setLbServiceNode(Reference.createCanonicalRef(lbCoreServiceNode));
							entitiesToStore.add(lbCoreServiceNode);
							entitiesToStore.add(lbCorePoolMember);
							poolMembers.add(Reference.createCanonicalRef(lbCorePoolMember));
						}
					}
				} catch (Exception e) {
					logger.error("Unable to get the entity {} from store", p.getKey());
				}
			});
		} catch (Exception pmException) {
			logger.error("Exception while executing query {} for creating pool members", query);
		}
		return poolMembers;
	}

	/**
	 * The GUID is derived from the backend IP and the pool's vendor id, so the same IP in the same
	 * pool maps to the same member on every run. A non-numeric port string makes parseInt throw,
	 * which the caller catches, skipping that backend.
	 */
	private LBCorePoolMember getOrCreateLBPoolMember(String vendorId, String displayName, String managerId, int customerId, int port,
			NSXTServerPool lbCorePool, JsonObject memObject) throws Exception {
		String poolMemberGuid = new GenericGuid(POOL_MEMBER_PREFIX + VMwareModelUtils.getObjectGuid(vendorId, lbCorePool.getVendorId()),
				managerId).getGuid();

		logger.info("creating pool member with guid {}", poolMemberGuid);
		NSXTPoolMember lbCorePoolMember = (NSXTPoolMember) this.sessionUtils.getOrCreateObject(customerId,
				poolMemberGuid, ObjectType.NSXT_POOL_MEMBER, BaseCoreEntity.PropertyName._canonical.name());
		lbCorePoolMember.setName(displayName);
		lbCorePoolMember.setVendorId(POOL_MEMBER_PREFIX+vendorId);
		int maxConnections = -1;
		String adminState = GLBSEPState.ENABLED.toString();
		Boolean backupMember = null;
		// Member groups pass their port here; individual members pass -1 and rely on a port in
		// their own JSON.
		int servicePort = port;
		int weight = 1;
		// Without member JSON, the defaults apply: no connection limit (-1), enabled, not a
		// backup, weight 1, and the caller's port. With member JSON, each of these fields is taken
		// from it instead, except weight, which is taken only when present.
		if (memObject != null) {
			maxConnections = CommonUtils.getAsInt(memObject, "max_concurrent_connections");
			adminState = CommonUtils.getAsString(memObject, "admin_state");
			backupMember = CommonUtils.getAsBoolean(memObject, "backup_member");
			if (memObject.has("weight"))
				weight = CommonUtils.getAsInt(memObject, "weight");
			String servicePortStr = CommonUtils.getAsString(memObject, "port");
			if (NullOrEmpty.isFalse(servicePortStr)) {
				servicePort = Integer.parseInt(servicePortStr);
			}
		}
		lbCorePoolMember.setConnectionLimit(maxConnections);
		lbCorePoolMember.setState(GLBSEPState.getType(adminState));
		lbCorePoolMember.setBackupMember(backupMember==null?false:backupMember);
		lbCorePoolMember.setServicePort(servicePort);
		lbCorePoolMember.setWeight(weight);
		// Copied only when present, so an existing device on the member is not cleared.
		if (lbCorePool.getLbDevice() != null) {
			lbCorePoolMember.setLbDevice(lbCorePool.getLbDevice());
		}
		lbCorePoolMember.setLbPool(Reference.createCanonicalRef(lbCorePool));
		lbCorePoolMember.setManager(lbCorePool.getManager());
		lbCorePoolMember.setModel(NSXT);
		// As with the pool, an existing model key is kept so the member's identity stays stable
		// across runs.
		if (lbCorePoolMember.getModelKey() == null) {
			lbCorePoolMember.setModelKey(this.sessionUtils.getOrCreateModelKey(customerId, poolMemberGuid,
					ObjectType.NSXT_POOL_MEMBER));
		}

		return lbCorePoolMember;
	}

	/**
	 * Uses the same IP-and-pool seed as the pool member with a different prefix, giving exactly
	 * one service node per backend IP per pool. A null admin state is passed straight to
	 * GLBSEPState.getType.
	 */
	private LBCoreServiceNode getOrCreateServiceNode(String vendorId, String displayName, String managerId, int customerId, String adminState,
			NSXTServerPool lbCorePool) throws Exception {
		String serviceNodeGuid = new GenericGuid("ServiceNode-" + VMwareModelUtils.getObjectGuid(vendorId, lbCorePool.getVendorId()),
				managerId).getGuid();
		logger.info("creating service node with guid {}", serviceNodeGuid);
		LBCoreServiceNode lbCoreServiceNode = (LBCoreServiceNode) this.sessionUtils.getOrCreateObject(customerId,
				serviceNodeGuid, ObjectType.SERVICE_NODE, BaseCoreEntity.PropertyName._canonical.name());
		lbCoreServiceNode.setName(displayName);
		lbCoreServiceNode.setState(GLBSEPState.getType(adminState));
		lbCoreServiceNode.setManager(lbCorePool.getManager());
		lbCoreServiceNode.setVendorId("ServiceNode-"+vendorId);
		if (lbCorePool.getLbDevice() != null) {
			lbCoreServiceNode.setLbDevice(lbCorePool.getLbDevice());
		}
		lbCoreServiceNode.setModel(NSXT);
		if (lbCoreServiceNode.getModelKey() == null) {
			lbCoreServiceNode
					.setModelKey(this.sessionUtils.getOrCreateModelKey(customerId, serviceNodeGuid, ObjectType.SERVICE_NODE));
		}

		return lbCoreServiceNode;
	}

	/**
	 * Collects the first value of the ncp/project, ncp/cluster and ncp/service tags. Only these
	 * three keys can enter the map, so a size of 3 means all were present, and only then is the
	 * pool treated as pod-backed. A later duplicate tag overwrites an earlier one, so the count
	 * stays 3.
	 */
	private boolean setSubgroups(NSXTServerPool serverPool, Map<String, String> k8sTags) {

		List<GenericTag> tagList = serverPool.getTags();
		for (GenericTag tag : CollectionUtils.emptyIfNull(tagList)) {
			if ("ncp/project".equals(tag.getKey()))
				k8sTags.put("ncp/project", (String) tag.getValues().get(0));
			if ("ncp/cluster".equals(tag.getKey()))
				k8sTags.put("ncp/cluster", (String) tag.getValues().get(0));
			if ("ncp/service".equals(tag.getKey()))
				k8sTags.put("ncp/service", (String) tag.getValues().get(0));
		}
		boolean isPod = k8sTags.size() == 3 ? true : false;
		// The pool's subtype is set here as a side effect, before any member query runs.
		setSubTypeOnEntity(serverPool, isPod);
		return isPod;
	}

	private void setSubTypeOnEntity(BaseDataEntity entity, boolean isPod) {
		// Pod-backed entities get subtype 1504, all others subtype 1
		if (isPod) {
			entity.setSubTypes(Sets.newHashSet(Integer.valueOf(ObjectType.KUBERNETES_SERVICE_VALUE)));
		} else {
			entity.setSubTypes(Sets.newHashSet(Integer.valueOf(ObjectType.VM_VALUE)));
		}
	}

	/**
	 * Moves a service node's backend link. If the node already points at a different VM or pod,
	 * the node's reference is removed from the old entity and an OVERWRITE message carries its
	 * remaining node keys. The node then points at the new entity and an ADD message records the
	 * reverse link. Messages are appended to sdms rather than written directly.
	 */
	private void addEntityToServiceNode(IEntity entity, LBCoreServiceNode lbCoreServiceNode, int customerId, List<SelfDescribingMessageDO> sdms) throws ExecutionException, InterruptedException {
		ModelKey entityModelKey = entity.getModelKey();
		// The pod check uses the new entity's type, and the same type is used to read the old
		// entity.
		boolean isK8SEntity = (entityModelKey.getObjectType() == ObjectType.KUBERNETES_POD_VALUE);
		logger.info("VMs/K8S Services {} through Query", entityModelKey);
		// Model keys are compared as strings ignoring case; an unchanged backend skips the removal
		// step and only re-adds the link.
		if (lbCoreServiceNode.getVmRef() != null && !lbCoreServiceNode.getVmRef().getModelKey().toString().equalsIgnoreCase(entityModelKey.toString())) {
			logger.info("Service node is now using a different vm/pod, so remove this service node reference from old vm {}", lbCoreServiceNode.getVmRef().getModelKey());
			IEntity oldEntity = (IEntity) session.get(lbCoreServiceNode.getVmRef().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
			if (oldEntity != null) {
				Set<Reference> oldrefs  = isK8SEntity?((KubernetesPod)oldEntity).getLbServiceNodes():((VirtualMachineData) oldEntity).getLbServiceNodes();
				oldrefs.remove(this.sessionUtils.createRef(customerId, lbCoreServiceNode.getObjectGuid(), ObjectType.SERVICE_NODE));
				List<String> oldMks = oldrefs.stream().map(p->p.getModelKey().getKey()).collect(Collectors.toList());
				logger.info("Removed reference {} from vm/k8s svc {}, new reference set is {}", lbCoreServiceNode.getObjectGuid(), oldEntity.getObjectGuid(), oldMks.toString());
				List<FieldUpdateData> fieldUpdateDataList = new ArrayList<>();
				// OVERWRITE sends the full remaining key list, so the old entity keeps its other
				// service nodes.
				fieldUpdateDataList.add(GenericReferenceUtils.createFieldUpdateData(FieldUpdateData.ActionTypeEnum.OVERWRITE, LB_SVC_NODE_KEY, oldMks));
				// Pods are identified by hash key and VMs by UUID in the update message.
				String oldEntityVendorId = isK8SEntity?((KubernetesPod)oldEntity).getHashKey():((VirtualMachineData) oldEntity).getVmUUID();
				sdms.add(GenericReferenceUtils
						.createGenericReferenceSDM(oldEntity.getModelKey().getKey(), fieldUpdateDataList, customerId,
								oldEntityVendorId, currentTime));
			} else {
				logger.info("Failed to find old vm/k8s svc for ref {}", lbCoreServiceNode.getVmRef());
			}
		}
		logger.info("Setting vm/svc ref in service node and vice versa for {} and {}", entityModelKey, lbCoreServiceNode.getObjectGuid());
		lbCoreServiceNode.setVmRef(Reference.createCanonicalRef(entity));
		Reference serviceNodeRef = this.sessionUtils.createRef(customerId, lbCoreServiceNode.getObjectGuid(), ObjectType.SERVICE_NODE);
		logger.info("Added reference {} from vm/k8s pod {}", serviceNodeRef.getModelKey(), entity.getObjectGuid());
		List<FieldUpdateData> fieldUpdateDataList = new ArrayList<>();
		fieldUpdateDataList.add(GenericReferenceUtils.createFieldUpdateData(FieldUpdateData.ActionTypeEnum.ADD, LB_SVC_NODE_KEY,
				Lists.newArrayList(serviceNodeRef.getModelKey().getKey())));
		String entityVendorId = isK8SEntity?((KubernetesPod)entity).getHashKey():((VirtualMachineData) entity).getVmUUID();
		sdms.add(GenericReferenceUtils.createGenericReferenceSDM(entity.getModelKey().getKey(), fieldUpdateDataList, customerId, entityVendorId, currentTime));
	}

	private String constructQueryForVMs(JsonObject poolObject, String routerMK) {
		String ipAddress = CommonUtils.getAsString(poolObject, "ip_address");
		String targetId = CommonUtils.getAsString(poolObject, "target_id");
		if (NullOrEmpty.isFalse(targetId)) {
			String targetType = CommonUtils.getAsString(poolObject, "target_type");
			if ("NSGroup".equals(targetType)) {
				return String.format(VMS_SEC_QUERY, targetId);
			}
		}
		if (NullOrEmpty.isFalse(ipAddress)) {
			return String.format(VMS_GET_QUERY, ipAddress, routerMK);
		}
		return null;
	}

	/**
	 * Called only for pod pools, where setSubgroups has guaranteed all three tags, so the cluster
	 * value is not null here.
	 */
	private String constructQueryForK8SPod(String managerId, Map<String, String> k8sTags) {
		String clusterUID = k8sTags.get("ncp/cluster");
		// A leading pks- is stripped before matching the cluster vendor id, e.g. pks-1234 becomes
		// 1234.
		if (clusterUID.startsWith("pks-"))
			clusterUID = clusterUID.substring(4);
		String namespace = k8sTags.get("ncp/project");
		String serviceName = k8sTags.get("ncp/service");
		return String.format(K8S_PODS_GET_QUERY, serviceName, managerId, namespace, clusterUID);
	}
}
