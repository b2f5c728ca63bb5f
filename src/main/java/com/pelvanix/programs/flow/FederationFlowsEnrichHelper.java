/*
 * Enriches a flow builder with NSX federation data for its source or destination side.
 * getManagersForFederation reads the side's L2 network and proceeds only when it is a
 * policy-manager segment. It looks through the segment's realized NSX-T L2 networks for managers
 * that carry a federation id. If it finds any, it sets site, global segment and manager references
 * on the builder. setTagsForFederation and determineSwitching read only those builder fields, so
 * they give federation results only after getManagersForFederation has run for both sides. Every
 * config lookup is made at the flow timestamp, and failures are logged and skipped, leaving the
 * affected fields unset.
 */
package com.pelvanix.programs.flow;

import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.FlowInfoDO;
import com.pelvanix.model.denormalized.FlowNetworkLayer;
import com.pelvanix.model.denormalized.FlowTag;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsxt.core.NSXTLayer2Network;
import com.pelvanix.model.vmware.nsxt.core.NSXTManager;
import com.pelvanix.model.vmware.policymanager.PolicyGroups;
import com.pelvanix.model.vmware.policymanager.core.NSXPolicyManager;
import com.pelvanix.model.vmware.policymanager.core.PolicyManagerSegment;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class FederationFlowsEnrichHelper {
    private static final Logger logger = LoggerFactory.getLogger(FederationFlowsEnrichHelper.class);

    /**
     * Returns the model key of the manager's site. It returns null when the manager has no site or
     * when any exception is thrown, including from the lookup itself.
     */
    private ModelKey getSiteMk(ModelKey policyManagerMk, ConfigStore configStore, final long ts) {
        try {
            NSXPolicyManager srcManager = ConfigStoreUtils.<NSXPolicyManager>retrieveCanonicalObjectAsync(configStore, policyManagerMk, NSXPolicyManager.class, ts).get();
            if (srcManager.getSite() != null) {
                ModelKey siteMk = srcManager.getSite().getModelKey();
                return siteMk;
            } else {
                logger.warn("Site info is null for manager {}", policyManagerMk);
            }
        } catch (Exception e) {
            logger.warn("Exception while fetching manager for manager {}", policyManagerMk);
        }
        return null;
    }

    /**
     * Adds the model key of each federated NSX-T manager to the caller's set, and returns true
     * whenever that set is non-empty after the scan. Keys already in the set before the call also
     * count toward that result. An exception stops the scan but keeps the managers added before
     * it.
     */
    private boolean isFederation(PolicyManagerSegment srcSegment, ConfigStore configStore, final long ts, Set<ModelKey> nsxtManagers) {
        if (srcSegment.getRealizedEntities() != null) {
            try {
                //1) Get NSXTLayer2Network from policyManagerSegment.realizedEntities using the object type
                //2) Get nsxtManager from NSXTLayer2Network.manager
                //3) If the nsxtManager has a federation id, collect its model key
                for (Reference ref : srcSegment.getRealizedEntities()) {
                    // Only realized NSX-T L2 networks are followed; other kinds of realized entity
                    // are ignored.
                    if (ref.getModelKey().getObjectType() == ObjectType.NSXT_L2_NETWORK_VALUE) {
                        NSXTLayer2Network nsxtLayer2Network = ConfigStoreUtils.<NSXTLayer2Network>retrieveCanonicalObjectAsync(configStore, ref.getModelKey(), NSXTLayer2Network.class, ts).get();
                        if (nsxtLayer2Network != null && nsxtLayer2Network.getManager() != null) {
                            NSXTManager nsxtManager = ConfigStoreUtils.<NSXTManager>retrieveCanonicalObjectAsync(configStore, nsxtLayer2Network.getManager().getModelKey(), NSXTManager.class, ts).get();
                            if (nsxtManager != null && nsxtManager.getFederationId() != null) {
                                nsxtManagers.add(nsxtLayer2Network.getManager().getModelKey());
                            }
                        }
                    }
                }
            } catch (Exception e) {
                logger.warn("Error while fetching l2 network ", e);
            }
        }
        return nsxtManagers.size() > 0 ? true : false;
    }

    /**
     * Returns null if the lookup throws, so callers must check for null.
     */
    public PolicyManagerSegment getPolicySegment(ConfigStore configStore, ModelKey mk, final long ts) {
        try {
            PolicyManagerSegment policySegment = ConfigStoreUtils.<PolicyManagerSegment>retrieveCanonicalObjectAsync(configStore, mk, PolicyManagerSegment.class, ts).get();
            return policySegment;
        } catch (Exception e) {
            logger.warn("Error while fetching policy segment {}", mk, e);
        }
        return null;
    }

    /**
     * Collects the global security group of each detected policy group. The HashSet drops
     * duplicates and sortRef sets the order before adding to the chosen side. A group whose lookup
     * fails is skipped, and with no matches an empty collection is added.
     */
    public void populateGlobalSgInfo(ConfigStore configStore, final long ts, Set<ModelKey> detectedSGs, FlowInfoDO.Builder b, boolean srcSide) {
        Set<ReferenceDO> globalSgs = new HashSet<>();
        detectedSGs.forEach((sg) -> {
            if (sg.getObjectType() == ObjectType.POLICY_GROUPS_VALUE) {
                try {
                    PolicyGroups policyGroup = ConfigStoreUtils.retrieveCanonicalObjectAsync(configStore, sg, PolicyGroups.class, ts).get();
                    if (policyGroup != null) {
                        if (policyGroup.getNsxGlobalSecurityGroup() != null) {
                            globalSgs.add(FlowStoreProgramUtils.getReferenceDO(policyGroup.getNsxGlobalSecurityGroup().getModelKey(), configStore, ts));
                        }
                    }
                } catch (Exception e) {
                    logger.warn("Exception while setting global security group", e);
                }
            }
        });
        if (srcSide) {
            b.addAllSrcGlobalGroup(FlowStoreProgramUtils.sortRef(globalSgs));
        } else {
            b.addAllDstGlobalGroup(FlowStoreProgramUtils.sortRef(globalSgs));
        }

    }

    //collects the federated managers for the flow's src or dst l2 network and populates site, global l2 and manager info
    public Set<ModelKey> getManagersForFederation(ConfigStore configStore, FlowInfoDO.Builder out, final long ts, boolean isSrc) {
        Set<ModelKey> managersMk = new HashSet<>();

        // With no L2 network on the chosen side, l2Mk is null and an empty set is returned without
        // changing the builder.
        ModelKey l2Mk = isSrc ? (out.hasSrcL2Net() ? ModelKey.create(out.getSrcL2Net().getModelKey()) : null)
                : (out.hasDstL2Net() ? ModelKey.create(out.getDstL2Net().getModelKey()) : null);

        if (l2Mk != null) { //check if it is a policy manager segment from a federated network
            if (l2Mk.getObjectType() == ObjectType.POLICYMANAGER_SEGMENT_VALUE) {
                PolicyManagerSegment policySegment = getPolicySegment(configStore, l2Mk, ts);
                if (policySegment != null) {
                    // The manager set starts empty here, so it is true only when at least one
                    // realized L2 network has a federated manager.
                    if (isFederation(policySegment, configStore, ts, managersMk)) {
                        if (policySegment.getManager() != null) {
                            ModelKey policyManagerMk = policySegment.getManager().getModelKey();
                            // The segment's own policy manager joins the NSX-T managers that
                            // isFederation already added.
                            managersMk.add(policyManagerMk);
                            populateSite(policyManagerMk, configStore, ts, out, isSrc);
                        }
                        if (policySegment.getNsxGlobalSegment() != null) {
                            pouplateGlobalL2(policySegment.getNsxGlobalSegment().getModelKey(), configStore, ts, out, isSrc);
                        }
                    } else {
                        logger.info("Non federated flow");
                    }
                }
            }
        }
        // Manager references are added only for federated segments, because the set stays empty
        // otherwise.
        if (managersMk.size() > 0) {
            populateManagerInfo(managersMk, configStore, ts, out, isSrc);
        }
        return managersMk;
    }

    /**
     * An exception on one key stops the loop, so managers later in the set are not added.
     */
    private void populateManagerInfo(Set<ModelKey> managersMk, ConfigStore configStore, final long ts, FlowInfoDO.Builder out, boolean isSrc) {
        try {
            for (ModelKey mk : managersMk) {
                if (isSrc) {
                    out.addSrcManagers(FlowStoreProgramUtils.getReferenceDO(mk, configStore, ts));
                } else {
                    out.addDstManagers(FlowStoreProgramUtils.getReferenceDO(mk, configStore, ts));
                }
            }
        } catch (Exception e) {
            logger.warn("Error while setting managers", e);
        }
    }

    /**
     * Sets no site when getSiteMk returns null.
     */
    private void populateSite(ModelKey policyManagerMk, ConfigStore configStore, final long ts, FlowInfoDO.Builder out, boolean isSrc) {
        ModelKey siteMk = getSiteMk(policyManagerMk, configStore, ts);
        //set on flowbuilder
        try {
            if (siteMk != null) {
                if (isSrc) {
                    out.setSrcNSXTSite(FlowStoreProgramUtils.getReferenceDO(siteMk, configStore, ts));
                } else {
                    out.setDstNSXTSite(FlowStoreProgramUtils.getReferenceDO(siteMk, configStore, ts));
                }
            }
        } catch (Exception e) {
            logger.warn("Error while setting site info with mk {}", siteMk, e);
        }
    }

    private void pouplateGlobalL2(ModelKey modelKey, ConfigStore configStore, final long ts, FlowInfoDO.Builder out, boolean isSrc) {
        try {
            if (isSrc) {
                out.setSrcGlobalL2Network(FlowStoreProgramUtils.getReferenceDO(modelKey, configStore, ts));
            } else {
                out.setDstGlobalL2Network(FlowStoreProgramUtils.getReferenceDO(modelKey, configStore, ts));
            }
        } catch (Exception e) {
            logger.warn("Error while setting global l2 info with mk {}", modelKey, e);
        }
    }

    /**
     * Within-site or across-site tags need both sites set, for example equal site keys tag
     * within-site. The L2-extension tag needs a global L2 network on either side.
     */
    public void setTagsForFederation(Set<FlowTag> outTags, FlowInfoDO.Builder builder) { //populate tag
        if ((builder.hasSrcNSXTSite() && builder.hasDstNSXTSite())) { // across or within site
            if (builder.getSrcNSXTSite().getModelKey().equals(builder.getDstNSXTSite().getModelKey())) {
                outTags.add(FlowTag.TAG_WITHIN_SITE_FLOWS);
            } else {
                outTags.add(FlowTag.TAG_ACROSS_SITE_FLOWS);
            }
        }

        if ((builder.hasSrcGlobalL2Network() || builder.hasDstGlobalL2Network())) {
            outTags.add(FlowTag.TAG_L2_EXTENSION);
        }
    }

    /**
     * LAYER_2 only when both sides share the same global L2 network: both set to segment G gives
     * LAYER_2, G and H give LAYER_3, and a missing side also gives LAYER_3.
     */
    public FlowNetworkLayer determineSwitching(FlowInfoDO.Builder builder) {
        if (builder.hasSrcGlobalL2Network() && builder.hasDstGlobalL2Network()) {
            if (builder.getSrcGlobalL2Network().getModelKey().equals(builder.getDstGlobalL2Network().getModelKey())) {
                return FlowNetworkLayer.LAYER_2;
            } else {
                return FlowNetworkLayer.LAYER_3; //across layer2
            }
        }
        return FlowNetworkLayer.LAYER_3;
    }
}
