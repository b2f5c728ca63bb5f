/*
 * Maps a generic-device switch port record onto the core SwitchPort model for one customer.
 * transform keys the core port on a GUID built from manager id and FQDN, then copies name, vendor
 * id and index and records an index association in entityMap. It goes on to resolve the usage type
 * from a Cisco ASR/ISR data source's interface type mapping, fill network interface properties,
 * and set or clear the device and bundled-port references. Last, it derives TRUNK or OTHER mode
 * from the port's subinterfaces. Failures in transform are logged and rethrown, while failures in
 * the mode step are only logged.
 */
package com.pelvanix.programs.store.genericdevice;

import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.ISwitchPort;
import com.pelvanix.model.core.InterfaceTypeWrapper;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.SwitchPortMode;
import com.pelvanix.model.core.WanInterfaceType;
import com.pelvanix.model.genericdevice.CommonProps;
import com.pelvanix.model.genericdevice.SwitchPort;
import com.pelvanix.model.genericdevice.SwitchType;
import com.pelvanix.model.genericdevice.core.BaseGDCoreEntity;
import com.pelvanix.model.genericdevice.core.GDSwitchPortCoreEntity;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vrni.datasource.CiscoSwitchDataSource;
import com.pelvanix.model.vrni.datasource.core.CiscoSwitchType;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class GDSwitchPortStoreConfigProgram extends BaseGDStoreConfigProgram<GDSwitchPortCoreEntity> {

     private static final int UNSET_VALUE = -1;

    @Override
    protected List<IEntity> transform(GDSwitchPortCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {

        Stopwatch stopwatch = Stopwatch.createStarted();
        logger.info("Starting transform for {} customerId {}", newObj.getVendorObject().getCprops().getFqdn(),customerId);
        
        List<IEntity> ret = new ArrayList<>();
        try {
            SwitchPort gdSwitchPort = newObj.getVendorObject();
            String managerId = gdSwitchPort.getCprops().getManagerId();
            CommonProps cprops = gdSwitchPort.getCprops();
            // The core port's identity comes from manager id plus FQDN, so both must be set for
            // the lookup to hit the intended object.
            String switchPortGuid = generateGuid(managerId, cprops.getFqdn());
            
            com.pelvanix.model.core.SwitchPort coreSwitchPort = (com.pelvanix.model.core.SwitchPort) sessionUtils.getOrCreateObject(customerId, switchPortGuid,
                    ObjectType.SWITCH_PORT, BaseCoreEntity.PropertyName._canonical.name());
            coreSwitchPort.setManager(getManagerRef(newObj, customerId));
            coreSwitchPort.setName(cprops.getName());
            // Port key reuses the same name as the display name.
            coreSwitchPort.setPortKey(cprops.getName());
            coreSwitchPort.setVendorId(cprops.getVendorId());
            // Index is optional; when absent, neither the index nor the association is written,
            // and whatever index the object already held is kept.
            if(cprops.hasIndex()) {
                coreSwitchPort.setIndex(cprops.getIndex());

                // The association is keyed by the index as a string, so index 12 is stored under
                // "12" for this customer and manager, pointing at the port's model key.
                entityMap.add(customerId, managerId, String.valueOf(cprops.getIndex()),
                        sessionUtils.getOrCreateModelKey(customerId, switchPortGuid, ObjectType.SWITCH_PORT),
                        ObjectType.SWITCH_PORT_INDEX_ASSOCIATION_ENTITY);

            }
            
            // Without a vendor type the usage type is not touched at all.
            if(gdSwitchPort.hasType()) {
                setUsageType(customerId, gdSwitchPort, managerId, cprops, coreSwitchPort);
            }
            
            //network interface props
            GDStoreConfigUtils.populateNetworkInterfaceProps(coreSwitchPort, gdSwitchPort.getNwIntfProps());
            
            // Device and bundled port are explicitly set to null when the source lacks them, so a
            // reference already on an existing object is removed rather than left behind.
            if(gdSwitchPort.hasNwIntfProps() && gdSwitchPort.getNwIntfProps().hasDevice()) {
                coreSwitchPort.setDevice(getRef(gdSwitchPort.getNwIntfProps().getDevice(), customerId, managerId));
            } else {
                coreSwitchPort.setDevice(null);
            }
            
            if(gdSwitchPort.hasNwIntfProps() && gdSwitchPort.getNwIntfProps().hasBundledSwitchPort()) {
                coreSwitchPort.setBundledSwitchPortReference(getRef(gdSwitchPort.getNwIntfProps().getBundledSwitchPort(), 
                        customerId, managerId));
            } else {
                coreSwitchPort.setBundledSwitchPortReference(null);
            }
            
            // Runs after the other fields are set and may overwrite the port's mode; errors inside
            // it do not stop the port from being returned.
            updateRoutedPortTrunkMode(customerId, managerId, coreSwitchPort);
            
            ret.add(coreSwitchPort);
        } catch (Exception e) {
            logger.error("Error in mapping Generic Port Channel {}", e);
            // Throwables.propagate rethrows unchecked exceptions as they are and wraps checked
            // ones in RuntimeException, so the completion log below is skipped on failure.
            throw Throwables.propagate(e);
        }

        logger.info("Completed transform for {} customerId {}, ret size {}, time taken(ms) {}", newObj.getVendorObject().getCprops().getFqdn(),customerId,
                ret.size(),stopwatch.elapsed(TimeUnit.MILLISECONDS));
        stopwatch.stop();
        return ret;
    }

    /**
     * Only CISCO_ASR_ISR ports are considered; every other type leaves the usage type unchanged.
     */
    private void setUsageType(int customerId, SwitchPort gdSwitchPort, String managerId, CommonProps cprops, com.pelvanix.model.core.SwitchPort coreSwitchPort) throws Exception {
        if(SwitchType.CISCO_ASR_ISR.equals(gdSwitchPort.getType())) {
            // The GUID joins data source and switch type with underscores before the manager id,
            // e.g. manager "m1" gives "GENERICSWITCH_CISCOASRISR_m1".
            String dsConfigGuid = generateDataSourceConfigGuid(
                    SupportedDataSourceEnum.GENERICSWITCH.name().concat("_".concat(CiscoSwitchType.CISCOASRISR.name())),
                    managerId);
            CiscoSwitchDataSource ciscoSwitchDataSource = (CiscoSwitchDataSource) sessionUtils.get(customerId,
                    dsConfigGuid, ObjectType.CISCO_SWITCH_DATA_SOURCE, BaseCoreEntity.PropertyName._canonical.name()).get();//read from db
            // A missing data source only logs and returns, leaving the usage type as it was.
            if (ciscoSwitchDataSource==null) {
                logger.info("could not fetch data source for manager {} and guid {}",managerId,dsConfigGuid);
                return;
            }
            if(null != ciscoSwitchDataSource.getInterfaceTypeMapping()) {
                Set<InterfaceTypeWrapper> interfaces = ciscoSwitchDataSource.getInterfaceTypeMapping().getInterfaces();
                for (InterfaceTypeWrapper interfaceTypeWrapper : interfaces) {
                    // A mapping entry may be keyed by either FQDN or name, and the first matching
                    // entry decides; if nothing matches, the usage type stays unchanged.
                    if(interfaceTypeWrapper.getId().equals(cprops.getFqdn()) || interfaceTypeWrapper.getId().equals(cprops.getName())) {
                        if(WanInterfaceType.INTERNET.equals(interfaceTypeWrapper.getType())) {
                            coreSwitchPort.setUsageType(ISwitchPort.UsageType.INTERNET);
                            return;
                        } else if(WanInterfaceType.MPLS.equals(interfaceTypeWrapper.getType())) {
                            coreSwitchPort.setUsageType(ISwitchPort.UsageType.MPLS);
                            return;
                        } else {
                            // Any WAN type other than INTERNET or MPLS, including a null one,
                            // becomes OTHERS.
                            coreSwitchPort.setUsageType(ISwitchPort.UsageType.OTHERS);
                            return;
                        }
                    }
                }
            }
        }
    }
    
    @Override
    protected GDSwitchPortCoreEntity createCoreEntityInstance() {
        return new GDSwitchPortCoreEntity();
    }

    private String generateDataSourceConfigGuid(String datasourcePrefix, String managerId) {
        return datasourcePrefix.concat("_".concat(managerId));
    }
    
    /**
     * Each subinterface reference is resolved to a router interface, whose vendor id gives the
     * GUID of that subinterface's own switch port. A native VLAN or any VLANs on that port makes
     * this port TRUNK and ends the scan. Otherwise the mode is set to OTHER and the scan
     * continues, so if no subinterface is trunked the last one found decides. With no
     * subinterfaces, or none resolvable, the mode is left unchanged.
     */
    protected void updateRoutedPortTrunkMode(int customerId, String managerId, 
            com.pelvanix.model.core.SwitchPort sp) {
        try {

            for (Reference subInterfaceRef : sp.getSubInterfaces()) {
                RouterInterface routerInterface = (RouterInterface) session.get(subInterfaceRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                // A router interface with an empty vendor id cannot yield a GUID and is logged and
                // skipped.
                if (NullOrEmpty.isFalse(routerInterface.getVendorId())) {
                    String subInterfacePortGuid = CiscoUtils.getObjectGuid(managerId, routerInterface.getVendorId());
                    com.pelvanix.model.core.SwitchPort subInterfaceSP =
                            (com.pelvanix.model.core.SwitchPort) sessionUtils.get(customerId, subInterfacePortGuid,
                                    ObjectType.SWITCH_PORT, BaseCoreEntity.PropertyName._canonical.name()).get();

                    if (null != subInterfaceSP) {
                        if (null != subInterfaceSP.getNativeVlan()
                                || NullOrEmpty.isFalse(subInterfaceSP.getVlans())) {
                            sp.setMode(SwitchPortMode.TRUNK);
                            return;
                        } else {
                            sp.setMode(SwitchPortMode.OTHER);
                        }
                    } else {
                        // Skipped rather than failed, since the subinterface port may be stored by
                        // a later run.
                        logger.error("switch port not created yet {}", subInterfacePortGuid);
                    }
                } else {
                    logger.error("Router interface {} not created yet for switch port {}",
                            subInterfaceRef.getModelKey(), sp.getModelKey());
                }
            }
        } catch (Exception ex) {
            // Swallowed so that a lookup failure here never aborts the transform of the port
            // itself.
            CommonUtils.logException(logger, ex,
                    String.format("Exception while updating trunk mode for switch port %s", sp.getName()));
        }
    }
}
