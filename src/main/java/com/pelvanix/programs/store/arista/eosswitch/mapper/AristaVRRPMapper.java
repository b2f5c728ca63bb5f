/*
 * Applies VRRP virtual addresses from the switch's text output to router interfaces through a
 * load-balance handler. map splits the output into blocks, each starting at a line that contains
 * both vlan and group in any case. A separate text processor then runs over each block. Within a
 * block, a Group line sets the current VLAN interface and a State is line records a state word.
 * Each Virtual IPv4 address line passes the interface GUID, that state and the address to the
 * handler with the VRRP protocol.
 */
package com.pelvanix.programs.store.arista.eosswitch.mapper;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.common.utils.BlockProcessorUtil;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity;
import com.pelvanix.model.cisco.core.CiscoL3SwitchEntityData;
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

public class AristaVRRPMapper extends CiscoL3SwitchEntityMapper<CiscoL3SwitchEntity> {
   /**
    * The handler is built on the same session; it receives each VRRP address together with its
    * state.
    */
   private final LoadbalanceStateAndIpHandler lbHandler;

  public AristaVRRPMapper(CiscoL3SwitchEntity coreObj, ISession session,
      int customerId, ListeningExecutorService executor) {
    super(coreObj, session, customerId, executor);
    lbHandler=new LoadbalanceStateAndIpHandler(session);
  }

  @Override
  public void map() {
    logger
        .info("Mapping data from vendor object {} type {} vendor id {} Underlying type {}",
            coreObj.getObjectGuid(), coreObj.getEntityType(),
            ((CiscoL3SwitchEntityData) coreObj.getDataObject()).getVendorId(),
            ((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj
                .getVendorObject()).getEntityType());

    // get the latest data
    final String content =
            ((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj
                    .getVendorObject()).getEntityData();
    // Only the block text is used, not the key. Each doMap call starts with fresh interface and
    // state holders, so values from one block never carry into the next.
    final Map<String, String> vrrpBlocks = getVRRPBlocks(content);
    for (Map.Entry<String, String> vrrpBlock : vrrpBlocks.entrySet()) {
      doMap(vrrpBlock.getValue());
    }
  }
  private void doMap(String content) {
    final Boolean[] seenHeader = new Boolean[1];
    // The flag starts as true, so lines are processed even if no show vrrp line appears. The show
    // vrrp rule only sets it to true again.
    seenHeader[0] = true;
    // The current interface and the last state are carried across lines of one block in
    // one-element arrays, which the anonymous actions can modify.
    final String[] currentVlanIf = new String[1];
    currentVlanIf[0] = null;
    final String[] stateInfo = new String[1];
    stateInfo[0] = null;
    try {
      TextProcessor tp =
              new TextProcessorBuilder()
                      .rule(new TextProcessorBuilder.Rule()
                              .pattern("Group")
                              .action(new Action() {

                                @Override
                                public void execute(String[] FIELDS, final String LINE, int LINE_NUM) {
                                  if (seenHeader[0]) {
                                    // A Group line with at least four fields sets the current
                                    // interface, e.g. Vl20 becomes Vlan20. A shorter line is
                                    // logged and leaves the interface unchanged.
                                    if (FIELDS.length >= 4) {
                                      String vlanIf = FIELDS[0];
                                      logger.info("vlanIf is {}", vlanIf);
                                      if (!vlanIf.toLowerCase().contains("vlan")) {
                                        vlanIf = vlanIf.replace("Vl", "Vlan");
                                        logger.info("Modified vlanIf {}", vlanIf);
                                      }
                                      currentVlanIf[0] = vlanIf;
                                    } else {
                                      logger.info("Unexpected fields line {}", LINE);
                                    }
                                  }
                                }
                              }))
                      .rule(new TextProcessorBuilder.Rule()
                              .pattern("Virtual IPv4 address is ")
                              .action(new Action() {

                                @Override
                                public void execute(String[] FIELDS, final String LINE, int LINE_NUM) {
                                  if (seenHeader[0]) {
                                    // If fields are split on whitespace, the four words of the
                                    // matched phrase take indexes 0 to 3, so the address is
                                    // expected at index 4.
                                    if (FIELDS.length >= 5) {
                                      // An address line that comes before any usable Group line in
                                      // the block is only logged.
                                      if (NullOrEmpty.isFalse(currentVlanIf[0])) {
                                        String vlanIf = currentVlanIf[0];
                                        String managerId =
                                                ((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj
                                                        .getVendorObject()).getManagerId();
                                        String bridgedVlanIf =
                                                VlanBridgingService.getBridgedVlanInterfaceName(
                                                        vlanIf, managerId);
                                        // The GUID is built from the manager id and the bridged
                                        // interface name, the same way the VARP mapper builds it.
                                        String routerNicGuid = CiscoUtils.getObjectGuid(
                                                managerId, bridgedVlanIf);
                                        String ip = null;
                                        if (IpAddressUtils.isIPv4Address(FIELDS[4])) {
                                          ip = FIELDS[4];
                                        }
                                        // Lines whose fifth field is not IPv4 are logged and
                                        // skipped; the handler is never called with a null
                                        // address.
                                        if(ip != null ) {
                                          try {
                                            // The state is still null if no State is line came
                                            // earlier in the block.
                                            lbHandler.process(customerId, routerNicGuid, stateInfo[0],ip, LoadBalancedProtocol.VRRP);
                                            logger.info("Updating VRRP IP {} in Router NIC {}",
                                                    ip, routerNicGuid);
                                          } catch (Exception e) {
                                            String msg =
                                                    String.format(
                                                            "Error in processing VRRP [%s]", LINE);
                                            logger.error(msg, e);

                                          }
                                        }
                                        else{
                                          logger.info("Didnt find IPv4 address in {}",LINE);
                                        }

                                      } else {
                                        logger.info("Havent found vlanIf name for IP address line {}",LINE);
                                      }
                                    } else {
                                      logger.info("Unexpected fields line {}", LINE);
                                    }
                                  }else{
                                    logger.info("Havent found header, but seem to have got main text {}",LINE);
                                  }
                                }
                              }))
                      .rule(new TextProcessorBuilder.Rule()
                              .pattern("show vrrp")
                              .action(new Action() {

                                @Override
                                public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                                  seenHeader[0] = true;
                                }
                              }))
                      .rule(new TextProcessorBuilder.Rule()
                              .pattern("State is")
                              .action(new Action() {

                                @Override
                                public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                                  // The third field is taken as the state word. A State is line
                                  // with fewer than three fields raises an index error, which is a
                                  // runtime exception and so passes through map unwrapped.
                                  stateInfo[0] = FIELDS[2];
                                }
                              }))

                      .build();

      tp.process(new StringReader(content));
    } catch (Exception e) {
      // Runtime exceptions pass through unchanged. Checked ones are wrapped with a message naming
      // the vendor entity type.
      Throwables.propagateIfInstanceOf(e, RuntimeException.class);
      String msg = String
              .format(
                      "Error in mapping vendor type [%s] canonical type [%s] error [%s]",
                      coreObj.getEntityType(),
                      "com.pelvanix.model.core.CiscoL3SwitchDevice.config",
                      e.getMessage());
      logger.error(msg);
      throw new RuntimeException(msg, e);
    }


  }
  // Splits the output into one block per "VlanX ... Group N" section
  private  Map<String,String> getVRRPBlocks(final String content) {
    // A new util is created on each call; the action returned below decides where blocks begin and
    // end.
    BlockProcessorUtil blockProcessorUtil = new BlockProcessorUtil();
    return blockProcessorUtil.processBlockData(content, getVRRPBlockProcessingAction());
  }
  /**
   * Under these rules, lines outside a block are allowed before the first block but not after the
   * last. No pattern cuts a block short.
   */
  public static BlockProcessorUtil.AbstractBlockProcessorAction getVRRPBlockProcessingAction() {
    return new BlockProcessorUtil.AbstractBlockProcessorAction() {

      @Override
      protected boolean canExistInvalidOutputAtStart() {
        return true;
      }

      @Override
      protected boolean isValidOutputStart(String[] fields, String line, int lineNum) {
        // Any non-empty line counts as valid output.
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

      @Override
      protected boolean isStartOfBlock(String[] fields, String line, int lineNum) {
        // A block starts at a non-empty line that contains both vlan and group, ignoring case,
        // e.g. Vlan10 - Group 1.
        return NullOrEmpty.isFalse(line) && line.toLowerCase().contains("vlan") && line.toLowerCase().contains("group");
      }

      @Override
      protected boolean isEndOfBlock(String[] fields, String line, int lineNum) {
        // The next line is peeked at without being consumed. The current line ends a block when
        // there is no next line or when the next line starts a new block.
        Pair<String, String[]> peekLine = CONTEXT.peekNextLine();
        final String NEXT_LINE = peekLine.getLeft();
        final String[] NEXT_FIELDS = peekLine.getRight();
        if (NEXT_LINE == null) {
          return true;
        }
        return isStartOfBlock(NEXT_FIELDS, NEXT_LINE, lineNum + 1);
      }

      @Override
      protected void extractBlockName(String line, String[] fields) {
        // The whole start line is recorded as the block's name.
        blockDetails.blockNumber = line;
      }
    };
  }

}
