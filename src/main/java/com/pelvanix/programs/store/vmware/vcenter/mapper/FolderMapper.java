/*
 * Converts a vCenter folder into the canonical folder object. It copies the name, links the parent
 * when the parent is a folder type, and adds each child whose vCenter type has a canonical mapping
 * as a member. Portgroup children are resolved through the association service and are kept only
 * on exactly one match, while other children get references built from their guid and mapped
 * object type. Runtime exceptions pass through unchanged, and checked ones are wrapped with the
 * folder guid.
 */
package com.pelvanix.programs.store.vmware.vcenter.mapper;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelConstants;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.ModelObjectMapper;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.vcenter.Folder;
import com.pelvanix.model.vmware.vcenter.ManagedObjectReference;
import com.pelvanix.model.vmware.vcenter.core.VcFolder;
import com.pelvanix.programs.common.IEntityAssociationService;
import com.pelvanix.programs.store.vmware.vcenter.functions.ProgramFunctions;
import com.pelvanix.storage.session.ISession;

import java.util.HashSet;
import java.util.Set;

/**
 * Mapper to convert vendor specific {@link Folder} to canonical {@link com.pelvanix.model.core.Folder}
 */
public class FolderMapper extends VcObjectMapper<VcFolder> {
    private final IEntityAssociationService iIdEntityAssociateService;

    public FolderMapper(VcFolder coreObj, ISession session,
                        int customerId, boolean dumpMemory, ListeningExecutorService executor,
                        IEntityAssociationService iIdEntityAssociateService) {
        super(coreObj, session, customerId, dumpMemory, executor);
        this.iIdEntityAssociateService = iIdEntityAssociateService;
    }

    @Override
    public void doMap() {
        logger.info("Mapping data from vendor object {} type {} ", coreObj.getObjectGuid(),
                coreObj.getEntityType());

        Folder vendorObj = (Folder) coreObj.getVendorObject();
        com.pelvanix.model.core.Folder dataObj = (com.pelvanix.model.core.Folder) coreObj.getDataObject();

        dataObj.setName(vendorObj.getName());
        /* the folder name is assetidentifier per the model. */
        dataObj.setAssetIdentifier(vendorObj.getName());

        try {
            // set the parent folder if it is a type of folder supported
            if (!objIsNull(vendorObj.getParent(), "parent")) {
                if (ProgramFunctions.isFolderType(vendorObj.getParent().getType()) ){
                    String guid = VMwareModelUtils.getObjectGuid(vendorObj.getParent().getValue(), vendorObj.getManagerId());
                    logger.debug("Adding entity {} to folder {}", guid, dataObj.getName());
                    dataObj.setParent(sessionUtils.createRefWithName(customerId, guid, ObjectType.GROUP, vendorObj.getName()));
                }

            }
            Set<ModelKey> entityKeys = new HashSet<>();

            for (ManagedObjectReference mor : vendorObj.getChildEntity()) {
                String type = mor.getType();
                // A child type missing from vcTypeToCanonicalType yields null here, and that child
                // is only logged and not added as a member.
                String modelType = ModelConstants.vcTypeToCanonicalType.get(type);
                if (modelType != null ) {
                    Reference canonicalRef;
                    if ("DistributedVirtualPortgroup".equalsIgnoreCase(type)) {
                        Set<Reference> dvpgRefs = iIdEntityAssociateService
                                .getAssociatedReferences(customerId, mor.getValue(), ObjectType.DVPG, vendorObj.getManagerId());
                        // Zero or several matching portgroup references skip this child, because
                        // the correct canonical object cannot be chosen.
                        if (NullOrEmpty.isTrue(dvpgRefs)) {
                            logger.info("No non-deleted DVPG references found for maganer {} for customer {} at time {}",
                                    vendorObj.getManagerId(), customerId, session.getSessionInitTime());
                            continue;
                        } else if (dvpgRefs.size() != 1) {
                            logger.info("More than one non-deleted DVPG references {} found for dvpgId {}, maganer {} for customer {} at time {}", dvpgRefs,
                                    mor.getValue(), vendorObj.getManagerId(), customerId, session.getSessionInitTime());
                            continue;
                        }
                        canonicalRef = dvpgRefs.iterator().next();
                    } else {
                        String guid = VMwareModelUtils.getObjectGuid(mor.getValue(), vendorObj.getManagerId());
                        logger.debug("Adding entity {} to group {} name {}", guid, dataObj.getObjectGuid(), dataObj.getName());

                        // The canonical type name is turned into the protobuf ObjectType through
                        // ModelObjectMapper before the reference is built.
                        canonicalRef = sessionUtils.createRef(customerId, guid, ObjectType.valueOf(ModelObjectMapper.mapObjectType(modelType)));

                    }
                    logger.debug("Adding entity {} to group {} name {}", canonicalRef.getModelKey(), dataObj.getObjectGuid(), dataObj.getName());
                    if (canonicalRef.getModelKey().getObjectType() != ObjectType.GROUP.getNumber()) {
                        entityKeys.add(canonicalRef.getModelKey());
                    }
                    dataObj.addMember(canonicalRef);
                } else {
                    logger.debug("Member type not supported {} Folder {}", modelType, dataObj.getObjectGuid());
                }
            }

            // A folder without a parent is only logged; its members set above are still kept on
            // the data object.
            if (((Folder) coreObj.getVendorObject()).getParent() == null) {
                logger.warn("Folder guid {} name {} is a base folder - skipping adding to child entities ", dataObj.getObjectGuid(),
                        dataObj.getName());
            }

        } catch (Exception e) {
            // Runtime exceptions are rethrown as they are; checked exceptions reach the wrapping
            // below, whose message carries the folder guid and the original message.
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            String message = String.format("Error in processing Folder [%s] Error [%s] ", dataObj.getObjectGuid(),
                    e.getMessage());
            throw new RuntimeException(message, e);
        }
    }

}
