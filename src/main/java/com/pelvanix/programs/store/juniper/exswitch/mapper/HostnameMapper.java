/*
 * Fills a stored switch device record from a system-information XML reply and tags it as a juniper
 * vendor switch with the JUNIPER_SWITCH subtype. setDeviceInfo parses the reply, takes the first
 * system-information element, and copies hostname, serial, hardware model and OS name onto the
 * device. getHostname throws, since setDeviceInfo here replaces the base path that would call it.
 */
package com.pelvanix.programs.store.juniper.exswitch.mapper;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.XMLUtils;
import com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.juniper.junos.SystemInformation;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.store.common.switchentity.mapper.AbstractHostnameMapper;
import com.pelvanix.storage.session.ISession;

import java.util.List;

public class HostnameMapper extends AbstractHostnameMapper {

    public HostnameMapper(CiscoL3SwitchEntity coreObj, ISession session, int customerId, ListeningExecutorService executor) {
        super(coreObj, session, customerId, executor);
    }

    @Override
    protected void setDeviceInfo(CiscoL3SwitchDevice device, String content) {
        logger.info("Setting device info");
        String sysInfoBaseXPath = "//*[name() = 'system-information']";
        List<SystemInformation> systemInformationList = XMLUtils.reflectAndPopulateAsList(SystemInformation.class,
                                                                                          sysInfoBaseXPath,
                                                                                          content,
                                                                                          true);
        // A reply without a system-information element makes get(0) throw
        // IndexOutOfBoundsException.
        SystemInformation systemInformation = systemInformationList.get(0);
        // Name, hostname and asset identifier change only when a hostname is present, so earlier
        // values survive a missing hostname.
        if (systemInformation.getHostName() != null) {
            device.setName(systemInformation.getHostName());
            device.setHostname(systemInformation.getHostName());
            device.setAssetIdentifier(device.getName());
        }
        // Serial, model and OS name are overwritten on every call, even with null.
        device.setSerial(systemInformation.getSerialNumber());
        device.setModel(systemInformation.getHardwareModel());
        device.setVendorType(VendorType.juniper);
        device.setOsFullName(systemInformation.getOsName());
        // Replaces any earlier subtypes with a single one from getDeviceSubType.
        device.setObjectSubTypesEnum(new ObjectType[] { getDeviceSubType() });
    }

    @Override
    protected String getHostname(String content) {
        // Throws on every call.
        throw new UnsupportedOperationException("This method should not be called as we have "
                + "overriden setDeviceInfo method "
                + " which called this method in the base class ");
    }

    @Override
    protected ObjectType getDeviceSubType() {
        return ObjectType.JUNIPER_SWITCH;
    }

}
