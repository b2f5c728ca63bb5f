/*
 * Derives a port group's access VLAN from the switch ports it reaches in the model graph. A
 * traversal starts at the port group and follows its device L2 switches of type
 * VmwareHostDeviceL2Switch. From there it goes to their uplink switch ports that have no underlay
 * vmknic, and then to the switch port linked to each of those. Each port reached adds its own
 * access VLAN, or, if it has none, the access VLAN of its bundled switch port. The port group's
 * VLANs are set, with source TOR, only when exactly one distinct VLAN is collected.
 */
package com.pelvanix.programs.store.vmware.vcenter.functions;

import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BundledSwitchPort;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.SwitchPortBase;
import com.pelvanix.model.core.Vlan;
import com.pelvanix.model.vmware.vcenter.core.PortgroupBase;
import com.pelvanix.model.vmware.vcenter.core.VlanSource;
import com.pelvanix.model.vmware.vcenter.core.VmwareHostDeviceL2Switch;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.storage.session.ISession;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;

public class AccessVlanHelper {

	public static void processAccessVlan(PortgroupBase dataObj, ISession session, Logger logger) {
	    // With no device L2 switches there is nothing to traverse, and the port group is left
	    // unchanged.
	    if (NullOrEmpty.isTrue(dataObj.getDeviceL2Switches())) {
	        return;
	    }

	    ModelGraph modelGraph = new ModelGraph(session, StoreProgramLibrary.schema);
	    // The builder is extended in place, so the three rel steps below form one path: port
	    // group, then L2 switch, then uplink port, then linked port.
	    PathProcessorBuilder builder = new PathProcessorBuilder(modelGraph).start(dataObj.getModelKey().getKey())
	            .rel("deviceL2Switches")
	            .filterClass(VmwareHostDeviceL2Switch.class);

	    // Keeps only uplink ports that have no underlay vmknic; any other switch port base ends
	    // the path at this step.
	    builder.rel("switchPortBases").filterClass(SwitchPort.class).filterFunction(vertex ->
	        {
	            SwitchPort sp = ((SwitchPort) vertex.getRawElement());
	            logger.info("found switch port {}, {}, {}", sp.getModelKey(), sp.isUplink(), sp.getUnderlayVmknic());
	            return sp.isUplink() && sp.getUnderlayVmknic() == null;
	        });

	    // The last hop follows each uplink port's switchPortBase relation. This filter only logs
	    // and admits every SwitchPort it sees.
	    Processor<Vertex, Vertex> processor = builder.rel("switchPortBase").filterClass(SwitchPort.class)
	            .filterFunction(vertex ->
	            {
	                SwitchPortBase spBase = ((SwitchPortBase) vertex.getRawElement());
	                logger.info("found switch port base with info {}. {}", spBase.getModelKey(), spBase.get_vlans());
	                return true;
	            }).build();

	    // A set, so ports that report an equal VLAN count once; for example, two ports on the same
	    // VLAN still give a size of 1.
	    Set<Vlan> accessVlansObtainedFromTOR = new HashSet<>();
	    logger.info("trying to find switch ports for {}", dataObj.getModelKey());
	    while (processor.hasNext()) {
	        SwitchPort sp = (SwitchPort) processor.next().getRawElement();
	        logger.info("processing switch port {}", sp.getModelKey());
	        if (null != sp.getAccessVlan()) {
	            accessVlansObtainedFromTOR.add(sp.getAccessVlan());
	        } else {
	            logger.info("Switchport's access vlan is missing, checking BSP...");
	            if (sp.getBundledSwitchPortReference() != null) {
	                Reference bspReference = sp.getBundledSwitchPortReference();
	                // A failed lookup of the bundled port is logged and skipped, so one bad
	                // reference does not stop the scan of the remaining ports.
	                try {
	                    BundledSwitchPort bspInPortChannel = (BundledSwitchPort) session.get(
	                            bspReference.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
	                    if (bspInPortChannel != null) {
	                        if (bspInPortChannel.getAccessVlan() != null) {
	                            accessVlansObtainedFromTOR.add(bspInPortChannel.getAccessVlan());
	                            logger.info("Got {} as access vlan from {}", bspInPortChannel.getAccessVlan(),
	                                    bspReference);
	                        } else {
	                            logger.info("Access vlan is not set for bundled switch port {}", bspReference);
	                        }
	                    } else {
	                        logger.info("Unable to find bundled switch port with reference {}", bspReference);
	                    }
	                } catch (Exception e) {
	                    logger.info("Exception while getting Bundled Switch Port object with reference {}",
	                            bspReference);
	                }
	            } else {
	                logger.info("Switchport does not have any bundled switch port reference {}", sp);
	            }
	        }
	    }
	    logger.info("Done with processing the switch ports");
	    // Exactly one VLAN is applied. With none, nothing changes. With two or more, an error is
	    // logged and the port group keeps its current VLANs.
	    if (accessVlansObtainedFromTOR.size() == 1) {
	        dataObj.setVlans(accessVlansObtainedFromTOR, VlanSource.TOR);
	        logger.info("Setting Access Vlan {} for PortGroup {}",
	                accessVlansObtainedFromTOR.iterator().next().getStart(), dataObj.getModelKey());
	    } else if (accessVlansObtainedFromTOR.size() == 0) {
	        logger.info("No access vlans obtained for PortGroup {}", dataObj.getModelKey());
	    } else {
	        logger.error("Multiple vlans obtained from TOR Access Ports for PortGroup {}", dataObj.getModelKey());
	    }
	}

}
