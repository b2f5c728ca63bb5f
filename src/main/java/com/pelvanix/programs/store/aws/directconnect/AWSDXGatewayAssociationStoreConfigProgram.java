/*
 * Maps an AWS Direct Connect gateway association vendor entity onto the core association object
 * for one customer. transform decodes the vendor payload and builds a guid from the account id and
 * association id. It loads or creates the core object under that guid and copies the id, state and
 * allowed prefixes into it. It then links the object to its DX gateway and to the AWS account
 * manager through references built from the same account id. Storage of the vendor entity itself
 * is turned off.
 */
package com.pelvanix.programs.store.aws.directconnect;

import com.amazonaws.services.directconnect.model.DirectConnectGatewayAssociation;
import com.amazonaws.services.directconnect.model.RouteFilterPrefix;
import com.google.common.base.Throwables;
import com.pelvanix.model.aws.AWSUtils;
import com.pelvanix.model.aws.core.AWSDXGatewayAssociation;
import com.pelvanix.model.aws.directconnect.AWSDXGatewayAssociationEntity;
import com.pelvanix.model.aws.ec2.AWSEntity;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.store.GenericStoreConfigProgram;
import com.pelvanix.storage.common.ConfigKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class AWSDXGatewayAssociationStoreConfigProgram
        extends GenericStoreConfigProgram<AWSDXGatewayAssociationEntity> {

    @Override
    protected List<IEntity> transform(AWSDXGatewayAssociationEntity newObj, int customerId,
            List<SelfDescribingMessageDO> sdms) {

        List<IEntity> entities = new ArrayList<>();
        logger.info("Mapping data from vendor object {} type {} for customerId {}", newObj.getObjectGuid(),
                newObj.getEntityType(), customerId);
        AWSEntity vendorObj = newObj.getVendorObject();

        try {
            // The raw entity data is decoded into the SDK association type; the account id for
            // every guid below comes from the same vendor object.
            DirectConnectGatewayAssociation gatewayAssociation = AWSUtils.getAWSDXGatewayAssociation(vendorObj.getEntityData());
            String accountId = vendorObj.getAccountId();
            String awsDxGwAssociationGuid = AWSUtils.getAWSEntityGuid(accountId,
                    ObjectType.AWS_DX_GATEWAY_ASSOCIATION, gatewayAssociation.getAssociationId());
            // Fetches the existing canonical object for this guid or creates a new one, so
            // repeated runs update the object in place.
            AWSDXGatewayAssociation awsdxGatewayAssociation = sessionUtils.getOrCreateObject(customerId,
                    awsDxGwAssociationGuid, ObjectType.AWS_DX_GATEWAY_ASSOCIATION,
                    BaseCoreEntity.PropertyName._canonical.name());
            // The association id doubles as the name, and an empty tag list is passed.
            AWSUtils.setAWSTagsAndName(awsdxGatewayAssociation, gatewayAssociation.getAssociationId(),
                    Collections.emptyList(), session, customerId, logger);
            // The same association id is stored as both vendor id and asset identifier.
            awsdxGatewayAssociation.setVendorId(gatewayAssociation.getAssociationId());
            awsdxGatewayAssociation.setAssetIdentifier(gatewayAssociation.getAssociationId());

            awsdxGatewayAssociation.setState(gatewayAssociation.getAssociationState());
            // Each allowed prefix's CIDR string is parsed into an IpAddress; collecting into a Set
            // drops duplicate CIDRs, and the result replaces the previous prefix set.
            Set<IpAddress> allowedPrefixes = gatewayAssociation.getAllowedPrefixesToDirectConnectGateway()
                    .stream()
                    .map(RouteFilterPrefix::getCidr)
                    .map(IpAddress::createFromCidr)
                    .collect(Collectors.toSet());

            awsdxGatewayAssociation.setAllowedPrefixesToDirectConnectGateway(allowedPrefixes);

            // Uses the same guid formula as the DX gateway program (account id, AWS_DX_GATEWAY,
            // gateway id), so this reference points at the object that program creates.
            String dxGatewayGuid = AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_DX_GATEWAY,
                    gatewayAssociation.getDirectConnectGatewayId());
            awsdxGatewayAssociation.setDxGateway(sessionUtils.createRef(customerId,
                    dxGatewayGuid, ObjectType.AWS_DX_GATEWAY));
            awsdxGatewayAssociation.setManager(getManagerRef(newObj, customerId));
            entities.add(awsdxGatewayAssociation);
            logger.info("Successfully transformed AWS DX Gateway Association entity {} for DX Gateway {} for customerId {}",
                    awsDxGwAssociationGuid, dxGatewayGuid, customerId);
            return entities;
        } catch (Exception e) {
            // Runtime exceptions pass through unchanged; checked ones are wrapped with the object
            // guid and customer id for context.
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            throw new RuntimeException("Error in mapping vendor object " + newObj.getObjectGuid() + " for customer Id "
                    + customerId, e);
        }

    }

    @Override
    protected Reference getManagerRef(AWSDXGatewayAssociationEntity newObj, int customerId) {
        
        // The account-manager guid depends only on the account id, with null in the id slot, so
        // all entities of one account share one manager reference.
        String accountGuid = AWSUtils.getAWSEntityGuid(newObj.getVendorObject().getAccountId(), ObjectType.AWS_ACCOUNT_MANAGER, null);
        return sessionUtils.createRef(customerId, accountGuid, ObjectType.AWS_ACCOUNT_MANAGER);
    }

    @Override
    protected boolean shouldStoreVendorEntity() {
        // Returning false marks vendor entities of this type as not stored; storeVendorEntity
        // below is also a no-op.
        return false;
    }

    @Override
    protected void storeVendorEntity(AWSDXGatewayAssociationEntity entity, String propertyName, long timestamp,
            ConfigKey key) {
        // Vendor entities of this type are not stored.
    }

    @Override
    protected AWSDXGatewayAssociationEntity createCoreEntityInstance() {
        // Supplies the generic base class with a fresh, empty entity instance of this concrete
        // type.
        return new AWSDXGatewayAssociationEntity();
    }

    @Override
    protected String getVendorType() {
        return VendorType.aws.name();
    }

}
