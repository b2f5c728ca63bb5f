/*
 * Builds and stores feature records for one owner under one manager from a list of NSX fabric
 * feature statuses. processFabricFeatures maps each status into a per-call set of features,
 * merging statuses whose ids map to the same feature name into one feature. It then stores every
 * feature with change events and returns their references. It also records the newly created
 * features per owner guid in the caller's map. The customer id, time, store and queue given to the
 * constructor are used for every store.
 */
package com.pelvanix.programs.store.vmware.nsx;

import com.google.common.base.Throwables;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.FabricFeatureInfo;
import com.pelvanix.model.core.Feature;
import com.pelvanix.model.core.FeatureStatus;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelConstants;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.vmware.nsx.v4_0.NwFabricFeatureStatus;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FabricFeatureStoreFunction {

    private int customerId;
    private long currentTime;
    private ConfigStore configStore;
    private final ChangeEventQueue changeEventQueue;
    protected final Logger logger = LoggerFactory.getLogger(this.getClass());


    public FabricFeatureStoreFunction(int customerId, long currentTime, ConfigStore configStore, ChangeEventQueue changeEventQueue) {
        this.customerId = customerId;
        this.currentTime = currentTime;
        this.configStore = configStore;
        this.changeEventQueue = changeEventQueue;
    }

    public Set<Reference> processFabricFeatures(Reference managerRef, Reference ownerRef, List<NwFabricFeatureStatus> featureStatuses,
                                                HashMap<String, Set<Pair<String, Feature>>> entityFeaturesVersion) {
        // Statuses sharing a feature name fold into one Feature here, so fewer features than
        // statuses may be stored.
        Set<Feature> features = new HashSet<>();
        HashSet<Pair<String, Feature>> featuresVersion = new HashSet<>();
        for (NwFabricFeatureStatus featureStatus : featureStatuses) {
            map(managerRef, ownerRef, featureStatus, features,featuresVersion);
        }
        Set<Reference> featuresRef = store(features);
        // Any earlier entry for the same owner guid is replaced. Only features created in this
        // call are listed, each paired with its name.
        entityFeaturesVersion.put(ownerRef.getObjectGuid(),featuresVersion);
        return featuresRef;
    }

    private Set<Reference> store(Set<Feature> features) {
        Set<Reference> featuresRef = new HashSet<>();
        for (Feature feature : features) {
            try{
            ConfigStoreUtils.store(this.customerId, this.configStore, feature, BaseCoreEntity.PropertyName._canonical.name(), this.currentTime,
                    true, this.changeEventQueue);
            featuresRef.add(Reference.createCanonicalRef(feature));
           } catch(Exception e){
             logger.error(String.format("Error in processing fabric status cluster resource : [%s] ", e.getMessage()), e);
             // propagate always throws, so the first failed store ends the loop and the exception
             // reaches the caller, wrapped when it is checked.
             Throwables.propagate(e);
           }
        }
        return featuresRef;
    }

    private Feature map(Reference managerRef, Reference ownerRef, NwFabricFeatureStatus featureStatus, Set<Feature> features,
                        HashSet<Pair<String, Feature>> featuresVersion) {
        FabricFeatureInfo fabricFeatureInfo = new FabricFeatureInfo();
        // Any text other than "true", in any letter case, counts as false; the same holds for
        // enabled below.
        if (featureStatus.getInstalled().toLowerCase().equals("true")) {
            fabricFeatureInfo.setInstalled(true);
        } else {
            fabricFeatureInfo.setInstalled(false);
        }
        if (featureStatus.getEnabled().toLowerCase().equals("true")) {
            fabricFeatureInfo.setEnabled(true);
        } else {
            fabricFeatureInfo.setEnabled(false);
        }
        // An id missing from the name map gives a null name, so the status is logged and dropped
        // without creating a feature.
        String featureName = ModelConstants.nsxFeatureIdToNameMap.get(featureStatus.getFeatureId());
        if (NullOrEmpty.isTrue(featureName) || NullOrEmpty.isTrue(featureStatus.getFeatureId())) {
            logger.error("Feature name {} or id {} is invalid", featureName, featureStatus.getFeatureId());
            return null;
        }
        String featureVersion = featureStatus.getFeatureVersion();
        if (NullOrEmpty.isTrue(featureVersion)) {
            // A missing or empty version becomes the literal "Unknown", which the merge below
            // treats specially.
            featureVersion = "Unknown";
        }
        fabricFeatureInfo.setVersion(featureVersion);
        fabricFeatureInfo.setStatus(FeatureStatus.getFeatureStatus(featureStatus.getStatus().toUpperCase()).getStatus());
        //check if feature already created in this batch
        for (Feature f : features) {
            // Features are matched by name, not id, so two ids that map to one name merge into the
            // first feature.
            if (f.getName().equals(featureName)) {
                //already exists, just add the fabric info
                boolean doNotStore = false;
                // Keeps at most the newest known version. An equal entry, or an existing entry
                // with a version that compares greater or equal part by part, blocks the new one.
                // Older or "Unknown" entries are removed. For example, existing "2.0" and new
                // "3.0" leaves only "3.0".
                for (Iterator<FabricFeatureInfo> it = f.getFabricFeatureInfo().iterator(); it.hasNext(); ) {
                    FabricFeatureInfo ffi = it.next();
                    doNotStore = fabricFeatureInfo.equals(ffi);
                    //skip rest check if it same or if feature version is unknown do not store either
                    if (doNotStore) {
                        break;
                    } else {
                        // A new entry with an Unknown version is never added to an existing
                        // feature. The loop only goes on comparing, and the check after the loop
                        // refuses it.
                        if ("Unknown".equals(fabricFeatureInfo.getVersion())) {
                            continue;
                        }
                        if ("Unknown".equals(ffi.getVersion())) {
                            //existing entry has an unknown version, drop it in favour of the known one
                            it.remove();
                        } else {
                            if (CommonUtils.versionGreaterOrEqual(fabricFeatureInfo.getVersion(), ffi.getVersion())) {
                                doNotStore = true;
                                break;
                            } else {
                                it.remove();
                            }
                        }
                    }
                }
                if (!doNotStore && !"Unknown".equals(fabricFeatureInfo.getVersion())) {
                    f.addFabricFeatureInfo(fabricFeatureInfo);
                }
                return f;
            }
        }

        Feature feature = new Feature();
        feature.setName(featureName);
        feature.addFabricFeatureInfo(fabricFeatureInfo);
        feature.setOwner(ownerRef);
        feature.setManager(managerRef);
        // The guid is built from the manager guid, owner guid and feature id, so the first status
        // seen for a name fixes the guid.
        String featureGuid = Feature.getFeatureGuid(managerRef.getObjectGuid(), ownerRef.getObjectGuid(), featureStatus.getFeatureId());
        feature.setObjectGuid(featureGuid);
        features.add(feature);
        // Message and error status come only from the status that created the feature; statuses
        // merged later do not change them.
        String message = featureStatus.getMessage();
        if (message != null && !message.trim().isEmpty()) {
            feature.setMessage(featureStatus.getMessage());
        }
        String errorStatus = featureStatus.getErrorStatus();
        if (errorStatus !=null && !errorStatus.trim().isEmpty()) {
            feature.setErrorStatus(featureStatus.getErrorStatus());
        }
        Pair<String, Feature> pair = Pair.of(featureName, feature);
        featuresVersion.add(pair);
        return feature;
    }

}
