/*
 * Maps one AWS security-group vendor entity into the canonical model. It fills the
 * AWSSecurityGroup data object and makes sure a runtime record and a relationship entity exist for
 * the group. It builds a per-group firewall whose single rule set holds one rule per ingress and
 * egress permission, and records which interfaces belong to the group. map drives the flow:
 * createOrUpdateSecurityGroupRuntime runs first, then processFirewallInfo, which goes through
 * processIPPermissions into processRule once per permission. processRule creates or reuses
 * services, IP sets and their runtimes, and change messages go into the shared sdms list handed to
 * the constructor.
 */
package com.pelvanix.programs.store.aws.ec2.mapper;

import com.amazonaws.services.ec2.model.IpPermission;
import com.amazonaws.services.ec2.model.SecurityGroup;
import com.amazonaws.services.ec2.model.UserIdGroupPair;
import com.google.common.base.Joiner;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.model.aws.AWSUtils;
import com.pelvanix.model.aws.core.AWSFirewallConfigData;
import com.pelvanix.model.aws.core.AWSFirewallRuntime;
import com.pelvanix.model.aws.core.AWSIPSet;
import com.pelvanix.model.aws.core.AWSIPSetRuntime;
import com.pelvanix.model.aws.core.AWSSecurityGroup;
import com.pelvanix.model.aws.core.AWSSecurityGroupRuntime;
import com.pelvanix.model.aws.core.AWSService;
import com.pelvanix.model.aws.ec2.AWSEntity;
import com.pelvanix.model.aws.ec2.core.AWSReference;
import com.pelvanix.model.aws.ec2.core.AWSSGEntity;
import com.pelvanix.model.aws.ec2.core.AWSSecurityGroupExtended;
import com.pelvanix.model.core.BaseCoreEntity.PropertyName;
import com.pelvanix.model.core.FirewallRuleDirection;
import com.pelvanix.model.core.IPSetRuntime;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SecurityGroupRuntime;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.denormalized.IPNumericRange;
import com.pelvanix.model.firewall.core.GenericRuleAppliedToData;
import com.pelvanix.model.protobufs.ModelKeyDO;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.vcenter.core.FirewallAction;
import com.pelvanix.model.vmware.vcenter.core.GOFWRelationshipEntity;
import com.pelvanix.model.vmware.vcenter.core.RuleSet;
import com.pelvanix.model.vmware.vcenter.core.RuleSetType;
import com.pelvanix.modelnew.aws.core.AWSSGFirewallRuleData;
import com.pelvanix.programs.security.store.GOVnicRelationshipStore;
import com.pelvanix.programs.utils.IPRangeDiffUtils;
import com.pelvanix.storage.session.ISession;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Uses coreObj, session, sessionUtils, customerId, debugContext, logger and sdms, which are not
 * declared here and so come from AbstractAWSMapper.
 */
public class AWSSGMapper extends AbstractAWSMapper<AWSSGEntity> {

	/**
	 * Protocol value that processRule treats as every protocol: the rule gets any service and no
	 * AWSService is looked up or stored.
	 */
	private static final String ALLPROTOCOLS = "-1";
    /**
     * CIDR covering every IPv4 address; processRule turns it into the any-source or
     * any-destination flag instead of an IP set.
     */
    private static final String ALLIPS = "0.0.0.0/0";

	public AWSSGMapper(AWSSGEntity coreObj, ISession session, int customerId, ListeningExecutorService executor, List<SelfDescribingMessageDO> sdms) {
		super(coreObj, session, customerId, executor, sdms);
	}

	@Override
	public void map() {
		logger.info("Mapping data from vendor object {} type {} ", coreObj.getObjectGuid(), coreObj.getEntityType());
		AWSEntity vendorObj = coreObj.getVendorObject();
		// The cast sits outside the try, so a data object of another type fails with
		// ClassCastException rather than the wrapped error below.
		AWSSecurityGroup dataObj = (AWSSecurityGroup) coreObj.getDataObject();

		String sgEntityId = vendorObj.getEntityId();

		String accountId = vendorObj.getAccountId();
		try {
			// Parses the vendor entity's raw data into the extended group, which carries the SDK
			// SecurityGroup plus the associated VMs and vnics used later in this method.
			AWSSecurityGroupExtended securityGroupExtended = AWSUtils.getAWSSecurityGroup(vendorObj.getEntityData());
			Set<AWSReference> associatedVMs = securityGroupExtended.getAssociatedVMs();
			SecurityGroup securityGroup = securityGroupExtended.getSecurityGroup();
			dataObj.setAssetIdentifier(securityGroup.getGroupId());
							
			String groupName = securityGroup.getGroupName();
			String description = securityGroup.getDescription();
			// create the vpc reference
			Reference vpcRef = sessionUtils.createRef(customerId, AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_VPC, securityGroup.getVpcId()),
					ObjectType.AWS_VPC);
			dataObj.setVpc(vpcRef);

			// create the members
			dataObj.setTranslatedVmCount(associatedVMs.size());
			dataObj.setGroupName(groupName);
			dataObj.setMembers(convertToInstanceRefs(associatedVMs, accountId));
			dataObj.setDescription(description);

			// Same account-plus-group-id formula processRule uses for its attached-to reference,
			// so every rule points back to this group's GUID.
			String guid = AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_SECURITY_GROUP, securityGroup.getGroupId());
			dataObj.setObjectGuid(guid);
			
			dataObj.setVendorId(securityGroup.getGroupId());
			AWSUtils.setAWSTagsAndName(dataObj, securityGroup.getGroupId(), securityGroup.getTags(), session, customerId, logger);
			
			// Needs the GUID set just above; this key is shared by the runtime record and the vnic
			// relationship store below.
			ModelKey sgMk = sessionUtils.getOrCreateModelKey(customerId, dataObj.getObjectGuid(), ObjectType.AWS_SECURITY_GROUP);
			// The account manager GUID is built with a null entity id, so every group in one
			// account shares one manager.
			guid = AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_ACCOUNT_MANAGER, null);
			Reference managerRef = sessionUtils.createRef(customerId, guid, ObjectType.AWS_ACCOUNT_MANAGER);
			// Runs after the GUID is set, because the new runtime copies the object GUID from
			// dataObj into its own GUID and name.
			createOrUpdateSecurityGroupRuntime(dataObj, sgMk, managerRef);

            // processRule reads the object GUID, name and entity type from dataObj, so this call
            // must come after those fields are filled.
            Reference sgFirewallRef = processFirewallInfo(sgEntityId, accountId, securityGroup);

            dataObj.setFirewall(sgFirewallRef);

            Set<AWSReference> associatedVnics = securityGroupExtended.getAssociatedVnics();
            Set<ModelKeyDO> awsInterfaceMKDOs = convertToAwsInterfaceMKDOs(associatedVnics, accountId);
            GOVnicRelationshipStore vnicRelStore = new GOVnicRelationshipStore(session.getConfigStore());
            // Stores the relation between the group's key, the account manager key and the
            // interface keys derived from the associated vnics.
            vnicRelStore.store(mkDO(sgMk), mkDO(managerRef.getModelKey()), awsInterfaceMKDOs);

		} catch (Exception e) {
			// RuntimeExceptions pass through unchanged; checked exceptions are wrapped with the
			// vendor object's GUID.
			Throwables.propagateIfInstanceOf(e, RuntimeException.class);
			throw new RuntimeException("Error in mapping vendor object " + coreObj.getObjectGuid(), e);
		}
	}

	/**
	 * Loads or creates the firewall, builds a new rule set from the group's permissions, and then
	 * emits delete messages for rules that disappeared. The previous rules are read through
	 * getAllRules before setRuleSet replaces them, so the old set is still available for the
	 * comparison. Only then is the canonical firewall stored.
	 */
	private Reference processFirewallInfo(String sgEntityId, String accountId, SecurityGroup securityGroup) throws Exception {

        AWSFirewallConfigData firewall = getOrCreateAWSFirewall(accountId, sgEntityId, securityGroup);
        Reference sgFirewallRef = sessionUtils.createRef(customerId, firewall.getObjectGuid(), ObjectType.AWS_FIREWALL);

        RuleSet fwRuleSet = processIPPermissions(securityGroup, accountId, sgFirewallRef);

        generateDeleteSDMs(firewall.getAllRules(), fwRuleSet.getRules(), sdms);

        firewall.setRuleSet(fwRuleSet);
        session.store(customerId, PropertyName._canonical.name(), firewall, debugContext);
        return sgFirewallRef;
    }

    private void generateDeleteSDMs(Set<Reference> referenceOld, Set<Reference> referenceNew, List<SelfDescribingMessageDO> sdms) throws Exception {
        // On a firewall with no earlier rules, for example the first mapping, nothing can have
        // been deleted and no message is built.
        if (referenceOld == null || referenceOld.size() == 0) {
            return;
        }

        // ModelUtils compares the old and new rule references and may return null, in which case
        // nothing is added to sdms.
        SelfDescribingMessageDO retSDMs = ModelUtils.getInventoryChangeSDM(referenceOld, referenceNew, this.getClass().getName(), session.getSessionInitTime());
        if (retSDMs != null) sdms.add(retSDMs);
    }

    /**
     * Ingress permissions are processed before egress ones, and each processed rule is stored by
     * processRule itself. Permissions with the same protocol, port range and direction share one
     * rule GUID, so a later one reuses and overwrites the same stored rule.
     */
    private RuleSet processIPPermissions(SecurityGroup securityGroup, String accountId, Reference sgFirewallRef) throws Exception {

        Set<Reference> firewallRules = new HashSet<>();
        RuleSet fwRuleSet = new RuleSet();
        fwRuleSet.setType(RuleSetType.AWS_STANDARD);
        fwRuleSet.setFirewall(sgFirewallRef);
        AWSSGFirewallRuleData rule;
        List<IpPermission> ipPermissionsIngress = securityGroup.getIpPermissions();
        List<IpPermission> ipPermissionsEgress = securityGroup.getIpPermissionsEgress();

        for (IpPermission ipPermission : ipPermissionsIngress) {
            rule = processRule(accountId, securityGroup, ipPermission, true);
            if (rule != null) {
                firewallRules.add(Reference.createCanonicalRefWithName(rule));
            }
        }

        for (IpPermission ipPermission : ipPermissionsEgress) {
            rule = processRule(accountId, securityGroup, ipPermission, false);
            if (rule != null) {
                firewallRules.add(Reference.createCanonicalRefWithName(rule));
            }
        }

        fwRuleSet.setRules(firewallRules);
        return fwRuleSet;
    }

    /**
     * The firewall GUID comes from the account id and the vendor entity id, not from the AWS group
     * id. A missing canonical firewall is created with an empty rule set, and a missing runtime is
     * created as well; each is stored at once. Objects that already exist are returned as they
     * are, so their name and description are not refreshed. Checked exceptions are rethrown
     * unchecked through Throwables.propagate.
     */
    private AWSFirewallConfigData getOrCreateAWSFirewall(String accountId, String sgEntityId, SecurityGroup sg) {
        try {
            String sgName = sg.getGroupName();
            String sgDescription = sg.getDescription();
            String guid = AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_FIREWALL, sgEntityId);
            // For a group named "web" this gives "web - AWS Firewall", used for both the canonical
            // and the runtime record.
            String firewallName = sgName + " - AWS Firewall";
            AWSFirewallConfigData firewall = (AWSFirewallConfigData) sessionUtils.get(customerId, guid, ObjectType.AWS_FIREWALL, PropertyName._canonical.name()).get();
            Reference firewallRef = sessionUtils.createRef(customerId, guid, ObjectType.AWS_FIREWALL);
            Reference managerRef = sessionUtils.createRef(customerId, AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_ACCOUNT_MANAGER, null), ObjectType.AWS_ACCOUNT_MANAGER);

            if (firewall == null) {
                firewall = new AWSFirewallConfigData();

                firewall.setName(firewallName);
                firewall.setObjectGuid(guid);
                firewall.setVendorId(VendorType.aws.getVendorName());
                firewall.setRuleSets(new HashSet<>());
                firewall.setManager(managerRef);
                firewall.setDescription(sgDescription);

                Set<Reference> firewallRules = new HashSet<>();
                RuleSet fwRuleSet = new RuleSet();
                fwRuleSet.setType(RuleSetType.AWS_STANDARD);
                fwRuleSet.setFirewall(firewallRef);
                fwRuleSet.setRules(firewallRules);
                firewall.setRuleSet(fwRuleSet);

                logger.info("Creating new Canonical AWSFirewallConfigData object {}", guid);
                session.store(customerId, PropertyName._canonical.name(), firewall, debugContext);
            }

            AWSFirewallRuntime firewallRuntime = (AWSFirewallRuntime) sessionUtils.get(customerId, guid, ObjectType.AWS_FIREWALL, PropertyName._runtime.name()).get();
            if (firewallRuntime == null) {
                firewallRuntime = new AWSFirewallRuntime();
                firewallRuntime.setObjectGuid(guid);
                firewallRuntime.setName(firewallName);
                firewallRuntime.setManager(managerRef);
                firewallRuntime.setDescription(sgDescription);

                logger.info("Creating new FirewallRuntime object {}", guid);
                session.store(customerId, PropertyName._runtime.name(), firewallRuntime, debugContext);
            }

            return firewall;
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * The runtime is looked up by the group's model key; a new one gets the object GUID as both
     * GUID and name, plus empty IP and IP-range sets. The relationship entity is created only when
     * the runtime has no reference to one. On every call the manager is set, translated members
     * are reset to empty and both firewall-info fields are cleared before the runtime is stored.
     */
    private void createOrUpdateSecurityGroupRuntime(AWSSecurityGroup dataObj, ModelKey sgMk, Reference managerRef) {
		try {
			AWSSecurityGroupRuntime securityGroupRuntime  = (AWSSecurityGroupRuntime) session.get(sgMk,PropertyName._runtime.name()).get();
			if(securityGroupRuntime == null) {
				securityGroupRuntime = new AWSSecurityGroupRuntime();
				securityGroupRuntime.setModelKey(sgMk);
				securityGroupRuntime.setObjectGuid(dataObj.getObjectGuid());
				securityGroupRuntime.setName(dataObj.getObjectGuid());
				securityGroupRuntime.setIps(Sets.newHashSet());
				securityGroupRuntime.setIpRanges(Sets.newHashSet());
			}
			if (securityGroupRuntime.getGoFwRelationshipEntity() == null) {
				createAndUpdateGOFWRelationshipEntity(customerId, securityGroupRuntime);
			}
			securityGroupRuntime.setManager(managerRef);
			//Set translated members
			securityGroupRuntime.setTranslatedMembers(Sets.newHashSet());
			securityGroupRuntime.setFirewallInfo(null);
			securityGroupRuntime.setIndirectFirewallInfo(null);
			session.store(customerId,PropertyName._runtime.name(), securityGroupRuntime, debugContext);
		} catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, RuntimeException.class);
			throw new RuntimeException("Error in getting runtime object of security group " + dataObj.getObjectGuid(), e);
		}
	}

	/**
	 * The relationship entity's GUID is derived from the runtime's model key, so each group gets
	 * exactly one entity. The runtime receives a reference to it and the entity itself is stored
	 * as canonical, while the caller is responsible for storing the runtime.
	 */
	private void createAndUpdateGOFWRelationshipEntity(int customerId, SecurityGroupRuntime sgr) throws Exception {
		GOFWRelationshipEntity gofwRelationshipEntity = new GOFWRelationshipEntity();
		ModelKey sgKey = sgr.getModelKey();
		String guid = GuidUtils.getGOFWGuid(sgKey);
		gofwRelationshipEntity.setObjectGuid(guid);
		gofwRelationshipEntity.setManager(sgr.getManager());
		gofwRelationshipEntity.setGoRef(Reference.createRef(sgKey, sgr.getName()));
		sgr.setGoFwRelationshipEntity(sessionUtils.createRef(customerId, guid, ObjectType.GO_FW_RELATIONSHIP_ENTITY));
		session.store(customerId,PropertyName._canonical.name(), gofwRelationshipEntity, debugContext);
	}

	/**
	 * Each associated VM becomes an instance GUID built from the account and the VM's object id.
	 * Its model key is obtained or created, and the reference carries the VM's name.
	 */
	private Set<Reference> convertToInstanceRefs(Set<AWSReference> associatedVMs, String accountId) {
		return associatedVMs.stream().map((AWSReference associatedVM) -> {
			String guid = AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_INSTANCE, associatedVM.getObjectId());
			ModelKey vmMk = sessionUtils.getOrCreateModelKey(customerId, guid, ObjectType.AWS_INSTANCE);
			return Reference.createRef(vmMk, associatedVM.getName());
		}).collect(Collectors.toSet());
	}

	private Set<ModelKeyDO> convertToAwsInterfaceMKDOs(Set<AWSReference> awsReferences, String accountId) {
		return awsReferences.stream().map((AWSReference awsReference) -> {
			// The interface GUID is built from the object id and name joined by a comma, so id
			// "eni-1" with name "eth0" gives "eni-1,eth0"; a null id or name makes Joiner throw
			// NullPointerException.
			String guid = AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_INTERFACE, Joiner.on(",").join(awsReference.getObjectId(), awsReference.getName()));
			ModelKey awsInterfaceMk = sessionUtils.getOrCreateModelKey(customerId, guid, ObjectType.AWS_INTERFACE);
			return mkDO(awsInterfaceMk);
		}).collect(Collectors.toSet());
	}

	/**
	 * Package-private static helper that copies customer id, object type and object id from a
	 * ModelKey into its protobuf form.
	 */
	static
	ModelKeyDO mkDO(ModelKey modelKey) {
		return ModelKeyDO.newBuilder()
				.setCid(modelKey.getCustomerId())
				.setOt(modelKey.getObjectType())
				.setOid(modelKey.getObjectId()).build();
	}

	/**
	 * Missing ports default to -1. Equal ports give names like "tcp_22", a range like 1024 to 2048
	 * gives "tcp_1024-2048", and all protocols with no ports gives "-1_-1". The direction suffix
	 * and the group id then make the rule GUID unique per group, protocol, port range and
	 * direction.
	 */
	private AWSSGFirewallRuleData processRule(String accountId, SecurityGroup securityGroup, IpPermission ipPermission, boolean ingress) throws Exception {

        AWSSecurityGroup dataObj = (AWSSecurityGroup) coreObj.getDataObject();
        AWSSGFirewallRuleData rule;
        int from = -1;
        int to = -1;
        if (ipPermission.getFromPort() != null) {
            from = ipPermission.getFromPort();
        }

        if (ipPermission.getToPort() != null) {
            to = ipPermission.getToPort();
        }
        String protocolName;
        if (from == to) {
            protocolName = ipPermission.getIpProtocol() + "_" + from;
        } else {
            protocolName = ipPermission.getIpProtocol() + "_" + from + "-" + to;
        }

        String entityId;
        if (ingress){
            entityId = protocolName+"_Inbound";
        } else {
            entityId=protocolName+"_Outbound";
        }

        String guid = AWSUtils.getObjectGuid(accountId, securityGroup.getGroupId(), entityId);

        // An existing rule keeps its GUID, manager, rule id and model key; every field set below
        // is overwritten on each mapping.
        rule = (AWSSGFirewallRuleData) sessionUtils.get(customerId, guid, ObjectType.AWS_FIREWALL_RULE, PropertyName._canonical.name()).get();

        if (rule == null) {
            rule = new AWSSGFirewallRuleData();
            rule.setObjectGuid(guid);
            rule.setManager(dataObj.getManager());
            rule.setRuleId(guid);

            try {
                ModelKey id = sessionUtils.getOrCreateModelKey(customerId, guid, ObjectType.AWS_FIREWALL_RULE);
                rule.setModelKey(id);
            } catch (Exception e) {
                Throwables.propagateIfInstanceOf(e, RuntimeException.class);
                throw new RuntimeException("Error in mapping vendor object " + guid, e);
            }
        }

        if (ingress) {
            // For a group named "web" and "tcp_22" the inbound rule is named "web - tcp_22 -
            // Inbound".
            rule.setName(dataObj.getName() + " - " + protocolName+" - Inbound");
        } else {
            rule.setName(dataObj.getName() + " - " + protocolName+" - Outbound");
        }

        // All three any-flags are reset to false here; the protocol and CIDR checks further down
        // may turn them on again.
        rule.setSequenceNumber(1);
        rule.setAnySource(false);
        rule.setAnyDestination(false);
        rule.setAnyService(false);

        rule.setVpc(sessionUtils.createRef(customerId, AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_VPC, securityGroup.getVpcId()), ObjectType.AWS_VPC));
        Set<Reference> sources = new HashSet<>();
        Set<Reference> destinations = new HashSet<>();
        Set<Reference> services = new HashSet<>();

        // The group's own reference is the applied-to target, the destination for inbound rules
        // and the source for outbound rules.
        Reference ref = sessionUtils.createRef(customerId, AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_SECURITY_GROUP, securityGroup.getGroupId()),
                ObjectType.AWS_SECURITY_GROUP);
        rule.setAttachedToSecurityGroup(ref);

        GenericRuleAppliedToData appliedTo = new GenericRuleAppliedToData();
        appliedTo.setName(dataObj.getName());
        appliedTo.setType(dataObj.getEntityType());
        appliedTo.setValue(dataObj.getObjectGuid());
        appliedTo.setEntityRef(ref);
        appliedTo.setIsValid(Boolean.TRUE.toString());
        rule.addAppliedTo(appliedTo);
        rule.setAnyAppliedTo(false);

        if (ingress) {
            destinations.add(ref);
            rule.setDirection(FirewallRuleDirection.INBOUND);
        } else {
            sources.add(ref);
            rule.setDirection(FirewallRuleDirection.OUTBOUND);
        }


        if (ALLPROTOCOLS.equals(ipPermission.getIpProtocol())) {
            rule.setAnyService(true);
        } else {
            // The service GUID depends only on the account and the protocol name, so groups in one
            // account share a service. It is created once with port data "from-to", for example
            // "22-22", and an existing service is not updated.
            String serviceGuid = AWSUtils.getObjectGuid(accountId, protocolName);
            try {
                AWSService service = (AWSService) sessionUtils.get(customerId, serviceGuid, ObjectType.AWS_SERVICE, PropertyName._canonical.name()).get();
                if (service == null) {
                    service = new AWSService();
                    service.setProtocol(ipPermission.getIpProtocol());
                    service.setObjectGuid(serviceGuid);
                    service.setName(protocolName);
                    service.splitAndSetTargetPortData(from + "-" + to);
                    session.store(customerId, PropertyName._canonical.name(), service, debugContext);
                }
                services.add(Reference.createCanonicalRefWithName(service));

            } catch (Exception e) {
                Throwables.propagateIfInstanceOf(e, RuntimeException.class);
                throw new RuntimeException("Error in storing object " + rule.getObjectGuid(), e);
            }
        }

        rule.setAction(FirewallAction.ALLOW);

        // Each CIDR other than the all-addresses one becomes an IP set keyed by the account and
        // the CIDR string, shared by every group in that account. It is a source for inbound rules
        // and a destination for outbound rules.
        for (String ipRange : ipPermission.getIpRanges()) {
            if (ALLIPS.equals(ipRange)) {
                if (ingress) {
                    rule.setAnySource(true);
                } else {
                    rule.setAnyDestination(true);
                }
            } else {
                String ipsetGuid = AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_IPSET, ipRange);

                AWSIPSet ipset;
                try {
                    ipset = (AWSIPSet) sessionUtils.get(customerId, ipsetGuid, ObjectType.AWS_IPSET, PropertyName._canonical.name()).get();
                    guid = AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_ACCOUNT_MANAGER, null);
                    Reference managerRef = sessionUtils.createRef(customerId, guid, ObjectType.AWS_ACCOUNT_MANAGER);
                    if (ipset == null) {
                        ipset = new AWSIPSet();
                        ipset.setIpsRawValue(ipRange);
                        ipset.setObjectGuid(ipsetGuid);
                        ipset.setName(ipRange);
                        ipset.setManager(managerRef);

                        logger.info("Storing internal ipset entity {}", ipset.getObjectGuid());
                        session.store(customerId, PropertyName._canonical.name(), ipset, debugContext);
                    }
                    if (ingress) {
                        sources.add(Reference.createCanonicalRefWithName(ipset));
                    } else {
                        destinations.add(Reference.createCanonicalRefWithName(ipset));
                    }
                    
                 // Process the IPSetRuntime
					ModelKey ipSetMk = sessionUtils.getOrCreateModelKey(customerId, ipsetGuid, ObjectType.AWS_IPSET);
					// A new IP-set runtime starts with empty translated members and is marked to
					// be stored.
					AWSIPSetRuntime ipsetRuntime = (AWSIPSetRuntime) sessionUtils.get(customerId, ipsetGuid, ObjectType.AWS_IPSET, PropertyName._runtime.name())
												.get();
					boolean storeIpsetRuntime = false;
					if (ipsetRuntime == null) {
						ipsetRuntime = new AWSIPSetRuntime();
						ipsetRuntime.setModelKey(ipSetMk);
						ipsetRuntime.setObjectGuid(ipset.getObjectGuid());
						ipsetRuntime.setName(ipset.getName());
						ipsetRuntime.setTranslatedMembers(Sets.newHashSet());
						storeIpsetRuntime = true;
					}

					if (ipsetRuntime.getGoFwRelationshipEntity() == null) {
						createAndUpdateGOFWRelationshipEntity(customerId, ipsetRuntime);
					}

					ipsetRuntime.setFirewallInfo(null);
					ipsetRuntime.setIndirectFirewallInfo(null);
					// The runtime's compute managers are compared with the single account manager.
					// When they match, the old range list is filled from the IP set's current
					// numeric ranges. When they differ, the managers and members are reset and the
					// old list stays empty, so the diff sees every range as new.
					Set<ModelKey> managerMks = Sets.newHashSet(managerRef.getModelKey());

                    Set<ModelKey> prevManagerMks = ipsetRuntime.getComputeManagerMks();
                    List<IPNumericRange> oldIpRangeList = new ArrayList<>();
					if (prevManagerMks.equals(managerMks)) {
						oldIpRangeList.addAll(ipset.getNumericRanges());
					} else {
						ipsetRuntime.setComputeManagerMks(managerMks);
						ipsetRuntime.setTranslatedMembers(Sets.newHashSet());
						storeIpsetRuntime = true;
					}
					
					// The runtime is stored and a range-change message is appended only when the
					// runtime was just created or its managers changed.
					if (storeIpsetRuntime) {
						session.store(customerId, PropertyName._runtime.name(), ipsetRuntime, debugContext);
						IPRangeDiffUtils.diffAndAppendChangeSDM(session.getSessionInitTime(), ipSetMk, managerMks,
								oldIpRangeList, ipset.getNumericRanges(), this.getClass().getSimpleName(), sdms);
					}
                    
				} catch (Exception e) {
					// The failure is logged before it is rethrown, with checked exceptions
					// wrapped.
					logger.error("Exception occurred while storing/retrieving objects", e);
					Throwables.propagateIfInstanceOf(e, RuntimeException.class);
					throw new RuntimeException(e);
				}
            }
        }

        // Referenced groups are turned into GUIDs with this group's account id and the pair's
        // group id; they become sources for inbound rules and destinations for outbound rules.
        for (UserIdGroupPair userIdGroupPair : ipPermission.getUserIdGroupPairs()) {
            Reference groupRef = sessionUtils.createRef(customerId, AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_SECURITY_GROUP, userIdGroupPair.getGroupId()),
                    ObjectType.AWS_SECURITY_GROUP);
            if (ingress) {
                sources.add(groupRef);
            } else {
                destinations.add(groupRef);
            }
        }
        // The new sets replace whatever a reused rule held before.
        rule.setSources(sources);
        rule.setDestinations(destinations);
        rule.setServices(services);

		try {
			// The rule is stored as canonical before it is returned, so processIPPermissions only
			// needs to collect references to it.
			session.store(customerId, PropertyName._canonical.name(), rule, debugContext);
			return rule;
		} catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, RuntimeException.class);
			throw new RuntimeException("Error in storing object " + rule.getObjectGuid(), e);
		}
	}

	/**
	 * Same steps as the security-group overload, keyed by the IP set runtime's model key; the
	 * caller stores the runtime only when it has marked it for storage.
	 */
	private void createAndUpdateGOFWRelationshipEntity(int customerId, IPSetRuntime ipSetRuntime) throws Exception {
		GOFWRelationshipEntity gofwRelationshipEntity = new GOFWRelationshipEntity();
		ModelKey ipsetMk = ipSetRuntime.getModelKey();
		String guid = GuidUtils.getGOFWGuid(ipsetMk);
		gofwRelationshipEntity.setObjectGuid(guid);
		gofwRelationshipEntity.setManager(ipSetRuntime.getManager());
		gofwRelationshipEntity.setGoRef(Reference.createRef(ipsetMk, ipSetRuntime.getName()));
		ipSetRuntime.setGoFwRelationshipEntity(sessionUtils.createRef(customerId, guid, ObjectType.GO_FW_RELATIONSHIP_ENTITY));
		session.store(customerId,PropertyName._canonical.name(), gofwRelationshipEntity, debugContext);
	}
}
