/*
 * Turns a cloud vendor's network interface record into the canonical CloudNetworkInterface entity
 * and stores it. It also emits a change message when the nic's security group membership differs
 * from what is recorded. transform resolves the vendor-specific object types, fills the nic from
 * the extended vendor data and replaces its IP addresses. It then stores the nic, links its
 * translation entities and compares the current security groups with the stored ones. The fields
 * customerId, vendorType, securityGroupOT and nicOT are set at the start of each transform call
 * and read by the private helpers, which transform calls afterwards.
 */
package com.pelvanix.programs.store.cloud;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.cloud.CloudIPConfigExtended;
import com.pelvanix.model.cloud.CloudNetworkInterfaceExtended;
import com.pelvanix.model.cloud.core.CloudNetworkInterface;
import com.pelvanix.model.common.BaseEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IpV4Address;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.DiffObject;
import com.pelvanix.model.core.system.DiffResult;
import com.pelvanix.model.core.system.change.ChangeEventUtils;
import com.pelvanix.model.core.utils.DiffUtils;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.common.core.BaseCoreEntity;
import com.pelvanix.model.vmware.vcenter.core.VnicGOTranslationEntity;
import com.pelvanix.model.vmware.vcenter.core.VnicRuntime;
import com.pelvanix.programs.security.sdmgenerator.FWRuleChangeGenerator;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class CloudNetworkInterfaceStoreConfigProgram extends BaseCloudStoreConfigProgram {
    /**
     * Resolved on each call from the vendor type; securityGroupOT builds security group references
     * and also filters stored members by their object type number.
     */
    private ObjectType securityGroupOT;
    private ObjectType nicOT;
    /**
     * Overwritten by each transform call and used by the helpers for references and for the
     * emitted message.
     */
    private int customerId;
    /**
     * Every address, private or public, is recorded as a single host with a 32-bit prefix.
     */
    private static final int PREFIX_LEN = 32;
    private String vendorType = null;

    @Override
    protected List<IEntity> transform(BaseCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        BaseEntity cloudNicVendorObj = newObj.getVendorObject();
        this.customerId = customerId;
        CloudNetworkInterface nic;
        logger.info("Invoked the transform for CloudNetworkInterfaceStoreConfigProgram {}", customerId);

        vendorType = cloudNicVendorObj.getVendorType();
        try {
            securityGroupOT = getCloudObjectMapper().getCloudVendorOT(ObjectType.CLOUD_SECURITY_GROUP, vendorType);
            nicOT = getCloudObjectMapper().getCloudVendorOT(ObjectType.CLOUD_NETWORK_INTERFACE, vendorType);

            List<IEntity> entities = Lists.newArrayList();

            String nicGuid = getCloudUtils().getCloudEntityGuid(vendorType, ObjectType.CLOUD_NETWORK_INTERFACE, cloudNicVendorObj.getEntityId());
            CloudNetworkInterfaceExtended nicExt = getCloudUtils().getCloudNetworkInterface(cloudNicVendorObj.getEntityData());

            // An existing nic is loaded when the guid is already known, so any field not set below
            // keeps its stored value.
            nic = (CloudNetworkInterface) sessionUtils.getOrCreateObject(customerId, nicGuid, nicOT, CANONICAL);
            nic.setRegion(nicExt.getRegion());
            nic.setPhysicalAddress(nicExt.getMacAddress());
            nic.setName(nicExt.getName());
            nic.setVendorId(nicExt.getId());
            nic.setProvisionedState(nicExt.getState());

            // The VM reference is set when a VM id is present and cleared otherwise; network and
            // subnet references below are always set.
            if (NullOrEmpty.isFalse(nicExt.getVm())) {
                // The VM guid is built from the vendor type and VM id in the same way as the nic
                // guid, so the reference matches the VM's own entity.
                nic.setConnectedTo(sessionUtils.createRef(customerId,
                        getCloudUtils().getCloudEntityGuid(vendorType, ObjectType.CLOUD_VIRTUAL_MACHINE, nicExt.getVm()),
                        getCloudObjectMapper().getCloudVendorOT(ObjectType.CLOUD_VIRTUAL_MACHINE, vendorType)));
            } else {
                nic.setConnectedTo(null);
            }
            nic.setTags(convertToGenericTags(getCloudUtils().getMapfromProtoEntries(nicExt.getTagsList())));
            nic.setManager(getManagerRef(newObj, customerId));
            
            nic.setCloudNetwork(sessionUtils.createRef(customerId,
                    getCloudUtils().getCloudEntityGuid(vendorType, ObjectType.CLOUD_NETWORK, nicExt.getVnet()), 
                    getCloudObjectMapper().getCloudVendorOT(ObjectType.CLOUD_NETWORK, vendorType)));
            nic.setLayer2Network(sessionUtils.createRef(customerId,
                    getCloudUtils().getCloudEntityGuid(vendorType, ObjectType.CLOUD_SUBNET, nicExt.getSubnet()), 
                    getCloudObjectMapper().getCloudVendorOT(ObjectType.CLOUD_SUBNET, vendorType)));      
            
            mapIpAddresses(nic, nicExt.getIpConfigsList());

            // The nic is stored before the translation references are set on the same object.
            session.store(customerId, CANONICAL, nic, debugContext);
            // Must run before generateGOTransDiffSDM, which reads the GO translation reference set
            // here.
            setFwTransEntities(nic);
            Set<Reference> securityGroups = getSecurityGroups(nicExt);
            
            generateGOTransDiffSDM(nic, securityGroups, sdms);  
            
            entities.add(nic);


            return entities;
        } catch (Exception e) {
            CommonUtils.logException(logger, e, "Error transforming cloud nic " + customerId);

            // Throwables.propagate rethrows unchecked exceptions as they are and wraps checked
            // ones in a RuntimeException.
            throw Throwables.propagate(e);
        }
    }

    private void mapIpAddresses(CloudNetworkInterface nic, List<CloudIPConfigExtended> ipConfigs) {
        // The stored nic's addresses are replaced, so addresses no longer reported are dropped.
        nic.setIpAddresses(Sets.newLinkedHashSet());
        for (CloudIPConfigExtended ip : ipConfigs) {
            // For example, a config with both a private and a public IP adds two /32 addresses,
            // while one without a public IP adds one.
            nic.addIpAddress(IpV4Address.create(ip.getPrivateIp(), PREFIX_LEN, IPAddressType.ENDPOINT));
            if (ip.hasPublicIp()) {
                nic.addIpAddress(IpV4Address.create(ip.getPublicIp(), PREFIX_LEN, IPAddressType.ENDPOINT));
            }
        }
    }

    private void setFwTransEntities(CloudNetworkInterface nic) {        
        // Both guids are derived from the nic's model key, so the same nic always maps to the same
        // translation entities.
        nic.setGoTransEntity(sessionUtils.createRef(customerId, VnicRuntime.getGOTransGuid(nic.getModelKey().getKey()), ObjectType.VNIC_GO_TRANSLATION_ENTITY));
        nic.setFwTransEntity(sessionUtils.createRef(customerId, VnicRuntime.getFWTransGuid(nic.getModelKey().getKey()), ObjectType.VNIC_FW_TRANSLATION_ENTITY));
    }

    /**
     * Collects a reference for each security group named in any IP config; a group listed by
     * several configs collapses to one entry, and a null or empty config list gives an empty set.
     */
    private Set<Reference> getSecurityGroups(CloudNetworkInterfaceExtended nicExt) {
        Set<Reference> securityGroups = Sets.newHashSet();
        if (NullOrEmpty.isTrue(nicExt.getIpConfigsList())) {
            return securityGroups;
        }
        nicExt.getIpConfigsList().forEach(t -> {
            if (NullOrEmpty.isFalse(t.getSecurityGroupsList())) {
                t.getSecurityGroupsList().forEach(sg -> {
                    securityGroups.add(sessionUtils.createRef(customerId,
                            getCloudUtils().getCloudEntityGuid(vendorType, ObjectType.CLOUD_SECURITY_GROUP, sg),
                            securityGroupOT));
                });
            }
        });
        logger.info("SG count for FW {}: {}, cid: {}", nicExt.getId(), securityGroups.size(), customerId);
        return securityGroups;
    }

    // Compares the stored security group memberships with the current ones and emits a change SDM on difference
    private void generateGOTransDiffSDM(CloudNetworkInterface nic, Set<Reference> securityGroups, List<SelfDescribingMessageDO> sdms) throws Exception {

        // When no translation entity comes back, the stored set stays empty, so every current
        // group counts as a difference.
        VnicGOTranslationEntity goTrans = (VnicGOTranslationEntity) session.get(nic.getGoTransEntity().getModelKey(), CANONICAL).get();
        Set<Reference> storedCloudSGs = Sets.newHashSet();
        
        if (goTrans != null) {
            goTrans.setVnic(sessionUtils.createRef(customerId, nic.getObjectGuid(), nicOT));
            // Only direct members whose object type number equals the security group type are
            // compared; other grouping objects are left out.
            storedCloudSGs.addAll((Collection) goTrans.getDirectMemberGOs().stream().
                    filter(goRef -> securityGroupOT.getNumber() == goRef.getModelKey().getObjectType()).
                    collect(Collectors.toSet()));
        } 
        
        DiffResult diffResult = new DiffResult();
        // A null result means the stored and current sets match, and then no message is emitted.
        DiffObject diff = DiffUtils.diff(VnicGOTranslationEntity.FieldsEnum.GROUPINGOBJECTS.getFieldName(), storedCloudSGs, securityGroups);
        if (diff != null) {
            diffResult.addDiffObject(diff);
            ChangeEventUtils changeEventUtils = new ChangeEventUtils(logger);
            ChangeEvent changeEvent = changeEventUtils.createChangeEvent(CANONICAL, nic.getModelKey(), java.lang.Long.MIN_VALUE, session.getSessionInitTime(), diffResult);
            // The manager's model key is the hash key, so messages for all nics of one manager
            // share it.
            sdms.add(generateNicChangeSDM(nic.getManager().getModelKey().getKey(), changeEvent));
        }
    }
    
    /**
     * Builds a vnic security group change message stamped with the event's timestamp, with
     * FWRuleChangeGenerator's simple name as its source and the serialized change event as its
     * only payload.
     */
    private SelfDescribingMessageDO generateNicChangeSDM(String mgrMk, ChangeEvent changeEvent) {
        return SelfDescribingMessageDO.newBuilder()
                .setCustomerId(customerId)
                .setTimestamp(changeEvent.getEvtTimestamp())
                .setSourceId(FWRuleChangeGenerator.class.getSimpleName())
                .setType("com.pelvanix.model.change.vnic.sg")
                .setHashKey(mgrMk)
                .addPayloads(changeEvent.toByteString())
                .build();
    }        
}
