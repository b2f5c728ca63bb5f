/*
 * Static helpers for VeloCloud identifiers and messages. They build bracketed id strings such as
 * "[a]-[b]-[c]" with String.format over shared templates, often passing the edge logical id
 * through CommonUtils.uuidToString first. Regular expressions parse these strings back, matching
 * the whole string and reporting a non-matching or unparsable string as null or -1. A captured
 * text that is not a valid int is logged. The message builders set type, hash key, source,
 * timestamp and customer id, and add one serialized key or payload.
 */
package com.pelvanix.programs.store.velocloud;

import com.google.common.io.BaseEncoding;
import com.google.protobuf.ByteString;
import com.velocloud.client.model.EdgeGetEdgeResult;
import com.velocloud.client.model.Link;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.dp.flow.SDWANLinkAppData;
import com.pelvanix.dp.flow.SDWanDestinationServiceKey;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.analytics.AnalyticsIntentPayload;
import com.pelvanix.programs.analytics.AnalyticsOperation;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods for VeloCloud
 */
public final class VeloCloudUtils {

    /**
     * Package-private message type strings for active and inactive edge destination services and
     * link applications.
     */
    static final String EDGE_APP_TRIGGER_ACTIVE =
            "com.pelvanix.model.vmware.vds.veloclouddestinationservice.config";
    static final String EDGE_APP_TRIGGER_INACTIVE =
            "com.pelvanix.model.vmware.vds.veloclouddestinationserviceinactive.config";
    static final String LINK_APP_TRIGGER_ACTIVE =
            "com.pelvanix.model.vmware.vds.velocloudlinkapplication.config";
    static final String LINK_APP_TRIGGER_INACTIVE =
            "com.pelvanix.model.vmware.vds.velocloudlinkapplicationinactive.config";

    private static final Logger logger = LoggerFactory.getLogger(VeloCloudUtils.class.getName());

    private static final String TWO_ID_FORMAT = "[%s]-[%s]";
    /**
     * Expands to "[%s]-[%s]-[%s]", so editing TWO_ID_FORMAT changes every three-part id as well.
     */
    private static final String THREE_ID_FORMAT = TWO_ID_FORMAT + "-[%s]";

    /**
     * The first group must be digits, but the second is a greedy .+. For example, "[7]-[1]-[2]"
     * matches with group 2 equal to "1]-[2".
     */
    private static final Pattern REGEX_ENTERPRISE_ASSOCIATED_ENTITY_ID = Pattern
            .compile("\\[(\\d+)]\\-\\[(.+)]");

    /**
     * Both groups must be digits, e.g. "[12]-[34]"; anything else fails the match before any
     * parsing.
     */
    private static final Pattern REGEX_EDGE_OBS_ID_DESTINATION_SERVICE_ID = Pattern
            .compile("\\[(\\d+)]\\-\\[(\\d+)]");

    private static final String PREFIX_GATEWAY = "gateway";
    /**
     * Captures four bracketed parts that contain no brackets. The final closing bracket is
     * optional, so "[a]-[b]-[c]-[d" also matches.
     */
    private static final Pattern EDGE_GUID_REGEX = Pattern.compile(
            "\\[([^\\]\\[]+)\\]\\-\\[([^\\]\\[]+)\\]\\-\\[([^\\]\\[]+)\\]\\-\\[([^\\]\\[]+)\\]?");

    /**
     * Two bracketed parts with an optional final closing bracket; only the first is used.
     */
    private static final Pattern MANAGER_GUID_REGEX =
            Pattern.compile("\\[([^\\]\\[]+)\\]\\-\\[([^\\]\\[]+)\\]?");

    private static final String EDGE_DESTINATION_SERVICE_NAME_FORMAT = "[%s]-[%s]";

    private static final String DEVICE_INTERFACE_SERVICE_NAME_FORMAT = "[%s]-[%s]-[%s]";

    public static final String EDGE_VRF_GUID_FORMAT = "[%s]-[%s]-[%s]-[%s]";

    // velocloud tunnel id associations
    public static final String VELOCLOUD_TUNNEL_ID_ASSOCIATION_NAMESPACE =
            "VELOCLOUD_TUNNEL_ID_ASSOCIATION";

    public static final String EDGE_LINK_NAME_FORMAT= "[%s]-[%s]-[%s]";

    /**
     * For example, ("5", "edge1") gives "[5]-[edge1]". getEnterpriseId reads this back as 5, while
     * getEdgeId gives -1 because "edge1" is not an int.
     */
    public static String getEnterpriseEntityId(String enterpriseId, String entityId) {
        return String.format(TWO_ID_FORMAT, enterpriseId, entityId);
    }

    public static String getLinkEnterpriseId(String enterpriseId, String edgeLogicalId, String linkUUID) {
        // Only the edge logical id is converted; the enterprise id and link UUID are inserted as
        // given.
        return String.format(THREE_ID_FORMAT, enterpriseId, CommonUtils.uuidToString(edgeLogicalId), linkUUID);
    }

    /**
     * Get EdgeRouterInterface Id with EnterpriseId, EdgeLogicalId and InterfaceName. Format: "[" + enterpriseId + "]-[" + edgeLogicalId formatted UUID + "]-[" + interfaceName + "]"
     */
    public static String getEdgeRouterInterfaceId(String enterpriseId, String edgeLogicalId, String interfaceName) {
        return String.format(THREE_ID_FORMAT, enterpriseId, CommonUtils.uuidToString(edgeLogicalId), interfaceName);
    }

    /**
     * Get EdgeLinkName with edgeName, linkName and interfaceName
     * Format: "[" + edgeName+ "]-[" + linkName + "]-[" + interfaceName + "]"
     */
    public static String getEdgeLinkName(String edgeName, String linkName, String interfaceName) {
        // Unlike its neighbours, this method converts none of its parts; all three names are
        // inserted as given.
        return String.format(THREE_ID_FORMAT, edgeName, linkName, interfaceName);
    }

    /** Get EdgeWanId with EnterpriseId, EdgeLogicalId and WanInternalId. Format: "[" + enterpriseId + "]-[" + edgeLogicalId formatted UUID + "]-[" wanInternalId + "]" */
    public static String getEdgeWanId(String enterpriseId, String edgeLogicalId, String wanInternalId) {
        return String.format(THREE_ID_FORMAT, enterpriseId, CommonUtils.uuidToString(edgeLogicalId), wanInternalId);
    }

    /** Get Segment Vrf Enterprise Id given EnterpriseId, EdgeLogicalId and SegmentId. Format: "[" + enterprise id + "]-[" + edge logical id formatted UUID + "]-[" + segmentId + "]" */
    public static String getVeloCloudSegmentVrfEnterpriseId(String enterpriseId, String edgeLogicalId, String segmentId) {
        return String.format(THREE_ID_FORMAT, enterpriseId, CommonUtils.uuidToString(edgeLogicalId), segmentId);
    }

    /**
     * Get VeloCloud Edge Destination Service Id given Edge Enterprise Id and application Id. Format: "[" + edge enterprise id + "]-[" + edgeLogicalId + "]-[applicationid + "]"
     */
    public static String getVeloCloudEdgeDestinationServiceId(String enterpriseId, String edgeLogicalId, int applicationId) {
        // The int is rendered in decimal by %s, e.g. 42 gives a last part of "[42]".
        return String.format(THREE_ID_FORMAT, enterpriseId, CommonUtils.uuidToString(edgeLogicalId), applicationId);
    }

    /**
     * Gets the gateway logicalId from UUID
     */
    public static String getGatewayLogicalIdFromUUID(final String gwUUID) {
        // The prefix is prepended before conversion, so the result depends on "gateway" plus
        // gwUUID, not on gwUUID alone.
        return CommonUtils.uuidToString(PREFIX_GATEWAY + gwUUID);
    }

    static int getEdgeId(String enterpriseEdgeId) {
        // Returns the second bracketed part as an int, or -1; getSegmentId behaves the same way.
        return getEnterpriseAssociatedEntityId(enterpriseEdgeId);
    }

    static int getSegmentId(String enterpriseSegmentId) {
        return getEnterpriseAssociatedEntityId(enterpriseSegmentId);
    }

    /**
     * Retrieves domain id for the give edge link uuid.
     *
     * @param edgeLinkUUID Velocloud edge link uuid
     * @return EdgeLinkData representing the edgeDomainId and edgeLinkUUId
     */
    public static EdgeLinkData getEdgeLinkData(String edgeLinkUUID) {
        try {
            Matcher m = REGEX_ENTERPRISE_ASSOCIATED_ENTITY_ID.matcher(edgeLinkUUID);
            // Returns null unless the whole string matches and both groups pass
            // NullOrEmpty.isFalse. For example, "[42]-[abc]" gives domain 42 and link "abc".
            if (!m.matches() || !NullOrEmpty.isFalse(m.group(1)) || !NullOrEmpty.isFalse(m.group(2))) {
                return null;
            }
            return new EdgeLinkData(Integer.parseInt(m.group(1)),m.group(2));
        } catch (NumberFormatException e) {
            logger.error("Error in parsing domain id {}", edgeLinkUUID, e);
            return null;
        }
    }

    /**
     * Get edge observation domain id
     *
     * @param val Edge Observation Domain Id + Destination Service Id
     * @return Edge Observation Domain Id
     */
    public static Integer getEdgeObsId(String val) {
        try {
            Matcher m = REGEX_EDGE_OBS_ID_DESTINATION_SERVICE_ID.matcher(val);
            // For example, "[12]-[34]" gives 12, while "[12]-[x]" fails the match and returns null
            // without logging.
            if (!m.matches()) {
                return null;
            }
            return Integer.parseInt(m.group(1));
        } catch (NumberFormatException e) {
            logger.error("Error in parsing domain id {}", val, e);
            return null;
        }
    }

    /**
     * Get destination service Id
     *
     * @param val Edge Observation Domain Id + Destination Service Id
     * @return Destination Service Id
     */
    public static Integer getDestinationServiceId(String val) {
        try {
            Matcher m = REGEX_EDGE_OBS_ID_DESTINATION_SERVICE_ID.matcher(val);
            if (!m.matches()) {
                return null;
            }
            // Same match as getEdgeObsId but returns the second number, e.g. "[12]-[34]" gives 34.
            return Integer.parseInt(m.group(2));
        } catch (NumberFormatException e) {
            logger.error("Error in parsing destination service id {}", val, e);
            return null;
        }
    }

    /**
     * Because group 2 accepts any text, "[7]-[abc]" matches but fails parseInt, which is logged
     * and gives -1. "[7]-[15]" gives 15.
     */
    private static int getEnterpriseAssociatedEntityId(String entityUId) {
        try {
            Matcher m = REGEX_ENTERPRISE_ASSOCIATED_ENTITY_ID.matcher(entityUId);
            if (!m.matches()) {
                return -1;
            }
            return Integer.parseInt(m.group(2));
        } catch (NumberFormatException e) {
            logger.error("Error in parsing entity id for entityUId {}", entityUId, e);
            return -1;
        }
    }

    static int getEnterpriseId(String enterpriseEdgeId) {
        try {
            Matcher m = REGEX_ENTERPRISE_ASSOCIATED_ENTITY_ID.matcher(enterpriseEdgeId);
            if (!m.matches()) {
                return -1;
            }
            // For example, "[7]-[15]" gives 7. Group 2 may be any text here, since only group 1 is
            // parsed.
            return Integer.parseInt(m.group(1));
        } catch (NumberFormatException e) {
            logger.error("Error in parsing enterprise id for enterpriseEdgeId {}", enterpriseEdgeId, e);
            return -1;
        }
    }

    public static boolean isEdgeUp(String edgeState) {
        // The NullOrEmpty guard runs first; the comparison ignores case, so "connected" counts as
        // up.
        return NullOrEmpty.isFalse(edgeState) &&
                EdgeGetEdgeResult.EdgeStateEnum.CONNECTED.name().equalsIgnoreCase(edgeState);
    }

    public static boolean isLinkUp(String edgeState) {
        // Same shape as isEdgeUp but compares against the STABLE link state name.
        return NullOrEmpty.isFalse(edgeState) &&
                Link.StateEnum.STABLE.name().equalsIgnoreCase(edgeState);
    }

    public static boolean isEdgeLocationSet(String lat, String lon) {
        // A location counts as set only when both coordinates pass the NullOrEmpty check.
        return NullOrEmpty.isFalse(lat) && NullOrEmpty.isFalse(lon);
    }

    public static String getEdgeVrfGuid(String edgeGuid) {
        // Input rejected by NullOrEmpty.isTrue, or input that does not match, gives null rather
        // than an exception.
        if (NullOrEmpty.isTrue(edgeGuid)) {
            return null;
        }
        Matcher m = EDGE_GUID_REGEX.matcher(edgeGuid);
        if (!m.matches()) {
            return null;
        }
        // Keeps the first three parts and replaces the fourth with 0x60, which %s prints as 96.
        // For example, "[a]-[b]-[c]-[d]" becomes "[a]-[b]-[c]-[96]".
        return String.format(EDGE_VRF_GUID_FORMAT, m.group(1), m.group(2), m.group(3), 0x60);
    }

    public static String getManagerIdFromGuid(String managerGuid) {
        if (NullOrEmpty.isTrue(managerGuid)) {
            return null;
        }
        Matcher m = MANAGER_GUID_REGEX.matcher(managerGuid);
        if (!m.matches()) {
            return null;
        }
        // For example, "[m1]-[x]" gives "m1".
        return m.group(1);
    }

    /**
     * Gets the edge destination service name
     */
    public static String getEdgeDestinationServiceName(String edgeName, String serviceName) {
        return String.format(EDGE_DESTINATION_SERVICE_NAME_FORMAT, edgeName, serviceName);
    }

    /**
     * Get formatted Device Interface Service Name.
     */
    public static String getDeviceInfSvcName(String deviceIp, String infId, String sepName) {
        return String.format(DEVICE_INTERFACE_SERVICE_NAME_FORMAT, deviceIp, infId, sepName);
    }

    /**
     * Immutable pair returned by getEdgeLinkData: the numeric first bracket and the text of the
     * second.
     */
    public static final class EdgeLinkData {
        private final int edgeObservationDomainId;
        private final String linkUUID;

        public EdgeLinkData(final int edgeObservationDomainId, final String linkUUID)
        {
            this.edgeObservationDomainId = edgeObservationDomainId;
            this.linkUUID = linkUUID;
        }

        public final int getEdgeObservationDomainId() {
            return edgeObservationDomainId;
        }

        public final String getLinkUUID() {
            return linkUUID;
        }
    }

    public static boolean isNonVelocloudSite(final String value) {
        // Any colon makes the value count as non-VeloCloud; a null value throws
        // NullPointerException from contains.
        return value.contains(":");
    }

    /**
     * Generates SDM type for analytics for a given operation and an entity
     */
    public static SelfDescribingMessageDO generateSdmsForHandlingIntent(
            long timestamp,
            final String source,
            @NotNull ModelKey entityMk,
            @NotNull ModelKey veloCloudEnterpriseMk,
            final String hashKey,
            AnalyticsOperation operation) {
        logger.info(
                "Generating analytics sdm for handling {} for entity with modelKey: {}",
                operation.name(),
                entityMk.getKey());
        // The message type is fixed, and the customer id comes from the entity key rather than
        // from the enterprise key.
        final SelfDescribingMessageDO.Builder sdm =
                SelfDescribingMessageDO.newBuilder()
                        .setType("com.pelvanix.model.AnalyticsOperation")
                        .setHashKey(hashKey)
                        .setSourceId(source)
                        .setTimestamp(timestamp)
                        .setCustomerId(entityMk.getCustomerId());

        final  AnalyticsIntentPayload.Builder analyticsIntentPayload =
                AnalyticsIntentPayload.newBuilder();
        analyticsIntentPayload.setOperation(operation);
        analyticsIntentPayload.setManagerMk(veloCloudEnterpriseMk.getKey());
        analyticsIntentPayload.setEntityMk(entityMk.getKey());
        // The built payload is serialized to bytes and copied into a ByteString, making it the
        // message's single payload.
        sdm.addPayloads(ByteString.copyFrom(analyticsIntentPayload.build().toByteArray()));
        return sdm.build();
    }

    static SelfDescribingMessageDO generateEdgeApplicationSdm(int cid, int edgeId, int appId,
            long timestamp, String sdmType, final String source) {
        logger.info("Generating edge application sdm: edgeId {}, appId: {}, sdmtype: {}, ts: {}, source: {}",
                edgeId, appId, sdmType, timestamp, source);
                // The key holds both ids, but the hash key below is only the application id.
                // Messages for the same application on different edges therefore share a hash key.
                final SDWanDestinationServiceKey key = SDWanDestinationServiceKey.newBuilder()
                        .setApplicationId(appId).setEdgeId(edgeId).build();
                return SelfDescribingMessageDO.newBuilder()
                        .setType(sdmType)
                        .setHashKey(String.valueOf(appId))
                        .setSourceId(source)
                        .setTimestamp(timestamp)
                        .setCustomerId(cid)
                        .addPayloads(key.toByteString())
                        .build();
    }

    /**
     * Dashes are stripped from linkUUID before hex decoding. Non-hex characters or an odd digit
     * count make the decode throw IllegalArgumentException, which propagates to the caller.
     */
    static SelfDescribingMessageDO generateLinkApplicationSdm(int cid, String linkUUID, int appId,
                                                               long timestamp, String sdmType, final String source) {
        logger.info("Generating edge application sdm: linkUUID: {}, appId: {}, sdmtype: {}, ts: {}, source: {}",
                linkUUID, appId, sdmType, timestamp, source);
        // The link UUID is stored as its 16 bytes, as the collector's link application keys carry
        // it (the link application program reads them back as hex).
        final SDWANLinkAppData.Key key = SDWANLinkAppData.Key.newBuilder()
                .setLinkUUId(ByteString.copyFrom(BaseEncoding.base16().lowerCase().decode(linkUUID.replace("-", ""))))
                .setAppId(appId).build();
        // The hash key uses the original, dashed linkUUID and the app id, e.g. "[ab-cd]-[5]".
        return SelfDescribingMessageDO.newBuilder()
                .setType(sdmType)
                .setHashKey(String.format(TWO_ID_FORMAT, linkUUID, key.getAppId()))
                .setSourceId(source)
                .setTimestamp(timestamp)
                .setCustomerId(cid)
                .addPayloads(key.toByteString())
                .build();
    }
}
