/*
 * Copies an NSX application-group vendor object into the core ServiceGroup data object: name,
 * asset identifier, scope type and member references. A group whose universal flag is true is also
 * registered with its NSX manager's group. The manager is looked up by the hostname in the
 * vendor's manager id. If it has a manager group, that group is loaded, given a reference to this
 * service group, and stored back. Members are resolved only when a vCenter manager is found for
 * the NSX manager, and each member becomes a named reference built by processMember.
 */
package com.pelvanix.programs.store.vmware.nsx.mapper;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.ScopeType;
import com.pelvanix.model.core.ServiceGroup;
import com.pelvanix.model.core.system.ModelObjectMapper;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsx.core.NSXManager;
import com.pelvanix.model.vmware.nsx.core.NSXManagerGroupInfo;
import com.pelvanix.model.vmware.nsx.core.ServiceGroupEntity;
import com.pelvanix.model.vmware.nsx.v4_0.ApplicationGroupEntity;
import com.pelvanix.model.vmware.nsx.v4_0.Member;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.programs.store.mapper.AbstractModelObjectMapper;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mapper for ServiceGroup.
 */
public class ServiceGroupMapper extends AbstractModelObjectMapper<ServiceGroupEntity>
{
    /**
     * Named after the runtime class, so a subclass logs under its own name.
     */
    public final Logger logger = LoggerFactory.getLogger(getClass());

    public ServiceGroupMapper(ServiceGroupEntity coreObj, ISession session, int customerId, ListeningExecutorService executor)
    {
        super(coreObj, session, customerId, executor);
        // The vendor id is set at construction, so it is on the data object before map runs; a
        // vendor object that is not an ApplicationGroupEntity fails here with a
        // ClassCastException.
        ServiceGroup dataObj = (ServiceGroup) coreObj.getDataObject();
        dataObj.setVendorId(((ApplicationGroupEntity) coreObj.getVendorObject()).getEntityId());
    }

    @Override
    public void map()
    {
        logger.info("Mapping data from vendor object {} type {} ", this.coreObj.getObjectGuid(), this.coreObj.getEntityType());

        ApplicationGroupEntity vendorObj = ((ApplicationGroupEntity) coreObj.getVendorObject());
        ServiceGroup dataObj = (ServiceGroup) coreObj.getDataObject();

        dataObj.setName(vendorObj.getEntity().getName());
        // The group name is reused as the asset identifier; the vendor object supplies no separate
        // one.
        dataObj.setAssetIdentifier(vendorObj.getEntity().getName());

        // A missing universal flag counts as false, so such a group gets SINGLE_MANAGER scope and
        // skips the manager-group step.
        boolean isUniversal = vendorObj.getEntity().isIsUniversal() != null ?vendorObj.getEntity().isIsUniversal(): false;

        // Add to the Manager group if it is a Universal Service Group.
        if (isUniversal)
        {
            try
            {
                // Only the host part of the vendor's manager id is used as the NSX manager guid
                // for the reference lookup.
                String managerId = CommonUtils.extractHostname(((ApplicationGroupEntity) coreObj.getVendorObject()).getManagerId());

                SessionUtils sessionUtils = new SessionUtils(session);
                Reference nsxManagerRef = sessionUtils.createRef(this.customerId, managerId, ObjectType.NSX_MANAGER);
                NSXManager nsxManager = (NSXManager) session.get(nsxManagerRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                Reference mgrGroupRef = nsxManager.getNsxManagerGroup();
                // A manager outside any group stores nothing, yet the group still gets
                // MULTI_MANAGER scope below.
                if (mgrGroupRef != null)
                {
                    Reference serviceGroupRef = sessionUtils.createRef(customerId, coreObj.getObjectGuid(), ObjectType.SERVICE_GROUP);
                    NSXManagerGroupInfo mgrGroup = (NSXManagerGroupInfo) session.get(mgrGroupRef.getModelKey(),
                            BaseCoreEntity.PropertyName._canonical.name()).get();
                    mgrGroup.addUniversalServiceGroup(serviceGroupRef);
                    // Read-modify-write of the whole manager group under the canonical property;
                    // the added reference is kept only because of this store.
                    session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), mgrGroup, debugContext);
                }
            }
            catch (Exception e)
            {
                final String msg = String.format("Failed to get entity: %s", e.getMessage());
                logger.error(msg, e);
                // A failure here stops map before scope type and members are set; propagate
                // rethrows unchecked exceptions as is and wraps checked ones.
                throw Throwables.propagate(e);
            }
        }

        dataObj.setScopeType(isUniversal ? ScopeType.MULTI_MANAGER : ScopeType.SINGLE_MANAGER);

        VmwareUtils vmwareUtils = new VmwareUtils(session);
        try
        {
            Optional<VCManager> vcOp = vmwareUtils.getVCForNSX(customerId,vendorObj.getManagerId());
            if(!vcOp.isPresent())
            {
                logger.warn("No VC Manager for NSX Manager {} ", dataObj.getObjectGuid());
                // Returning here leaves any members already on the data object untouched, because
                // the set is only replaced after a VC is found.
                return;
            }
            VCManager vc = vcOp.get();
            // A fresh set replaces earlier members, so mapping the same group twice does not keep
            // references to members since removed.
            dataObj.setMembers(new HashSet<>());
            List<Member> members = vendorObj.getEntity().getMember();
            for (Member member: members)
            {
                Reference canonicalRef = processMember(vendorObj, dataObj, vc, member);
                dataObj.addMember(canonicalRef);
            }
        }catch(Exception e)
        {
            // Unchecked exceptions, including any from processMember, pass through unchanged; only
            // checked ones are wrapped with the group's guid.
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            String message = String.format("Error in processing Service Group [%s] Error [%s]", dataObj.getObjectGuid(),e.getMessage());
            throw new RuntimeException(message,e);
        }
    }


    /**
     * Turns one member into a reference. The member's type name, the VC manager id and the NSX
     * manager id give a manager id and model type pair. The member's object id scoped to that
     * manager id gives its guid, and the member's display name labels the reference.
     * ObjectType.valueOf throws IllegalArgumentException when the mapped type name is not an
     * ObjectType constant.
     */
    private Reference processMember(ApplicationGroupEntity vendorObj, ServiceGroup dataObj, VCManager vc,
                                           Member member) throws Exception {

        String type = member.getType().getTypeName();
        Pair<String, String> managerEntityTypePair = VMwareModelUtils.getNSXManagerModelTypePair(type, vc.getManagerId(), vendorObj.getManagerId());
        String managerId = managerEntityTypePair.getLeft();
        String modelType = managerEntityTypePair.getRight();

        String guid = VMwareModelUtils.getObjectGuid(member.getObjectId(), managerId);
        logger.debug("Adding entity {} to service group {} name {}", guid, dataObj.getObjectGuid(), dataObj.getName());
        return sessionUtils.createRefWithName(this.customerId, guid, ObjectType.valueOf(ModelObjectMapper.mapObjectType(modelType)), member.getName());
    }
}
