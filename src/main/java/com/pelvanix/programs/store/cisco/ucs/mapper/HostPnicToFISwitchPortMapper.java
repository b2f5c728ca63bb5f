/*
 * Links a physical NIC switch port to its fabric interconnect peer port using one adaptor host
 * ethernet interface. Only virtual, server-role interfaces are handled. The pnic is found by MAC,
 * its switch port base is set from the peer DN or cleared when there is none, and it is stored.
 * Any exception is logged and rethrown unchecked.
 */
package com.pelvanix.programs.store.cisco.ucs.mapper;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.core.ucs.UCSEntityData;
import com.pelvanix.model.cisco.ucs.AdaptorHostEthIf;
import com.pelvanix.model.cisco.ucs.UCSEntity;
import com.pelvanix.model.cisco.ucs.core.UCSEntityModel;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.utils.SwitchPortUtils;
import com.pelvanix.storage.session.ISession;

public class HostPnicToFISwitchPortMapper extends CiscoUCSEntityMapper<UCSEntityModel> {

	/**
	 * Used only to look up the pnic by MAC address.
	 */
	private final SwitchPortUtils switchPortUtils;
	
	public HostPnicToFISwitchPortMapper(UCSEntityModel coreObj,
			ISession session,
			int customerId,
			ListeningExecutorService executor, 
			SwitchPortUtils switchPortUtils)
	{
		super(coreObj, session,customerId,executor);
		this.switchPortUtils = switchPortUtils; 
	}

	@Override
	public void map()
	{
		UCSEntity vendorObject = coreObj.getVendorObject();
		String entityType = vendorObject.getEntityType();
		String managerId = vendorObject.getManagerId();
		String entityId = vendorObject.getEntityId();

		logger.debug("Mapping data from vendor object {} type {} vendor id {} Underlying type {}", 
				coreObj.getObjectGuid(),
				coreObj.getEntityType(),
				((UCSEntityData)coreObj.getDataObject()).getVendorId(), entityType);

		try{
			//parse host eth interface; the pnic is looked up by its mac
			AdaptorHostEthIf hostInterface = (AdaptorHostEthIf) CommonUtils.parseObject(vendorObject.getEntityData(), AdaptorHostEthIf.class);
			// Both checks are case-insensitive. Any other type or role returns without storing
			// anything.
			if(!"virtual".equalsIgnoreCase(hostInterface.getIfType()) || !"server".equalsIgnoreCase(hostInterface.getIfRole())){
				logger.warn("Not mapping entity {} manager {} as ifType is [{}] Or ifRole is [{}]", entityId, managerId, hostInterface.getIfType(), hostInterface.getIfRole());
				return;
			}

			String mac = hostInterface.getMac();
			SwitchPort pnic = switchPortUtils.findPnicByMacAddress(customerId, mac);
			// If no pnic matches the MAC, nothing is stored and the call returns normally after
			// logging.
			if(pnic != null){
				String peerDn = hostInterface.getPeerDn();
				// The peer is set when a peer DN is present.
				if(NullOrEmpty.isFalse(peerDn)){
					setPeerReference(managerId, pnic, peerDn);
				}else{
					//if peer reference comes back as null, then we delete the existing peer
					pnic.setSwitchPortBase(null);
				}
				session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), pnic, debugContext);
			}else{
				logger.error("No Pnic found for mac {} for vendorId {}", mac, entityId);
			}
		}catch(Exception ex){
			logger.error("Exception occurred while setting peer port for entity {} manager {}", entityId, managerId);
			// Rethrows unchecked, so unlike the fabric path mapper a failure reaches the caller of
			// map().
			throw Throwables.propagate(ex);
		}
	}

	/**
	 * The peer reference is always typed SWITCH_PORT, with a guid built from the manager and the
	 * peer DN.
	 */
	private void setPeerReference(String managerId, SwitchPort pnicSp, String peerDn){
		String peerGuid = CiscoUtils.getObjectGuid(managerId,  peerDn);
		pnicSp.setSwitchPortBase(sessionUtils.createRef(customerId, peerGuid, ObjectType.SWITCH_PORT));
	}

}
