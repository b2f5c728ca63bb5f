/*
 * Parses VRRP show output held in the vendor object's entity data and records each IPv4 virtual
 * address, with its VRRP state, through a load-balance handler. map() splits the text into blocks
 * that each begin at an interface line, then feeds every block to one shared TextProcessor. That
 * processor's rules share the current VLAN interface and the last state seen, so a virtual IP line
 * uses whatever interface and state lines came before it. Names such as "ve 10" become "Vlan10"
 * and are then mapped to a bridged VLAN to build the router NIC guid.
 */
package com.pelvanix.programs.store.brocade.vdx.mapper;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.common.utils.BlockProcessorUtil;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity;
import com.pelvanix.model.core.LoadBalancedProtocol;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.programs.routing.LoadbalanceStateAndIpHandler;
import com.pelvanix.programs.store.cisco.catalyst4500.mapper.CiscoL3SwitchEntityMapper;
import com.pelvanix.programs.store.cisco.n5k.VlanBridgingService;
import com.pelvanix.storage.session.ISession;

import java.io.StringReader;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;

public class VRRPMapper extends CiscoL3SwitchEntityMapper<CiscoL3SwitchEntity> {

  /**
   * Built from the session in the constructor; every virtual IPv4 address found is passed to it
   * with the VRRP protocol.
   */
  private final LoadbalanceStateAndIpHandler lbHandler;

  public VRRPMapper(CiscoL3SwitchEntity coreObj, ISession session, int customerId, ListeningExecutorService executor) {
    super(coreObj, session, customerId, executor);
    lbHandler = new LoadbalanceStateAndIpHandler(session);
  }

  @Override
  public void map() {
    try {
      logger.info("Mapping data from vendor object {} type {} vendor id {} Underlying type {}", coreObj.getObjectGuid(),
          coreObj.getEntityType(), coreObj.getDataObject().getVendorId(), coreObj.getVendorObject().getEntityType());
      String content = coreObj.getVendorObject().getEntityData();
      // Null or empty output is logged and skipped, so nothing is recorded and no exception is
      // raised.
      if (NullOrEmpty.isTrue(content)) {
        logger.error("Invalid vrrp output to parse {}", content);
        return;
      }
      Map<String, String> vrrpBlocks = getVRRPBlocks(content);
      TextProcessor tp = getTextProcessor();
      for (Map.Entry<String, String> block : vrrpBlocks.entrySet()) {
        tp.process(new StringReader(block.getValue()));
      }

    } catch (Exception ex) {
      String msg = String.format("Error in mapping vendor type [%s] canonical type [%s] error [%s]",
          coreObj.getEntityType(), "com.pelvanix.model.core.CiscoL3SwitchDevice.config", ex.getMessage());
      logger.error(msg);
      // Runtime exceptions are rethrown unchanged; checked ones are wrapped with the formatted
      // message as cause context.
      Throwables.propagateIfInstanceOf(ex, RuntimeException.class);
      throw new RuntimeException(msg, ex);
    }
  }

  private Map<String, String> getVRRPBlocks(String content) {
    BlockProcessorUtil blockProcessorUtil = new BlockProcessorUtil();
    return blockProcessorUtil.processBlockData(content, getVRRPBlockProcessingAction());
  }

  private BlockProcessorUtil.AbstractBlockProcessorAction getVRRPBlockProcessingAction() {
    return new BlockProcessorUtil.AbstractBlockProcessorAction() {

      @Override
      protected boolean canExistInvalidOutputAtStart() {
        // Lines before the first interface line are tolerated rather than treated as a parse
        // failure.
        return true;
      }

      @Override
      protected boolean isValidOutputStart(String[] fields, String line, int lineNum) {
        return NullOrEmpty.isFalse(line);
      }

      @Override
      protected boolean canExistInvalidOutputAtEnd() {
        return false;
      }

      @Override
      protected Pattern getIgnoreRemainingBlockPattern() {
        return null;
      }

      protected boolean isStartOfBlock(String[] fields, String line, int lineNum) {
        // Any non-empty line containing "interface" in any case opens a new block.
        return NullOrEmpty.isFalse(line) && line.toLowerCase().contains("interface");
      }

      @Override
      protected boolean isEndOfBlock(String[] fields, String line, int lineNum) {
        // A line closes its block when the peeked next line is end of input or itself opens a
        // block, so each block runs from one interface line up to the line before the next.
        Pair<String, String[]> peekLine = CONTEXT.peekNextLine();
        String NEXT_LINE = peekLine.getLeft();
        String[] NEXT_FIELDS = peekLine.getRight();
        if (NEXT_LINE == null) {
          return true;
        }
        return isStartOfBlock(NEXT_FIELDS, NEXT_LINE, lineNum + 1);
      }

      @Override
      protected void extractBlockName(String line, String[] fields) {
        // The whole interface line serves as the block key.
        blockDetails.blockNumber = line;
      }
    };

  }

  // Interface lines select the current interface, state lines record the VRRP state,
  // and virtual IP lines register each IPv4 address on the matching router NIC.
  private TextProcessor getTextProcessor() {
    // One-element arrays let the anonymous actions update shared values; they persist across
    // blocks, so a block without a state line reuses the previous block's state.
    final String[] currentVlanIf = new String[] { null };
    final String[] stateInfo = new String[] { null };

    TextProcessor tp = new TextProcessorBuilder()
        .rule(new TextProcessorBuilder.Rule().pattern("[Ii]nterface").action(new Action() {
          @Override
          public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
            try {
              if (FIELDS != null && FIELDS.length > 2) {
                // Takes the text between the first ':' and the first ';'. For example, "Interface:
                // ve 10; Ifindex: 5" gives "ve 10", which becomes "Vlan10". A line without ':'
                // throws, is logged, and leaves the current interface unchanged.
                String interfaceName = LINE.split(";")[0].split(":")[1].trim();
                interfaceName = getVlanInterface(interfaceName);
                logger.info("vlanIf is {}", interfaceName);
                currentVlanIf[0] = interfaceName.trim();
              }
            } catch (Exception ex) {
              logger.error("Error while parsing interface name in LINE:{}", LINE, ex);
            }
          }
        })).rule(new TextProcessorBuilder.Rule().pattern("[Vv]irtual\\s+[Ii]P").action(new Action() {
          @Override
          public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
            try {
              // Virtual IP lines seen before any usable interface line are ignored.
              if (NullOrEmpty.isFalse(currentVlanIf[0])) {
                String vlanIf = currentVlanIf[0];
                // A vendor object of another type throws here and is only logged by the outer
                // catch.
                String managerId = ((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj.getVendorObject())
                    .getManagerId();

                String bridgedVlanIf = getBridgedVlanInterfaceName(vlanIf, managerId);
                String routerNicGuid = CiscoUtils.getObjectGuid(managerId, bridgedVlanIf);

                String virtualIp = LINE.split(":")[1];

                String[] virtualIpParts = virtualIp.split(",");
                for (int i = 0; i < virtualIpParts.length; i++) {
                  String ip = virtualIpParts[i].trim();
                  if (IpAddressUtils.isIPv4Address(ip)) {
                    try {
                      // The state is whatever state line was processed last, and is null if none
                      // came earlier; a failure on one address is logged and the loop continues.
                      lbHandler.process(customerId, routerNicGuid, stateInfo[0], ip, LoadBalancedProtocol.VRRP);
                      logger.info("Updating VRRP IP {} in Router NIC {}", ip, routerNicGuid);
                    } catch (Exception e) {
                      String msg = String.format("Error in processing VRRP [%s]", LINE);
                      logger.error(msg, e);
                    }
                  } else {
                    logger.info("Didn't find IPv4 address in {}", LINE);
                  }
                }
              }
            } catch (Exception ex) {
              logger.error("Error while parsing virtual ip address in LINE: {}", LINE, ex);
            }
          }
        })).rule(new TextProcessorBuilder.Rule().pattern("[Ss]tate").action(new Action() {
          @Override
          public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
            if (FIELDS != null) {
              // The state value is the last whitespace field of the line.
              stateInfo[0] = FIELDS[FIELDS.length - 1];
            }
          }
        })).build();
    return tp;
  }

  private String getBridgedVlanInterfaceName(String ifName, String deviceId) {
    if (!ifName.startsWith("Vlan"))
      return ifName;
    try {
      // For example, "Vlan10" parses to 10 and returns "Vlan " plus the bridged id, with a space
      // that getVlanInterface output lacks. A parse or lookup failure falls back to the original
      // name.
      String vlanId = ifName.substring("Vlan".length());
      int vlan = Integer.parseInt(vlanId.trim());

      int bridgedVlanId = VlanBridgingService.getBridgedVlan(vlan, deviceId);
      return "Vlan " + bridgedVlanId;
    } catch (Exception ex) {
      logger.error("Exception occurred in trying to getBridgedVlanInterfaceName if name {} err {}", ifName,
          ex.getMessage());
    }
    return ifName;
  }

  private String getVlanInterface(String ifName) {
    if (ifName.startsWith("Vlan"))
      return ifName;
    // The prefix check ignores case, so "VE 20" becomes "Vlan20"; other names pass through
    // unchanged.
    if (ifName.toLowerCase().startsWith("ve")) {
      return "Vlan" + ifName.substring(2).trim();
    }
    return ifName;
  }
}
