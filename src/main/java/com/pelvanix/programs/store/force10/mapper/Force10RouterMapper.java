/*
 * Builds the routing model of one Force10 switch from the text of its routing table. map() parses
 * the text with two rules, one for directly connected networks and one for routes reached via a
 * next hop, into a local list. If the list is empty it only sends a VRF inventory message with no
 * VRFs; otherwise it sends one listing the 'default' VRF, gets or creates a physical router device
 * and a logical router for that instance, gives each route a GUID and model key under the router
 * and passes them to RouterMapperUtil. Router, router device and, when it exists, the switch
 * device are then stored with links between them.
 */
package com.pelvanix.programs.store.force10.mapper;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.Clock;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.StringUtils;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.cisco.core.CiscoL3SwitchEntityData;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.routing.Route;
import com.pelvanix.model.core.routing.RouterDevice;
import com.pelvanix.model.core.routing.RouterGuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.force10.Force10Entity;
import com.pelvanix.model.force10.Force10SwitchEntity;
import com.pelvanix.model.protobufs.InventoryEntity;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.store.vmware.nsx.mapper.RouterMapperUtil;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Force10RouterMapper extends Force10SwitchEntityMapper<Force10SwitchEntity> {

  /**
   * Helper for router objects and route updates, built in the constructor from the same customer
   * id and session.
   */
  private final RouterMapperUtil util;
  /**
   * The caller's list itself: sendVrfInventory appends to it and updateRoutes receives it, so
   * generated messages reach the caller through it.
   */
  private final List<SelfDescribingMessageDO> sdms;
  /**
   * Codes accepted in token 1 of a 'via' line that does not have eight tokens; the token is
   * lowercased before the check, so 'E2' matches too.
   */
  private List<String> routeProtocols =
      Arrays.asList("ex", "n1", "n2", "e1", "e2", "in", "lo", "ia", "l1", "l2");
  /**
   * Type set on each VRF inventory entity and its message; DEFAULT_VRF is the only moid ever
   * listed and VRF_HASH_KEY the message hash key.
   */
  private static final String INVENTORY_VRF_SDM_TYPE =
      "com.pelvanix.model.force10.s6k.Vrf.inventory";
  private static final String DEFAULT_VRF = "default";
  private static final String VRF_HASH_KEY = "Vrf";

  public Force10RouterMapper(Force10SwitchEntity coreObj, ISession session, int customerId,
      ListeningExecutorService executor, List<SelfDescribingMessageDO> sdms) {
    super(coreObj, session, customerId, executor);
    util = new RouterMapperUtil(customerId, session);
    this.sdms = sdms;
  }

  @Override
  public void map() {
    Force10Entity vendorObject = (Force10Entity) coreObj.getVendorObject();

    logger
        .info("Mapping data from vendor object {} type {} vendor id {} Underlying type {}",
            coreObj.getObjectGuid(), coreObj.getEntityType(),
            ((CiscoL3SwitchEntityData) coreObj.getDataObject()).getVendorId(),
            vendorObject.getEntityType());

    try {
      String content = vendorObject.getEntityData();

      final List<Route> routes = new ArrayList<>();

      TextProcessor tp = new TextProcessorBuilder().rule(
          new TextProcessorBuilder.Rule().pattern("Direct").action(new Action() {

            @Override
            public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
              // Needs seven tokens, with an IPv4 CIDR network in token 1; tokens 3 and 4 name the
              // interface, so 'lo' interfaces are dropped. Example: 'Te' and '1/1' are joined as
              // 'Te 1/1' and passed to getForce10PortEntityId. Direct routes get no next hop and
              // the fixed protocol 'direct'.
              if (FIELDS.length < 7) {
                logger.info("Unexpected fields line {}", LINE);
                return;
              }

              if (!IpAddressUtils.isIPv4CIDR(FIELDS[1])) {
                logger.warn("Field {} is not an IP Address in LINE {}", FIELDS[1], LINE);
                return;
              }

              if ("lo".equalsIgnoreCase(FIELDS[3])) {
                logger.info("Ignoring lo interface {}", LINE);
                return;
              }

              Route route = new Route();

              route.setInterfaceName(
                  CiscoUtils.getForce10PortEntityId(FIELDS[3] + " " + FIELDS[4]));
              route.setNetwork(FIELDS[1]);
              route.setNextHop(null);
              route.setSourceProtocol("direct");
              routes.add(route);
            }
          })).rule(new TextProcessorBuilder.Rule().pattern("via").action(new Action() {

        @Override
        public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
          // Eight tokens is the plain layout, network at 1 and next hop at 3. Any other count is
          // accepted only when token 1 is a known protocol code, and then both indexes shift by
          // one, e.g. with 'e2' at 1 the network is read from 2 and the next hop from 4. The
          // source protocol is token 0 in both layouts.
          int offset = 0;
          if (FIELDS.length != 8) {
            if (!routeProtocols.contains(FIELDS[1].toLowerCase())) {
              logger.info("Unexpected fields line {}", LINE);
              return;
            }
            logger
                .info("Seem to be processing external route type record with 7 or 9 fields {}",
                    LINE);
            offset = 1;
          }

          Route route = new Route();

          route.setInterfaceName(null);
          if (!IpAddressUtils.isIPv4CIDR(FIELDS[1 + offset])) {
            logger.warn("Field {} is not an IP Address", FIELDS[1 + offset]);
            return;
          }
          String nextHop = FIELDS[3 + offset];
          if (nextHop.endsWith(",")) {
            nextHop = StringUtils.stripSuffix(nextHop, 1);
          }
          if (!IpAddressUtils.isIPv4Address(nextHop)) {
            logger.warn("Field {} is not an IP Address", FIELDS[3 + offset]);
            return;
          }
          route.setNetwork(FIELDS[1 + offset]);
          route.setNextHop(FIELDS[3 + offset].split(",")[0]);
          route.setSourceProtocol(FIELDS[0]);
          routes.add(route);

        }

      })).build();

      tp.process(new StringReader(content));

      // With no routes no router objects are created or changed; only the inventory message with
      // an empty moid set is sent.
      if (routes.isEmpty()) {
        logger.info("No Routing table for this device {}", vendorObject.getManagerId());
        sendVrfInventory(true, vendorObject.getManagerId());
        return;
      }

      String managerId = vendorObject.getManagerId();
      final String routingInstanceName = "default";

      logger.info("Cisco Router {} Number of VRF Routes found {}  ", coreObj.getObjectGuid(),
          routes.size());

      if (routes.size() == 0) {
        logger.info("No routes found for device {}, vrf {}", managerId, routingInstanceName);
        sendVrfInventory(true, vendorObject.getManagerId());
        return;
      }

      // The switch device GUID uses the manager id for both parts; this reference is attached to
      // every route and used at the end to load the switch device.
      final String deviceGuid = CommonUtils.getObjectGuid(managerId, managerId);
      Reference device =
          sessionUtils.createRef(customerId, deviceGuid, ObjectType.CISCO_L3SWITCH_DEVICE);

      // Routes exist, so this inventory lists the 'default' VRF.
      sendVrfInventory(false, vendorObject.getManagerId());
      RouterDevice routerDevice = util
          .getOrCreateRouterDevice(customerId, managerId, managerId, managerId,
              ObjectType.PHYSICAL_ROUTER_DEVICE);
      routerDevice.addAssociatedDevice(device);

      // Router and router device point at each other through canonical references, and both get
      // the manager reference before they are stored below.
      LogicalRouter router = util.getOrCreateLogicalRouter(customerId, managerId, managerId,
          routingInstanceName);
      router.setRouterDevice(Reference.createCanonicalRef(routerDevice));
      router.setObjectSubTypesEnum(new ObjectType[]{ObjectType.PHYSICAL_ROUTER});
      router.setName(managerId + "-" + routingInstanceName);
      router.setVendorId(routingInstanceName);
      routerDevice.addLogicalRouter(Reference.createCanonicalRef(router));
      updateManagerRef(router, coreObj, customerId);
      updateManagerRef(routerDevice, coreObj, customerId);

      final Map<ModelKey, Route> allRoutes = new HashMap<>();
      for (Route route : routes) {
        route.setDevice(device);
        // The route GUID is derived from the router GUID and the route, and its numeric id comes
        // from the config store, blocking on get().
        String routeGuid = RouterGuidUtils.getRouteGuid(router.getObjectGuid(), route);
        route.setObjectGuid(routeGuid);
        Long routeId = (Long) session.getConfigStore().getOrCreateObjectId(customerId, routeGuid)
            .get();
        route.setModelKey(
            ModelKey.create(customerId, ObjectType.ROUTE.getNumber(), routeId.longValue()));

        // Two routes with equal keys are logged, and put() then lets the later one replace the
        // earlier, so only one of them is passed on.
        if (allRoutes.containsKey(route.getModelKey())) {
          Route existingRoute = allRoutes.get(route.getModelKey());
          logger.error(
              "FOUND DUPLICATE ROUTES WITH SAME NETWORK AND NEXTHOP,  ROUTER = {} ROUTE1 = [{}] , ROUTE2 = [{}]",
              router.getObjectGuid(), route, existingRoute);
        }

        allRoutes.put(route.getModelKey(), route);
      }

      util.updateRoutes(router, allRoutes, sdms, false);

      session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), router,
          DebugContext.create(getClass().getSimpleName()));
      session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), routerDevice,
          DebugContext.create(getClass().getSimpleName()));
      // The switch device is read back by the reference's model key; when present it gets a link
      // to the router device and is stored again, otherwise only a log line is written.
      CiscoL3SwitchDevice switchDevice = (CiscoL3SwitchDevice) session.get(device.getModelKey(),
          BaseCoreEntity.PropertyName._canonical.name()).get();
      if (switchDevice != null) {
        switchDevice.setRouterDevice(Reference.createCanonicalRef(routerDevice));
        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), switchDevice,
            DebugContext.create(getClass().getSimpleName()));
      } else {
        logger.info("CiscoL3SwitchDevice does not exist for manager {}", managerId);
      }
    } catch (Exception e) {
      // Runtime exceptions propagate unchanged; checked ones are logged and wrapped in a
      // RuntimeException naming the vendor type.
      Throwables.propagateIfInstanceOf(e, RuntimeException.class);
      String msg = String
          .format("Error in mapping vendor type [%s] canonical type [%s]",
              vendorObject.getEntityType(), SwitchPort.ENTITY_TYPE);
      logger.error(msg);
      throw new RuntimeException(msg, e);
    }
  }

  /**
   * Builds one VRF inventory message for the manager and appends it to sdms. With empty true the
   * moid set is left empty, otherwise it holds only 'default'; the entity bytes become the
   * payload, stamped with this class name, the customer id, the current clock time and the 'Vrf'
   * hash key.
   */
  private void sendVrfInventory(boolean empty, String managerId) {
    InventoryEntity.Builder inventoryEntityBuilder = InventoryEntity.newBuilder();
    inventoryEntityBuilder.setManagerId(managerId);
    inventoryEntityBuilder.setType(INVENTORY_VRF_SDM_TYPE);
    final Set<String> moids = new HashSet<>();
    if (!empty) {
      moids.add(DEFAULT_VRF);
    }
    inventoryEntityBuilder.addAllMoids(moids);

    SelfDescribingMessageDO.Builder sdmBuilder = SelfDescribingMessageDO.newBuilder()
        .setType(inventoryEntityBuilder.getType())
        .addPayloads(inventoryEntityBuilder.build().toByteString())
        .setSourceId(Force10RouterMapper.class.getName())
        .setCustomerId(customerId)
        .setTimestamp(Clock.instance().getCurrentTimeMillis())
        .setHashKey(VRF_HASH_KEY);
    sdms.add(sdmBuilder.build());
  }
}
