/*
 * Fills a CiscoL3SwitchDevice from a JSON document that describes a Catalyst switch, and picks the
 * device subtype from the vendor object's manager type. setDeviceInfo applies four optional keys
 * and always sets the vendor, the OS name and the subtype. Any failure is logged and turned into a
 * RuntimeException, and getHostname is overridden to only throw.
 */
package com.pelvanix.programs.store.cisco.catalyst4500.mapper;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.store.common.switchentity.mapper.AbstractHostnameMapper;
import com.pelvanix.storage.session.ISession;

import java.util.Map;

public class HostnameMapper extends AbstractHostnameMapper
{
    /**
     * Set as the OS full name of every device this mapper fills, whatever version the JSON
     * reports.
     */
    private static final String CATALYST_OS_FULL_NAME = "Cisco IOS Software, IOS-XE Software";

    public HostnameMapper(CiscoL3SwitchEntity coreObj, ISession session, int customerId, ListeningExecutorService executor)
    {
        super(coreObj, session, customerId, executor);
    }

    @Override
    protected void setDeviceInfo(CiscoL3SwitchDevice device, String content){
        try {
            // Keys are matched exactly as written here, so "Hostname" is capitalised but
            // "serialNumber" is not. A missing key leaves that device field unchanged, and a
            // non-string value fails its cast and goes to the catch below.
            Map<String, Object> info = CommonUtils.jsonObjectToHashMap(content);
            String hostname = (String) info.get("Hostname");
            if (null != hostname) {
                device.setName(hostname);
                device.setHostname(hostname);
                // The asset identifier is copied from the name just set, so name, hostname and
                // asset identifier all hold the same value.
                device.setAssetIdentifier(device.getName());
            }

            String version = (String) info.get("Version");
            if (null != version) {
                device.setVersion(version);
            }

            String srNo = (String) info.get("serialNumber");
            if (null != srNo) {
                device.setSerial(srNo);
            }

            String model = (String) info.get("modelName");
            if (null != model) {
                device.setModel(model);
            }
            device.setVendorType(VendorType.cisco);
            device.setOsFullName(CATALYST_OS_FULL_NAME);

            device.setObjectSubTypesEnum(new ObjectType[] {getDeviceSubType() });

        } catch (Exception e) {
            String msg = String.format("Error processing hostname and device info for Catalyst Switch %s", content);
            logger.error(msg);
            // Runtime exceptions, such as a failed cast, are rethrown unchanged after logging, and
            // only checked exceptions are wrapped; the logged message includes the whole content.
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            throw new RuntimeException(msg, e);
        }
    }

    @Override
    protected String getHostname(String content)
    {
        // Always throws, so any caller that reaches this override fails; the hostname is read
        // inside setDeviceInfo instead.
        throw new UnsupportedOperationException("This method should not be called as we have overriden setDeviceInfo method "
                + " which called this method in the base class ");
    }

    @Override
    protected ObjectType getDeviceSubType()
    {
        // Any manager type that CiscoUtils does not report as a Catalyst 6500 gives the 4500
        // subtype.
        boolean catalyst6500 = CiscoUtils.isCatalyst6500(((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj.getVendorObject()).getManagerType());
        return catalyst6500 ? ObjectType.CISCO_CATALYST_6500 : ObjectType.CISCO_CATALYST_4500;
    }
}
