/*
 * Builds an EthernetInterfaceInfoHolder from the text of one interface's status output. Each line
 * is matched against a chain of pattern rules, and each rule's action writes one group of fields
 * into a single holder that all the anonymous actions share: name and status, duplex, MTU, speed,
 * IP address, port mode, VRF and hardware address. When two lines match the same rule, the later
 * one overwrites what the earlier one wrote. The speed and configured-speed rules interact, so the
 * order of lines in the input decides which value wins. The base mapper calls processContent and
 * isManagementInterface.
 */
package com.pelvanix.programs.store.brocade.vdx.mapper;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.common.text.processor.TextProcessorBuilder.Rule;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity;
import com.pelvanix.model.cisco.catalyst4500.core.EthernetInterfaceInfoHolder;
import com.pelvanix.model.core.AdministrativeStatus;
import com.pelvanix.model.core.IfSpeedStatus;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.OperationalStatus;
import com.pelvanix.model.core.SwitchPortMode;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.programs.store.common.switchentity.mapper.AbstractEthernetInterfaceMapper;
import com.pelvanix.storage.session.ISession;

import java.io.StringReader;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.math.NumberUtils;

public class EthernetInterfaceMapper extends AbstractEthernetInterfaceMapper {

  public EthernetInterfaceMapper(CiscoL3SwitchEntity coreObj, ISession session, int customerId,
      ListeningExecutorService executor) {
    super(coreObj, session, customerId, executor);
  }

  /**
   * Parses the interface output into an info holder.
   */
  @Override
  protected EthernetInterfaceInfoHolder processContent(String content) {
    final EthernetInterfaceInfoHolder ethIntfInfoHolder = new EthernetInterfaceInfoHolder();
    // Whether the port is a port channel comes from the vendor entity's id, not from the parsed
    // text, so it is set before any line is processed.
    ethIntfInfoHolder.isPortChannel = CiscoUtils.isCiscoPortChannelPort(
        ((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj.getVendorObject())
            .getEntityId());
    TextProcessor tp = new TextProcessorBuilder()
        // TenGigabitEthernet0/4 is up, line protocol is up (notconnect)
        .rule(new Rule().pattern("line protocol").action(new Action() {
          @Override
          public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
            // Eight fields are required because FIELDS[7] is read below. Shorter lines are logged
            // and ignored, and the holder keeps whatever it already had.
            if (FIELDS.length < 8) {
              logger.info("Unexpected fields line {}", LINE);
              return;
            }
            // The interface name is the first two fields joined by one space. For fields
            // "TenGigabitEthernet", "1/0/4", "is", "up,", "line", "protocol", "is", "up", the name
            // is "TenGigabitEthernet 1/0/4".
            ethIntfInfoHolder.name = FIELDS[0].trim() + " " + FIELDS[1].trim();
            // Administrative and operational status are both taken from the same field, and a
            // prefix test is used so that a trailing comma such as "up," still counts as up.
            if (FIELDS[3].toLowerCase().startsWith("up")) {
              ethIntfInfoHolder.administrativeStatus = AdministrativeStatus.UP;
              ethIntfInfoHolder.operationalStatus = OperationalStatus.UP;
            } else {
              ethIntfInfoHolder.administrativeStatus = AdministrativeStatus.DOWN;
              ethIntfInfoHolder.operationalStatus = OperationalStatus.DOWN;
            }
            // Unlike the status test above, this is an exact case-insensitive match, so a field
            // like "up," would give false.
            ethIntfInfoHolder.isConnected = FIELDS[7].equalsIgnoreCase("up");
          }
        })).rule(new Rule().pattern("duplex").action(new Action() {
          @Override
          public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
            if (FIELDS.length < 1) {
              logger.info("Unexpected fields line {}", LINE);
              return;
            }
            // Duplex is read from the last field on the line, whatever the line's length.
            ethIntfInfoHolder.duplex = CiscoUtils.getDuplexType(FIELDS[FIELDS.length - 1]);
          }
        })).rule(new Rule().pattern("MTU").action(new Action() {
          @Override
          public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
            if (FIELDS.length < 3) {
              logger.info("Unexpected fields line {}", LINE);
              return;
            }
            // If "MTU" is not found, the index stays 0 and FIELDS[1] is parsed instead. The loop
            // stops one short of the end so that mtuFieldIndex + 1 is always a valid index.
            int mtuFieldIndex = 0;
            for (int i = 0; i < (FIELDS.length - 1); i++) {
              if ("MTU".equals(FIELDS[i])) {
                mtuFieldIndex = i;
                break;
              }
            }
            try {
              ethIntfInfoHolder.mtu = Integer.parseInt(FIELDS[mtuFieldIndex + 1]);
            } catch (NumberFormatException e) {
              logger.error(String.format("Error in parsing Speed - Line %s ", LINE), e);
            }
          }
        }))
        // LineSpeed Actual : 1000 Mbit ...
        .rule(new Rule().pattern("LineSpeed Actual").action(new Action() {
          @Override
          public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
            if (FIELDS.length < 4) {
              logger.info("Unexpected fields line {}", LINE);
              return;
            }
            // An actual speed of "Nil" leaves ifSpeed null, which lets a "LineSpeed Configured"
            // line fill it in.
            if ("Nil".equalsIgnoreCase(FIELDS[3])) {
              return;
            }
            try {
              // The number is multiplied by 1000, and by 1000 again when the next field is "Mbit".
              // For example, "1000 Mbit" gives 1000 × 1000 × 1000 = 1,000,000,000, while "1000"
              // alone gives 1,000,000. This rule overwrites ifSpeed without checking whether it is
              // already set.
              ethIntfInfoHolder.ifSpeed = Long.parseLong(FIELDS[3]) * 1000;
              if ((FIELDS.length >= 5) && "Mbit".equalsIgnoreCase(FIELDS[4])) {
                ethIntfInfoHolder.ifSpeed = ethIntfInfoHolder.ifSpeed * 1000;
              }
              ethIntfInfoHolder.ifSpeedStatus = IfSpeedStatus.SET;
            } catch (NumberFormatException e) {
              logger.error(String.format("Error in parsing Speed - Line %s ", LINE), e);
            }
          }
        })).rule(new Rule().pattern("LineSpeed Configured").action(new Action() {
          @Override
          public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
            String configuredIfSpeed;
            if (FIELDS.length < 4) {
              logger.info("Unexpected fields line {}", LINE);
              return;
            }
            try {
              // Thousands separators are stripped before the number test, so "10,000" becomes
              // "10000".
              configuredIfSpeed = FIELDS[3].replaceAll(",", "");
              if (NumberUtils.isNumber(configuredIfSpeed) == true) {
                // A configured numeric speed only fills ifSpeed when no actual speed has been set
                // yet. The scaling is the same as for the actual speed.
                if (null == ethIntfInfoHolder.ifSpeed) {
                  ethIntfInfoHolder.ifSpeed = Long.parseLong(configuredIfSpeed) * 1000;
                  if ((FIELDS.length >= 5) && "Mbit".equalsIgnoreCase(FIELDS[4])) {
                    ethIntfInfoHolder.ifSpeed = ethIntfInfoHolder.ifSpeed * 1000;
                  }
                  ethIntfInfoHolder.ifSpeedStatus = IfSpeedStatus.SET;
                }
              } else {
                // Non-numeric values are upper-cased and compared with the AUTO and UNLIMITED
                // values. This branch changes ifSpeedStatus even when an actual speed already set
                // ifSpeed and SET.
                String ifSpeedString = configuredIfSpeed.toUpperCase();
                if (IfSpeedStatus.AUTO.getValue().equals(ifSpeedString)) {
                  ethIntfInfoHolder.ifSpeedStatus = IfSpeedStatus.AUTO;

                } else if (IfSpeedStatus.UNLIMITED.getValue().equals(ifSpeedString)) {
                  ethIntfInfoHolder.ifSpeedStatus = IfSpeedStatus.UNLIMITED;
                } else {
                  ethIntfInfoHolder.ifSpeedStatus = IfSpeedStatus.OTHER;
                  logger.warn("Unknown IfSpeed Status value {}", ifSpeedString);
                }
              }
            } catch (Exception e) {
              logger.error(String.format("Error in parsing Speed - Line %s ", LINE), e);
            }
          }
        }))
        .rule(new Rule().pattern("Primary Internet Address is").action(new Action() {
          @Override
          public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
            if (FIELDS.length < 5) {
              logger.info("Unexpected fields line {}", LINE);
              return;
            }
            try {
              String cidr = FIELDS[4];
              String[] parts = cidr.split("/");
              if (parts.length == 2) {
                IpAddress newIp =
                    IpAddress.create(parts[0], Integer.parseInt(parts[1]), IPAddressType.ENDPOINT);
                // A new set holding only this address replaces ipAddresses, so a later
                // primary-address line replaces an earlier one instead of adding to it.
                Set<IpAddress> ipAddresses = new HashSet<>();
                ipAddresses.add(newIp);
                ethIntfInfoHolder.ipAddresses = ipAddresses;
              } else {
                logger.warn("Error in parsing ip - Line {}", LINE);
              }
            } catch (Exception e) {
              logger.error("Error in parsing ipaddress - Line {}", LINE);
            }
          }
        }))
        .rule(new Rule().pattern("Management").action(new Action() {

          @Override
          public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
            // Any line this pattern matches marks the port as ACCESS. No field checks are made.
            ethIntfInfoHolder.switchPortMode = SwitchPortMode.ACCESS;
          }

        }))
        .rule(new Rule().pattern("vrfName").action(new Action() {
          @Override
          public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
            if (FIELDS.length < 2) {
              logger.info("Unexpected fields line {}", LINE);
              return;
            }
            final String quotes = "\"";
            // Every double quote is removed from the second field, so "\"mgmt\"" becomes "mgmt".
            String vrfName = FIELDS[1].replaceAll(quotes, "");
            ethIntfInfoHolder.vrfName = vrfName;
            logger.info("Interface {} belongs to vrf {}", ethIntfInfoHolder.name, vrfName);
          }

        }))
        // Hardware is Gigabit Ethernet, address is 70ca.9baa.b4bf (bia 70ca.9baa.b4bf)
        .rule(new Rule().pattern("Hardware is .* address is").action(new Action() {
          @Override
          public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
            if (FIELDS.length < 6) {
              logger.info("Unexpected fields line {}", LINE);
              return;
            }
            // The bound of length minus 2 keeps FIELDS[i + 2] in range. Only the first "address
            // is" pair is used, so the bia value in parentheses is ignored.
            for (int i = 0; i < (FIELDS.length - 2); i++) {
              if ("address".equals(FIELDS[i]) && "is".equals(FIELDS[i + 1])) {
                ethIntfInfoHolder.physicalAddress = FIELDS[i + 2];
                break;
              }
            }
          }
        })).build();
    // Rules run as each line is read. The holder is complete only after process returns, and any
    // field that no line matched stays at its default.
    tp.process(new StringReader(content));
    return ethIntfInfoHolder;
  }

  @Override
  protected boolean isManagementInterface(String interfaceName) {
    // Management interfaces are recognised by name through CiscoUtils.
    return CiscoUtils.isMgmtInterface(interfaceName);
  }

}
