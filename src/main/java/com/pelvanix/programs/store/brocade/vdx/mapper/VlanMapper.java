package com.pelvanix.programs.store.brocade.vdx.mapper;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity;
import com.pelvanix.model.core.Vlan;
import com.pelvanix.programs.store.common.switchentity.mapper.AbstractVlanMapper;
import com.pelvanix.programs.store.common.switchentity.mapper.MapperUtils;
import com.pelvanix.storage.session.ISession;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Parses the "show vlan all" table into a map from port entity id to that port's VLANs.
 */
public class VlanMapper extends AbstractVlanMapper {
  private static final String NEXT_READ_KEY = "next_read_key";

  public VlanMapper(CiscoL3SwitchEntity coreObj, ISession session, int customerId, ListeningExecutorService executor) {
    super(coreObj, session, customerId, executor);
  }

  @Override
  protected boolean isPortChannel(String portId) {
    return CiscoUtils.isCiscoPortChannelPort(portId);
  }

  @Override
  protected Map<String, List<Vlan>> getPortVlansMap(String content) {
    // One port can collect VLANs from several rows.
    Map<String, List<Vlan>> portVlansMap = new HashMap<String, List<Vlan>>();
    TextProcessor tp = getTextProcessor(portVlansMap);
    tp.process(new StringReader(content));
    return portVlansMap;
  }

  /*@formatter:off
  show vlan all
         Total VLANs configured: 10

         vlan create      10     Name: VLAN0010               code: UP
         vlan create      20     Name: VLAN0020               code: UP
         vlan create      100    Name: VLAN0100               code: UP
         vlan create      101    Name: VLAN0101               code: UP
         vlan create      102    Name: VLAN0102               code: UP
         vlan create      103    Name: VLAN0103               code: UP
         vlan create      201    Name: VLAN0201               code: UP
         vlan create      202    Name: VLAN0202               code: UP
         vlan create      1000   Name: VLAN1000               code: UP
         vlan create      4094   Name: VLAN4094               code: UP

         VLAN     Name          State    Ports
         ====     ====          =====    =====
         [10]     VLAN0010      ACTIVE   Eth 1/1(U) Eth 1/15(U) Eth 1/14(U) Eth 1/12(U)
         Eth 1/3(U) Eth 1/2(U) Eth 1/5(U) Eth 1/4(U)
         Eth
         1/17(U) Eth 1/21(U)
         [20]     VLAN0020      ACTIVE   Eth 1/4(U)
         [100]    VLAN0100      ACTIVE   Eth 1/15(U) Eth 1/13(U) Eth 1/12(U) Eth 1/1(U)
         Eth 1/3(U) Eth 1/2(U)
         Eth 1/6(U) Eth 1/5(U) Eth 1/20(U) Eth 1/18(U)
         [101]    VLAN0101      ACTIVE   Eth 1/12(U) Eth 1/2(U) Eth 1/3(U) Eth 1/5(U)
         Eth 1/1(U)
         [102]    VLAN0102      ACTIVE   Eth 1/13(U) Eth 1/4(U) Eth 1/6(U) Eth 1/12(U)
         Eth 1/2(U)Eth 1/5(U)
         [103]    VLAN0103      ACTIVE   Eth 1/6(U)
         [201]    VLAN0201      ACTIVE   Eth 1/21(U)
         [202]    VLAN0202      ACTIVE   Eth 1/17(U) Eth 1/18(U)
         [1000]   VLAN1000      ACTIVE   Eth 1/5(U) Eth 1/4(U)
         [4094]   VLAN4094      ACTIVE

  @formatter:on*/
  private TextProcessor getTextProcessor(final Map<String, List<Vlan>> portVlansMap) {
    // Used as a flag: it is set once the header line is seen and stays set for the rest of the
    // input.
    final Set<String> NEXT_READ = Sets.newHashSet();
    // Holds at most one entry, the VLAN of the last table row, so continuation lines can be
    // attached to it.
    final List<String> PREV_VLAN = Lists.newArrayList();
    TextProcessor tp = new TextProcessorBuilder().rule(new TextProcessorBuilder.Rule().pattern(".*").action(new Action() {

      @Override
      public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
        if (!NEXT_READ.contains(NEXT_READ_KEY)) {
          return;
        }
        if (!MapperUtils.isSeparatorLine(LINE)) {
          // A continuation line carries exactly one port split into two fields, e.g. "Eth
          // 1/21(U)".
          if (isPortsOnlyLine(FIELDS)) {
            // A continuation line with no earlier row has no VLAN to attach to, so it is dropped.
            if (PREV_VLAN.isEmpty()) {
              logger.error("Error in parsing line {} ", LINE);
              return;
            }
            try {
              String field = FIELDS[0].trim() + " " + FIELDS[1].trim();
              processPortField(LINE, PREV_VLAN.get(0), field, portVlansMap);

            } catch (Exception e) {
              logger.error("Error in parsing line {} Error \"{}\"", LINE, e.getMessage());
            }
            return;
          }
          // A row needs a VLAN, name, state and a two-field port. "[4094] VLAN4094 ACTIVE" has
          // three fields, so it is skipped and leaves the previous VLAN current.
          if (FIELDS.length >= 5) {
            String vlan = removeBracket(FIELDS[0]);
            PREV_VLAN.clear();
            PREV_VLAN.add(vlan);
            try {
              // Uses the last two fields as the port, e.g. "Eth 1/4(U)" on the [20] row.
              String field = FIELDS[FIELDS.length - 2].trim() + " " + FIELDS[FIELDS.length - 1].trim();

              processPortField(LINE, vlan, field, portVlansMap);

            } catch (Exception e) {
              logger.error("Error in parsing line {} Error \"{}\"", LINE, e.getMessage());
            }

          }
        }
      }

    })).rule(new TextProcessorBuilder.Rule().pattern(".*").action(new Action() {

      @Override
      public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
        if (isHeaderLine(FIELDS)) {
          NEXT_READ.add(NEXT_READ_KEY);
        }

      }

    })).build();
    return tp;
  }

  private void processPortField(String LINE, String vlan, String field, Map<String, List<Vlan>> portVlansMap) {
    String port = removeBracket(field);
    // Only ethernet, port-channel and management ports are accepted. Anything else is logged and
    // skipped.
    if (!CiscoUtils.isEthernetInterface(port) && !CiscoUtils.isCiscoPortChannelPort(port)
        && !CiscoUtils.isMgmtInterface(port)) {
      logger.error("Invalid port {}. Error in parsing line {}", port, LINE);
      return;
    }
    String portId = getPortEntityId(port);

    List<Vlan> vlans = portVlansMap.get(portId);
    if (vlans == null) {
      vlans = new ArrayList<Vlan>();
      portVlansMap.put(portId, vlans);
    }
    // Nothing removes duplicates, so a port listed twice under a VLAN gets that VLAN twice.
    vlans.addAll(CiscoUtils.getVlans(vlan));

  }

  private boolean isPortsOnlyLine(String[] FIELDS) {
    if (FIELDS.length == 2) {
      String interfaceName = removeBracket(FIELDS[0].trim() + " " + FIELDS[1].trim());
      if (CiscoUtils.isEthernetInterface(interfaceName) || CiscoUtils.isCiscoPortChannelPort(interfaceName)
          || CiscoUtils.isMgmtInterface(interfaceName)) {
        return true;
      }
    }
    return false;
  }

  private String getPortEntityId(String port) {
    return CiscoUtils.getCiscoCatalystPortEntityId(port);
  }

  private boolean isHeaderLine(String[] FIELDS) {
    // Fewer than four fields cannot match the header; this also guards the indexing below.
    if (FIELDS.length < 4) {
      return false;
    }
    return "VLAN".equals(FIELDS[0]) && "Name".equals(FIELDS[1]) && "State".equals(FIELDS[2])
        && "Ports".equals(FIELDS[3]);
  }

  /**
   * Cuts at the first '(', e.g. "Eth 1/4(U)" gives "Eth 1/4". Strings without '(' are returned
   * unchanged.
   */
  public static String removeBracket(String stringWithBracket) {
    int indexOfBracket = stringWithBracket.indexOf("(");
    if (indexOfBracket != -1) {
      return stringWithBracket.substring(0, indexOfBracket);
    }
    return stringWithBracket;
  }
}
