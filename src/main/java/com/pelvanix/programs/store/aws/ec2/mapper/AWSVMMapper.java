/*
 * Maps one EC2 instance from the stored vendor payload into the instance data object, its network
 * interfaces and the change messages (SDMs) that follow from them. map() runs the steps in order:
 * it applies tags and other names, then sets runtime, CPU, memory, zone and host, builds and
 * stores each interface, and finally sets security groups, VPC and region. Interface handling
 * stores each interface with its runtime, queues an endpoint-IP SDM per interface, and queues a
 * delete SDM for the previous interface references. It also queues a security-group change SDM
 * when an interface's groups differ from its stored grouping-object translation. The instance
 * payload is parsed twice, once in map() and once in getNics().
 */
package com.pelvanix.programs.store.aws.ec2.mapper;

import com.amazonaws.services.ec2.model.GroupIdentifier;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.InstanceNetworkInterface;
import com.amazonaws.services.ec2.model.InstancePrivateIpAddress;
import com.amazonaws.services.ec2.model.Tag;
import com.google.common.base.Joiner;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.aws.AWSUtils;
import com.pelvanix.model.aws.core.AWSInstanceData;
import com.pelvanix.model.aws.core.AWSVPC;
import com.pelvanix.model.aws.core.AwsInterface;
import com.pelvanix.model.aws.core.AwsInterfaceRuntime;
import com.pelvanix.model.aws.ec2.AWSEntity;
import com.pelvanix.model.aws.ec2.core.AWSVMEntity;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.CPUInfo;
import com.pelvanix.model.core.IServer;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.IpV4Address;
import com.pelvanix.model.core.NetworkInterfaceType;
import com.pelvanix.model.core.OperationalStatus;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.ServerRuntime;
import com.pelvanix.model.core.system.DiffObject;
import com.pelvanix.model.core.system.DiffResult;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.core.system.change.ChangeEventUtils;
import com.pelvanix.model.core.utils.DiffUtils;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.vcenter.core.VnicGOTranslationEntity;
import com.pelvanix.model.vmware.vcenter.core.VnicRuntime;
import com.pelvanix.programs.common.EntityAssociationService;
import com.pelvanix.programs.eip.EndpointIpEntityService;
import com.pelvanix.programs.security.sdmgenerator.FWRuleChangeGenerator;
import com.pelvanix.programs.store.vmware.vcenter.functions.ProgramFunctions;
import com.pelvanix.storage.config.PolicyManager;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.InventoryUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Mapper for VM
 *
 */
public class AWSVMMapper extends AbstractAWSMapper<AWSVMEntity> {

	/**
	 * Set from policy config on each map() call; when true, every tag value becomes an other name
	 * and nameTagsList is not consulted.
	 */
	private boolean allowAllTagsInOtherNames;
	/**
	 * Tag keys whose values are copied into other names when not all tags are allowed; keys are
	 * matched exactly.
	 */
	private Set<String> nameTagsList;
	private final String NAME = "Name";

	/**
	 * Builds the inventory-change SDM that deletes the instance's previous interface references.
	 */
	private final InventoryUtils inventoryUtils;

	public AWSVMMapper(AWSVMEntity coreObj, ISession session,
			int customerId, ListeningExecutorService executor, List<SelfDescribingMessageDO> sdms) {
		super(coreObj, session, customerId, executor,sdms);
		this.inventoryUtils = new InventoryUtils(session);
	}

	@Override
	public void map() {
		logger.info("Mapping data from vendor object {} type {} ",
				coreObj.getObjectGuid(), coreObj.getEntityType());
		AWSEntity vendorObj = coreObj.getVendorObject();
		AWSInstanceData dataObj = coreObj.getDataObject();
		String accountId = vendorObj.getAccountId();
		//method to load the config for tag inclusion and exclusion
		loadTagOtherNamesInclusionExclusionFromConfig();
		// Records the instance's model key against its instance id once mapping has set both.
		EntityAssociationService entityAssocSvc = new EntityAssociationService(
				session);

		try {
			Instance awsInstance = AWSUtils.getAWSInstance(vendorObj
					.getEntityData());
			// Tags and name go first because the server reference below and the interface names
			// built in getNics read the name from this data object.
			AWSUtils.setAWSTagsAndName(dataObj,
					awsInstance.getInstanceId(),
					awsInstance.getTags(), session, customerId, logger);
			//getting other names from the tags based on the policy config
			setOtherNamesFromTags(awsInstance.getTags(),dataObj);
			dataObj.setAssetIdentifier(awsInstance.getInstanceId());
			// The instance model key must exist before the interfaces are built, since they point
			// back to this server.
			ModelKey id = sessionUtils.getOrCreateModelKey(customerId,
					coreObj.getObjectGuid(), ObjectType.AWS_INSTANCE);
			dataObj.setModelKey(id);
			ServerRuntime serverRuntime = new ServerRuntime();
			serverRuntime.setPowerState(awsInstance.getState().getName());
			dataObj.setRuntime(serverRuntime);
			// An existing CPUInfo is reused, so only its core count is overwritten and its other
			// fields remain.
			CPUInfo cpuInfo = dataObj.getCpuInfo();
			if (cpuInfo == null) {
				cpuInfo = new CPUInfo();
			}
			// Cores and memory come from a lookup on the instance type string, not from the
			// payload itself.
			cpuInfo.setCpuCores(AWSUtils.InstanceType.getNumCPUs(awsInstance
					.getInstanceType()));
			dataObj.setCpuInfo(cpuInfo);
			dataObj.setMemoryMB(AWSUtils.InstanceType.getMemory(awsInstance
					.getInstanceType()));
			dataObj.setInstanceType(awsInstance.getInstanceType());
			dataObj.setOsFullName(awsInstance.getPlatform());
			dataObj.setVendorType(VendorType.aws);
			dataObj.setPrimaryIpAddress(awsInstance.getPrivateIpAddress());
			String azStr = awsInstance.getPlacement().getAvailabilityZone();
			Reference az = sessionUtils.createRef(
					customerId,
					AWSUtils.getAWSEntityGuid(accountId,
							ObjectType.AWS_AVAILABILITY_ZONE, azStr),
							ObjectType.AWS_AVAILABILITY_ZONE);
			dataObj.setAvailabilityZone(az);

			Reference serverRef = sessionUtils.createRefWithName(
					customerId,
					coreObj.getObjectGuid(),
					ObjectType.AWS_INSTANCE,
					((AWSInstanceData) coreObj.getDataObject()).getName());

			// The host reference is keyed on the VPC id, so every instance in the same VPC gets
			// the same host reference.
			populateHostInfo(dataObj, awsInstance, accountId);
			String awsvpcGuid = AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_VPC,
					awsInstance.getVpcId());
			Reference vpcRef = sessionUtils.createRef(customerId, awsvpcGuid,
					ObjectType.AWS_VPC);
			// set the NIC info
			populateNicInfo(vpcRef, awsInstance, serverRef, accountId, az);

			// set security group info
			populateSecurityGroupInfo(dataObj, awsInstance, accountId);
			dataObj.setVpc(vpcRef);
			entityAssocSvc.add(customerId, dataObj.getModelKey(),
					ObjectType.AWS_INSTANCE.name(),
					dataObj.getAssetIdentifier());

			// Region comes from the stored VPC's canonical record; if that VPC is not stored yet,
			// the region stays unset.
			AWSVPC awsvpc = (AWSVPC) sessionUtils.get(customerId, awsvpcGuid,
					ObjectType.AWS_VPC,
					BaseCoreEntity.PropertyName._canonical.name()).get();
			if (awsvpc != null)
				dataObj.setRegion(awsvpc.getRegion());
		} catch (Exception e) {
			// Runtime exceptions pass through unchanged; checked ones are wrapped with the vendor
			// object guid.
			Throwables.propagateIfInstanceOf(e, RuntimeException.class);
			throw new RuntimeException("Error in mapping vendor object "
					+ coreObj.getObjectGuid(), e);
		}

	}

	//setting other names from tags
	private void setOtherNamesFromTags(List<Tag> tagsList, AWSInstanceData dataObj) {
		
		// A null or empty tag list leaves the existing other names untouched. Otherwise the values
		// of the kept tags are collected into a set, so duplicate values collapse. Example:
		// include list {Name, Owner} and tags Name=web, Env=prod, Owner=web give other names
		// {web}. If no tag key matches, the result is an empty set.
		if(tagsList == null || tagsList.size() == 0){
			return;
		}
		
		if(!allowAllTagsInOtherNames){
			//filter the tags with the include list
			tagsList = tagsList.stream().filter(tag -> nameTagsList.contains(tag.getKey())).collect(Collectors.toList());
		}
		
		List<String> otherNamesList = tagsList.stream().map(Tag :: getValue).collect(Collectors.toList());
		dataObj.setOtherNames(new HashSet<>(otherNamesList));
	}

	//load the inclusion and exclusion list from the system properties
	private void loadTagOtherNamesInclusionExclusionFromConfig() {
		// The value "*" allows every tag and is also the default when the property is unset. On
		// any exception the error is logged and both fields keep their values from the previous
		// call, or fall back to the "*" default when no include list has been loaded.
		try{
			
			// The value is split on commas with no trimming, so any spaces around a comma become
			// part of the key being matched.
			PolicyManager policyManager = PolicyManager.loadFromSystemProperties(session.getConfigStore());

			String nameTags = policyManager.getSystemValue(customerId,
					IPolicyManager.NAMESPACE.POLICY_NAMESPACE_FOR_TAGS.value,
					IPolicyManager.PROPERTY.NAME_TAGS.value, "*");

			if (nameTags.equals("*")) {
				allowAllTagsInOtherNames = true;
			} else {
				// Switching back to "*" later leaves this set in place, but it is then ignored.
				nameTagsList = Sets.newHashSet(nameTags.split(","));
				allowAllTagsInOtherNames = false;
			}
			logger.error("Included name tags: {}", nameTagsList);
		}
		catch(Exception e){
			logger.error("Error getiing policy manager for store type {}", session.getConfigStore(), e);
			if (nameTagsList == null) {
				allowAllTagsInOtherNames = true;
			}
		}
	}


	/**
	 * Old references are read before setVnics replaces them, because after that call they can no
	 * longer be recovered. For each interface it sets translation refs and stores the interface,
	 * ensures its runtime, checks for a security-group change and queues an endpoint-IP SDM. It
	 * then replaces the instance's vnic set and queues a delete for the old VNIC-type references.
	 */
	private void populateNicInfo(Reference vpcRef, Instance awsInstance,
			Reference serverRef, String accountId, Reference az)
					throws Exception {

		// Obtain the current interface refs. These will be used to produce a SDM
		// to delete them.
		Set<Reference> oldVnicTypeInterfaces = getOldVnicTypeDeletableInterfaces(((AWSInstanceData) coreObj
				.getDataObject()).getVnics());

		// Save the interfaces
		List<AwsInterface> nics = getNics(serverRef, vpcRef,
				(IServer) coreObj.getDataObject(), az);
		final Set<Reference> newVnicRefs = new HashSet<>();

		//prepare a map of vnic guid to sg's
		Map<String, Set<Reference>> vnicGuidToSGRef = getNicToSGMap(awsInstance,accountId);
		// Create / update the translation entities based on the above set of
		// interfaces
		// and set the reference in the runtime object.
		for (AwsInterface nic : nics) {

			// The model key is created here because both translation guids are derived from its
			// key string.
			String nicMk = sessionUtils.getOrCreateModelKey(customerId,
					nic.getObjectGuid(), ObjectType.AWS_INTERFACE).getKey();
			nic.setGoTransEntity(sessionUtils.createRef(customerId,
					VnicRuntime.getGOTransGuid(nicMk),
					ObjectType.VNIC_GO_TRANSLATION_ENTITY));
			nic.setFwTransEntity(sessionUtils.createRef(customerId,
					VnicRuntime.getFWTransGuid(nicMk),
					ObjectType.VNIC_FW_TRANSLATION_ENTITY));

			//storing vnic
			session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), nic, debugContext);

			Reference vnicRef = sessionUtils.createRef(customerId,
					nic.getObjectGuid(), ObjectType.AWS_INTERFACE);
			logger.debug("Data Object {} Mapped to Vnic {}",
					coreObj.getDataObject().getObjectGuid(),
					vnicRef.getObjectGuid());
			newVnicRefs.add(vnicRef);
			getOrCreateVnicRuntime(nic,vnicGuidToSGRef);

			sdms.add(EndpointIpEntityService.getIpEntitySDMForNic(nic.getModelKey(), session.getSessionInitTime()));
		}
		((AWSInstanceData) coreObj.getDataObject()).setVnics(newVnicRefs);

		// Delete the previously stored interfaces as part of a reset
		if (NullOrEmpty.isFalse(oldVnicTypeInterfaces)) {
			// The second argument is an empty set: the old references are only removed and nothing
			// is added in this message.
			SelfDescribingMessageDO deleteNicSdm = inventoryUtils
					.getInventoryChangeSDM(oldVnicTypeInterfaces,
							Sets.newHashSet(), AWSVMMapper.class.getName());
			// A null result means there is nothing to send, so no SDM is queued.
			if (deleteNicSdm != null) {
				sdms.add(deleteNicSdm);
			}
		}
	}

	/**
	 * Keys use the same guid form as getNics, account plus "instanceId,eniId", for example
	 * "i-1,eni-2". This lets generateGOTransDiffSDM find an interface's groups by that interface's
	 * guid.
	 */
	private Map<String, Set<Reference>> getNicToSGMap(Instance awsInstance, String accountId) {
		Map<String, Set<Reference>> ret = new HashMap<>();
		for(InstanceNetworkInterface interfaces: awsInstance.getNetworkInterfaces()){
			String vnicGuid  = AWSUtils.getAWSEntityGuid(accountId, 
					ObjectType.AWS_INTERFACE,
					Joiner.on(",").join(awsInstance.getInstanceId(),
							interfaces.getNetworkInterfaceId()));
			ret.put(vnicGuid, convertToSGRef(accountId, interfaces.getGroups()));
		}
		return ret;
	}

	/**
	 * Null entries are dropped; an empty or null input yields an empty set, so no delete SDM is
	 * produced.
	 */
	private Set<Reference> getOldVnicTypeDeletableInterfaces(
			Set<Reference> oldInterfaces) {
		if (NullOrEmpty.isTrue(oldInterfaces)) {
			return Collections.emptySet();
		}

		// keep only references stored with object type 18
		return oldInterfaces.stream().filter(obj -> obj != null)
				.filter(obj -> obj.getModelKey().getObjectType() == ObjectType.VNIC_VALUE)
				.collect(Collectors.toSet());
	}

	private void populateSecurityGroupInfo(AWSInstanceData dataObj,
			Instance awsInstance, String accountId) throws Exception {
		// The instance-level security groups are merged with those of every attached interface,
		// and the collection into a set removes duplicates.
		List<GroupIdentifier> groupIdentifiers = awsInstance
				.getSecurityGroups();
		for(InstanceNetworkInterface eni:awsInstance.getNetworkInterfaces()){
			groupIdentifiers.addAll(eni.getGroups());
		}
		Set<Reference> newSgs = convertToSGRef(accountId, groupIdentifiers);
		dataObj.setSecurityGroups(newSgs);
	}

	/**
	 * Each group id becomes an AWS_SECURITY_GROUP reference under the given account; refs that
	 * compare equal collapse in the resulting set.
	 */
	private Set<Reference> convertToSGRef(String accountId,
			List<GroupIdentifier> groupIdentifiers) {
		return groupIdentifiers
				.stream()
				.map(g -> sessionUtils.createRef(customerId,
						AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_SECURITY_GROUP, g.getGroupId()),
						ObjectType.AWS_SECURITY_GROUP))
				.collect(Collectors.toSet());

	}

	private void populateHostInfo(AWSInstanceData dataObj,
			Instance awsInstance, String accountId) throws Exception {
		String hostGuid = AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_HOST,
				awsInstance.getVpcId());
		Reference hostRef = sessionUtils.createRef(customerId, hostGuid,
				ObjectType.AWS_HOST);
		dataObj.setHost(hostRef);

	}

	/**
	 * The interfaces are processed in payload order, and ifIndex counts from 0 in that order, so
	 * the first ENI gets index 0. Each interface is fetched or created by guid, and its IP set is
	 * reset to empty before the payload's private IPs are added. The prefix length comes from the
	 * "netmask" entry of the vendor object's extra JSON. If that entry is missing or not numeric,
	 * Integer.parseInt throws and the mapping fails.
	 */
	private List<AwsInterface> getNics(Reference serverRef, Reference vpcRef,
			IServer server, Reference az) throws Exception {
		List<AwsInterface> nics = new ArrayList<>();
		AWSEntity vendorObj = coreObj.getVendorObject();
		String accountId = vendorObj.getAccountId();

		Instance awsInstance = AWSUtils.getAWSInstance(vendorObj
				.getEntityData());
		int i = 0;
		for (InstanceNetworkInterface networkInterface : awsInstance
				.getNetworkInterfaces()) {
			AwsInterface nic = null;

			String nicDeviceId = networkInterface.getNetworkInterfaceId();
			String vnicGuid = AWSUtils.getAWSEntityGuid(
					accountId,
					ObjectType.AWS_INTERFACE,
					Joiner.on(",").join(awsInstance.getInstanceId(),
							nicDeviceId));
			nic = (AwsInterface) sessionUtils.getOrCreateObject(customerId,
					vnicGuid, ObjectType.AWS_INTERFACE,
					BaseCoreEntity.PropertyName._canonical.name());
			// The interface name is built from the server name and this id, so the name must
			// already be set on the server.
			nic.setNicId(nicDeviceId);

			nic.setVirtualMachine(serverRef);
			nic.setName(ProgramFunctions.getServerNetworkInterfaceName(
					server.getName(), nic.getNicId()));
			nic.setAssetIdentifier(nic.getName());
			nic.setPhysicalAddress(networkInterface.getMacAddress());
			nic.setIfType(NetworkInterfaceType.ETHERNET);
			nic.setIfIndex(i++);
			nic.setConnected(true);
			nic.setOperationalStatus(OperationalStatus.UP);
			nic.setInterfaceName(nicDeviceId);
			nic.setManager(coreObj.getDataObject().getManager());
			nic.setIpAddresses(Sets.newHashSet());
			nic.setVpc(vpcRef);

			String subnetGuid = AWSUtils.getAWSEntityGuid(accountId,
					ObjectType.AWS_SUBNET, networkInterface.getSubnetId());
			Reference subnetRef = sessionUtils.createRef(customerId, subnetGuid,
					ObjectType.AWS_SUBNET);
			nic.setLayer2Network(subnetRef);

			// Delete-on-termination is set only when the interface has an attachment; otherwise
			// the stored value is kept.
			if (networkInterface.getAttachment() != null) {
				nic.setDeleteOnTermination(CommonUtils.toBoolean(networkInterface.getAttachment().isDeleteOnTermination()));
			}
			nic.setAvailabilityZone(az);

			// The same prefix length is applied to every private IP on every interface of the
			// instance.
			Map<String, String> netmask = CommonUtils
					.parseObject(vendorObj.getExtra(), Map.class);
			int prefixLen = Integer.parseInt(netmask.get("netmask"));

			for (InstancePrivateIpAddress ipAddress : networkInterface
					.getPrivateIpAddresses()) {
				IpAddress address = IpV4Address.create( ipAddress.getPrivateIpAddress(), prefixLen, IPAddressType.ENDPOINT );
				nic.addIpAddress(address);
			}

			logger.debug(
					"Data Object {} Adding Device -> NIC index {} mac {} Device Id {} Label {}",
					server.getObjectGuid(), nic.getIfIndex(),
					nic.getPhysicalAddress(), nic.getNicId(),
					nic.getInterfaceName());
			nics.add(nic);
		}

		if (nics.isEmpty()) {
			logger.warn("No NICs found for object {} ", server.getObjectGuid());
		}

		return nics;
	}


	/**
	 * A runtime is created and stored only when none exists, with refs to both translation
	 * entities. An existing runtime is returned as it is. The group-change check runs in both
	 * cases, and any failure is rethrown as a RuntimeException.
	 */
	protected AwsInterfaceRuntime getOrCreateVnicRuntime(AwsInterface vnic,Map<String, Set<Reference>> vnicGuidToSGRef) {
		try {
			AwsInterfaceRuntime vnicRuntime = (AwsInterfaceRuntime) session.get(vnic.getModelKey(),
					BaseCoreEntity.PropertyName._runtime.name()).get();
			// This ref is built even when the runtime already exists, because the group diff below
			// reads the stored translation through it.
			Reference goTransRef = sessionUtils.createRef(customerId,
					VnicRuntime.getGOTransGuid(vnic.getModelKey().getKey()),
					ObjectType.VNIC_GO_TRANSLATION_ENTITY);
			if (vnicRuntime == null) {
				vnicRuntime = new AwsInterfaceRuntime();
				vnicRuntime.setObjectGuid(vnic.getObjectGuid());
				vnicRuntime.setModelKey(vnic.getModelKey());
				vnicRuntime.setGoTransEntity(goTransRef);
				Reference fwTransRef = sessionUtils.createRef(customerId,
						VnicRuntime.getFWTransGuid(vnic.getModelKey().getKey()),
						ObjectType.VNIC_FW_TRANSLATION_ENTITY);
				vnicRuntime.setFwTransEntity(fwTransRef);
				session.store(vnic.getModelKey().getCustomerId(),
						BaseCoreEntity.PropertyName._runtime.name(), vnicRuntime, debugContext);
			}

			generateGOTransDiffSDM(vnic, vnicGuidToSGRef, goTransRef);
			return vnicRuntime;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * The previous groups are the translation entity's direct members of type AWS_SECURITY_GROUP;
	 * if there is no stored translation, the previous set is empty. These are diffed against the
	 * current groups for this interface's guid. A non-null diff produces one change event, which
	 * is queued as an SDM keyed by the manager's model key.
	 */
	private void generateGOTransDiffSDM(AwsInterface vnic,Map<String, Set<Reference>> vnicGuidToSGRef, Reference goTransRef) throws Exception {

		VnicGOTranslationEntity goTrans = (VnicGOTranslationEntity) session.get(goTransRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
		Set<Reference> storedAWSSGRefs = new HashSet<>();

		if(goTrans != null) {
			storedAWSSGRefs.addAll(goTrans.getDirectMemberGOs().stream()
								.filter(goRef -> ObjectType.AWS_SECURITY_GROUP.getNumber() == goRef.getModelKey().getObjectType())
								.collect(Collectors.toSet()));
		}
		DiffResult diffResult = new DiffResult();

		DiffObject diff = DiffUtils.diff(VnicGOTranslationEntity.FieldsEnum.GROUPINGOBJECTS.getFieldName(),
				storedAWSSGRefs, vnicGuidToSGRef.get(vnic.getObjectGuid()));
		if (diff != null) {
			diffResult.addDiffObject(diff);
			ChangeEvent changeEvent = new ChangeEventUtils(logger)
			.createChangeEvent(BaseCoreEntity.PropertyName._canonical.name(), vnic.getModelKey(),
					Long.MIN_VALUE,
					session.getSessionInitTime(),
					diffResult);
			// Uses the interface's manager, which comes from the instance data object's manager
			// set in getNics.
			sdms.add(generateChangeSDM(vnic.getModelKey().getCustomerId(), vnic.getManager().getModelKey().getKey(), changeEvent, "com.pelvanix.model.change.vnic.sg"));
		}

	}


	/**
	 * The timestamp is taken from the event, the hash key is the given manager key string, and the
	 * serialized event is the only payload.
	 */
	public static SelfDescribingMessageDO generateChangeSDM(
			int customerId,
			String vcManageMkStr,
			ChangeEvent changeEvent, String type) {
		return SelfDescribingMessageDO.newBuilder()
				.setCustomerId(customerId)
				.setTimestamp(changeEvent.getEvtTimestamp())
				.setSourceId(FWRuleChangeGenerator.class.getSimpleName())
				.setType(type)
				.setHashKey(vcManageMkStr)
				.addPayloads(changeEvent.toByteString()).build();
	}

}
