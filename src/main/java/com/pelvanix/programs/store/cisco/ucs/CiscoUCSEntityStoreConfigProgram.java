/*
 * Stores UCS inventory entities by choosing a mapper from the entity-type path string on each
 * object's UCSEntity vendor object, then running that mapper against an init-time session. The
 * mapper does the real writing of canonical objects. The data entity is always a new empty
 * UCSEntityData, and doStoreDataObject stores nothing. Separately, the manager ref and the manager
 * object are both keyed by the hostname extracted from the vendor object's manager id, so the ref
 * from getManagerRef resolves to the UCSManager that storeManager creates when it is absent.
 */
package com.pelvanix.programs.store.cisco.ucs;

import com.google.common.base.Optional;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.cisco.core.UCSManager;
import com.pelvanix.model.cisco.core.ucs.UCSEntityData;
import com.pelvanix.model.cisco.ucs.UCSEntity;
import com.pelvanix.model.cisco.ucs.core.UCSEntityModel;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.programs.store.cisco.BaseCiscoStoreConfigProgram;
import com.pelvanix.programs.store.cisco.ucs.mapper.ChassisMapper;
import com.pelvanix.programs.store.cisco.ucs.mapper.CiscoFIVlanMapper;
import com.pelvanix.programs.store.cisco.ucs.mapper.CiscoUCSEntityMapper;
import com.pelvanix.programs.store.cisco.ucs.mapper.EthernetInterfaceMapper;
import com.pelvanix.programs.store.cisco.ucs.mapper.FabricPathMapper;
import com.pelvanix.programs.store.cisco.ucs.mapper.FexMapper;
import com.pelvanix.programs.store.cisco.ucs.mapper.HostPnicToFISwitchPortMapper;
import com.pelvanix.programs.store.cisco.ucs.mapper.HostnameMapper;
import com.pelvanix.programs.store.cisco.ucs.mapper.MacAddTableMapper;
import com.pelvanix.programs.store.cisco.ucs.mapper.NicMapper;
import com.pelvanix.programs.store.cisco.ucs.mapper.PortChannelMapper;
import com.pelvanix.programs.store.cisco.ucs.mapper.ServerMapper;
import com.pelvanix.programs.store.cisco.ucs.mapper.SwitchMapper;
import com.pelvanix.programs.store.cisco.ucs.mapper.SwitchPortMapper;
import com.pelvanix.programs.store.cisco.ucs.mapper.VlanMapper;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.programs.utils.SwitchPortUtils;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.List;

public class CiscoUCSEntityStoreConfigProgram extends
		BaseCiscoStoreConfigProgram<UCSEntityModel, UCSEntityData> {
	@Override
	protected UCSEntityModel createCoreEntityInstance() {
		return new UCSEntityModel();
	}

	/**
	 * Ignores both arguments and returns a fresh empty UCSEntityData on every call, so no existing
	 * data object is looked up or reused.
	 */
	@Override
	protected UCSEntityData getOrCreateDataEntityInstance(UCSEntityModel coreObj,
			int customerId) {
		return new UCSEntityData();
	}
	
	@Override
	protected void doMap(UCSEntityModel coreObj, int customerId,List<SelfDescribingMessageDO> sdms) {
		CiscoUCSEntityMapper mapper = null;
		// One session is built per doMap call from the shared config store, data model,
		// currentTime and change-event queue, and the selected mapper writes through it.
		ISession session = SessionFactory.getInstance().getInitTimeSession(configStore, dataModel, currentTime, changeEventQueue);
		// Matching is exact and case-sensitive, and the first equal literal wins. A null entity
		// type matches nothing and reaches the final else. If the vendor object is not a
		// UCSEntity, the cast throws ClassCastException.
		if("topSystem/equipmentChassis".equals(((UCSEntity)coreObj.getVendorObject()).getEntityType())){
			 mapper = new ChassisMapper(coreObj, session,customerId,executor);
		}
		else if("topSystem/equipmentChassis/computeBlade".equals(((UCSEntity)coreObj.getVendorObject()).getEntityType())){
			mapper = new ServerMapper(coreObj, session,customerId,executor);
		}
		else if("topSystem/equipmentChassis/computeBlade/adaptorUnit/adaptorExtEthIf".equals(((UCSEntity)coreObj.getVendorObject()).getEntityType())){
			// External and host adaptor Ethernet interfaces under a blade both go to NicMapper,
			// and their adaptorVlan children both go to VlanMapper.
			mapper = new NicMapper(coreObj, session,customerId,executor);
		}
		else if("topSystem/equipmentChassis/computeBlade/adaptorUnit/adaptorHostEthIf".equals(((UCSEntity)coreObj.getVendorObject()).getEntityType())){
			mapper = new NicMapper(coreObj, session,customerId,executor);
		}
		else if("topSystem/equipmentChassis/computeBlade/adaptorUnit/adaptorExtEthIf/adaptorVlan".equals(((UCSEntity)coreObj.getVendorObject()).getEntityType())){
			mapper = new VlanMapper(coreObj, session,customerId,executor);
		}
		else if("topSystem/equipmentChassis/computeBlade/adaptorUnit/adaptorHostEthIf/adaptorVlan".equals(((UCSEntity)coreObj.getVendorObject()).getEntityType())){
			mapper = new VlanMapper(coreObj, session,customerId,executor);
		}
		else if("topSystem/equipmentChassis/equipmentIOCard".equals(((UCSEntity)coreObj.getVendorObject()).getEntityType())){
			// IO cards under a chassis and under a FEX share FexMapper. Their server and switch
			// port-group interfaces, and the switch card's etherPIo ports, all go to
			// SwitchPortMapper.
			mapper = new FexMapper(coreObj, session,customerId,executor);
		}
		else if("topSystem/equipmentChassis/equipmentIOCard/portGroup/etherServerIntFIo".equals(((UCSEntity)coreObj.getVendorObject()).getEntityType())){
			mapper = new SwitchPortMapper(coreObj, session,customerId,executor);
		}
		else if("topSystem/equipmentChassis/equipmentIOCard/portGroup/etherSwitchIntFIo".equals(((UCSEntity)coreObj.getVendorObject()).getEntityType())){
			mapper = new SwitchPortMapper(coreObj, session,customerId,executor);
		}
		else if("topSystem/equipmentFex/equipmentIOCard".equals(((UCSEntity)coreObj.getVendorObject()).getEntityType())){
			mapper = new FexMapper(coreObj, session,customerId,executor);
		}
		else if("topSystem/equipmentFex/equipmentIOCard/portGroup/etherServerIntFIo".equals(((UCSEntity)coreObj.getVendorObject()).getEntityType())){
			mapper = new SwitchPortMapper(coreObj, session,customerId,executor);
		}
		else if("topSystem/equipmentFex/equipmentIOCard/portGroup/etherSwitchIntFIo".equals(((UCSEntity)coreObj.getVendorObject()).getEntityType())){
			mapper = new SwitchPortMapper(coreObj, session,customerId,executor);
		}
		else if("topSystem/networkElement/equipmentSwitchCard".equals(((UCSEntity)coreObj.getVendorObject()).getEntityType())){
			mapper = new SwitchMapper(coreObj, session,customerId,executor);
		}
		else if("topSystem/networkElement/equipmentSwitchCard/portGroup/etherPIo".equals(((UCSEntity)coreObj.getVendorObject()).getEntityType())){
			mapper = new SwitchPortMapper(coreObj, session,customerId,executor);
		}
		else if("fabricEp/fabricLanCloud/fabricEthLan/fabricEthLanPc".equals(((UCSEntity)coreObj.getVendorObject()).getEntityType())){
			// Four separate port-channel paths, two under fabricEp and two under a chassis IO
			// card, all map to PortChannelMapper.
			mapper = new PortChannelMapper(coreObj, session,customerId,executor);
		}
		else if("topSystem/equipmentChassis/equipmentIOCard/portGroup/etherSwitchIntFIoPc".equals(((UCSEntity)coreObj.getVendorObject()).getEntityType())){
			mapper = new PortChannelMapper(coreObj, session,customerId,executor);
		}
		else if("fabricEp/fabricDceSrv/fabricDceSwSrv/fabricDceSwSrvPc".equals(((UCSEntity)coreObj.getVendorObject()).getEntityType())){
			mapper = new PortChannelMapper(coreObj, session,customerId,executor);
		}
		else if("topSystem/equipmentChassis/equipmentIOCard/portGroup/etherServerIntFIoPc".equals(((UCSEntity)coreObj.getVendorObject()).getEntityType())){
			mapper = new PortChannelMapper(coreObj, session,customerId,executor);
		}
		else if("topSystem/equipmentChassis/computeBlade/fabricLocale/fabricPath".equals(((UCSEntity)coreObj.getVendorObject()).getEntityType())){
			mapper = new FabricPathMapper(coreObj, session,customerId,executor);
		}
		else if("MacAddressTable".equals(((UCSEntity)coreObj.getVendorObject()).getEntityType())){
			mapper = new MacAddTableMapper(coreObj, session,customerId,executor);
		}else if("Hostname".equals(((UCSEntity)coreObj.getVendorObject()).getEntityType())){
			mapper = new HostnameMapper(coreObj, session,customerId,executor);
		}
		else if("EthernetInterface".equals(((UCSEntity)coreObj.getVendorObject()).getEntityType())){
			mapper = new EthernetInterfaceMapper(coreObj, session,customerId,executor);
		}
		else if("topSystem/computeRackUnit/adaptorUnit/adaptorHostEthIf".equals(((UCSEntity)coreObj.getVendorObject()).getEntityType())){
			// Only the rack-unit host interface mapper gets an extra SwitchPortUtils. It is built
			// on a SearchUtils over the data model, schema, config store, metric store and search
			// client. The blade path ending in adaptorHostEthIf is a different string and goes to
			// NicMapper instead.
			SwitchPortUtils switchPortUtils = 
					new SwitchPortUtils(session, new SearchUtils(dataModel, 
								StoreProgramLibrary.schema, configStore, 
								metricStore, esClient, true));
			mapper = new HostPnicToFISwitchPortMapper(coreObj, session,customerId,executor,switchPortUtils);
		}else if("Vlan".equals(((UCSEntity)coreObj.getVendorObject()).getEntityType())){
			mapper = new CiscoFIVlanMapper(coreObj, session,customerId,executor);		
		}
		else{	
			// Unknown types are logged and given an anonymous mapper whose map() does nothing, so
			// the object passes through doMap without writing anything.
			logger.warn("Uninteresting UCS Entity Type "+((UCSEntity)coreObj.getVendorObject()).getEntityType());
			mapper = new CiscoUCSEntityMapper<UCSEntityModel>(coreObj, session,customerId,executor){
				@Override
				public void map() {								
				}
			};
		}
		// Every branch above assigns a mapper, so map() runs for every entity type.
		if(mapper!=null){
			try{
				mapper.map();			
			}catch(Throwable e){
				logger.error("UCS:: tried mapping but it threw exception:"+((UCSEntity)coreObj.getVendorObject()).getEntityId(),e);
				throw new RuntimeException(e);		
			}	
		}
	}		

	@Override
	protected String getVendorType() {
		return VendorType.cisco.name();
	}

	/**
	 * Returns true without touching obj or sdms; all persistence happens in the mappers during
	 * doMap.
	 */
	@Override
	protected boolean doStoreDataObject(UCSEntityModel obj, int customerId,List<SelfDescribingMessageDO> sdms) {
		return true;
	}

	@Override
	protected Reference getManagerRef(UCSEntityModel newObj, int customerId) {
		UCSEntity vendorObject = (UCSEntity)newObj.getVendorObject();
		// The same hostname extraction is used in storeManager, so this ref's guid and name match
		// the UCSManager stored there. If extractHostname returns h, the ref is built with h as
		// both the guid and the name under UCSManager.ENTITY_TYPE.
		String managerId = CommonUtils.extractHostname(vendorObject.getManagerId());
		return ProgramUtils.createCanonicalRef(configStore, customerId,managerId,UCSManager.ENTITY_TYPE, managerId);
	}
	
	

	@Override
	protected void storeManagerRef(UCSEntityModel obj,
			int customerId) {
		storeManager(obj , customerId);		
	}

	/**
	 * Looks up the canonical UCSManager whose guid is the hostname, as of currentTime, and creates
	 * one only if none exists. An existing manager is never modified here.
	 */
	private void storeManager(UCSEntityModel obj , int customerId) {
		UCSEntity vendorObject = (UCSEntity)obj.getVendorObject();
		String managerId = CommonUtils.extractHostname(vendorObject.getManagerId());
		logger.info("Creating UCS manager {}",managerId);
		try{
			// The time is captured once so that the lookup and the store use the same timestamp.
			long now = currentTime;
			Optional<UCSManager> op = ConfigStoreUtils.retrieveCanonicalObjectByGuid(customerId, configStore, managerId, UCSManager.ENTITY_TYPE, UCSManager.class, now);
			if(!op.isPresent()){
				UCSManager manager = new UCSManager();
				// A newly created manager has its guid, name, IP address and manager id all set to
				// the same hostname. For example, a hostname h gives guid h and IP address h.
				manager.setObjectGuid(managerId);
				manager.setName(managerId);
				manager.setIpAddress(managerId);
				manager.setManagerId(managerId);
				// The new manager is stored as a canonical object with the change-event queue
				// passed along, at the same timestamp as the lookup.
				ConfigStoreUtils.store(customerId, configStore, manager, BaseCoreEntity.PropertyName._canonical.name(), now, true, changeEventQueue);
			}			
		}catch(Exception e){
			throw new RuntimeException(e);
		}						
	}

}
