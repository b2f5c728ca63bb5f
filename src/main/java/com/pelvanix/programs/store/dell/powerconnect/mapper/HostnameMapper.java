/*
 * Fills a CiscoL3SwitchDevice from Dell system information text. Three label rules take the system
 * name, model ID and object ID lines, and then the device is tagged with the DELL_SWITCH subtype
 * and the dell vendor type. All parsing happens in the overridden setDeviceInfo, and the hostname
 * hook is not used by this class.
 */
package com.pelvanix.programs.store.dell.powerconnect.mapper;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.store.common.switchentity.mapper.AbstractHostnameMapper;
import com.pelvanix.storage.session.ISession;

import java.io.StringReader;

/**
 *  Hostname Mapper for Dell Powerconnect Switch from sysinfo collection
 */
public class HostnameMapper extends AbstractHostnameMapper {
    private static final String HOSTNAME = "hostname";

    public HostnameMapper(CiscoL3SwitchEntity coreObj, ISession session, int customerId, ListeningExecutorService executor) {
        super(coreObj, session, customerId, executor);
    }

    /**
     * This always throws, because this class reads the hostname inside setDeviceInfo instead.
     */
    @Override protected String getHostname(String content) {
        throw new UnsupportedOperationException(
            "Method should not be called as we have overriden setDeviceInfo method  " + "which called this method in the base class ");

    }

    @Override protected void setDeviceInfo(final CiscoL3SwitchDevice device, String content) {

        logger.info("Setting device info {} ", content);

        // System Name: <hostname>
        // System Model ID: F10
        // System Object ID: 1.3.6.1.4.1.674.10895.3060

        TextProcessor tp = new TextProcessorBuilder().rule(new TextProcessorBuilder.Rule().pattern("System Name:").action(new Action() {
            @Override public void execute(String[] FIELDS, String LINE, int LINE_NUM) {

                // The value is the token after the label, as in System Name: host, and it becomes
                // the name, hostname and asset identifier alike. A line with fewer than three
                // tokens changes nothing.
                if (FIELDS.length >= 3) {
                    device.setName(FIELDS[2]);
                    device.setHostname(FIELDS[2]);
                    device.setAssetIdentifier(device.getName());

                }

            }
        })).rule(new TextProcessorBuilder.Rule().pattern("System Model ID:").action(new Action() {
            @Override public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                // System, Model and ID: take three tokens, so the value is the fourth.
                if (FIELDS.length >= 4) {
                    device.setModel(FIELDS[3]);
                }

            }
        })).rule(new TextProcessorBuilder.Rule().pattern("System Object ID:").action(new Action() {
            @Override public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                // The fourth token of the object ID line is what this mapper records through
                // setSerial.
                if (FIELDS.length >= 4) {
                    device.setSerial(FIELDS[3]);
                }

            }
        })).build();

        tp.process(new StringReader(content));
        // The subtype and vendor are set after parsing, whether or not any rule matched.
        device.setObjectSubTypesEnum(new ObjectType[] { getDeviceSubType() });

        device.setVendorType(VendorType.dell);

    }

    @Override protected ObjectType getDeviceSubType() {
        return ObjectType.DELL_SWITCH;
    }

}
