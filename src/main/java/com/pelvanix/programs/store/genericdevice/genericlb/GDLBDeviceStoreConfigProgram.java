/*
 * Converts a generic load-balancer device message into the canonical LB device entity for one
 * customer. transform casts the vendor object to LBDevice and builds a GUID from its manager id
 * and FQDN. It then fetches or creates the canonical object under that GUID and copies in the
 * name, vendor id, device info, and references to virtual servers, pools, service nodes and the L3
 * switch. storeManager makes sure an L3 switch manager record exists for the manager. Any failure
 * is logged and rethrown unchecked, so the caller gets an exception rather than an empty list.
 */
package com.pelvanix.programs.store.genericdevice.genericlb;

import com.google.common.base.Optional;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.model.cisco.core.L3SwitchManager;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.genericdevice.DeviceInfo;
import com.pelvanix.model.genericdevice.LBDevice;
import com.pelvanix.model.genericdevice.loadbalancer.GDLBDeviceCoreEntity;
import com.pelvanix.model.genericlb.core.LBCoreDevice;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.store.genericdevice.BaseGDStoreConfigProgram;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class GDLBDeviceStoreConfigProgram  extends BaseGDStoreConfigProgram<GDLBDeviceCoreEntity>{

	@Override
	protected List<IEntity> transform(GDLBDeviceCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
	    
		// The stopwatch is read in the completion log, so the reported time covers the whole
		// transform.
		Stopwatch sw = Stopwatch.createStarted();
    		
		logger.info("Starting transform for {} customerId {}", newObj.getVendorObject().getCprops().getFqdn(), customerId);
        List<IEntity> ret = new ArrayList<>();
        try {
            LBDevice gdLBDevice = (LBDevice) newObj.getVendorObject();
            // This manager id feeds both the GUID and every reference lookup below, so all
            // references resolve within the same manager.
            String managerId = gdLBDevice.getCprops().getManagerId();
            
            //LB device 
            String lbCoreDeviceGuid = BaseGDStoreConfigProgram.generateGuid(managerId, gdLBDevice.getCprops().getFqdn());
            // Looks up the canonical device by GUID and creates it when absent, so the setters
            // below write onto that object.
            LBCoreDevice lbCoreDevice =
                (LBCoreDevice) sessionUtils.getOrCreateObject(customerId, lbCoreDeviceGuid, ObjectType.LB_DEVICE,
                        BaseCoreEntity.PropertyName._canonical.name());
            lbCoreDevice.setManager(getManagerRef(newObj, customerId));
            
            lbCoreDevice.setName(gdLBDevice.getCprops().getName());
            // Setting the GUID explicitly gives a newly created object the same key that was used
            // to look it up.
            lbCoreDevice.setObjectGuid(lbCoreDeviceGuid);
            lbCoreDevice.setVendorId(gdLBDevice.getCprops().getVendorId());
            // The manager id passed here comes from the base class's getManagerId(newObj), not
            // from cprops; because the call sits inside the try, its failure aborts the whole
            // transform.
            storeManager(getManagerId(newObj), customerId);          
            
            // When device info is missing, the else branch clears serial, model, vendor and
            // subtype so values from an earlier message do not linger.
            if (gdLBDevice.hasDeviceInfo()) {
                DeviceInfo di = gdLBDevice.getDeviceInfo();
                lbCoreDevice.setSerial(di.getSerial());
                lbCoreDevice.setModel(di.getModel());
                lbCoreDevice.setVendor(VendorType.getNormalizedVendorName(di.getVendor()));
                // The subtype is only written when present, so an existing subtype survives a
                // message that carries device info without one.
                if(di.hasVendorSubType()) {
 				   lbCoreDevice.setVendorSubType(di.getVendorSubType());
 			   }
            }else{
            	//reset the values.
            	 lbCoreDevice.setSerial(null);
                 lbCoreDevice.setModel(null);
                 lbCoreDevice.setVendor(null);
                 lbCoreDevice.setVendorSubType(null);
            }
            
            //virtual servers
            Set<Reference> virtualServerRefs = new HashSet<Reference>();
            // emptyIfNull turns a null list into an empty one, and the HashSet drops duplicate
            // references; the new set replaces the previous one outright, as do the pool and
            // service-node sets below.
            virtualServerRefs.addAll(getRefs(CollectionUtils.emptyIfNull(gdLBDevice.getVirtualServersList()),
                    customerId, managerId));
            lbCoreDevice.setVirtualServers(virtualServerRefs);
            
            //pools
            Set<Reference> poolRefs = new HashSet<Reference>();
            poolRefs.addAll(getRefs(CollectionUtils.emptyIfNull(gdLBDevice.getPoolsList()),
                    customerId, managerId));
            lbCoreDevice.setPools(poolRefs);
            
            //service nodes
            Set<Reference> serviceNodesRefs = new HashSet<Reference>();
            serviceNodesRefs.addAll(getRefs(CollectionUtils.emptyIfNull(gdLBDevice.getServiceNodesList()),
                    customerId, managerId));
            lbCoreDevice.setServiceNodes(serviceNodesRefs);
            
            //set the l3switch.
            lbCoreDevice.setL3SwitchRef(getRef(gdLBDevice.getL3SwitchRef(),
                        customerId, managerId));            
            
            
            ret.add(lbCoreDevice);
        } catch (Exception e) {
            logger.error("Failed while saving LBDevice", e);
            // Throwables.propagate rethrows runtime exceptions and errors unchanged and wraps
            // checked ones in a RuntimeException; the completion log below is then skipped.
            throw Throwables.propagate(e);
        }
        
        logger.info("Completed transform for {} customerId {}, ret size {}, time taken(ms) {}", newObj.getVendorObject().getCprops().getFqdn(), customerId, ret.size(), sw.elapsed(TimeUnit.MILLISECONDS));
		// elapsed was read while the stopwatch was still running, so stopping it afterwards does
		// not change the logged value.
		sw.stop();		

        return ret;
	}

    /**
     * Ensures an L3SwitchManager with this id exists in the config store; an existing record is
     * left untouched.
     */
    private void storeManager(String managerId, int customerId){
    	logger.info("Creating L3 Switch manager {}", managerId);
    	//check if the manager exists, if not create it.
    	try {
			Optional<L3SwitchManager> op = ConfigStoreUtils.retrieveCanonicalObjectByGuid(
					customerId, configStore, managerId,
					L3SwitchManager.ENTITY_TYPE, L3SwitchManager.class, currentTime);
			if (!op.isPresent()) {
				logger.info("Didnt find manager object, creating one");
		    	// A new manager uses the id as its GUID, name, IP address and manager id alike.
		    	L3SwitchManager manager = new L3SwitchManager();
		    	manager.setObjectGuid(managerId);
		    	manager.setName(managerId);
		    	manager.setIpAddress(managerId);
		    	manager.setManagerId(managerId);
		    	ConfigStoreUtils.store(customerId, configStore, manager,
						BaseCoreEntity.PropertyName._canonical.name(), 
						currentTime, true, changeEventQueue);
			} else {
				logger.info("Found manager object, not creating it {}", op.get().getObjectGuid());
			}
    	} catch (Exception e) {
    		logger.error("Failed to storeManager", e);
    		// Any lookup or store failure is wrapped unchecked and reaches transform's catch
    		// block.
    		throw new RuntimeException(e);
    	}
    }
    @Override
	protected GDLBDeviceCoreEntity createCoreEntityInstance() {
		return new GDLBDeviceCoreEntity();
	}
	
}
