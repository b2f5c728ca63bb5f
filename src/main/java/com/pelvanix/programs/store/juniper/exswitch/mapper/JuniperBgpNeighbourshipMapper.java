/*
 * Turns a switch's Base64-encoded BGP peering protobuf into the BGP section of its router device's
 * config and stores it, then decides whether topology role inference must be rerun. map() finds
 * the switch device by the entity's GUID and the router device it references, rebuilds the
 * neighbour set from the decoded message, and gathers EVPN and inet-vpn flags in a BgpConfigInfo
 * on the way. inferTopology() compares the role those flags suggest with the device's current
 * role. generateTopologyInferenceSDM() appends an inference request to the list handed in by the
 * caller. Any exception in map() is logged and swallowed so later mapping still runs.
 */
package com.pelvanix.programs.store.juniper.exswitch.mapper;

import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.FlagState;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.routing.BgpConfig;
import com.pelvanix.model.core.routing.BgpNeighbour;
import com.pelvanix.model.core.routing.RouterConfig;
import com.pelvanix.model.core.routing.RouterDevice;
import com.pelvanix.model.genericdevice.BGPConnectionStates;
import com.pelvanix.model.genericdevice.BGPType;
import com.pelvanix.model.genericdevice.BgpNeighbor;
import com.pelvanix.model.genericdevice.BgpPeeringConfig;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.infra.KeyMessage;
import com.pelvanix.programs.store.cisco.catalyst4500.mapper.CiscoL3SwitchEntityMapper;
import com.pelvanix.programs.store.juniper.topology.inference.BgpConfigInfo;
import com.pelvanix.storage.session.ISession;

import java.util.LinkedHashSet;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

public class JuniperBgpNeighbourshipMapper extends CiscoL3SwitchEntityMapper<CiscoL3SwitchEntity> {

	/**
	 * Message type set on every inference request this class builds.
	 */
	public static final String INFER_TOPOLOGY = "com.pelvanix.model.juniper.bgpevpn.infer.topology";

	public JuniperBgpNeighbourshipMapper(CiscoL3SwitchEntity coreObj, ISession session, int customerId,
			ListeningExecutorService executor, List<SelfDescribingMessageDO> sdms) {
		super(coreObj, session, customerId, executor);
		this.sdms = sdms;
	}

	/**
	 * Supplied by the caller; this mapper only appends to it, so the caller reads the queued
	 * requests after map() returns and the list must accept additions.
	 */
	private final List<SelfDescribingMessageDO> sdms;
	
	@Override
	public void map() {
		
    	try {
            com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity vendorObject = (com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj.getVendorObject();
            // Base64 text of a serialized BgpPeeringConfig; null or empty means the switch
            // reported no BGP peering.
            String content = vendorObject.getEntityData();
            
            // Blocking lookup, through get() on the returned future, of the switch device stored
            // under this entity's GUID; a missing device ends mapping with nothing written.
            CiscoL3SwitchDevice device = (CiscoL3SwitchDevice) sessionUtils.get(customerId, coreObj.getObjectGuid(),
                    ObjectType.CISCO_L3SWITCH_DEVICE, BaseCoreEntity.PropertyName._canonical.name()).get();
            
            if (device == null) {
                logger.info("No device for {}", coreObj.getObjectGuid());
                return;
            }
            // The BGP data goes into the router device that the switch device references, not into
            // the switch device itself.
            RouterDevice routerDevice = (RouterDevice) session.get(
            		device.getRouterDevice().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
            RouterConfig routerConfig = routerDevice.getRouterConfig();
            
            // With no content, BGP data left from an earlier run is cleared and the router device
            // stored; if there was no BgpConfig, nothing is written.
            if (NullOrEmpty.isTrue(content)) {
                logger.info("No bgp neighborship content for {}", coreObj.getObjectGuid());
                if(routerConfig != null && routerConfig.getBgpConfig() != null){
                	routerConfig.setBgp(null);
                	routerConfig.setBgpConfig(null);
                	session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), routerDevice, debugContext);
                	/*if it was previously enabled, we should regenerate the inference by saying now there's no BGP involved*/
                	if(NullOrEmpty.isFalse(device.getRole())){
                		// A non-empty role means the device was classified before, so a request is
                		// queued to redo inference without BGP; an unclassified device needs none.
                		generateTopologyInferenceSDM(device);
                		return;
                	}else{
                		return;
                	}
                }else{
                	return;
                }
            }
            
            // A malformed payload throws here and is caught below, leaving the stored router
            // device unchanged.
            BgpPeeringConfig bgpPeeringConfig = BgpPeeringConfig.parseFrom(Base64.decodeBase64(content));
        	if(routerConfig == null){
        		routerConfig = new RouterConfig();
        		routerDevice.setRouterConfig(routerConfig);
        	}
        	
            routerConfig.setBgp(FlagState.Enabled);
            BgpConfig bgpConfig =  routerConfig.getBgpConfig();
            // An existing BgpConfig is reused and its other fields are kept, but its neighbours are
            // replaced by the ones reported now. A new one is attached to the router config only
            // after the loop.
            if(bgpConfig == null){
                bgpConfig =  new BgpConfig();
            }
            bgpConfig.setBgpNeighbours(new LinkedHashSet<>());
        	
            // An ASN of 0 counts as unset, and a reused BgpConfig then keeps the local AS it
            // already had.
            if(bgpPeeringConfig.getAsn()!=0){
            	//this is the local BGP process AS
            	bgpConfig.setLocalAS(Integer.toString(bgpPeeringConfig.getAsn()));
            }     
            
            // Each flag is only written while it is false, so once any neighbour sets it, it stays
            // true for the rest of the loop and summarises all neighbours.
            BgpConfigInfo bgpConfigInfo = new BgpConfigInfo();
            //now add each neighbor info
            for (BgpNeighbor bn : bgpPeeringConfig.getNeighborList()) {
            	BgpNeighbour bgpNeighbour = new BgpNeighbour();
            	List<String> afList = Lists.newArrayList();
            	for(String af : bn.getAddressFamiliesList()){
            		afList.add(af);
            	}
            	bgpNeighbour.setAddressFamilies(afList);
            	
            	// BGP_NOSTATE leaves the status unset; any other state is stored with every "BGP_"
            	// removed from its enum name.
            	if(bn.hasStatus() && !bn.getStatus().equals(BGPConnectionStates.BGP_NOSTATE)){
                	bgpNeighbour.setBgpStatus(bn.getStatus().name().replace("BGP_", ""));            		
            	}
            	if(bn.hasAsn() && bn.getAsn()!=0){
            		//this is the external bgp process AS
            		bgpNeighbour.setRemoteAS(Integer.toString(bn.getAsn()));
            	}
            	if(bn.hasHoldDownTimer()){
            		bgpNeighbour.setHoldDownTimer(bn.getHoldDownTimer());
            	}
            	if(bn.hasKeepAliveTimer()){
            		bgpNeighbour.setKeepAliveTimer(bn.getKeepAliveTimer());
            	}
            	if(bn.hasRouteReflectorClient()){
            		bgpNeighbour.setRouteReflectorClient(bn.getRouteReflectorClient());
            	}
            	// The address is only set when both the address and the prefix length are present.
            	if(bn.hasIp() && bn.getIp().hasIpAddr() && bn.getIp().hasPrefixLen()){
            		bgpNeighbour.setIpAddress(IpAddress.create(bn.getIp().getIpAddr(), bn.getIp().getPrefixLen()));
            	}
            	if(bn.hasWeight()){
            		bgpNeighbour.setWeight(bn.getWeight());
            	}
            	if(bn.hasLocalAsn()){
            		bgpNeighbour.setLocalAsn(Integer.toString(bn.getLocalAsn()));
            	}
            	if(bn.hasLocalId()){
            		bgpNeighbour.setLocalId(bn.getLocalId());
            	}
            	// Types other than EBGP and IBGP are stored as "UNKNOWN", which none of the EVPN
            	// checks below match.
            	if(bn.getBgpType().equals(BGPType.EBGP)){
            		bgpNeighbour.setBgpType("EBGP");
            	}else if(bn.getBgpType().equals(BGPType.IBGP)){
            		bgpNeighbour.setBgpType("IBGP");
            	}else{
            		bgpNeighbour.setBgpType("UNKNOWN");
            	}
            	            	
            	bgpConfig.addBgpNeighbour(bgpNeighbour);
            	
            	if(!bgpConfigInfo.isInetVpn()){
            		bgpConfigInfo.setInetVpn(bgpNeighbour.getAddressFamilies().contains("inet-vpn-unicast"));
            	}
            	
            	// Example: one IBGP peer with families [evpn] that is a route-reflector client
            	// sets evpnInternalRR, and another IBGP evpn peer that is not a client sets
            	// evpnInternal; with both set, inferTopology reads the device as a spine.
            	if(!bgpConfigInfo.isEvpnInternalRR()){
            		bgpConfigInfo.setEvpnInternalRR(bgpNeighbour.getAddressFamilies().contains("evpn") && "IBGP".equalsIgnoreCase(bgpNeighbour.getBgpType()) 
            				&& bgpNeighbour.isRouteReflectorClient());
            	}
            	
            	if(!bgpConfigInfo.isEvpnInternal()){
            		bgpConfigInfo.setEvpnInternal(bgpNeighbour.getAddressFamilies().contains("evpn") && "IBGP".equalsIgnoreCase(bgpNeighbour.getBgpType()) 
            		&& !(bgpNeighbour.isRouteReflectorClient()));
            	}
            	
            	if(!bgpConfigInfo.isEvpnExternal()){
            		bgpConfigInfo.setEvpnExternal(bgpNeighbour.getAddressFamilies().contains("evpn") && "EBGP".equalsIgnoreCase(bgpNeighbour.getBgpType()));
            	}
            	
            }
            routerConfig.setBgpConfig(bgpConfig);
            
            // Nothing is stored until the loop finishes, so an exception while building neighbours
            // leaves the stored router device as it was.
            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), routerDevice, debugContext);
            
            // Runs after the store, so a request is queued only once the new BGP state is saved.
            inferTopology(device, bgpConfigInfo);
        } catch (Exception e) {
            // lets not stop further mapping
            logger.error("Cannot save BGP information", e);
        }
	}

	private void inferTopology(CiscoL3SwitchDevice device, BgpConfigInfo bgpConfigInfo) {
		// Leaf: some IBGP evpn non-client peer, no IBGP evpn client peer, and no peer with
		// inet-vpn-unicast.
		boolean isPossibleLeaf = !bgpConfigInfo.isEvpnInternalRR() && bgpConfigInfo.isEvpnInternal() && !bgpConfigInfo.isInetVpn();
		// Spine: both client and non-client IBGP evpn peers.
		boolean isPossibleSpine = bgpConfigInfo.isEvpnInternalRR() && bgpConfigInfo.isEvpnInternal();
		// Super spine: some EBGP evpn peer and no IBGP evpn client peer.
		boolean isPossibleSuperSpine = !bgpConfigInfo.isEvpnInternalRR() && bgpConfigInfo.isEvpnExternal();
		// The branches run in order and at most one request is queued. Leaf and spine exclude each
		// other, but leaf and super spine can both hold; then a device already labelled "leaf"
		// still gets a request from the super-spine branch, because its role is not "super_spine".
		if(isPossibleLeaf && !"leaf".equalsIgnoreCase(device.getRole())){
			generateTopologyInferenceSDM(device);		
		}else if(isPossibleSpine && !"spine".equalsIgnoreCase(device.getRole())){
			generateTopologyInferenceSDM(device);
		}else if(isPossibleSuperSpine && !"super_spine".equalsIgnoreCase(device.getRole())){
			generateTopologyInferenceSDM(device);
		}else if((!isPossibleLeaf) && (!isPossibleSpine) && (!isPossibleSuperSpine) && NullOrEmpty.isFalse(device.getRole())){
			generateTopologyInferenceSDM(device);
		}
	}

	private void generateTopologyInferenceSDM(CiscoL3SwitchDevice device) {
		long currentTimeMillis = Clock.instance().getCurrentTimeMillis();
		KeyMessage deviceKeyMessage = KeyMessage.newBuilder().setKey(device.getModelKey().getKey())
				.setTimeinstant(currentTimeMillis).build();
		// The hash key is the device key, so all requests for one device share it; the payload is
		// the serialized KeyMessage carrying that key and the same clock reading as the timestamp.
		SelfDescribingMessageDO sdm = SelfDescribingMessageDO.newBuilder().setType(INFER_TOPOLOGY)
				.setSourceId(JuniperBgpNeighbourshipMapper.class.getCanonicalName()).setCustomerId(customerId)
				.setHashKey(device.getModelKey().getKey()).setTimestamp(currentTimeMillis).addPayloads(deviceKeyMessage.toByteString()).build();
		sdms.add(sdm);
	}
}
