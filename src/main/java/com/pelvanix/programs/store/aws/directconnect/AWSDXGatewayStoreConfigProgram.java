/*
 * Maps an AWS Direct Connect gateway vendor entity onto the core gateway object for one customer.
 * transform decodes the extended gateway payload and finds or creates the object keyed by account
 * id and gateway id. It copies the name, id, ASN and state, then rebuilds the association
 * references from the listed association ids. Before it replaces the stored association set, it
 * asks InventoryUtils for an inventory-change message that compares the old set with the new one,
 * and appends that message to the caller's sdms list. The manager reference points to the account
 * manager, and vendor-entity storage is off.
 */
package com.pelvanix.programs.store.aws.directconnect;

import com.google.common.base.Throwables;
import com.pelvanix.model.aws.AWSUtils;
import com.pelvanix.model.aws.core.AWSDXGateway;
import com.pelvanix.model.aws.directconnect.AWSDXGatewayEntity;
import com.pelvanix.model.aws.directconnect.AWSDXGatewayExtended;
import com.pelvanix.model.aws.ec2.AWSEntity;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.store.GenericStoreConfigProgram;
import com.pelvanix.storage.common.ConfigKey;
import com.pelvanix.storage.session.InventoryUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AWSDXGatewayStoreConfigProgram extends GenericStoreConfigProgram<AWSDXGatewayEntity> {

    @Override
    protected List<IEntity> transform(AWSDXGatewayEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {

        List<IEntity> entities = new ArrayList<>();
        logger.info("Mapping data from vendor object {} type {} for customerId {} ", newObj.getObjectGuid(),
                newObj.getEntityType(), customerId);
        AWSEntity vendorObj = newObj.getVendorObject();

        try {
            AWSDXGatewayExtended awsdxGateway = AWSUtils.getAWSDXGateway(vendorObj.getEntityData());
            String accountId = vendorObj.getAccountId();
            String dxGatewayGuid = AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_DX_GATEWAY, awsdxGateway.getDirectConnectGateway().getDirectConnectGatewayId());
            AWSDXGateway awsDxGatewayObject = sessionUtils.getOrCreateObject(customerId, dxGatewayGuid, ObjectType.AWS_DX_GATEWAY, BaseCoreEntity.PropertyName._canonical.name());
            // The gateway name is used as the object name, and an empty tag list is passed.
            AWSUtils.setAWSTagsAndName(awsDxGatewayObject, awsdxGateway.getDirectConnectGateway().getDirectConnectGatewayName(), Collections.emptyList(), session, customerId, logger);

            awsDxGatewayObject.setVendorId(awsdxGateway.getDirectConnectGateway().getDirectConnectGatewayId());
            awsDxGatewayObject.setAssetIdentifier(awsdxGateway.getDirectConnectGateway().getDirectConnectGatewayId());
            // Copies the Amazon-side ASN and the gateway state straight from the SDK gateway
            // object.
            awsDxGatewayObject.setAsn(awsdxGateway.getDirectConnectGateway().getAmazonSideAsn());
            awsDxGatewayObject.setState(awsdxGateway.getDirectConnectGateway().getDirectConnectGatewayState());
            Set<Reference> associationRefs = new HashSet<>();
            for (String association : awsdxGateway.getDxGatewayAssociations()) {
                // Association guids use the same formula as the association program (account id,
                // AWS_DX_GATEWAY_ASSOCIATION, association id), so these references match the
                // objects that program creates.
                associationRefs.add(sessionUtils.createRef(customerId, AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_DX_GATEWAY_ASSOCIATION, association),
                        ObjectType.AWS_DX_GATEWAY_ASSOCIATION));
            }
            InventoryUtils inventoryUtils = new InventoryUtils(session);
            // The old association set is copied and compared before setAssociations runs on the
            // next lines; reversing that order would compare the new set with itself.
            SelfDescribingMessageDO inventoryChangeSDM = inventoryUtils.getInventoryChangeSDM(new HashSet<>(awsDxGatewayObject.getAssociations()),
                    associationRefs, AWSDXGatewayStoreConfigProgram.class.getName());
            // A message is added only when InventoryUtils returns one; sdms is the caller's output
            // list and is changed in place.
            if (inventoryChangeSDM != null) sdms.add(inventoryChangeSDM);
            // The stored association set is replaced, not merged, so associations missing from
            // this payload are dropped.
            awsDxGatewayObject.setAssociations(associationRefs);
            awsDxGatewayObject.setManager(getManagerRef(newObj, customerId));
            entities.add(awsDxGatewayObject);
            logger.info("Successfully transformed AWS DX Gateway entity {}  for customerId {}", dxGatewayGuid, customerId);
            return entities;
        } catch (Exception e) {
            // Runtime exceptions pass through unchanged; checked ones are wrapped with the object
            // guid and customer id.
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            throw new RuntimeException("Error in mapping vendor object " + newObj.getObjectGuid() + " for customer Id " + customerId, e);
        }
    }

    @Override
    protected boolean shouldStoreVendorEntity() {
        return false;
    }

    @Override
    protected Reference getManagerRef(AWSDXGatewayEntity newObj, int customerId) {
        // The account-manager guid depends only on the account id, with null in the id slot, so
        // all entities of one account share one manager reference.
        String accountGuid = AWSUtils.getAWSEntityGuid(newObj.getVendorObject().getAccountId(), ObjectType.AWS_ACCOUNT_MANAGER, null);
        return sessionUtils.createRef(customerId, accountGuid, ObjectType.AWS_ACCOUNT_MANAGER);
    }

    @Override
    protected void storeVendorEntity(AWSDXGatewayEntity entity, String propertyName, long timestamp,
            ConfigKey key) {

    }

    @Override
    protected AWSDXGatewayEntity createCoreEntityInstance() {
        // Supplies the generic base class with a fresh, empty entity instance of this concrete
        // type.
        return new AWSDXGatewayEntity();
    }

    @Override
    protected String getVendorType() {
        return VendorType.aws.name();
    }
}
