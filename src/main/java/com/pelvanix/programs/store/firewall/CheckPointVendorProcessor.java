/*
 * Handles Check Point specifics when generic firewall data is stored. It links extra associations
 * onto data objects, keeps a domain manager's inventory objects in step with the vendor object's
 * associations, and turns device NAT rules into stored messages. process tries the domain manager
 * association for every object. Device group data also gets a virtual system association, and
 * manager data typed "DomainManager" has its per-entity-type inventories rebuilt.
 * populateDomainInventory writes one InventoryData per inventory association, deletes inventories
 * the manager held before but no longer produces, and then replaces the manager's inventory set.
 * processNatRules hands the device's NAT rules to PhysicalNatFunctionService and returns a list
 * even when an exception occurs.
 */
package com.pelvanix.programs.store.firewall;

import com.google.common.collect.Sets;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.InventoryData;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.firewall.GenericFirewallAssociation;
import com.pelvanix.model.firewall.GenericFirewallDevice;
import com.pelvanix.model.firewall.GenericNatRule;
import com.pelvanix.model.firewall.Ref;
import com.pelvanix.model.firewall.core.GenericFirewallData;
import com.pelvanix.model.firewall.core.GenericFirewallDeviceGroupData;
import com.pelvanix.model.firewall.core.GenericFirewallManagerData;
import com.pelvanix.model.firewall.core.util.GenericFirewallVendorTypeObjectTypeMapper;
import com.pelvanix.model.protobufs.Inventory;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.store.vmware.nsx.mapper.PhysicalNatFunctionService;
import com.pelvanix.programs.utils.Layer3DomainHelper;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckPointVendorProcessor extends GenericBaseFirewallStoreConfigProgram.VendorProcessor {
    private static Logger logger = LoggerFactory.getLogger(CheckPointVendorProcessor.class);

    public CheckPointVendorProcessor(String vendor) {
        super(vendor);
    }

    @Override
    public void process(GenericFirewallData dataObject, Object vendorObject, int customerId, String managerId, ISession session) throws Exception {
        List<GenericFirewallAssociation> vendorAssociations = GenericBaseFirewallStoreConfigProgram.getVendorObjectAssociations(vendorObject);

        GenericBaseFirewallStoreConfigProgram.addAssociationIfExists("domainManagerAssociation", dataObject, vendorAssociations, customerId, managerId, vendor, session.getConfigStore());

        if(dataObject instanceof GenericFirewallDeviceGroupData) {
            GenericBaseFirewallStoreConfigProgram.addAssociationIfExists("virtualSystemAssociation", dataObject, vendorAssociations, customerId, managerId, vendor, session.getConfigStore());
        }
        else if(dataObject instanceof GenericFirewallManagerData) {
            GenericFirewallManagerData managerData = (GenericFirewallManagerData)dataObject;
            // The type is compared exactly, so other manager types get only the domain manager
            // association.
            if(managerData.getType().equals("DomainManager")) {
                populateDomainInventory(managerData, vendorAssociations, customerId, managerId, session);
            }
        }
    }


    /**
     * Only associations whose key starts with "domainInventoryAssociation" are used, and the text
     * after "domainInventoryAssociation:" is the entity type. For example, the key
     * "domainInventoryAssociation:host" gives entity type "host" and looks up the object type for
     * vendor + ":host".
     */
    private void populateDomainInventory(GenericFirewallManagerData domainManager, List<GenericFirewallAssociation> vendorAssociations,
                                         int customerId, String managerId, ISession session) throws Exception {
        ConfigStore configStore = session.getConfigStore();

        // The old set is copied before setInventorySet replaces it at the end, so the difference
        // taken later still reflects what the manager held when this call began.
        Set<Reference> oldInventorySet = new HashSet<Reference>(domainManager.getInventorySet());
        Set<Reference> newInventorySet = new HashSet<Reference>();

        for(GenericFirewallAssociation association : vendorAssociations) {
            String key = association.getKey();
            if(key.startsWith("domainInventoryAssociation")) {
                String entityType = key.replaceFirst("domainInventoryAssociation:", "");
                ObjectType objectType = GenericFirewallVendorTypeObjectTypeMapper.getObjectTypeForVendorType(vendor + ":" + entityType);

                // The data model is loaded from resources again for every matching association.
                DataModel dataModel = DataModelFactory.createFromResources();
                String invGuid = GuidUtils.getCheckPointDomainInventoryGuid(domainManager.getObjectGuid(), entityType);
                // The Reference obtained for this GUID is the one added to the new set and
                // compared with the old set below.
                Reference invRef = ConfigStoreUtils.getOrCreateReference(configStore, customerId, invGuid, dataModel.getInventoryType(objectType), null);

                InventoryData inventoryData = new InventoryData();
                inventoryData.setManager(domainManager.getManager());
                inventoryData.setObjectGuid(invGuid);
                inventoryData.setModelKey(invRef.getModelKey());
                inventoryData.setEntityType(InventoryData.createEntityType(objectType));

                Inventory.Builder invBuilder =  Inventory.newBuilder();
                invBuilder.setManagerKey(domainManager.getManager().getModelKey().getKey())
                        .setModelKey(invRef.getModelKey().getKey());

                // Every Ref in the association becomes a member model key of the inventory,
                // resolved through the shared helper with this customer, manager and vendor.
                for(Ref ref : association.getValueList()) {
                    ModelKey modelKey = GenericBaseFirewallStoreConfigProgram.getModelKeyFromRef(ref, customerId, managerId, vendor, configStore);
                    invBuilder.addMemberModelKey(modelKey.getKey());
                }

                inventoryData.setInventory(invBuilder.build());

                // The inventory is stored under the canonical property name, the same name used to
                // look it up and delete it below.
                session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), inventoryData, DebugContext.create(CheckPointVendorProcessor.class.getName()));

                newInventorySet.add(invRef);
            }
        }

        // Sets.difference gives a view of the references held before but not produced now. If no
        // association matches, every old inventory is deleted and the manager ends with an empty
        // set.
        Set<Reference> deletedInventorySet = Sets.difference(oldInventorySet, newInventorySet);
        for(Reference deletedInvRef : deletedInventorySet) {
            // The lookup result is waited on with get() and cast, and a reference whose entity
            // comes back null is skipped.
            IEntity inventoryData = (IEntity)session.get(deletedInvRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
            if(inventoryData != null) {
                logger.info("Deleting domain inventory - {}", deletedInvRef.getModelKey());
                session.delete(inventoryData, BaseCoreEntity.PropertyName._canonical.name(), DebugContext.create(getClass().getName()));
            }
        }

        // The set is replaced only after all stores and deletes, so an exception earlier leaves
        // the manager's previous set in place.
        domainManager.setInventorySet(newInventorySet);
    }

    @Override
    List<SelfDescribingMessageDO> processNatRules(ISession session, Object vendorObject, Layer3DomainHelper layer3DomainHelper, boolean disableNat, int customerId, LogicalRouter router, Map<String, Reference> riRefMap) {
        try {
            // The service and the NAT rule list are created before the router check. A
            // vendorObject that is not a GenericFirewallDevice therefore fails the cast even when
            // router is null, and ends in the catch.
            PhysicalNatFunctionService natFunctionService = new PhysicalNatFunctionService(session, layer3DomainHelper, disableNat, ObjectType.CHECKPOINT_NAT_RULE);
            GenericFirewallDevice genericFirewallDevice = (GenericFirewallDevice) vendorObject;
            List<GenericNatRule> genericNatRules = genericFirewallDevice.getNatRulesList();

            // Without a router no NAT work is done and a new empty list is returned.
            if(router == null) {
                return new ArrayList<>();
            }
            return natFunctionService.process(customerId, router, genericNatRules, genericFirewallDevice.getManagerId(), riRefMap, "Check Point");

        } catch (Exception e) {
            // Any failure is logged and an empty immutable list is returned, so this method never
            // returns null.
            logger.error("error processing nat rules in Checkpoint", e);
            return Collections.emptyList();
        }
    }

}
