/*
 * Reads a Force10 device's configuration text to create or update its canonical L3 switch device.
 * One text pass collects hostname values locally and stores stack-unit model and device-type
 * values in the processor's context map. The first hostname, model and device type found are then
 * applied to the device for this manager id. The device is linked to its manager and router
 * device, stored, and recorded in the manager's inventory. Failures surface as RuntimeExceptions.
 */
package com.pelvanix.programs.store.force10.mapper;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.cisco.core.CiscoL3SwitchEntityData;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.routing.RouterGuidUtils;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.force10.Force10Entity;
import com.pelvanix.model.force10.Force10SwitchEntity;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.session.ISession;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Force10HostNameMapper extends Force10SwitchEntityMapper<Force10SwitchEntity> {

    /**
     * Key in the text processor's context map under which stack-unit rules record the derived
     * ObjectType.
     */
    private final String DEVICE_TYPE = "deviceType";
    /**
     * Context map key for the raw model string taken from stack-unit lines.
     */
    private final String MODEL = "model";

    public Force10HostNameMapper(Force10SwitchEntity coreObj, ISession session, int customerId, ListeningExecutorService executor) {
        super(coreObj, session, customerId, executor);
    }

    /**
     * The device guid comes from the manager id alone, so every entity of one manager maps onto
     * the same device. Only the first hostname and the first model and type entries count.
     */
    public void map() {
        logger.info("Mapping data from vendor object {} type {} vendor id {} Underlying type {}", coreObj.getObjectGuid(), coreObj.getEntityType(), ((CiscoL3SwitchEntityData) coreObj.getDataObject()).getVendorId(), ((Force10Entity) coreObj.getVendorObject()).getEntityType());
        String content = ((Force10Entity) coreObj.getVendorObject()).getEntityData();
        final List<String> hostNames = new ArrayList<>();

        TextProcessor tp = new TextProcessorBuilder()
                .rule(new TextProcessorBuilder.Rule().pattern("hostname").action(new Action() {
                    @Override
                    public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                        if (FIELDS.length < 2) {
                            logger.info("Unexpected fields line {}", LINE);
                            return;
                        }

                        // Takes the token after the keyword and trims it later when naming the
                        // device.
                        hostNames.add(FIELDS[1]);
                    }
                })).
                        rule(new TextProcessorBuilder.Rule().pattern("stack-unit \\d provision").action(new Action() {
                            @Override
                            public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                                if (FIELDS.length < 4) {
                                    logger.info("Unexpected fields line {}", LINE);
                                    return;
                                }
                                // The model is recorded for any provisioned unit, even when no
                                // device type can be derived from it.
                                CONTEXT.addToMap(MODEL, FIELDS[3]);
                                // Type comes from the model prefix: MXL gives FORCE10_MXL10, and
                                // S3, S4 or S6 give FORCE10_S6K. Other models add no type, so the
                                // device falls back to UNASSIGNED.
                                if (FIELDS[3].startsWith("MXL")) {
                                    CONTEXT.addToMap(DEVICE_TYPE, ObjectType.FORCE10_MXL10);
                                } else if (FIELDS[3].startsWith("S3") || FIELDS[3].startsWith("S4") || FIELDS[3].startsWith("S6")) {
                                    CONTEXT.addToMap(DEVICE_TYPE, ObjectType.FORCE10_S6K);
                                }
                            }
                        })).
                        build();
        tp.process(new StringReader(content));

        String host = null;
        // Without a hostname the mapping still proceeds, and the device is named "empty".
        if (hostNames.isEmpty()) {
            logger.warn("No hostname found in content - {}", content);
        } else {
            host = hostNames.iterator().next();
        }
        Collection deviceType = tp.context.getMap().get(DEVICE_TYPE);
        ObjectType dtype = ObjectType.UNASSIGNED;
        // The type lookup is not null-checked the way the model lookup is; an empty result leaves
        // UNASSIGNED.
        if (!deviceType.isEmpty()) {
            dtype = (ObjectType) deviceType.iterator().next();
        }
        final String managerId = ((Force10Entity) coreObj.getVendorObject()).getManagerId();
        // The manager id is passed as both arguments, tying the device identity to the manager
        // alone.
        final String switchGuid = CiscoUtils.getObjectGuid(managerId, managerId);
        try {
            CiscoL3SwitchDevice device = (CiscoL3SwitchDevice) sessionUtils.getOrCreateObject(customerId, switchGuid,
                    ObjectType.CISCO_L3SWITCH_DEVICE,
                    BaseCoreEntity.PropertyName._canonical.name());
            // The vendor id is overwritten on each run with the current entity id.
            device.setVendorId(((Force10Entity) this.coreObj.getVendorObject()).getEntityId());
            logger.info("Setting switch model");
            final Collection modelCollecton = tp.context.getMap().get(MODEL);
            if (null != modelCollecton && !modelCollecton.isEmpty()) {
                device.setModel((String) modelCollecton.iterator().next());
            }
            device.setVendorType(VendorType.dell);
            device.setObjectSubTypesEnum(new ObjectType[]{dtype});
            updateManagerRef(device, coreObj, customerId);
            // Trims surrounding whitespace from the hostname and uses it as both the name and the
            // host name.
            device.setName(host == null ? "empty" : host.trim());
            device.setHostname(host == null ? "empty" : host.trim());
            device.setAssetIdentifier(device.getName());
            // The router device is referenced by a guid built from the same manager id, so the
            // switch and its router device correspond one to one.
            final String routerGuid = RouterGuidUtils.getRouterDeviceGuid(managerId, managerId);
            device.setRouterDevice(sessionUtils.createRef(customerId, routerGuid, ObjectType.ROUTER_DEVICE));
            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), device, debugContext);
            // Runs only after the device is stored, so the inventory entry refers to the stored
            // device.
            updateDeviceInventoryInManager(device, customerId, "com.pelvanix.model.core.L3SwitchDevice.inventory");
        } catch (Exception e) {
            // Unchecked exceptions pass through as they are; checked ones are wrapped with the
            // vendor type, the canonical type and the cause's message.
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            String msg = String.format("Error in mapping vendor type [%s] canonical type [%s] error [%s]", coreObj.getEntityType(), "com.pelvanix.model.core.CiscoL3SwitchDevice.config", e.getMessage());
            logger.error(msg);
            throw new RuntimeException(msg, e);
        }
    }
}
