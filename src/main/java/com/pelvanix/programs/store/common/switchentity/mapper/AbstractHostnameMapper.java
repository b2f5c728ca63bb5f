/*
 * Maps a vendor object's raw text onto the canonical Cisco L3 switch device that has the same
 * object guid. map() loads the stored device or builds a new one, and setDeviceInfo applies the
 * hostname and sub type that a subclass extracts. The device is then linked to its router device
 * and stored. Subclasses supply only the text parsing, through the two abstract hooks.
 */
package com.pelvanix.programs.store.common.switchentity.mapper;

import static com.pelvanix.model.core.BaseCoreEntity.PropertyName._canonical;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.core.routing.RouterGuidUtils;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.store.cisco.catalyst4500.mapper.CiscoL3SwitchEntityMapper;
import com.pelvanix.storage.session.ISession;

public abstract class AbstractHostnameMapper extends CiscoL3SwitchEntityMapper<CiscoL3SwitchEntity>{
    public AbstractHostnameMapper(CiscoL3SwitchEntity coreObj, ISession session, int customerId, ListeningExecutorService executor) {
        super(coreObj, session, customerId, executor);
    }

    @Override
    public void map() {
        logger.info("Mapping data from vendor object {} type {} vendor id {} Underlying type {}",
                coreObj.getObjectGuid(), coreObj.getEntityType(), coreObj.getDataObject().getVendorId(), coreObj.getVendorObject().getEntityType());
        String content = coreObj.getVendorObject().getEntityData();
        
        try {
            // The canonical device is looked up under the vendor object's own guid. A null result
            // means the device is new, so it gets that guid and the vendor id; an existing device
            // keeps its earlier fields and is updated in place.
            CiscoL3SwitchDevice device = (CiscoL3SwitchDevice) sessionUtils.get(customerId, coreObj.getObjectGuid(), ObjectType.CISCO_L3SWITCH_DEVICE, _canonical.name()).get();
            if (device == null) {
                device = new CiscoL3SwitchDevice();
                device.setObjectGuid(coreObj.getObjectGuid());
                device.setVendorId(coreObj.getDataObject().getVendorId());
            } else {
                logger.debug("L3 Switch Device already present {}", coreObj.getObjectGuid());
            }

            updateManagerRef(device, coreObj, customerId);

            setDeviceInfo(device, content);

            String managerId = coreObj.getVendorObject().getManagerId();
            // The manager id is passed as both arguments, so every device reported by one manager
            // links to the same router device guid.
            String routerGuid = RouterGuidUtils.getRouterDeviceGuid(managerId, managerId);
            device.setRouterDevice(sessionUtils.createRef(customerId, routerGuid, ObjectType.ROUTER_DEVICE));

            session.store(customerId, _canonical.name(), device, debugContext);
        } catch (Exception e) {
            // Runtime exceptions pass through unchanged. Checked ones, such as a failure from the
            // future's get, are logged and wrapped, with the vendor type in the message.
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            String msg = String.format("Error in mapping vendor type [%s] canonical type [%s] error [%s]",
                    coreObj.getEntityType(), "com.pelvanix.model.core.CiscoL3SwitchDevice.config", e.getMessage());
            logger.error(msg);
            throw new RuntimeException(msg, e);
        }
    }

    protected void setDeviceInfo(CiscoL3SwitchDevice device, String content) {
        String hostname = getHostname(content);
        // When no hostname is found, the name, hostname and asset identifier keep whatever the
        // stored device already had. The sub type below is still replaced by the single value from
        // getDeviceSubType.
        if (hostname != null) {
            device.setName(hostname);
            device.setHostname(hostname);
            // The asset identifier is copied from the name just set, so all three fields end up
            // holding the same hostname.
            device.setAssetIdentifier(device.getName());
        }
        device.setObjectSubTypesEnum(new ObjectType[]{getDeviceSubType()});
    }

    /**
     * Returns the hostname parsed from the raw entity text, or null when the text has none.
     */
    protected abstract String getHostname(String content);
    protected abstract ObjectType getDeviceSubType();
}
