/*
 * Stores NSX firewall configuration as FirewallConfigData through the NSX store flow of its base
 * class and turns the stored changes into further messages. The previous FirewallConfigData is
 * reused when one exists. Mapping is delegated to FirewallConfigEntityMapper, which receives the
 * audit-log multimap held by this instance. processBaseEntityDiff compares the data with its state
 * just before currentTime and emits inventory change SDMs for rules, IP collections and raw
 * services. postExecute copies each firewall or redirect rule change event into its own SDM of a
 * rule-specific type.
 */
package com.pelvanix.programs.store.vmware.nsx;

import com.google.common.base.Throwables;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.TextFormat;
import com.pelvanix.model.core.AuditLogEntity;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.DiffResult;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsx.core.FirewallConfigEntity;
import com.pelvanix.model.vmware.vcenter.core.FirewallConfigData;
import com.pelvanix.programs.store.vmware.nsx.mapper.FirewallConfigEntityMapper;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionFactory;

import java.util.List;
import java.util.Set;

public class FirewallConfigStoreProgram extends BaseNsxStoreConfigProgram<FirewallConfigEntity, FirewallConfigData>
{
    @Override
    protected FirewallConfigEntity createCoreEntityInstance() {
        return new FirewallConfigEntity();
    }

    @Override
    protected FirewallConfigData getOrCreateDataEntityInstance(FirewallConfigEntity coreObj, int customerId) {
        // Reusing the stored data object keeps fields this run does not set; a fresh object is
        // used only when none exists for this entity.
        FirewallConfigData config = getOldDataObject(coreObj, customerId,
                                FirewallConfigData.ENTITY_TYPE);
        if (config == null) {
            return new FirewallConfigData();
        }
        return config;
    }
    
    // Re-emits firewall and redirect rule change events as separate FirewallRule SDMs
    @Override
    public List <SelfDescribingMessageDO> postExecute(List <SelfDescribingMessageDO> sdms)
    {
        // The result starts as a copy of the input, so every original SDM is returned and the rule
        // SDMs are appended after them.
        List<SelfDescribingMessageDO> retSDMs = Lists.newArrayList(sdms);
        for (SelfDescribingMessageDO sdm : sdms) {
            // Only change SDMs are inspected, and each of their payloads is decoded as a
            // ChangeEvent on its own.
            if (sdm.getType().equals("com.pelvanix.model.change")) {
                for (ByteString payload : sdm.getPayloadsList()) {
                    try {
                        ChangeEvent changeEvent = ChangeEvent.newBuilder().mergeFrom(payload).build();
                        ModelKey modelKey = new ModelKey(changeEvent.getModelKey());
                        // Example: a change SDM with three payloads, two of them firewall or
                        // redirect rule keys, adds two SDMs, each carrying one payload and the
                        // other fields of the source SDM.
                        if (modelKey.getObjectType() == ObjectType.NSX_FIREWALL_RULE.getNumber() ||
                                modelKey.getObjectType() == ObjectType.NSX_REDIRECT_RULE.getNumber()) {
                            // mergeFrom copies the source SDM and clearPayloads drops its payloads
                            // before the single matching one is added; every such SDM gets the
                            // class's simple name as hash key.
                            retSDMs.add(SelfDescribingMessageDO.newBuilder()
                                    .mergeFrom(sdm)
                                    .clearPayloads()
                                    .addPayloads(payload)
                                    .setType("com.pelvanix.model.change.FirewallRule")
                                    .setHashKey(this.getClass().getSimpleName())
                                    .build());
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // A payload that fails to decode is logged and skipped; the remaining
                        // payloads and SDMs are still processed.
                        logger.error("Invalid change proto received in sdm: " + TextFormat.printToString(sdm), e);
                    }
                }
            }
        }
        return retSDMs;
    }

    /**
     * Audit log entries keyed by string, created once per program instance and handed to every
     * mapper; their values are attached to the rule inventory change SDM in processBaseEntityDiff.
     */
    private final ArrayListMultimap<String, AuditLogEntity> auditLogMap = ArrayListMultimap.create();

    @Override
    protected void doMap(FirewallConfigEntity obj, int customerId, List<SelfDescribingMessageDO> sdms) {
        // The mapper gets the session, executor and output list, so it can read stored state and
        // add SDMs of its own.
        FirewallConfigEntityMapper mapper =
                                        new FirewallConfigEntityMapper(obj, session, customerId, executor, sdms, auditLogMap);
        mapper.map();
    }

    @Override
    protected String getVendorType()
    {
        return VendorType.vmware.name();
    }

    @Override
    protected void processBaseEntityDiff(FirewallConfigData coreEntity, int customerId, DiffResult diff,
            List<SelfDescribingMessageDO> sdms)
    {
        // Nothing is emitted when there is no diff or no new data.
        if (diff == null) {
            return;
        }
        if (coreEntity == null) {
            return;
        }
        try {
            // Reading at currentTime - 1 gives the stored state just before this write, which
            // serves as the old side of every comparison below.
            IReadSession sessionAtOldTime =
                                          SessionFactory.getInstance().getReadSession(configStore, currentTime - 1);
            FirewallConfigData oldCoreEntity =
                                             (FirewallConfigData) sessionAtOldTime
                                                             .get(coreEntity.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
            // With no earlier data, as on the first store, no change SDMs are produced.
            if (oldCoreEntity == null) {
                return;
            }

            // getAllRules gives the rule references on each side; the change SDM for them also
            // carries all audit log entries gathered in the map.
            Set<Reference> oldRuleRefs = oldCoreEntity.getAllRules();
            Set<Reference> newRuleRefs = coreEntity.getAllRules();
            SelfDescribingMessageDO sdm =
                            inventoryUtils.getInventoryChangeSDM(oldRuleRefs, newRuleRefs, this.getClass().getName(),
                                    Lists.newArrayList(auditLogMap.values()));
            if (sdm != null) {
                sdms.add(sdm);
            }

            // IP collections and raw services are diffed the same way, each adding its own SDM
            // only when getInventoryChangeSDM returns one.
            SelfDescribingMessageDO ipCollectionsDiffSdm =
                                   inventoryUtils.getInventoryChangeSDM(oldCoreEntity.getIpCollections(), coreEntity.getIpCollections(), this.getClass().getName());
            if (ipCollectionsDiffSdm != null) {
                sdms.add(ipCollectionsDiffSdm);
            }
            SelfDescribingMessageDO rawServicesSdm = 
                            inventoryUtils.getInventoryChangeSDM(oldCoreEntity.getRawServices(), coreEntity.getRawServices(), this.getClass().getName());
            if (rawServicesSdm != null) {
                sdms.add(rawServicesSdm);
            }
        } catch (Exception e) {
            // Errors are logged with the entity key and rethrown unchecked by
            // Throwables.propagate, so the failure reaches the caller instead of being swallowed.
            logger.error(String.format("Error in processing diff of firewall data %s", coreEntity.getModelKey()), e);
            Throwables.propagate(e);
        }

    }
}
