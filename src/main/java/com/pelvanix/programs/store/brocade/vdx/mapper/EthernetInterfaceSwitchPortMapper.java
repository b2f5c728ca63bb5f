/*
 * Supplies the port-specific parts of Ethernet switch-port mapping to the shared base mapper. Port
 * names are converted to entity ids through CiscoUtils. The text processor it returns sets the
 * mode on the given SwitchPort from a "Switchport mode" line.
 */
package com.pelvanix.programs.store.brocade.vdx.mapper;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.common.text.processor.TextProcessorBuilder.Rule;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.SwitchPortMode;
import com.pelvanix.programs.store.common.switchentity.mapper.AbstractEthernetInterfaceSwitchPortMapper;
import com.pelvanix.storage.session.ISession;

public class EthernetInterfaceSwitchPortMapper extends AbstractEthernetInterfaceSwitchPortMapper {

  public EthernetInterfaceSwitchPortMapper(CiscoL3SwitchEntity coreObj, ISession session,
      int customerId, ListeningExecutorService executor) {
    super(coreObj, session, customerId, executor);
  }

  @Override
  protected String getPortEntityId(String port) {
    return CiscoUtils.getCiscoCatalystPortEntityId(port);
  }

  @Override
  protected TextProcessor getTextProcessor(SwitchPort sp) {
    TextProcessor tp = new TextProcessorBuilder()
        .rule(new Rule().pattern("Switchport mode").action(new Action() {
          @Override
          public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
            // FIELDS[3] holds the mode word, so lines with fewer than four fields are logged and
            // skipped, leaving the mode unchanged.
            if (FIELDS.length < 4) {
              logger.info("Unexpected fields line {}", LINE);
              return;
            }
            // "trunk" is tested before "access", so a value containing both words becomes TRUNK. A
            // value containing neither becomes OTHER and is logged with the port's key.
            if (FIELDS[3].toLowerCase().contains("trunk")) {
              sp.setMode(SwitchPortMode.TRUNK);
            } else if (FIELDS[3].toLowerCase().contains("access")) {
              sp.setMode(SwitchPortMode.ACCESS);
            } else {
              sp.setMode(SwitchPortMode.OTHER);
              logger.warn("Got {} for sp {} ", LINE, sp.getModelKey().getKey());
            }
          }
        })).build();

    return tp;
  }

}
