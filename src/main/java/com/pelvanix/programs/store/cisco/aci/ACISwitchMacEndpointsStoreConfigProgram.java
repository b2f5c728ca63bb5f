/*
 * Builds the MAC address table of one ACI switch node from a collection of learned endpoints and
 * stores it on the switch's runtime record. The runtime object is found or created through
 * sessionUtils using a GUID from the manager id and node id. Each endpoint becomes a row holding
 * its MAC, a reference to the port or port channel it was seen on, and a VLAN id parsed from the
 * endpoint id when one is found. The table is written straight to the session, so transform
 * returns an empty list.
 */
package com.pelvanix.programs.store.cisco.aci;

import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.aci.ACIEndpoint;
import com.pelvanix.model.cisco.aci.ACIEndpointCollection;
import com.pelvanix.model.cisco.aci.core.ACIEndpointCollectionCoreEntity;
import com.pelvanix.model.core.ACISwitchRuntime;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.MacAddressRow;
import com.pelvanix.model.core.MacAddressTable;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.math.NumberUtils;

public class ACISwitchMacEndpointsStoreConfigProgram extends BaseACIStoreConfigProgram<ACIEndpointCollectionCoreEntity>{

    @Override
    protected boolean shouldStoreVendorEntity() {
        return false;
    }

    @Override
    protected List<IEntity> transform(ACIEndpointCollectionCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        logger.debug("Starting transform for {} customerId {}", newObj.getVendorObject().getId(), customerId);
        List<IEntity> ret = new ArrayList<IEntity>();

        try {
            ACIEndpointCollection aciEndpointCollection = newObj.getVendorObject();
            String managerId = aciEndpointCollection.getManagerId();
            
            String nodeGuid = generateGuid(managerId, aciEndpointCollection.getNodeId());

            // The object is read under the _runtime property name, and the same name is used when
            // storing it below, so the table lands on the runtime record.
            ACISwitchRuntime aciSwitchRuntime = (ACISwitchRuntime) sessionUtils.getOrCreateObject(customerId, nodeGuid, ObjectType.ACI_SWITCH, 
                    BaseCoreEntity.PropertyName._runtime.name());
            
            // A fresh table is built each run, so endpoints missing from this collection disappear
            // from the stored table.
            MacAddressTable table = new MacAddressTable();
            MacAddressRow row = null;
            
            for(ACIEndpoint ep: aciEndpointCollection.getEndpoints()){
                row = new MacAddressRow();                
                row.setMac(ep.getMac());
                // The reference is null when the interface id is neither an Ethernet port nor a
                // port channel; the row is still added.
                row.setSwitchPort(getPortRef(customerId, managerId, aciEndpointCollection.getNodeId(), ep.getIfId()));
                this.setVlanIfAvailable(row, ep.getId());
                table.addRow(row);    
            }
            
            aciSwitchRuntime.setMacAddTable(table);
            session.store(customerId, BaseCoreEntity.PropertyName._runtime.name(), aciSwitchRuntime, this.debugContext);
            System.out.println("Done");
        }
        catch (Exception e) {
            logger.error("Error in mapping aci endpoints", e);
            throw Throwables.propagate(e);
        }
        logger.info("Completed transform for {} customerId {}, ret size {}, time taken(ms) {}",
                newObj.getVendorObject().getId(), customerId, ret.size(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
        stopwatch.stop();
        return ret;
    }

    /**
     * Builds the port GUID in the same bracketed form for both kinds: manager "m1", node "n2" and
     * entity id "e3" give "[m1]-[n2/sys/phys-[e3]]" for an Ethernet port or
     * "[m1]-[n2/sys/aggr-[e3]]" for a port channel. The Ethernet test is applied first.
     */
    private Reference getPortRef(int customerId, String managerId, String nodeId, String portId){
        String guidTemplateEth = "[%s]-[%s/sys/phys-[%s]]";
        String guidTemplatePC = "[%s]-[%s/sys/aggr-[%s]]";
        
        if (CiscoUtils.isEthernetInterface(portId)){
            /**
             * Checking for ethernet ports
             */
            String portGuid = String.format(guidTemplateEth, managerId, nodeId, CiscoUtils.getCiscoCatalystPortEntityId(portId));
            return sessionUtils.createRef(customerId, portGuid, ObjectType.SWITCH_PORT);
        }else if (CiscoUtils.isCiscoPortChannelPort(portId)){
            /**
             *  ... checking for cisco port channel ports
             */
            String portGuid = String.format(guidTemplatePC, managerId, nodeId, CiscoUtils.getCiscoCatalystPortEntityId(portId));
            return sessionUtils.createRef(customerId, portGuid, ObjectType.BUNDLED_SWITCH_PORT);
        } else{
            return null;    
        }
    }    
    
    private void setVlanIfAvailable(MacAddressRow row, String endpointId){
        try{
            // the vlan id sits between "/vlan-[" and "]/db-ep" in the endpoint id
            int index1 = endpointId.indexOf("/vlan-[");
            int index2 = endpointId.indexOf("]/db-ep");
            // Both markers must be present; if either is missing the row keeps no VLAN and only an
            // info message is logged.
            if(index1 == -1 || index2 == -1){
                logger.info("skip setting vlan for {}", endpointId);
                return;
            }
            
            // The substring starts at the slash of "/vlan-[", so that marker is removed first and
            // then any further "vlan-". For example "/vlan-[vlan-100]/db-ep" yields "100", as does
            // "/vlan-[100]/db-ep".
            String vlanStr = endpointId.substring(index1, index2).replaceAll("/vlan-\\[", "");
            vlanStr = vlanStr.replace("vlan-", "");
                      
            // Non-numeric values are silently dropped. Other exceptions, such as a substring error
            // when the closing marker comes before the opening one, are logged at info level and
            // leave the row without a VLAN.
            if(NumberUtils.isNumber(vlanStr)){
                row.setVlanId(Integer.parseInt(vlanStr));                
            }
        }catch(Exception e){
            logger.info("Exception while trying to extract vlan from {} Message {}", endpointId, e.getMessage());
        }    
    }    
    
    @Override
    protected ACIEndpointCollectionCoreEntity createCoreEntityInstance() {
        return new ACIEndpointCollectionCoreEntity();
    }

}
