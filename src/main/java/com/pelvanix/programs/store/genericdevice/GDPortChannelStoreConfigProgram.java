/*
 * Converts a generic-device port channel into a core BundledSwitchPort for one customer. The port
 * is obtained by a GUID from generateGuid on the manager id and FQDN, then typed PORT_CHANNEL and
 * given its manager, name, port key, vendor id and network-interface properties. Its device
 * reference and its active and passive port references are resolved through getRef and getRefs
 * from the reported values and the manager id. The bundled port is returned as a one-element list,
 * and any exception is logged and rethrown unchecked.
 */
package com.pelvanix.programs.store.genericdevice;

import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BundledSwitchPort;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.ISwitchPortBase;
import com.pelvanix.model.genericdevice.CommonProps;
import com.pelvanix.model.genericdevice.PortChannel;
import com.pelvanix.model.genericdevice.core.BaseGDCoreEntity;
import com.pelvanix.model.genericdevice.core.GDPortChannelCoreEntity;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GDPortChannelStoreConfigProgram extends BaseGDStoreConfigProgram<GDPortChannelCoreEntity> {

    private static final int UNSET_VALUE = -1;

    @Override
    protected List<IEntity> transform(final GDPortChannelCoreEntity newObj, final int customerId, final List<SelfDescribingMessageDO> sdms) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        logger.info("Starting transform for {} customerId {}", newObj.getVendorObject().getCprops().getFqdn(), customerId);
        final List<IEntity> ret = new ArrayList<>();

        try {
            final PortChannel gdPortChannel = newObj.getVendorObject();
            final String managerId = gdPortChannel.getCprops().getManagerId();

            ////////////////////
            // Create a new Bundled Switch Port Object
            ////////////////////
            final CommonProps cprops = gdPortChannel.getCprops();
            final String portChannelGuid = generateGuid(managerId, cprops.getFqdn());
            final BundledSwitchPort bsp = sessionUtils.getOrCreateObject(customerId, portChannelGuid, ObjectType.BUNDLED_SWITCH_PORT,
                    BaseCoreEntity.PropertyName._canonical.name());
            bsp.setSwitchPortType(ISwitchPortBase.SwitchPortType.PORT_CHANNEL);
            bsp.setManager(getManagerRef(newObj, customerId));
            bsp.setName(cprops.getName());
            // The port key takes the same value as the name.
            bsp.setPortKey(cprops.getName());
            bsp.setVendorId(cprops.getVendorId());
            // Handle network interface props
            GDStoreConfigUtils.populateNetworkInterfaceProps(bsp, gdPortChannel.getNwIntfProps());

            // sets reference for the device, if any
            if (gdPortChannel.hasNwIntfProps() && gdPortChannel.getNwIntfProps().hasDevice()) {
                // The device reference is set only when the interface props exist and carry a
                // device.
                bsp.setDevice(getRef(gdPortChannel.getNwIntfProps().getDevice(), customerId, managerId));
            } else {
                // Set to null explicitly, so an object fetched with a device already set loses it
                // when none is reported.
                bsp.setDevice(null);
            }

            // TODO: the following assumes mappers provide fqdn to be mapped with the guids coming from interfaces. Alternate approach is to rely on the guids
            // coming from mapper
            bsp.setActivePorts(getRefs(CollectionUtils.emptyIfNull(gdPortChannel.getActivePortsList()), customerId, managerId));
            // A null active or passive list becomes an empty one, giving an empty reference list.
            bsp.setPassivePorts(getRefs(CollectionUtils.emptyIfNull(gdPortChannel.getPassivePortsList()), customerId, managerId));

            ret.add(bsp);

        } catch (Exception e) {
            logger.error("Error in mapping Generic Port Channel {}", e);
            // Checked exceptions are wrapped in a RuntimeException, so the completion log below
            // runs only on success.
            throw Throwables.propagate(e);
        }
        logger.info("Completed transform for {} customerId {}, ret size {}, time taken(ms) {}", newObj.getVendorObject().getCprops().getFqdn(),
                customerId, ret.size(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
        stopwatch.stop();
        return ret;
    }

    @Override
    protected GDPortChannelCoreEntity createCoreEntityInstance() {
        // Returns a new, empty entity on each call.
        return new GDPortChannelCoreEntity();
    }
}
