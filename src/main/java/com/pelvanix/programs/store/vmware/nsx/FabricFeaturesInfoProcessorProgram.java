/*
 * Takes an NSX fabric feature-info message and records the manager's feature list on its stored
 * NSXManager. execute checks that the message holds a single payload and parses it. It then
 * resolves the manager reference from the hostname and requires a vCenter paired with that manager
 * before passing the entries to processFeaturesInfo. That method reduces the entries to one
 * FeatureInfo per feature name, preferring a known version over "Unknown", and writes the
 * resulting set onto the manager at the message timestamp, which both methods share through
 * currentTime.
 */
package com.pelvanix.programs.store.vmware.nsx;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.ByteString;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.FeatureInfo;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelConstants;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsx.core.NSXManager;
import com.pelvanix.model.vmware.nsx.v4_0.NwFabricFeatureInfo;
import com.pelvanix.model.vmware.nsx.v4_0.NwFabricFeatureInfoEntity;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.annotation.Nonnull;

public class FabricFeaturesInfoProcessorProgram extends BaseSDMProcessor
{
    /**
     * Timestamp of the SDM being processed; execute sets it before calling processFeaturesInfo,
     * which reads and writes the manager at this time, so processFeaturesInfo relies on execute
     * having set it first.
     */
    private long currentTime;

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM)
    {

        // Init-time session pinned to the message timestamp; it backs the VmwareUtils lookup of
        // the vCenter tied to this NSX manager.
        ISession session = SessionFactory.getInstance().getInitTimeSession(configStore, dataModel, inputSDM.getTimestamp(), changeEventQueue);
        VmwareUtils vmwareUtils = new VmwareUtils(session);
        logger.info("NSX fabric features info message type {}", inputSDM.getType());
        // Exactly one payload is accepted: a message with zero or two payloads is logged and
        // dropped before any parsing.
        if(inputSDM.getPayloadsCount() > 1  || inputSDM.getPayloadsCount() == 0) {
            logger.error("Invalid payloads size {}", inputSDM.getPayloadsCount());
            return Optional.absent();
        }
        ByteString payload = inputSDM.getPayloads(0);
        int customerId = inputSDM.getCustomerId();
        currentTime = inputSDM.getTimestamp();
        try {
            // A parse failure throws and lands in the catch below, so a malformed payload is only
            // logged.
            NwFabricFeatureInfoEntity data = CommonUtils.parseObject(payload.toByteArray(), NwFabricFeatureInfoEntity.class);
            if (data.getEntity() == null || data.getEntity().isEmpty())
            {
                logger.error("null data for fabric features info");
                return Optional.absent();
            }

            List<NwFabricFeatureInfo> entities = data.getEntity();
            // The manager id is reduced to its hostname, and that hostname serves as both guid and
            // name of the canonical reference.
            String managerId = CommonUtils.extractHostname(data.getManagerId());
            Reference managerRef = ProgramUtils.createCanonicalRef(configStore, customerId, managerId, NSXManager.ENTITY_TYPE, managerId);
            Optional<VCManager> vcManager = vmwareUtils.getVCForNSX(customerId, managerId);
            // Without a vCenter paired to this NSX manager the features are not stored at all; a
            // null Optional is handled the same as an absent one.
            if (vcManager == null || !vcManager.isPresent()) {
                logger.error("Failed to find VC manager of NSX {}", managerId);
                return Optional.absent();
            }
            processFeaturesInfo(managerRef, entities);
        }
        catch (Exception e) {
            // Any failure in parsing, lookup or storing is logged and swallowed, so the caller
            // sees the same empty result as on success.
            logger.error(String.format("Error in processing NSX fabric features info : [%s] ", e.getMessage()), e);
        }

        // Always returns absent: the program emits no SDMs, and its only output is the manager
        // update written to the config store.
        return Optional.absent();
    }

    private void processFeaturesInfo(Reference managerRef, List<NwFabricFeatureInfo> entities) throws Exception
    {
        // Keyed by feature name, so two ids that map to the same name collapse into one
        // FeatureInfo.
        HashMap<String, FeatureInfo> featureInfoMap = new HashMap<>();

        for (NwFabricFeatureInfo nwFabricFeatureInfo : entities)
        {
            // Ids with no entry in the id-to-name table, and entries with a null or empty id, are
            // skipped.
            String featureName = ModelConstants.nsxFeatureIdToNameMap.get(nwFabricFeatureInfo.getFeatureId());
            if(NullOrEmpty.isTrue(featureName) || NullOrEmpty.isTrue(nwFabricFeatureInfo.getFeatureId())){
                continue;
            }
            String featureVersion = nwFabricFeatureInfo.getVersion();
            if (NullOrEmpty.isTrue(featureVersion))
            {
                // The placeholder lets the comparisons below use equals on the version without
                // null checks.
                featureVersion = "Unknown";
            }
            FeatureInfo featureInfo = featureInfoMap.get(featureName);
            if (featureInfo != null)
            {
                String seenVersion = featureInfo.getVersion();
                // An entry already seen is kept only if it is known and the new one is "Unknown"
                // or lower. Versions compare number by number, so "3.1" beats "3.0" and "10.0" beats
                // "9.0". On a tie or two "Unknowns", the later entity overwrites the id.
                if ((!seenVersion.equals("Unknown") && featureVersion.equals("Unknown")) ||
                        (!seenVersion.equals("Unknown") && !featureVersion.equals("Unknown") && !CommonUtils.versionGreaterOrEqual(seenVersion, featureVersion)))
                {
                    continue;
                }
            }
            else
            {
                // The new object is put in the map before its fields are filled; the setters below
                // mutate it in place.
                featureInfo = new FeatureInfo();
                featureInfoMap.put(featureName, featureInfo);
            }
            // Reached both for a new entry and for an existing one that was not skipped, so id,
            // version and name are overwritten together.
            featureInfo.setId(nwFabricFeatureInfo.getFeatureId());
            featureInfo.setVersion(featureVersion);
            featureInfo.setName(featureName);
        }

        // With no recognized features the manager is left as it is; its stored feature set is not
        // cleared.
        if (featureInfoMap.isEmpty()) {
            return;
        }

        // The manager is read as of the message time; if it is not stored yet, the collected
        // features are dropped.
        Optional<NSXManager> nsxManagerOptional = ConfigStoreUtils.retrieveCanonicalObject(configStore, managerRef.getModelKey(), NSXManager.class, currentTime);
        if (!nsxManagerOptional.isPresent()) {
            return;
        }
        NSXManager nsxManager = nsxManagerOptional.get();
        // The whole feature set is replaced, not merged, so a feature missing from this message
        // disappears from the manager.
        nsxManager.setFeatures(new HashSet<>(featureInfoMap.values()));
        // Writes the canonical property at the message time and queues the resulting change events
        // on changeEventQueue.
        ConfigStoreUtils.store(managerRef.getModelKey(), configStore, nsxManager, BaseCoreEntity.PropertyName._canonical.name(),
                currentTime, false, changeEventQueue);
    }
}
