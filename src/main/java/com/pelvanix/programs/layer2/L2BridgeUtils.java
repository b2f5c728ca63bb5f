/*
 * Reads and builds L2 bridge objects that join VLAN layer2 networks, and uses them to find gateway
 * router interfaces. A bridge's identity is deterministic: getL2BridgeGuid derives a guid from the
 * manager id and the sorted VLAN ids, and the get and create methods look up or build a bridge by
 * that guid. createL2Bridge returns an object it does not store, whose references point at VLAN
 * networks of the default fabric. updateAllL2NetworkWithBridgeRef writes a back-reference to the
 * bridge into each of those networks. getL2BridgesForL2Network follows those back-references from
 * a network, and getRouterInterfacesFromL2NetworksAndBridges searches every network of each bridge
 * found for a gateway interface.
 */
package com.pelvanix.programs.layer2;

import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.graph.traversal.Graph;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.ILayer2Network;
import com.pelvanix.model.core.L2Bridge;
import com.pelvanix.model.core.Layer2Network;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.topology.path.NetworkEndpoint;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

import edu.emory.mathcs.backport.java.util.Collections;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class L2BridgeUtils {

	    private static final Logger logger = LoggerFactory.getLogger(L2BridgeUtils.class);
	    
	    
	    /**
	     * Always returns a set, never null: it is empty for any key that is not a VLAN or VXLAN
	     * network. Any exception while loading is logged and swallowed, so bridges loaded before
	     * the failure stay in the returned set and the rest are silently missing.
	     */
	    public static Set<L2Bridge> getL2BridgesForL2Network(ModelKey l2MK, IReadSession readSession) {
	    	Set<L2Bridge> l2BridgeSet = new HashSet<L2Bridge>();
	    	logger.info("Seeking l2 bridges for l2 network {}", l2MK.toString());
	    	//If this is a layer2 network (object types 12 and 11), check if this is part of L2Bridge
			if ((l2MK.getObjectType() == ObjectType.VLAN_L2_NETWORK_VALUE) || (l2MK.getObjectType() == ObjectType.VXLAN_L2_NETWORK_VALUE)) {
				try {
					Layer2Network vlanLayer2Network = (Layer2Network) readSession.get(l2MK, BaseCoreEntity.PropertyName._canonical.name()).get();
					logger.info("Found Layer2Network {}", vlanLayer2Network.getModelKey().toString());
					Set<Reference> l2BridgeList = vlanLayer2Network.getL2Bridges();
					logger.info("Found l2bridge list {}", l2BridgeList);
					for (Reference l2BridgeRef : l2BridgeList) {
						//References of object type 1156 are not core L2 bridges
						if (l2BridgeRef.getModelKey().getObjectType() == ObjectType.L2_BRIDGE_VALUE) {
							continue;
						}
						L2Bridge l2Bridge = (L2Bridge) readSession.get(l2BridgeRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
						logger.info("Found l2Bridge core obj {}", l2Bridge.getModelKey());
						l2BridgeSet.add(l2Bridge);
					}
				} catch (Exception e) {
					logger.error("Failed to get L2Bridges for {}", l2MK, e);
				}
			}
	    	
			logger.info("Returning l2bridge set {}", l2BridgeSet);
	    	
	    	return l2BridgeSet;
	    }
	    
	    /**
	     * The caller's list is copied first, so sorting leaves it untouched and VLAN order cannot
	     * change the guid. For example, ("m1", [20, 10]) becomes
	     * "[m1]-[default-layer2-bridge_10_20]", and an empty list gives
	     * "[m1]-[default-layer2-bridge]".
	     */
	    public static String getL2BridgeGuid(String managerId, List<Integer> vlanIdsInBridge) {
	    	    	   
	    	List<Integer> localList = new ArrayList<Integer>();
	    	localList.addAll(vlanIdsInBridge);
	    	
	    	//Sort the vlan numbers, this allows vlan order to have no effect on the bridge name
	    	Collections.sort(localList);
	    	
	    	//Default name
	    	String guid = "default-layer2-bridge";
	    	
	    	//Append the supported vlan numbers to the name to deterministically create a name
	    	for (Integer vlanId : localList) {
	    		guid += "_" + vlanId;
	    	}
	    	
	    	//Form the guid from manager id and vlan numbers to support multi-fabric
	    	return String.format("[%s]-[%s]", managerId, guid);	
	    }

	    
	    /**
	     * Derives the guid from the manager id and VLAN ids, then delegates to the overload that
	     * takes an explicit guid.
	     */
	    public static L2Bridge createL2Bridge(int customerId, String managerId, List<Integer> vlanIdsInBridge, ISession session) throws Exception {
	    	
	    	String bridgeGuid = getL2BridgeGuid(managerId, vlanIdsInBridge);
	    	return createL2Bridge(customerId, vlanIdsInBridge, session, bridgeGuid); 
	    	    	
	    }    
	    
	    
	    /**
	     * The guid becomes both the object guid and the asset identifier. The bridge is only built
	     * in memory; nothing here stores it, so a caller that needs it persisted must store it.
	     */
	    public static L2Bridge createL2Bridge(int customerId, List<Integer> vlanIdsInBridge, ISession session,  String bridgeGuid) throws Exception {
	    	
	    	//Make core L2 bridge
	    	L2Bridge coreL2Bridge = new L2Bridge();
	    	
	    	//Set the parameters of the core object
	    	coreL2Bridge.setObjectGuid(bridgeGuid);
	    	coreL2Bridge.setAssetIdentifier(bridgeGuid);
	    	
	    	SessionUtils sessionUtils = new SessionUtils(session);
	    	//Compute the L2 network references for this bridge
	    	Set<Reference> l2nRefSet = new HashSet<Reference>();
	    	// Network references always use the fixed "default-layer2-fabric" and the VLAN backing
	    	// type, whatever manager id produced the bridge guid.
	    	for (Integer vlanId : vlanIdsInBridge) {
	    		String id = Layer2Utils.getLayer2NetworkGuid("default-layer2-fabric", ILayer2Network.BackingNetworkType.VLAN, vlanId.toString());
	    		Reference l2ref = sessionUtils.createRef(customerId, id, ObjectType.VLAN_L2_NETWORK);
	    		l2nRefSet.add(l2ref);
	    	}

	    	coreL2Bridge.setBridgedVlanL2NetworkRefs(l2nRefSet);
	    	
	    	return coreL2Bridge;
	    	
	    }
	    
	    /**
	     * Each bridged network is loaded, and the bridge's canonical reference is added and stored
	     * only if it is absent, so repeated calls do not duplicate references or rewrite unchanged
	     * networks. A failure on one network is logged and the loop moves on to the next.
	     */
	    public static void updateAllL2NetworkWithBridgeRef(int customerId, ISession session, L2Bridge l2Bridge) {
	    	Reference l2bridgeRef = Reference.createCanonicalRef(l2Bridge);
	    	
	    	for (Reference l2networkRef : l2Bridge.getBridgedVlanL2NetworkRefs()) {
	    		try {
	    			logger.info("Updating the L2Bridge {} with reference {} in l2network {}", new Object[]{l2Bridge.getModelKey(),l2bridgeRef,l2networkRef.getModelKey()});
					
		    		Layer2Network layer2Network = (Layer2Network) session.get(l2networkRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
		    	
		    		//Add the l2 bridge reference to the L2 network and store in repository
		    		
		    		
		    		if (!layer2Network.getL2Bridges().contains(l2bridgeRef)) {
		    			layer2Network.addL2Bridge(l2bridgeRef);	
			    		
		    			logger.info("Post add, the layer2 network bridge list is {}", layer2Network.getL2Bridges());
			    		
			    		session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), layer2Network, 
			    				DebugContext.create(L2BridgeUtils.class.getSimpleName()));
			    		
			    		
			    	} else {
			    		logger.info("Layer2Network {} already contains reference to L2Bridge {}",layer2Network.getModelKey().toString(),l2bridgeRef);
			    	}
					
				} catch (Exception e) {
					logger.error("Unable to find Layer2Network for {}", l2networkRef.toString(), e);
				}
	    	}
	    	
	    }
	    
	    
	    /**
	     * Looks up the bridge by its deterministic guid. When the lookup yields null, it builds a
	     * new bridge with that same guid through createL2Bridge; that new bridge is not stored
	     * here.
	     */
	    public static L2Bridge getOrCreateL2Bridge(int customerId, String managerId, List<Integer> vlanIdsInBridge, ISession session) throws Exception { 	
	    	String bridgeGuid = getL2BridgeGuid(managerId, vlanIdsInBridge);
	    	
	    	SessionUtils sessionUtils = new SessionUtils(session);
	    	L2Bridge l2Bridge = (L2Bridge) sessionUtils.get(customerId, bridgeGuid, ObjectType.L2_BRIDGE, BaseCoreEntity.PropertyName._canonical.name()).get();
	    	return (l2Bridge == null? createL2Bridge(customerId, vlanIdsInBridge, session, bridgeGuid) : l2Bridge);
	    	
	    }
	    
	    /**
	     * Performs the same lookup as getOrCreateL2Bridge without the create step, so the caller
	     * gets null when no bridge with that guid exists.
	     */
	    public static L2Bridge getL2Bridge(int customerId, String managerId, List<Integer> vlanIdsInBridge, ISession session) throws Exception {
			String bridgeGuid = getL2BridgeGuid(managerId, vlanIdsInBridge);
			SessionUtils sessionUtils = new SessionUtils(session);
			return (L2Bridge) sessionUtils.get(customerId, bridgeGuid, ObjectType.L2_BRIDGE, BaseCoreEntity.PropertyName._canonical.name()).get();
		}
	    
	    

	    
	    /**
	     * Returns the first non-empty gateway list found. Bridges are visited in HashSet order, so
	     * when several bridges match, which one wins is not fixed. Each bridge's networks can
	     * include l2MK itself. Exceptions from getGatewayRouterInterfaces propagate to the caller.
	     */
	    public static List<RouterInterface> getRouterInterfacesFromL2NetworksAndBridges(String nextHop, ModelKey l2MK, 
	    		IReadSession readSession, Graph modelGraph, NetworkEndpoint src) throws Exception {
	    	Set<L2Bridge> l2BridgeList = getL2BridgesForL2Network(l2MK, readSession);
			logger.info("Got L2BridgeList {}", l2BridgeList);
			for (L2Bridge l2Bridge : l2BridgeList) {
				logger.info("For l2bridge {}, checking l2network references {}", l2Bridge.getModelKey(),l2Bridge.getBridgedVlanL2NetworkRefs());
				for (Reference l2nReference : l2Bridge.getBridgedVlanL2NetworkRefs()) {
					List<RouterInterface> routerInterfaces = Layer2Utils.getGatewayRouterInterfaces(l2nReference.getModelKey(), nextHop, modelGraph, src, readSession, null, null);
					if (NullOrEmpty.isFalse(routerInterfaces)) {
						return routerInterfaces;
					} else {
						logger.info("Didnt find gateway IP {} in L2Network {}",nextHop,l2nReference.getModelKey());
					}
				}
			}
	    	
	    	// Returns null, not an empty list, when there are no bridges or no network of any
	    	// bridge yields a gateway interface.
	    	return null;	    	
	    }
}
