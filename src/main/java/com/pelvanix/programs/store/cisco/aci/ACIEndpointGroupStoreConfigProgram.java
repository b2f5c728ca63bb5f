/*
 * Maps an ACI endpoint group into canonical ACIEndPointGroupData and keeps the links between vNICs
 * and the group consistent in both directions. transform loads or creates the group record, copies
 * its fields and references, and collects endpoint strings and lower-cased MAC addresses. Each MAC
 * is resolved to a vNIC through a MAC-to-vNIC map built once per call. vNICs that were linked
 * before but are no longer matched have their EPG reference set to null and are stored. Matched
 * vNICs get this group's reference only when it differs. Finally the group's associated vNIC set
 * is replaced and the group is returned.
 */
package com.pelvanix.programs.store.cisco.aci;

import com.google.common.base.Optional;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.cisco.aci.ACIEndpoint;
import com.pelvanix.model.cisco.aci.ACIEndpointGroup;
import com.pelvanix.model.cisco.aci.core.ACIEndpointGroupCoreEntity;
import com.pelvanix.model.cisco.aci.core.BaseACICoreEntity;
import com.pelvanix.model.cisco.core.aci.ACIEndPointGroupData;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.programs.utils.VnicSearchUtils;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class ACIEndpointGroupStoreConfigProgram extends BaseACIStoreConfigProgram<ACIEndpointGroupCoreEntity> {

    @Override
    protected boolean shouldStoreVendorEntity() {
        return false;
    }

    @Override
    protected List<IEntity> transform(ACIEndpointGroupCoreEntity newObj, int cid, List<SelfDescribingMessageDO> sdms) {
        Stopwatch sw = Stopwatch.createStarted();
        logger.debug("Starting transform for {} customerId {}", newObj.getVendorObject().getId(), cid);
        List<IEntity> ret = new ArrayList<>();

        try {
            ACIEndpointGroup aciEndpointGroup = (ACIEndpointGroup) newObj.getVendorObject();
            String managerId = aciEndpointGroup.getManagerId();
            String epgGuid = generateGuid(managerId, aciEndpointGroup.getId());

            ACIEndPointGroupData aciEndPointGroupData = (ACIEndPointGroupData) ConfigStoreUtils
                    .getOrCreateCanonicalObject(configStore, epgGuid, cid,
                            "com.pelvanix.model.core.ACIEndPointGroupData.config",
                            ACIEndPointGroupData.class, currentTime);
            // update
            aciEndPointGroupData.setManager(getManagerRef(newObj, cid));
            aciEndPointGroupData.setName(aciEndpointGroup.getName());
            aciEndPointGroupData.setObjectGuid(epgGuid);
            aciEndPointGroupData.setVendorId(aciEndpointGroup.getId());
            aciEndPointGroupData.setEncap(aciEndpointGroup.getEncaps());

            aciEndPointGroupData.setBridgeDomain(getRef(aciEndpointGroup.getBridgeDomain(), cid));
            aciEndPointGroupData.setApplicationProfile(getRef(aciEndpointGroup.getAppProfile(), cid));

            // oldVnics must be read here, before setAssociatedVnics replaces it at the end,
            // because the removal step diffs against it.
            Set<Reference> oldVnics = aciEndPointGroupData.getAssociatedVnics();
            Set<Reference> vnics = new HashSet<>();
            Set<String> epgEndpoints = new HashSet<>();
            Set<String> epMacs = new HashSet<>();
            // Each endpoint becomes the MAC and IP joined by two spaces, the MAC alone, or the IP
            // alone; trim drops the leading spaces when the MAC is null. For example, MAC m with
            // IP i gives "m  i", and IP i alone gives "i". Endpoints with neither MAC nor IP
            // produce an empty string and are dropped.
            for (ACIEndpoint ep : aciEndpointGroup.getEndpoints()) {
                StringBuilder epgEndpointBuilder = new StringBuilder();
                if (ep.getMac() != null) {
                    // MACs are lower-cased for the vNIC lookup, while the endpoint string keeps
                    // the MAC's original case.
                    epMacs.add(ep.getMac().toLowerCase());
                    epgEndpointBuilder.append(ep.getMac());
                }
                if (ep.getIp() != null) {
                    epgEndpointBuilder.append("  ").append(ep.getIp());
                }

                String epgEndpoint = epgEndpointBuilder.toString().trim();

                if (NullOrEmpty.isFalse(epgEndpoint)) {
                    epgEndpoints.add(epgEndpoint);
                }
            }
            aciEndPointGroupData.setEndpoints(epgEndpoints);

            // map epg endpoints to vnic
            VnicSearchUtils vnicSearchUtils = new VnicSearchUtils(session,
                    new SearchUtils(dataModel, StoreProgramLibrary.schema, session.getConfigStore(),
                            metricStore, esClient, true));
            // The map is built once for all the MACs, so each per-MAC lookup below reads from it
            // instead of running its own search.
            ListMultimap<String, ModelKey> macToVnicsMap = vnicSearchUtils.getMacToVnicsMap(cid, epMacs);
            logger.info("mac to vnic map populated with size {}", macToVnicsMap.size());
            logger.debug("mac to vnic map {}", macToVnicsMap);

            for (String mac: epMacs) {
                List<ModelKey> candidateVnicsMK = vnicSearchUtils.findVnicByPhysicalAddressFromMap(cid, mac, macToVnicsMap);
                // Only an unambiguous match is used. Zero vNICs or several vNICs for a MAC are
                // logged, and that MAC links to nothing.
                if (candidateVnicsMK.size() == 1) {
                    Vnic vnic = ConfigStoreUtils
                            .retrieveCanonicalObject(configStore, candidateVnicsMK.get(0), Vnic.class, currentTime).orNull();
                    // A vNIC that cannot be retrieved at currentTime is skipped and is not linked.
                    if (null != vnic) {
                        vnics.add(Reference.createCanonicalRef(vnic));
                    }
                } else {
                    logger.warn("Got {} vnics for mac {}", candidateVnicsMK, mac);
                }
            }

            //Now remove EPG Ref for non attached Vnic.
            Set<Reference> unAssociatedVnics = Sets.difference(oldVnics, vnics);

            //Remove EPG ref of all disassociated vnics
            for (Reference vnicRef : unAssociatedVnics) {
                // Each vNIC that is no longer matched is reloaded, its EPG reference is set to
                // null, and it is stored. A vNIC that can no longer be retrieved is skipped.
                Optional<Vnic> vnicOp = ConfigStoreUtils
                        .retrieveCanonicalObject(configStore, vnicRef.getModelKey(), Vnic.class, currentTime);

                if (vnicOp.isPresent()) {
                    Vnic vnic = vnicOp.get();
                    vnic.setEpg(null);
                    ConfigStoreUtils.store(vnic.getModelKey(), configStore, vnic,
                            BaseCoreEntity.PropertyName._canonical.name(), currentTime, true, changeEventQueue);
                }
            }

            //Now add EPG ref to all associated vnics if already not
            Reference epgRef = ProgramUtils.createCanonicalRef(configStore, cid, epgGuid,
                    "com.pelvanix.model.core.ACIEndPointGroupData.config");

            for (Reference vnicRef : vnics) {
                Optional<Vnic> vnicOp = ConfigStoreUtils
                        .retrieveCanonicalObject(configStore, vnicRef.getModelKey(), Vnic.class, currentTime);

                if (vnicOp.isPresent()) {
                    Vnic vnic = vnicOp.get();

                    // The vNIC is stored only when its reference differs, so vNICs already
                    // pointing at this group are not rewritten.
                    if (!epgRef.equals(vnic.getEpg())) {
                        vnic.setEpg(epgRef);
                        ConfigStoreUtils.store(vnic.getModelKey(), configStore, vnic,
                                BaseCoreEntity.PropertyName._canonical.name(), currentTime, true, changeEventQueue);
                    } else {
                        logger.debug("Nothing to do as vnic already has correct EPG Ref");
                    }
                }
            }

            //Will override vnics in EPG after removing association from disassociated vnics and updating new ones.
            aciEndPointGroupData.setAssociatedVnics(vnics);

            // The group is returned only after every vNIC write has finished. A failure in any of
            // them is rethrown, and nothing is returned.
            ret.add(aciEndPointGroupData);
        } catch (Exception e) {
            logger.error("Error in mapping aci epg", e);
            throw Throwables.propagate(e);
        }
        logger.info("Completed transform for {} customerId {}, ret size {}, time taken(ms) {}",
                newObj.getVendorObject().getId(), cid, ret.size(), sw.elapsed(TimeUnit.MILLISECONDS));
        sw.stop();
        return ret;
    }


    @Override
    protected ACIEndpointGroupCoreEntity createCoreEntityInstance() {
        return new ACIEndpointGroupCoreEntity();
    }

}
