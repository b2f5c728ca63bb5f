/*
 * Turns one UCS fabric path vendor object into stored veth-to-fabric-interconnect paths. The
 * parsed endpoint list is checked for known cTypes, then five shared hops are resolved from it:
 * fex backplane port, fex device, fex fabric port, fabric port and fabric interconnect. If any hop
 * is missing the whole fabric path is dropped. Each server/ether virtual circuit that has a vnic
 * gets its own path, with an optional uplink port channel at the end. Its veth switch port has its
 * base set to the fex backplane hop, and the path is saved under a paths anchor keyed on the veth.
 * A failure in one circuit is logged and only skips that circuit.
 */
package com.pelvanix.programs.store.cisco.ucs.mapper;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.core.ucs.UCSEntityData;
import com.pelvanix.model.cisco.ucs.DcxVc;
import com.pelvanix.model.cisco.ucs.FabricPath;
import com.pelvanix.model.cisco.ucs.FabricPathEp;
import com.pelvanix.model.cisco.ucs.UCSEntity;
import com.pelvanix.model.cisco.ucs.core.UCSEntityModel;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BundledSwitchPort;
import com.pelvanix.model.core.PathType;
import com.pelvanix.model.core.PathsAnchorEntity;
import com.pelvanix.model.core.PathsEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.utils.PathUtils;
import com.pelvanix.model.graph.Path;
import com.pelvanix.model.mapper.ModelPathUtils;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.session.ISession;

import java.util.ArrayList;
import java.util.List;

public class FabricPathMapper extends CiscoUCSEntityMapper<UCSEntityModel> {

	public FabricPathMapper(UCSEntityModel coreObj,
			ISession session,
			int customerId,
			ListeningExecutorService executor)
	{
		super(coreObj, session,customerId,executor);
	}

	@Override
	public void map()
	{
		UCSEntity vendorObject = coreObj.getVendorObject();
		logger.debug("Mapping data from vendor object {} type {} vendor id {} Underlying type {}", 
				coreObj.getObjectGuid(),
				coreObj.getEntityType(),
				((UCSEntityData)coreObj.getDataObject()).getVendorId(), vendorObject.getEntityType());

		String managerId = vendorObject.getManagerId();
		// The endpoint list drives hop resolution, and the virtual circuit list drives how many
		// paths are written.
		FabricPath fabricPath = (FabricPath) CommonUtils.parseObject(vendorObject.getEntityData(), FabricPath.class);

		//The path is built from the fabric path endpoints, picked by their cType:
		//veth -> fex backplane port/port channel -> fex -> fex fabric port/port channel
		//-> fabric port/port channel -> fabric interconnect (-> uplink border port channel, if any)
		try
		{
			// This loop only validates and logs. It does not filter, so unsupported endpoints
			// still reach the resolver methods, which ignore them because none of their cType
			// branches match.
			for(FabricPathEp fabricPathEp :  fabricPath.getFabricPathEp())
			{
				logger.info("fabricPathEp is {}, {}", fabricPathEp, fabricPath.toString());
				String cType = fabricPathEp.getCType();
				if("mux-fabricport-to-hostpc".equalsIgnoreCase(cType) || 
						"mux".equalsIgnoreCase(cType) || 
						"mux-fabricpc-to-hostpc".equalsIgnoreCase(cType) || 
						"mux-fabricpc-to-hostport".equalsIgnoreCase(cType) || 
						"mux-fabric".equalsIgnoreCase(cType) || 
						"mux-fabricpc".equalsIgnoreCase(cType) || 
						"mux-hostpc-to-adaptorpc".equalsIgnoreCase(cType) || 
						"mux-to-host".equalsIgnoreCase(cType) || 
						"switchpc-to-hostpc".equalsIgnoreCase(cType)){
					;//all ok
				}else{
					logger.error("Unsupported FabricPathEp cType {} for fabric path {}", cType,  vendorObject.getEntityId());

				}
			}
			// Each resolver scans the endpoints in list order and returns the first match, so
			// endpoint order decides which one wins. The five references are resolved once and
			// shared by every virtual circuit below.
			Reference fexBackplanePortORPortChannel = getFexBackplanePortORPortChannel(managerId, fabricPath.getFabricPathEp());
			Reference fexFabricPortOrPortChannel  = getFexFabricPortORPortChannel(managerId, fabricPath.getFabricPathEp());
			Reference fabricPortOrPortChannel = getFabricPortOrPortChannel(managerId, fabricPath.getFabricPathEp());
			Reference fexRef = getFexReference(managerId, fabricPath.getFabricPathEp());
			Reference fabricInterconnectRef = getFIReference(managerId, fabricPath);

			logger.info("Fex Backplane Port/PortChannel {}", getGuidOrNull(fexBackplanePortORPortChannel));
			logger.info("Fex Fabric Port/PortChannel {}", getGuidOrNull(fexFabricPortOrPortChannel));
			logger.info("Fabric Port/PortChannel {}", getGuidOrNull(fabricPortOrPortChannel));
			logger.info("FEX Device {}", getGuidOrNull(fexRef));
			logger.info("Fabric Interconnect Device {}", getGuidOrNull(fabricInterconnectRef));

			// A path needs all five hops. If one is missing, no circuit is processed and nothing
			// is stored for this fabric path.
			if(null == fexBackplanePortORPortChannel ||
					null == fexFabricPortOrPortChannel ||  
					null == fabricPortOrPortChannel || 
					null == fexRef || 
					null == fabricInterconnectRef)
			{
				logger.error("One OR more of the essential path elements are missing..");
				return;
			}

			for(DcxVc dcxVc : fabricPath.getDcxVc())
			{
				// The per-circuit try means an exception, including one thrown by
				// addFexbackplanePortToVethSPB, skips only this circuit's path.
				try
				{
					// The role match is case-sensitive and the transport match is not. Circuits
					// with any other role or transport are skipped without a log.
					if("server".equals(dcxVc.getRole()) && "ether".equalsIgnoreCase(dcxVc.getTransport()))
					{
						List<Reference> pathElements = new ArrayList<Reference>();
						//Server end veth interface, if we don't get vnic info for veth, we are unable to link it with switch port
						String vnicId = dcxVc.getVnic();
						// A null or blank vnic skips the circuit before any reference or path is
						// built.
						if (vnicId == null || vnicId.trim().equals("")){
							logger.info("Vnic info is not present in dcxVC element, ignoring this");
							continue;
						}

						String vethGuid = CiscoUtils.getVirtualCircuitGuid(managerId, dcxVc.getId().toString());
						logger.info("Creating canonical ref for vif guid {}", vethGuid);
						Reference vethRef = sessionUtils.createRef(customerId, vethGuid, ObjectType.SWITCH_PORT);
						// The order of these adds is the hop order of the stored path, from veth
						// to fabric interconnect. Reordering them changes the path node order.
						pathElements.add(vethRef);
						pathElements.add(fexBackplanePortORPortChannel);
						pathElements.add(fexRef);
						pathElements.add(fexFabricPortOrPortChannel);
						pathElements.add(fabricPortOrPortChannel);
						pathElements.add(fabricInterconnectRef);

						// Both null and zero mean no uplink. The null check comes first, so
						// comparing to 0L cannot unbox a null.
						if(dcxVc.getOperBorderPortId() != null && dcxVc.getOperBorderPortId() != 0L ){
							//uplink port is present, append it at the end of the path
							String borderPortGuid = CiscoUtils.portChannelGuidForFI(vendorObject.getManagerId(), dcxVc.getSwitchId(), dcxVc.getOperBorderPortId());
							// The border port channel guid uses this circuit's switch id, not the
							// fabric path's switch id used for the fabric interconnect. The
							// canonical bundled port is fetched and waited on with get().
							BundledSwitchPort uplink = (BundledSwitchPort) sessionUtils.get(customerId,  borderPortGuid, ObjectType.BUNDLED_SWITCH_PORT, BaseCoreEntity.PropertyName._canonical.name()).get();
							// If the uplink is not stored, the path keeps its six hops and ends at
							// the fabric interconnect.
							if(uplink != null){
								pathElements.add(Reference.createCanonicalRefWithName(uplink));
							}else{
								logger.info("Uplink switch port {} can not be found", borderPortGuid);
							}
						}

						// The veth is stored with its new base before the path is written. If the
						// veth is absent, only a log line results and the path is still written.
						addFexbackplanePortToVethSPB(fexBackplanePortORPortChannel, vethRef);
						Path completePath = new Path();
						for(Reference ref : pathElements)
						{
							// Each hop becomes a path node through its model key, so every
							// reference added above must carry one.
							completePath.addPathNode(PathUtils.pathNode(ref.getModelKey()));
						}

						List<Path> pathList = Lists.newArrayList(completePath);
						// The guid is built from the manager, the fabric path entity id and the
						// circuit id, so each circuit of this fabric path gets its own PathsEntity
						// guid.
						String pathGuid = CiscoUtils.getPathGuid(managerId, vendorObject.getEntityId(), dcxVc.getId());
						PathsEntity pEntity = new PathsEntity();
						pEntity.setObjectGuid(pathGuid);
						pEntity.setVendorId(((UCSEntityData)coreObj.getDataObject()).getVendorId());
						updateManagerRef(pEntity, coreObj, customerId);
						pEntity.setPaths(pathList);
						pEntity.setPathType(PathType.CISCO_UCS_VETH_FI_UPLINK_PATH);
						// Paths are anchored on the veth's model key. If no anchor comes back,
						// this circuit's PathsEntity is not recorded and nothing is logged.
						Optional<PathsAnchorEntity> pathsAnchorEntityOp = ModelPathUtils.getOrCreatePathsAnchorEntity(vethRef.getModelKey(), session);
						if(pathsAnchorEntityOp.isPresent()){
							ModelPathUtils.updateAnchorPathsOfType(customerId, Lists.<PathsEntity>newArrayList(pEntity), pathsAnchorEntityOp.get(), PathType.CISCO_UCS_VETH_FI_UPLINK_PATH, session);
						}

					}
				}catch(Exception ex)
				{
					logger.error("Exception occurred in processing path for veth " + dcxVc.getId(), ex);
				}
			}
		}catch(Exception ex)
		{
			// This catches failures outside the per-circuit loop, such as while parsing,
			// validating or resolving hops. They are logged and not rethrown, so map() returns
			// normally.
			logger.error("Exception occured in processing path for entity " + vendorObject.getEntityId(), ex);
		}
	}

	/**
	 * Used only for logging, so a missing hop logs as null instead of throwing.
	 */
	private String getGuidOrNull(Reference ref)
	{
		return null == ref ? null : ref.getObjectGuid();
	}

	/**
	 * Loads the canonical veth switch port by model key, points its switch port base at the fex
	 * backplane hop and stores it. Lookup or store exceptions go to map()'s per-circuit catch.
	 */
	private void addFexbackplanePortToVethSPB(Reference fexBackplanePortORPortChannel, Reference vethRef) throws Exception{
		SwitchPort sp = (SwitchPort) session.get(vethRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
		if(sp != null){
			sp.setSwitchPortBase(fexBackplanePortORPortChannel);
			session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), sp , debugContext);
		}else{
			logger.info("Veth {} is not present, can set its switch port base to fex backplane port {}", vethRef.getObjectGuid(), fexBackplanePortORPortChannel.getObjectGuid());
		}
	}

	/**
	 * Returns a fex device reference from the first mux-fabric, mux-fabricpc or switchpc-to-hostpc
	 * endpoint, or null if none exists. The fex DN is taken two levels above that endpoint's DN.
	 */
	private Reference getFexReference(String managerId, List<FabricPathEp> fabricPathEp) 
	{
		for(FabricPathEp pathEp : fabricPathEp)
		{
			// support for "switchpc-to-hostpc" when dealing with Fex Channel 
			if("mux-fabric".equalsIgnoreCase(pathEp.getCType()) || "mux-fabricpc".equalsIgnoreCase(pathEp.getCType())||"switchpc-to-hostpc".equalsIgnoreCase(pathEp.getCType())  )
			{
				//Fex Dn for Fex_1/fabric/port-1 would be Fex_1
				String fexDn = CiscoUtils.getUCSAncestorDn(pathEp.getEpDn(), 2);
				String fexGuid = CiscoUtils.getObjectGuid(managerId, fexDn);
				return sessionUtils.createRef(customerId, fexGuid, ObjectType.CISCO_FEX);
			}
		}
		return null;
	}

	/**
	 * Never consults the endpoints. The fabric interconnect guid comes only from the fabric path's
	 * switch id and the manager.
	 */
	private Reference getFIReference(String managerId, FabricPath fabricPath)
	{
		//UCS element ids are derived from their DN, so the FI guid can be computed directly
		String fiId = CiscoUtils.getFabricInterconnectId(fabricPath.getSwitchId());
		String fiGuid = CiscoUtils.getObjectGuid(managerId, fiId);
		return sessionUtils.createRef(customerId,fiGuid, ObjectType.CISCO_FABRICINTERCONNECT_DEVICE);
	}

	/**
	 * mux-to-host yields a single SWITCH_PORT reference, and mux-hostpc-to-adaptorpc or
	 * switchpc-to-hostpc yields a BUNDLED_SWITCH_PORT. The guid is computed from the endpoint DN
	 * for every endpoint, even unmatched ones.
	 */
	private Reference getFexBackplanePortORPortChannel(String managerId, List<FabricPathEp> fabricPathEp)
	{

		for(FabricPathEp pathEp : fabricPathEp)
		{
			String fexBackplanePortDn =  pathEp.getEpDn();
			String epGuid = CiscoUtils.getObjectGuid(managerId, fexBackplanePortDn);

			String cType = pathEp.getCType();
			if("mux-to-host".equalsIgnoreCase(cType))
			{
				return sessionUtils.createRef(customerId, epGuid, ObjectType.SWITCH_PORT);
			}else if("mux-hostpc-to-adaptorpc".equalsIgnoreCase(cType) ||
					// support for "switchpc-to-hostpc" when dealing with Fex Channel.
					"switchpc-to-hostpc".equalsIgnoreCase(cType) 
					){
				return sessionUtils.createRef(customerId, epGuid, ObjectType.BUNDLED_SWITCH_PORT);
			}
		}

		return null;
	}

	/**
	 * mux-fabricport-to-hostpc and mux give a single port. The three fabric-port-channel cTypes
	 * give a bundled port. Both are keyed on the endpoint's own DN.
	 */
	private Reference getFexFabricPortORPortChannel(String managerId, List<FabricPathEp> fabricPathEp)
	{
		for(FabricPathEp pathEp : fabricPathEp)
		{
			String  fexFabricPortOrPortChannel = pathEp.getEpDn()  ;;
			String epGuid = CiscoUtils.getObjectGuid(managerId, fexFabricPortOrPortChannel);
			final String cType = pathEp.getCType();
			if("mux-fabricport-to-hostpc".equalsIgnoreCase(cType) || 
					"mux".equalsIgnoreCase(cType)){
				return sessionUtils.createRef(customerId, epGuid, ObjectType.SWITCH_PORT);

			}else if(  "mux-fabricpc-to-hostpc".equalsIgnoreCase(cType)	|| 	"mux-fabricpc-to-hostport".equalsIgnoreCase(cType)
					||   "switchpc-to-hostpc".equalsIgnoreCase(cType)){
				return sessionUtils.createRef(customerId, epGuid, ObjectType.BUNDLED_SWITCH_PORT);
			}
		}
		return null;
	}

	/**
	 * Unlike the other resolvers, this uses the peer DN, the far side of the fex fabric link. For
	 * a lone switchpc-to-hostpc endpoint with epDn X and peerDn Y, the backplane and fex fabric
	 * hops are bundled X, this hop is bundled Y, and the fex is two levels above X.
	 */
	private Reference getFabricPortOrPortChannel(String managerId, List<FabricPathEp> fabricPathEp) 
	{
		for(FabricPathEp pathEp : fabricPathEp)
		{
			String  fexFabricPortOrPortChannel = pathEp.getPeerDn()  ;
			String epGuid = CiscoUtils.getObjectGuid(managerId, fexFabricPortOrPortChannel);
			if("mux-fabric".equalsIgnoreCase(pathEp.getCType()))
			{
				return sessionUtils.createRef(customerId, epGuid, ObjectType.SWITCH_PORT);
			}else if("mux-fabricpc".equalsIgnoreCase(pathEp.getCType()) || 
					// support for "switchpc-to-hostpc" when dealing with Fex Channel 
					"switchpc-to-hostpc".equalsIgnoreCase(pathEp.getCType()) ){
				return sessionUtils.createRef(customerId, epGuid, ObjectType.BUNDLED_SWITCH_PORT);
			}

		}
		return null;
	}

}
