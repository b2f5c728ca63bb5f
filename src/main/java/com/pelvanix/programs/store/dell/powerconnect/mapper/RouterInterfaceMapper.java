/*
 * Parses Dell routing interface detail text into a RouterInterface. processContent names the
 * interface after the vendor entity id, calls clearRouterIP, and runs a processor with four label
 * rules: interface status, IP MTU, bandwidth and primary IP address. Each rule first checks the
 * caller's SKIP set, and a true entry there makes it do nothing.
 */
package com.pelvanix.programs.store.dell.powerconnect.mapper;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.model.RouterInterfaceHelper;
import com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity;
import com.pelvanix.model.core.AdministrativeStatus;
import com.pelvanix.model.core.IfSpeedStatus;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.OperationalStatus;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.store.common.switchentity.mapper.AbstractRouterInterfaceMapper;
import com.pelvanix.storage.session.ISession;

import java.io.StringReader;
import java.util.List;
import java.util.Set;

/**
 * 	Maps routing interface details for the dell switch
 */
public class RouterInterfaceMapper extends AbstractRouterInterfaceMapper {

    public RouterInterfaceMapper(CiscoL3SwitchEntity coreObj, ISession session, int customerId, ListeningExecutorService executor,
        List<SelfDescribingMessageDO> sdms) {
        super(coreObj, session, customerId, executor, sdms);
    }

    @Override protected void processContent(String content, final Set<Boolean> SKIP, final List<String> VRF_NAME,
        final RouterInterface routerInterface) {

        // The name comes from the vendor entity id, not from the text.
        routerInterface.setName(coreObj.getVendorObject().getEntityId());
        clearRouterIP(routerInterface);
        // A new processor is built on each call, and its actions close over this call's SKIP set
        // and routerInterface.
        final TextProcessor tp = getTextProcessor(SKIP, VRF_NAME, routerInterface);
        tp.process(new StringReader(content));

    }

    private TextProcessor getTextProcessor(final Set<Boolean> SKIP, final List<String> vrfNames, final RouterInterface routerInterface) {

        final TextProcessor tp = new TextProcessorBuilder().rule(new TextProcessorBuilder.Rule().pattern("Routing Interface Status").action(
            new Action() {
                @Override public void execute(String[] FIELDS, String LINE, int LINE_NUM) {

                    if (SKIP.contains(true)) {
                        return;
                    }

                    // Routing Interface Status.............. up

                    if (FIELDS.length < 4) {
                        logger.info("Unexpected fields line {}", LINE);
                        return;
                    }

                    // The status word is the fourth token in the sample line. A value starting
                    // with up sets administrative and operational status UP and connected, and any
                    // other value, such as down, sets both DOWN and disconnected.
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
            })).rule(new TextProcessorBuilder.Rule().pattern("IP MTU").action(new Action() {
            @Override public void execute(String[] FIELDS, String LINE, int LINE_NUM) {

                if (SKIP.contains(true)) {
                    return;
                }

                // IP MTU........................ 1500
                if (FIELDS.length < 3) {
                    logger.info("Unexpected fields line {}", LINE);
                    return;
                }

                try {
                    // In the sample the dotted label takes two tokens, so the MTU is the third. A
                    // non-numeric value is logged and leaves the MTU unchanged.
                    routerInterface.setMtu(Integer.parseInt(FIELDS[2]));
                } catch (NumberFormatException e) {
                    logger.error("Error in parsing - Line {}", LINE);
                }

            }
        })).rule(new TextProcessorBuilder.Rule().pattern("Bandwidth").action(new Action() {
            @Override public void execute(String[] FIELDS, String LINE, int LINE_NUM) {

                if (SKIP.contains(true)) {
                    return;
                }

                // Bandwidth..................... 0 kbps
                if (FIELDS.length < 3) {
                    logger.info("Unexpected fields line {}", LINE);
                    return;
                }

                try {
                    // FIELDS[1] is the kbps figure, since the dots stay on "Bandwidth": 10000 kbps
                    // becomes 10,000,000. The product is long arithmetic, so high speeds do not
                    // wrap.
                    routerInterface.setIfSpeed(Long.parseLong(FIELDS[1]) * 1000L); // in bits
                    // The status is set only after parsing succeeds, so an unparsable bandwidth
                    // leaves both speed and status as they were.
                    routerInterface.setIfSpeedStatus(IfSpeedStatus.SET);
                } catch (NumberFormatException e) {
                    logger.error("Error in parsing - Line {}", LINE);
                }

            }
        })).rule(new TextProcessorBuilder.Rule().pattern("Primary IP Address").action(new Action() {
            @Override public void execute(String[] FIELDS, String LINE, int LINE_NUM) {

                if (SKIP.contains(true)) {
                    return;
                }

                // Primary IP Address............ 172.19.100.1/24
                //    			  ........................ 172.19.100.1/255.255.255.255
                if (FIELDS.length < 3) {
                    logger.info("Unexpected fields line {}", LINE);
                    return;
                }

                try {

                    // Remove the line label and whitespace and possible leading unnecessary '.'
                    String address = LINE.replace("Primary IP Address", "").replaceAll("^\\.*", "").trim();

                    IpAddress ipAddress = null;

                    if (address.contains("/")) {
                        String[] addressSplits = address.split("/");

                        // The two halves are first checked as a pair through isValidAddress, and
                        // failing that the whole text is tried as IPv4 CIDR. If both reject it,
                        // nothing is added.
                        if (IpAddressUtils.isValidAddress(addressSplits[0], addressSplits[1])) {
                            ipAddress = IpAddress.create(addressSplits[0], addressSplits[1]);
                        } else if (IpAddressUtils.isIPv4CIDR(address)) {
                            ipAddress = IpAddress.createFromCidr(address);
                        }
                    }

                    if (ipAddress != null) {
                        // Each matching line adds its address through RouterInterfaceHelper rather
                        // than replacing earlier ones.
                        RouterInterfaceHelper.addIpAddress(ipAddress.getIpAddress(), ipAddress.getPrefixLength(), routerInterface);
                    } else {
                        logger.warn("No ipAddress in line {}", LINE);
                    }

                } catch (Exception e) {
                    logger.error("Error in parsing - Line {}", LINE);
                }

            }
        })).build();

        return tp;
    }

    private static final String NEXT_READ_KEY = "next_read_key";

}
