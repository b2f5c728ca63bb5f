/*
 * Copies a generic-device MAC address table into the runtime property set of the matching L3
 * switch device. The device is found by a GUID built from the manager id and device FQDN. A new
 * core MacAddressTable is filled only from rows that have a switch port FQDN, a MAC and a VLAN id,
 * and each row gets a reference to a plain or bundled switch port. The table is set on the device
 * runtime and stored through the session, so the returned list is always empty and exceptions are
 * logged and rethrown unchecked.
 */
package com.pelvanix.programs.store.genericdevice;

import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.L3SwitchDeviceRuntime;
import com.pelvanix.model.core.MacAddressRow;
import com.pelvanix.model.genericdevice.MacAddressTable;
import com.pelvanix.model.genericdevice.MacRow;
import com.pelvanix.model.genericdevice.core.GDMacAddressTableCoreEntity;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GDMacAddTableStoreConfigProgram extends BaseGDStoreConfigProgram<GDMacAddressTableCoreEntity> {

    @Override
    protected List<IEntity> transform(final GDMacAddressTableCoreEntity newObj, final int customerId, final List<SelfDescribingMessageDO> sdms) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        logger.info("Starting transform for {} customerId {}", newObj.getVendorObject().getCprops().getFqdn(), customerId);
        final List<IEntity> ret = new ArrayList<>();

        try {
            final MacAddressTable gdMacAddressTable = newObj.getVendorObject();
            final String managerId = gdMacAddressTable.getCprops().getManagerId();

            // Find the associated l3 device
            final String l3DeviceGuid = CiscoUtils.getObjectGuid(managerId, gdMacAddressTable.getDevice().getFqdn());
            // Uses the runtime property set, not the canonical one, which is where the MAC table
            // is stored.
            L3SwitchDeviceRuntime deviceRuntime = sessionUtils.getOrCreateObject(customerId, l3DeviceGuid, ObjectType.CISCO_L3SWITCH_DEVICE,
                    BaseCoreEntity.PropertyName._runtime.name());
            // Built from scratch on each run, so it holds only the rows of this record.
            com.pelvanix.model.core.MacAddressTable table = new com.pelvanix.model.core.MacAddressTable();

            logger.info("MacRowList is {}", gdMacAddressTable.getMacRowsList());
            for (MacRow row : gdMacAddressTable.getMacRowsList()) {

                // A row missing its port FQDN, MAC or VLAN id is skipped; the checks run in that
                // order, so only the first missing field is logged.
                if (!row.hasSwitchPort() || !row.getSwitchPort().hasFqdn()) {
                    logger.error("Incorrect port {} ... not processing ", row.getSwitchPort());
                    continue;
                }

                if (!row.hasMac()) {
                    logger.error("No mac {} ... not processing", row.getMac());
                    continue;
                }

                if (!row.hasVlanId()) {
                    logger.error("No vlanId {} ... not processing", row.getVlanId());
                    continue;
                }

                MacAddressRow r = new MacAddressRow();
                r.setMac(row.getMac());
                r.setVlanId(row.getVlanId());

                final String portGuid = CiscoUtils.getObjectGuid(managerId, row.getSwitchPort().getFqdn());
                // If CiscoUtils reports the port FQDN as a port channel, the reference is typed
                // BUNDLED_SWITCH_PORT, otherwise SWITCH_PORT, with the same GUID either way.
                final ObjectType portType = CiscoUtils.isCiscoPortChannelPort(row.getSwitchPort().getFqdn()) ? ObjectType.BUNDLED_SWITCH_PORT
                        : ObjectType.SWITCH_PORT;
                r.setSwitchPort(sessionUtils.createRef(customerId, portGuid, portType));
                table.addRow(r);
            }

            deviceRuntime.setMacAddTable(table);
            // The write happens here instead of through the returned list, which is why ret stays
            // empty.
            session.store(customerId, BaseCoreEntity.PropertyName._runtime.name(), deviceRuntime, debugContext);

        } catch (Exception e) {
            logger.error("Error in mapping mac address table", e);
            // Checked exceptions are wrapped in a RuntimeException and unchecked ones are rethrown
            // as they are.
            throw Throwables.propagate(e);
        }
        logger.info("Completed transform for {} customerId {}, ret size {}, time taken(ms) {}", newObj.getVendorObject().getCprops().getFqdn(),
                customerId, ret.size(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
        stopwatch.stop();
        return ret;
    }

    @Override
    protected GDMacAddressTableCoreEntity createCoreEntityInstance() {
        return new GDMacAddressTableCoreEntity();
    }

}
