/*
 * Applies virtual-router (VARP) addresses from the switch's text output to stored router
 * interfaces. Lines are skipped until a dashed separator line has been seen. Each later line with
 * at least four fields names a VLAN interface and an address. The matching router interface is
 * loaded by a GUID built from the manager id and the bridged VLAN interface name. Its
 * load-balanced address and protocol are then updated and stored.
 */
package com.pelvanix.programs.store.arista.eosswitch.mapper;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.model.RouterInterfaceHelper;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity;
import com.pelvanix.model.cisco.core.CiscoL3SwitchEntityData;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.LoadBalancedProtocol;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.store.cisco.catalyst4500.mapper.CiscoL3SwitchEntityMapper;
import com.pelvanix.programs.store.cisco.n5k.VlanBridgingService;
import com.pelvanix.storage.session.ISession;

import java.io.StringReader;

public class AristaVARPMapper extends
                             CiscoL3SwitchEntityMapper<CiscoL3SwitchEntity> {

  public AristaVARPMapper(CiscoL3SwitchEntity coreObj, ISession session,
      int customerId, ListeningExecutorService executor) {
    super(coreObj, session, customerId, executor);
  }

  @Override
  public void map() {
    logger
        .info("Mapping data from vendor object {} type {} vendor id {} Underlying type {}",
            coreObj.getObjectGuid(), coreObj.getEntityType(),
            ((CiscoL3SwitchEntityData) coreObj.getDataObject()).getVendorId(),
            ((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj
                .getVendorObject()).getEntityType());

    // A one-element array lets the anonymous actions read and change the header flag, because
    // captured locals must be effectively final.
    final Boolean[] seenHeader = new Boolean[1];
    seenHeader[0] = false;

    try {
      // get the latest data
      final String content =
          ((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj
              .getVendorObject()).getEntityData();

      // The first rule matches every line. The second sets the flag once a line matching the dash
      // pattern appears, so only rows after the table header are handled.
      TextProcessor tp =
          new TextProcessorBuilder()
              .rule(new TextProcessorBuilder.Rule()
                  .pattern(".*")
                  .action(new Action() {

                    @Override
                    public void execute(String[] FIELDS, final String LINE, int LINE_NUM) {
                      if (seenHeader[0]) {
                        if (FIELDS.length >= 4) {
                          String vlanIf = FIELDS[0];
                          logger.info("vlanIf is {}", vlanIf);
                          // Short names are widened, e.g. Vl10 becomes Vlan10. A name that already
                          // contains vlan in any case is kept as it is.
                          if (!vlanIf.toLowerCase().contains("vlan")) {
                            vlanIf = vlanIf.replace("Vl", "Vlan");
                            logger.info("Modified vlanIf {}", vlanIf);
                          }
                          String managerId =
                              ((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj
                                  .getVendorObject()).getManagerId();
                          // The bridged interface name, not the raw one, goes into the GUID, so
                          // the lookup finds the interface under its bridged name.
                          String bridgedVlanIf =
                              VlanBridgingService.getBridgedVlanInterfaceName(
                                  vlanIf, managerId);
                          String routerNicGuid = CiscoUtils.getObjectGuid(
                              managerId, bridgedVlanIf);
                          String ip = null;
                          // The fourth field is preferred as the address. If it is not IPv4, the
                          // third field is tried. If neither is IPv4, ip stays null.
                          if (IpAddressUtils.isIPv4Address(FIELDS[3])) {
                            ip = FIELDS[3];
                          }
                          if(ip == null) {
                            logger.info("IP was null, so trying different field");
                            if (IpAddressUtils.isIPv4Address(FIELDS[2])) {
                              ip = FIELDS[2];
                            }
                            logger.info("new IP is {}", ip);
                          }
                          try {
                            RouterInterface rnic = (RouterInterface) sessionUtils
                                .get(customerId, routerNicGuid, ObjectType.ROUTER_INTERFACE,
                                  BaseCoreEntity.PropertyName._canonical.name()).get();
                            if (rnic != null) {
                              RouterInterfaceHelper.cloneWithIp(rnic);

                              // A row with no IPv4 address clears the stored load-balanced address
                              // rather than keeping the old one. The protocol is still set to VARP
                              // and the interface is still stored.
                              if (ip == null) {
                                RouterInterfaceHelper
                                    .removeLoadBalancedIPAddress(rnic);
                              } else {
                                RouterInterfaceHelper
                                    .setLoadBalancedIPAddress(ip, rnic);
                              }
                              rnic.setLoadBalancedProtocol(LoadBalancedProtocol.VARP);
                              logger.info(
                                  "Updating VARP IP {} in Router NIC {}",
                                  ip, rnic.getModelKey());
                              session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), rnic,
                                  debugContext);

                            } else {
                              // A row whose router interface is not stored is skipped with a
                              // warning and changes nothing.
                              logger.warn("Router Interface {} not available", routerNicGuid);
                            }
                          } catch (Exception e) {
                            String msg =
                                String.format(
                                    "Error in processing VARP [%s]", LINE);
                            logger.error(msg, e);

                          }
                        } else {
                          // Rows after the header with fewer than four fields are only logged.
                          logger.info("Unexpected fields line {}", LINE);
                        }
                      }
                    }
                  }))
              .rule(
                  new TextProcessorBuilder.Rule()
                      .pattern("--------")
                      .action(new Action() {

                        @Override
                        public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                          seenHeader[0] = true;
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

}
