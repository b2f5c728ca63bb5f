package com.pelvanix.programs.store.vmware.nsxt;

import com.google.common.collect.Sets;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.dp.nsxt.NSXTIpfixConfig;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.CustomEventInfo;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsxt.NSXTEntity;
import com.pelvanix.model.vmware.nsxt.core.BaseNsxtCoreEntity;
import com.pelvanix.model.vrni.node.ProxyNode;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import edu.emory.mathcs.backport.java.util.Collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;

public class NSXTIpfixConfigProcessor extends BaseNsxtStoreConfigProgram<BaseNsxtCoreEntity> {

    @Override
    protected List<IEntity> transform(BaseNsxtCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        List<IEntity> ret = new ArrayList<>();
        NSXTEntity nsxtEntity = newObj.getVendorObject();
        String managerId = CommonUtils.extractHostname(nsxtEntity.getManagerId());
        Reference managerRef = getManagerRef(newObj, customerId);
        logger.debug("Starting transform for {} customerId {} and managerId {}",nsxtEntity.getEntityId(), customerId, managerId);

        NSXTIpfixConfig ipfixConfig;
        try {
            ipfixConfig = NSXTIpfixConfig.parseFrom(Base64.decodeBase64(nsxtEntity.getEntityData().getBytes()));
        } catch (Exception e) {
            logger.error("Error in processing status info for NSXT Ipfix config processor:", e);
            return ret;
        }
        Set<String> switchIpfixCollectorsIps = getSwitchIpfixCollectorIps(ipfixConfig);
        Set<String> vrniProxyIps = getAllVrniProxyNodesIpAddresses(customerId);
        if (vrniProxyIps == null) {
            return ret;
        }

        // Sets.intersection returns a live view; it is read right away, while neither source set
        // changes.
        Set<String> vrniCollectorsUsedInSwitchIpfix = Sets.intersection(switchIpfixCollectorsIps,vrniProxyIps);
        // Every successfully parsed config with a successful proxy fetch yields exactly one event message, OPEN or CLOSE; the
        // returned entity list is always empty, so the result travels only through sdms.
        sdms.add(raiseSwitchIpfixEvent(vrniCollectorsUsedInSwitchIpfix, ipfixConfig, managerRef, customerId));
        return ret;
    }

    /**
     * If vrni proxy ip addresses are used in Nsx-t switch ipfix, an open custom event is raised
     * carrying the relevant switch ipfix profiles.
     *                                      or
     * otherwise any open switch ipfix event is closed.
     */
    private SelfDescribingMessageDO raiseSwitchIpfixEvent(Set<String> vrniCollectorsUsedInSwitchIpfix, NSXTIpfixConfig ipfixConfig,
                                                          Reference mangerRef, int customerId){
        // The manager key serves as source, related entity and destination of the event, so OPEN
        // and CLOSE address the same event.
        if(vrniCollectorsUsedInSwitchIpfix.isEmpty()){
            logger.info("For CustomerId {} and manager {}, No vRNI proxy ips are used in NSX-T switch ipfix profile."+
                                        "So, closing any open NSXTSwitchIpfixEnabledEvent", customerId, mangerRef);
            return NSXTSdmUtils.createCustomEventSDM(ObjectType.NSXTSwitchIpfixEnabledEvent, mangerRef.getModelKey(),
                                        Arrays.asList(mangerRef.getModelKey()), mangerRef.getModelKey(),
                                        CustomEventInfo.OperationType.CLOSE, currentTime);
        }else{
            logger.info("For CustomerId {} and manager {}, These proxyIps {} are used in the switch ipfix profile."+
                                        "This is not supported configuration. Raising event for the same.",
                                        customerId, mangerRef, vrniCollectorsUsedInSwitchIpfix);
            // Filtering must run before the rewrite below, because it matches on each profile's
            // original collector list; once rewritten, every profile would carry the vRNI IPs and
            // none could be told apart.
            NSXTIpfixConfig filteredIpfixConfig = filterRelevantSwitchIpfixSwitchProfiles(vrniCollectorsUsedInSwitchIpfix, ipfixConfig);
            filteredIpfixConfig = setVrniProxyIpAddresses(filteredIpfixConfig, vrniCollectorsUsedInSwitchIpfix);
            return NSXTSdmUtils.createCustomEventSDMWithByteStringPayload(ObjectType.NSXTSwitchIpfixEnabledEvent, mangerRef.getModelKey(),
                                        Arrays.asList(mangerRef.getModelKey()), mangerRef.getModelKey(),
                                        CustomEventInfo.OperationType.OPEN, currentTime,
                                        filteredIpfixConfig.toByteString(), null);
        }
    }

    /**
     * ipfix config will have a list of switch ipfix profiles. Some of these will have vrni collector in it.
     * We need to filter them out and use those switch ipfix profiles for the event.
     **/

    NSXTIpfixConfig filterRelevantSwitchIpfixSwitchProfiles(Set<String> vrniCollectorsUsedInSwitchIpfix, NSXTIpfixConfig ipfixConfig) {
        NSXTIpfixConfig.Builder filteredIpfixConfig = NSXTIpfixConfig.newBuilder();
        return filteredIpfixConfig
                .addAllSwitchIpfixProfiles(ipfixConfig.getSwitchIpfixProfilesList().stream()
                                                    .filter(profile -> !Collections.disjoint(vrniCollectorsUsedInSwitchIpfix,
                                                                  profile.getCollectorProfile().getIpAddressList()))
                                                    .collect(Collectors.toList())
                    ).build();
    }

    /**
     * We can have more than one switch ipfix profile.
     * The collector ip addresses of every switch ipfix profile are replaced by the
     * vrni collectors, which are the vrni proxy ips used in switch ipfix profiles.
     */
    NSXTIpfixConfig setVrniProxyIpAddresses(NSXTIpfixConfig filteredIpfixConfig, Set<String> vrniCollectorsUsedInSwitchIpfix) {
        NSXTIpfixConfig.Builder modifiedIpfixConfig = NSXTIpfixConfig.newBuilder(filteredIpfixConfig);
        modifiedIpfixConfig
                .getSwitchIpfixProfilesBuilderList().forEach(ipfixProfile ->
                                                                ipfixProfile.getCollectorProfileBuilder().clearIpAddress()
                                                                            .addAllIpAddress(vrniCollectorsUsedInSwitchIpfix));
        return modifiedIpfixConfig.build();
    }

    // get list of collector ips from nsx-t switch ipfix
    Set<String> getSwitchIpfixCollectorIps(NSXTIpfixConfig ipfixConfig) {
        // Duplicate IPs across profiles collapse into one set entry.
        return CollectionUtils
                .emptyIfNull(ipfixConfig.getSwitchIpfixProfilesList())
                .stream()
                .map(NSXTIpfixConfig.SwitchIpfixProfile::getCollectorProfile)
                .map(NSXTIpfixConfig.SwitchIpfixCollectorProfile::getIpAddressList)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
    }

    // get list of vrni proxies ips
    Set<String> getAllVrniProxyNodesIpAddresses(int customerId) {
        Iterable<ProxyNode> proxyNodes = null;
        try {
            proxyNodes = ConfigStoreUtils.retrieveAllAtAsync(configStore, BaseCoreEntity.PropertyName._canonical.name(),
                                            ObjectType.PROXY_NODE.getNumber(), ProxyNode.class, currentTime, customerId).get();
        } catch (Exception e) {
            // On a failed fetch null is returned, and transform then emits no event for the manager.
            logger.error("Failed to fetch proxy nodes ip addresses. For customer {} with error : {}", customerId, e);
            return null;
        }
        return retrieveProxyIps(proxyNodes);
    }


    Set<String> retrieveProxyIps(Iterable<ProxyNode> proxyNodes){
        Set<String> vrniProxyIps = new HashSet<>();
        // A null or empty iterable, and null nodes inside it, add nothing, giving an empty set
        // instead of a failure.
        if(NullOrEmpty.isFalse(proxyNodes)) {
            Iterator<ProxyNode> iterator = proxyNodes.iterator();
            while(iterator.hasNext()){
                ProxyNode proxyNode = iterator.next();
                if(proxyNode != null){
                    vrniProxyIps.addAll(proxyNode.getIpAddresses().stream().map(IpAddress::getIpAddress).collect(Collectors.toSet()));
                }
            }
        }
        return vrniProxyIps;
    }
}
