/*
 * Builds one router interface from a Force10 VLAN interface's text output and stores it only when
 * the text yields at least one IPv4 address. The interface is fetched or created under the
 * entity's own guid, tagged as a physical router interface and linked to its manager before
 * parsing. Three text rules then fill in name and status, MTU and addresses on that same object.
 * Afterwards the interface is pointed at the switch's router device and "default" logical router,
 * added to that router and saved. Any failure is logged and rethrown unchecked.
 */
package com.pelvanix.programs.store.force10.mapper;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.model.RouterInterfaceHelper;
import com.pelvanix.model.core.AdministrativeStatus;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.DuplexType;
import com.pelvanix.model.core.OperationalStatus;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.routing.RouterGuidUtils;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.force10.Force10SwitchEntity;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.utils.EntityUtils;
import com.pelvanix.programs.store.vmware.nsx.mapper.RouterMapperUtil;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;

import java.io.StringReader;

public class Force10VlanInterfaceMapper extends Force10SwitchEntityMapper<Force10SwitchEntity> {

    private final RouterMapperUtil util;

    private final EntityUtils entityUtils = new EntityUtils();

    public Force10VlanInterfaceMapper(Force10SwitchEntity coreObj, ISession session, int customerId, ListeningExecutorService executor) {
        super(coreObj, session, customerId, executor);
        util = new RouterMapperUtil(customerId, session);
    }

    @Override
    public void map() {
        String riGuid = coreObj.getObjectGuid();
        logger.info("Mapping data from vendor object {} type {} vendor id {} Underlying type {}", riGuid,
                coreObj.getEntityType(), coreObj.getDataObject().getVendorId(), coreObj.getVendorObject().getEntityType());

        try {
            String content = coreObj.getVendorObject().getEntityData();

            // The interface is looked up by the entity's own guid, so the two share one guid.
            RouterInterface ri = sessionUtils.getOrCreateObject(customerId, riGuid, ObjectType.ROUTER_INTERFACE, BaseCoreEntity.PropertyName._canonical.name());
            ri.setVendorId(coreObj.getDataObject().getVendorId());

            RouterInterfaceHelper.cloneWithIp(ri);

            ri.setObjectSubTypesEnum(new ObjectType[]{ObjectType.PHYSICAL_ROUTER_INTERFACE});

            updateManagerRef(ri, coreObj, customerId);

            // A final alias gives the anonymous actions below a fixed reference to the interface
            // they fill in.
            final RouterInterface routerInterface = ri;
            TextProcessor tp = new TextProcessorBuilder().rule(new TextProcessorBuilder.Rule().pattern("line protocol").action(new Action() {
                @Override
                public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                    // The status line needs at least eight fields; shorter lines are logged and
                    // leave the interface unchanged.
                    if (FIELDS.length < 8) {
                        logger.info("Unexpected fields line {}", LINE);
                        return;
                    }
                    // The first two fields are joined without a space, so the tokens "Vlan" and
                    // "100" give the name "Vlan100".
                    routerInterface.setName(FIELDS[0] + FIELDS[1]);
                    // Administrative status, operational status and the connected flag all come
                    // from the fourth field alone. Any value starting with "up", in any case,
                    // marks all three up; anything else marks them down.
                    if (FIELDS[3].toLowerCase().startsWith("up")) {
                        routerInterface.setAdministrativeStatus(AdministrativeStatus.UP);
                        routerInterface.setOperationalStatus(OperationalStatus.UP);
                        routerInterface.setConnected(true);
                    } else {
                        routerInterface.setAdministrativeStatus(AdministrativeStatus.DOWN);
                        routerInterface.setOperationalStatus(OperationalStatus.DOWN);
                        routerInterface.setConnected(false);
                    }
                }
            })).rule(new TextProcessorBuilder.Rule().pattern("MTU").action(new Action() {
                @Override
                public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                    if (FIELDS.length < 7) {
                        logger.info("Unexpected fields line {}", LINE);
                        return;
                    }
                    // A non-numeric second field is logged and leaves the MTU as it was.
                    try {
                        routerInterface.setMtu(Integer.parseInt(FIELDS[1]));
                    } catch (NumberFormatException e) {
                        logger.error("Error in parsing - Line {}", LINE);
                    }
                }
            })).rule(new TextProcessorBuilder.Rule().pattern("Internet address is").action(new Action() {
                @Override
                public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                    if (FIELDS.length < 4) {
                        logger.info("Unexpected fields line {}", LINE);
                        return;
                    }
                    try {
                        String cidr = FIELDS[3];
                        if(!IpAddressUtils.isIPv4CIDR(cidr)){
                            logger.warn("Not a valid ip address cidr. ");
                            return;
                        }
                        String parts[] = cidr.split("/");
                        if(parts.length == 2){
                            RouterInterfaceHelper.addIpAddress(parts[0],Integer.parseInt(parts[1]), routerInterface);
                        }
                    } catch (NumberFormatException e) {
                        logger.error("Error in parsing - Line {}", LINE);
                    }
                }
            })).build();

            tp.process(new StringReader(content));

            // An interface without an IPv4 address returns here, before router links are set and
            // before anything is stored.
            if (routerInterface.getIPv4Addresses().isEmpty()) {
                logger.info("Ignoring Vlan Interface {}, as it does not have an IP Address", routerInterface.getObjectGuid());
                return;
            }

            // Asset identifier and interface name both copy the parsed name, and duplex is always
            // set to full.
            routerInterface.setAssetIdentifier(routerInterface.getName());
            routerInterface.setDuplex(DuplexType.FULL);
            routerInterface.setInterfaceName(routerInterface.getName());


            String managerId = coreObj.getVendorObject().getManagerId();
            // The manager id is passed as both arguments, so the router device guid and the
            // "default" logical router guid depend on the switch's manager id alone.
            String routerDeviceGuid = RouterGuidUtils.getRouterDeviceGuid(managerId, managerId);
            routerInterface.setRouterDevice(sessionUtils.createRef(customerId, routerDeviceGuid, ObjectType.ROUTER_DEVICE));
            String routerGuid = RouterGuidUtils.getLogicalRouterGuid(managerId, managerId, "default");
            routerInterface.setRouter(sessionUtils.createRef(customerId, routerGuid, ObjectType.LOGICAL_ROUTER));

            // Registers the interface with the logical router before the interface itself is
            // stored.
            util.addToRouter(customerId, routerInterface, routerGuid);

            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), routerInterface, DebugContext.create(getClass().getSimpleName()));
        } catch (Exception e) {
            String msg = String.format("Error in mapping vendor type [%s] canonical type [%s]",
                    coreObj.getVendorObject().getEntityType(), "com.pelvanix.model.core.RouterInterface.config");
            logger.error(msg);
            // Throwables.propagate rethrows unchecked exceptions as they are and wraps checked
            // ones in a RuntimeException.
            throw Throwables.propagate(e);
        }
    }
}
