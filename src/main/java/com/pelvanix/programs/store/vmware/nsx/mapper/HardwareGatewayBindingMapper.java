/*
 * Maps an NSX hardware gateway binding onto a hardware VTEP L2 bridge on the switch that the
 * binding names. The constructor stamps the NSX entity id onto the bridge data object and keeps
 * the caller's message list. map() then resolves the NSX manager hostname, finds the vCenter
 * manager paired with it, and loads the Cisco L3 switch device whose guid is derived from the
 * binding's switch name. It hands bridge creation to the utility chosen for that device's object
 * type. Each failure along this path is logged and ends the mapping without throwing.
 */
package com.pelvanix.programs.store.vmware.nsx.mapper;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.HardwareVTEPL2Bridge;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.utils.EntityUtils;
import com.pelvanix.model.vmware.nsx.core.HardwareGatewayBindingEntity;
import com.pelvanix.model.vmware.nsx.v4_0.HardwareGatewayBinding;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.programs.layer2.hwvtep.HardwareVTEPUtilsFactory;
import com.pelvanix.programs.layer2.hwvtep.IHardwareVTEPUtils;
import com.pelvanix.programs.store.mapper.AbstractModelObjectMapper;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.storage.session.ISession;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HardwareGatewayBindingMapper extends AbstractModelObjectMapper<HardwareGatewayBindingEntity> {

   public final Logger logger = LoggerFactory.getLogger(this.getClass());


   /**
    * Caller's list, passed by reference to createHardwareVTEPL2Bridge, so that call works on the
    * same list the mapper was built with.
    */
   private List<SelfDescribingMessageDO> sdms;



   public HardwareGatewayBindingMapper(HardwareGatewayBindingEntity coreObj, ISession session, int customerId, ListeningExecutorService executor, List<SelfDescribingMessageDO> sdms ) {

      // Right after super, the data object's vendor id is set to the NSX entity id. Both casts
      // require a HardwareVTEPL2Bridge data object and a v4_0 vendor object, or a
      // ClassCastException leaves the constructor.
      super(coreObj, session, customerId, executor);

      ((HardwareVTEPL2Bridge) coreObj.getDataObject() ).setVendorId(((com.pelvanix.model.vmware.nsx.v4_0.HardwareGatewayBindingEntity) coreObj.getVendorObject()).getEntityId());

      this.sdms = sdms;
   }


   @Override
   public void map () {

      logger.info("Mapping data from vendor object {} type {} ", coreObj.getObjectGuid(), coreObj.getEntityType());

      com.pelvanix.model.vmware.nsx.v4_0.HardwareGatewayBindingEntity vendorObj = (com.pelvanix.model.vmware.nsx.v4_0.HardwareGatewayBindingEntity) coreObj.getVendorObject();

      // A vendor object without an entity maps nothing and logs nothing.
      if(vendorObj.getEntity() == null)
         return;

      HardwareGatewayBinding  hardwareGatewayBinding = vendorObj.getEntity();

      VmwareUtils vmwareUtils = new VmwareUtils(session);

      // The hostname part of the manager id is the single key used for the manager reference, the
      // vCenter lookup and the bridge call.
      String nsxManagerId = CommonUtils.extractHostname(vendorObj.getManagerId());

      Reference nsxManagerRef = sessionUtils.createRefWithName(
              customerId, nsxManagerId, ObjectType.NSX_MANAGER, nsxManagerId);

      try{
         Optional<VCManager> vcManagerOptional = vmwareUtils.getVCForNSX(customerId, nsxManagerId);

         // Without a paired vCenter manager no bridge is created, since its manager id is a
         // required argument further down.
         if(!vcManagerOptional.isPresent()) {

            logger.error("Failed to find vc manager of nsx {}", nsxManagerId);

            return;
         }

         VCManager vcManager = vcManagerOptional.get();


         logger.info("Received info for creating hardware vtep bridge for vni {} vlanId {} switch name {}",
                 hardwareGatewayBinding.getVni(), hardwareGatewayBinding.getVlan(), hardwareGatewayBinding.getSwitchName());

         // A device lookup happens only when NullOrEmpty.isFalse accepts the switch name.
         if(NullOrEmpty.isFalse(hardwareGatewayBinding.getSwitchName())) {

            try {

               // The switch name becomes the device guid, which is then resolved to a model key in
               // the config store under the CiscoL3SwitchDevice config type.
               String id = CiscoUtils.getL3SwitchDeviceObjectGuid(hardwareGatewayBinding.getSwitchName());

               EntityUtils entityUtils = new EntityUtils();

               ModelKey deviceMK = entityUtils.getModelKeyFromGuid(session.getConfigStore(), customerId, id, "com.pelvanix.model.core.CiscoL3SwitchDevice.config", false);

               if(deviceMK != null) {

                  CiscoL3SwitchDevice ciscoL3SwitchDevice = (CiscoL3SwitchDevice) session.get(deviceMK, BaseCoreEntity.PropertyName._canonical.getName()).get();

                  if (null != ciscoL3SwitchDevice) {

                     // The device's object type selects the utility implementation.
                     IHardwareVTEPUtils hardwareVTEPUtils = HardwareVTEPUtilsFactory.getHardwareVTEPUtils(ciscoL3SwitchDevice.getModelKey().getObjectType());

                     hardwareVTEPUtils.createHardwareVTEPL2Bridge(customerId, session, ciscoL3SwitchDevice, hardwareGatewayBinding, nsxManagerId, nsxManagerRef, vcManager.getManagerId(), sdms);
                  }

                  else
                     logger.error("No switch Device found for model key {} for hostname {}", deviceMK, hardwareGatewayBinding.getSwitchName());
               }

               else
                  logger.error("No switch Device created for hostname {}", hardwareGatewayBinding.getSwitchName());

            }


            catch (Exception ex){

               // This catch covers only the device lookup and bridge creation, so a failure there
               // is logged here rather than by the outer handler.
               logger.error("Exception while retrieving switch device  {}", ex);
            }




         }

      }

      catch (Exception ex){

         // Neither handler rethrows, so map() always returns normally.
         logger.error("Exception while csreating creating hardware vtep bridge for vni {} vlanId {}",hardwareGatewayBinding.getVni(), hardwareGatewayBinding.getVlan(), ex);

      }
   }


}
