/*
 * Creates and deletes per-edge destination-service objects for one customer within one storage
 * session, returning the SDMs each change produces. Both public methods first resolve the edge,
 * its manager id, enterprise id and vendor id from the service key through the SD-WAN helper cache
 * and fail with IllegalArgumentException when any is missing. Those ids form the object's guid.
 * Create fills and stores the object, then adds an ADDITION intent SDM; delete adds a DELETION
 * intent SDM followed by a delete SDM. An intent SDM is added only when the edge's enterprise key
 * can be read.
 */
package com.pelvanix.programs.store.velocloud;

import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.dp.flow.SDWanDestinationServiceKey;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.sdwan.velocloud.VeloCloudEdge;
import com.pelvanix.model.sdwan.velocloud.VeloCloudEdgeDestinationService;
import com.pelvanix.programs.analytics.AnalyticsOperation;
import com.pelvanix.programs.flow.SDWanFlowHelperCache;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.InventoryUtils;
import com.pelvanix.storage.session.SessionUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class VeloCloudApplicationService {

  private final Logger logger = LoggerFactory.getLogger(getClass().getName());

  /**
   * The debug context is passed to session.store and gives the source name written into every SDM.
   */
  private final DebugContext ctx = DebugContext.create(getClass().getName());

  private final int cid;
  private final ISession session;
  private final SessionUtils sessionUtils;
  /**
   * Resolves edge model keys from edge ids and SD-WAN ids from model keys, both needed by
   * getEdgeData.
   */
  private SDWanFlowHelperCache sdWanHelper;

  private final InventoryUtils inventoryUtils;

  VeloCloudApplicationService(int cid, ISession session, SDWanFlowHelperCache sdwanHelper) {
    this.cid = cid;
    this.session = session;
    this.sessionUtils = new SessionUtils(session);
    this.inventoryUtils = new InventoryUtils(session);
    this.sdWanHelper = sdwanHelper;
  }

  /**
   * Nothing is stored if getEdgeData throws, since it runs before any object is fetched or
   * created.
   */
  final List<SelfDescribingMessageDO> createEdgeDestinationService(
      SDWanDestinationServiceKey service) throws Exception {

    List<SelfDescribingMessageDO> sdms = new ArrayList<>();
    EdgeData edgeData = getEdgeData(service);

    // The guid combines enterprise id, edge vendor id and application id, so the same edge and
    // application always map to the same object.
    VeloCloudEdgeDestinationService vceDstSvc =
        (VeloCloudEdgeDestinationService)
            sessionUtils.getOrCreateObject(
                cid,
                GuidUtils.getVeloCloudEntityGuid(
                    VeloCloudUtils.getVeloCloudEdgeDestinationServiceId(
                        edgeData.enterpriseId, edgeData.edgeLogicalId, service.getApplicationId()),
                    edgeData.managerId,
                    ObjectType.VELOCLOUD_EDGE_DESTINATION_SERVICE),
                ObjectType.VELOCLOUD_EDGE_DESTINATION_SERVICE,
                BaseCoreEntity.PropertyName._canonical.name());
    vceDstSvc.setEdge(edgeData.edgeRef);

    // The shared destination service is keyed only by enterprise and application id, and each
    // edge's object links to it.
    Reference dstSvcRef =
        sessionUtils.createRef(
            cid,
            GuidUtils.getVeloCloudEntityGuid(
                VeloCloudUtils.getEnterpriseEntityId(
                    edgeData.enterpriseId, String.valueOf(service.getApplicationId())),
                edgeData.managerId,
                ObjectType.VELOCLOUD_DESTINATION_SERVICE),
            ObjectType.VELOCLOUD_DESTINATION_SERVICE);
    vceDstSvc.setDestinationService(dstSvcRef);

    // The application name is read from the destination service's _name property.
    String applicationName =
        (String) session.retrieve(dstSvcRef.getModelKey(), BaseCoreEntity.PropertyName._name.name()).get();

    // The name is set only when both application and edge names are non-empty.
    if (NullOrEmpty.isFalse(applicationName) && NullOrEmpty.isFalse(edgeData.edgeName)) {
      vceDstSvc.setName(
          VeloCloudUtils.getEdgeDestinationServiceName(edgeData.edgeName, applicationName));
    }

    // The object is stored before the intent SDM is built, so it is stored even when no intent
    // follows.
    session.store(
        cid, BaseCoreEntity.PropertyName._canonical.name(), vceDstSvc, ctx);

    ModelKey edgeMk = edgeData.edgeRef.getModelKey();
    ModelKey enterpriseMk = getEnterpriseMk(edgeMk);
    if (enterpriseMk != null) {
      sdms.add(VeloCloudUtils.generateSdmsForHandlingIntent(session.getSessionInitTime(), ctx.getSource(),
          vceDstSvc.getModelKey(), enterpriseMk, edgeMk.getKey(), AnalyticsOperation.ADDITION));
    } else {
      logger.info("EnterpriseMk null for edge: {}", edgeMk);
    }


    return sdms;
  }

  /**
   * The hashKey is passed through unchanged to the delete SDM.
   */
  final List<SelfDescribingMessageDO> deleteEdgeDestinationService(
      SDWanDestinationServiceKey service, String hashKey) throws Exception {

    List<SelfDescribingMessageDO> sdms = new ArrayList<>();
    EdgeData edgeData = getEdgeData(service);

    String edgeAppGuid =
        GuidUtils.getVeloCloudEntityGuid(
            VeloCloudUtils.getVeloCloudEdgeDestinationServiceId(
                edgeData.enterpriseId, edgeData.edgeLogicalId, service.getApplicationId()),
            edgeData.managerId,
            ObjectType.VELOCLOUD_EDGE_DESTINATION_SERVICE);

    ModelKey edgeAppMk =
        sessionUtils.getModelKey(
            cid, edgeAppGuid, ObjectType.VELOCLOUD_EDGE_DESTINATION_SERVICE);

    // When no object exists for the guid, the empty list is returned and no SDM is produced.
    if (edgeAppMk == null) {
      logger.info("Edge App model key not found for guid {} and customer {}", edgeAppGuid, cid);
      return sdms;
    }

    ModelKey edgeMk = edgeData.edgeRef.getModelKey();
    ModelKey enterpriseMk = getEnterpriseMk(edgeMk);
    if (enterpriseMk != null) {
      // The deletion intent is stamped one below the session init time, so it sorts just before
      // this session's time.
      sdms.add(VeloCloudUtils.generateSdmsForHandlingIntent(session.getSessionInitTime() - 1,
          ctx.getSource(), edgeAppMk, enterpriseMk, edgeMk.getKey(),
          AnalyticsOperation.DELETION));
    } else {
      logger.info("EnterpriseMk null for edge: {}", edgeMk);
    }

    logger.info("Delete Edge app {}", edgeAppGuid);
    // The delete SDM always follows any intent SDM in the returned list.
    sdms.add(inventoryUtils.generateDeleteSDM(edgeAppMk, ctx.getSource(), hashKey));
    return sdms;
  }

  /**
   * Reads the edge's canonical object and returns its enterprise key, or null with a log line when
   * the edge or that key is missing.
   */
  private ModelKey getEnterpriseMk(ModelKey edgeMk) throws Exception {
    VeloCloudEdge edge =
        (VeloCloudEdge) session
            .get(edgeMk, BaseCoreEntity.PropertyName._canonical.name())
            .get();
    if (edge == null) {
      logger.info("Velocloud edge is null for edgeMk: {} at ts: {}", edgeMk, session.getSessionInitTime());
      return null;
    }
    ModelKey veloCloudEnterpriseMk = edge.getEnterprise().getModelKey();
    if (veloCloudEnterpriseMk == null) {
      logger.info("Velocloud enterprise modelKey is null for edgeMk: {} at ts: {}", edgeMk, session.getSessionInitTime());
      return null;
    }
    return veloCloudEnterpriseMk;
  }

  /**
   * Requires both application id and edge id; a key missing either, an unknown edge, incomplete
   * edge data or an empty manager or enterprise SD-WAN id each throws IllegalArgumentException.
   */
  private EdgeData getEdgeData(SDWanDestinationServiceKey service) throws Exception {
    if (service.hasApplicationId() && service.hasEdgeId()) {
      ModelKey edge = sdWanHelper.getEdge(cid, service.getEdgeId());
      if (edge == null) {
        throw new IllegalArgumentException(
            String.format("SDWan Edge not found for edgeId %s for cid %s", service.getEdgeId(), cid));
      }
      VeloCloudEdge vcEdge =
          (VeloCloudEdge) session
              .get(edge, BaseCoreEntity.PropertyName._canonical.name())
              .get();

      // Edge, enterprise, manager and a non-empty vendor id are all required, since the guid and
      // lookups below use them.
      if (vcEdge == null
          || vcEdge.getEnterprise() == null
          || vcEdge.getManager() == null
          || NullOrEmpty.isTrue(vcEdge.getVendorId())) {
        throw new IllegalArgumentException(
            String.format("Incorrect SDWan Edge data %s", edge));
      }

      String sdwanManagerId = sdWanHelper.getSdwanId(vcEdge.getManager().getModelKey());
      if (NullOrEmpty.isTrue(sdwanManagerId)) {
        throw new IllegalArgumentException(
            String.format("SDWan Manager Id not found %s", vcEdge.getManager().getModelKey()));
      }

      String enterpriseId = sdWanHelper.getSdwanId(vcEdge.getEnterprise().getModelKey());
      if (NullOrEmpty.isTrue(enterpriseId)) {
        throw new IllegalArgumentException(
            String.format("SDWan Enterprise Id not found %s", vcEdge.getEnterprise().getModelKey()));
      }

      // The edge's vendor id serves as its logical id in the destination-service guid.
      return new EdgeData(sdwanManagerId, enterpriseId, vcEdge.getVendorId(),
          new Reference(edge), vcEdge.getName());
    }
    throw new IllegalArgumentException(String.format("Incorrect sdWanDestinationServiceKey %s for cid %s",
        service, cid));
  }

  /**
   * Holds the ids, edge reference and edge name resolved by getEdgeData for one call.
   */
  private static final class EdgeData {

    private final String managerId;
    private final String enterpriseId;
    private final String edgeLogicalId;
    private final Reference edgeRef;
    private final String edgeName;

    @SuppressWarnings("checkstyle:HiddenField")
    private EdgeData(String managerId, String enterpriseId, String edgeLogicalId, Reference edgeRef,
                     String edgeName) {
      this.managerId = managerId;
      this.enterpriseId = enterpriseId;
      this.edgeLogicalId = edgeLogicalId;
      this.edgeRef = edgeRef;
      this.edgeName = edgeName;
    }
  }
}
