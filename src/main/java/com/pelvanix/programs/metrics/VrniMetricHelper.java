package com.pelvanix.programs.metrics;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.pelvanix.common.Clock;
import com.pelvanix.common.CustomMetricBatch;
import com.pelvanix.common.utils.MetricCommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.healthandmetrics.PelvanixMetrics;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.datamodel.MetricRegistry;
import com.pelvanix.model.denormalized.CustomMetricDO;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.protobufs.MetricInfo;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.utils.ModelUtils;
import com.pelvanix.model.vrni.system.NITenantSystem;
import com.pelvanix.modelnew.vrni.system.NISystem;
import com.pelvanix.storage.common.ConfigKey;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.metrics.MetricStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.hadoop.hbase.util.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to extract the metric names, OIDs, metric points from
 * metric protobufs.
 */

class VrniMetricHelper {

	private static final Logger logger = LoggerFactory.getLogger(VrniMetricHelper.class);

	private static final String TAG_KV_SEPERATOR = ":";
	private static final String OT_TAG_NAME = PelvanixMetrics.CustomMetricRefTag.REFTAG_OT.name();
	private static final String GUID_TAG_NAME = PelvanixMetrics.CustomMetricRefTag.REFTAG_GUID.name();
	private static final String IID_TAG_NAME = PelvanixMetrics.CustomMetricRefTag.REFTAG_IID.name();
	private static final String METRIC_NAME_SEPERATOR = "-";
	private static final int MAX_NAME_LENGTH = 100; // Tag values stop being added to the name past this length

	private static NodeIdService nodeIdService;

	/**
	 * Returns one triple per accepted point. A point is skipped for an unknown name, missing
	 * MetricInfo, no value, an unresolvable reference or no object id. Any exception aborts the
	 * whole batch and is rethrown unchecked.
	 */
	static List<Triple<ConfigKey, String, MetricStore.MetricPoint>> getCustomMetricPoints(ConfigStore configStore,
			CustomMetricBatch batch, DataModel dataModel) {

		if (batch.getPointsCount() == 0) {
			return Collections.emptyList();
		}
		List<Triple<ConfigKey, String, MetricStore.MetricPoint>> points = Lists.newArrayList();
		try {
			for (CustomMetricBatch.Point metricPoint : batch.getPointsList()) {
				final String metricName = metricPoint.getName();
				// Ignore the metrics which are not known to system
				if (NullOrEmpty.isTrue(metricName) || !MetricRegistry.ALL.containsKey(metricName)) {
					logger.warn("unknown metricName {}", metricName);
					continue;
				}

				// First validate if metricInfo does not exist, then skip this point
				MetricInfo metricInfo = dataModel.getMetricInfo(metricName);
				if(null == metricInfo){
					logger.warn("MetricInfo not found for metricPoint={}", metricName);
					continue;
				}

				if (!metricPoint.hasLongValue() && !metricPoint.hasDoubleValue()) {
					logger.warn("Neither long nor double value is set for metricPoint={}", metricPoint);
					continue;
				}

				ModelKey refMk = null;
				// If has any refTags, try reference object
				if (metricPoint.getRefTagsCount() > 0) {
					refMk = getRefEntityMk(configStore, metricPoint);
					// Log and ignore the point if a ref obj is given but couldn't be found
					if (refMk == null) {
						logger.warn("Couldn't find object referred from refTags, rejecting the metricPoint={}", metricPoint);
						continue;
					}
				}

				// Sort the tags to get the same GUID irrespective of tag order
				List<CustomMetricBatch.Tag> sortedTags = new ArrayList<>(metricPoint.getTagsList());
				// Orders by key, then value, so the same tag set always yields the same GUID and
				// name.
				sortedTags.sort((o1, o2) -> {
					int result = o1.getKey().compareTo(o2.getKey());
					if (result == 0) {
						result = o1.getValue().compareTo(o2.getValue());
					}
					return result;
				});

				String metricGuid = getMetricGuid(sortedTags, refMk);
				logger.info("Metric guid={} not found in config store, trying to load or create objectId", metricGuid);
				Pair<Long, Boolean> oidAndStatus = configStore
						.getOrCreateObjectIdWithStatus(metricPoint.getCid(), metricGuid).get();
				if (oidAndStatus == null || oidAndStatus.getLeft() == null) {
					logger.error("Failed to get or create custom metricPoint object for customerId={} metricGuid={}, ignoring it..", metricPoint.getCid(), metricGuid);
					continue;
				}

				// Create or update the custom metric object in config-store
				createOrUpdateCustomMetricObject(configStore, metricPoint.getCid(), refMk, oidAndStatus.getLeft(), sortedTags, batch.getTimestamp());
				// Uses the same object type number as the model key built in
				// createOrUpdateCustomMetricObject; the two must match.
				ConfigKey metricCk = new ConfigKey(metricPoint.getCid(), ObjectType.CUSTOM_METRIC_VALUE, oidAndStatus.getLeft());

				// A double value wins when both are set. It is rounded to nearest with ties
				// upward, so 2.5 becomes 3 and -2.5 becomes -2.
				long v = metricPoint.hasDoubleValue() ? Math.round(metricPoint.getDoubleValue())
						: metricPoint.getLongValue();

				// Every point in the batch shares the batch's aligned timestamp and resolution.
				long t = MetricCommonUtils.upperAlign(batch.getTimestamp(), batch.getResolution());
				points.add(Triple.create(metricCk, metricName,
						new MetricStore.MetricPoint(t, v, batch.getResolution())));
			}
			return points;
		} catch (Exception e) {
			logger.error("Failed to process custom metric points={}", batch.getPointsList(), e);
			// Checked exceptions are wrapped in RuntimeException.
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Builds the CustomMetricDO for the metric object and stores it in the denorm store if it is missing or
	 * differs from the stored one.
	 *
	 * @throws Exception
	 */
	private static void createOrUpdateCustomMetricObject(ConfigStore configStore, int customerId, ModelKey refMk,
			Long metricOid, List<CustomMetricBatch.Tag> sortedTags, long timestamp) throws Exception {
		// The name comes from "name" tag values joined by "-". Without one it is all tag values,
		// e.g. env:prod, host:h1 gives "[prod, h1]". With a reference whose name is found it is
		// prefixed by "<refName>-".
		CustomMetricDO.Builder b = CustomMetricDO.newBuilder();
		StringJoiner nameJoiner = new StringJoiner(METRIC_NAME_SEPERATOR);
		StringJoiner tagsJoiner = new StringJoiner(", ", "[", "]");
		for (CustomMetricBatch.Tag kv : sortedTags) {
			b.addTagKeyVal(kv.getKey() + TAG_KV_SEPERATOR + kv.getValue());
			if ("name".equals(kv.getKey())) {
				nameJoiner.add(kv.getValue());
			}
			// The length is checked before adding, so the name can pass 100 characters by one
			// value. Every tag still goes into tagKeyVal.
			if (tagsJoiner.length() > MAX_NAME_LENGTH) {
				continue;
			}
			tagsJoiner.add(kv.getValue());
		}
		final String metricObjectName;
		if (nameJoiner.length() > 0) {
			metricObjectName = nameJoiner.toString();
		} else {
			metricObjectName = tagsJoiner.toString();
		}

		ModelKey metricMk = ModelKey.create(customerId, ObjectType.CUSTOM_METRIC_VALUE, metricOid);
		b.setModelKey(metricMk.toString());
		if (refMk != null) {
			String refName = (String) ConfigStoreUtils.retrieveNameAsync(configStore, refMk, timestamp).get();
			ReferenceDO.Builder refBuilder = ReferenceDO.newBuilder().setModelKey(refMk.toString());
			if (NullOrEmpty.isFalse(refName)) {
				refBuilder.setName(refName);
			}
			b.setReferredEntity(refBuilder);
			b.setName(NullOrEmpty.isFalse(refName) ? refName + METRIC_NAME_SEPERATOR + metricObjectName
					: metricObjectName);
		} else {
			b.setName(metricObjectName);
		}

		CustomMetricDO exiting = ConfigStoreUtils
				.<CustomMetricDO>retrieveDenormObjectAsync(configStore, metricMk, CustomMetricDO.newBuilder(), timestamp).get();
		CustomMetricDO metricDO = b.build();
		// Writes only when the object is new or changed, avoiding a store write for every point.
		if (exiting == null || !exiting.equals(metricDO)) {
			ConfigStoreUtils.storeDenormObject(configStore, metricMk, metricDO, timestamp);
		}
	}

	/**
	 * Looks for a Referred entity in the metric
	 *
	 * @return ModelKey of the reference object. 'null' if not found
	 * @throws Exception
	 */
	private static ModelKey getRefEntityMk(ConfigStore configStore, CustomMetricBatch.Point metric) throws Exception {
		// Duplicate ref tag keys make toMap throw, which aborts the whole batch.
		Map<String, String> refTagsMap = metric.getRefTagsList().stream()
				.collect(Collectors.toMap(CustomMetricBatch.Tag::getKey, CustomMetricBatch.Tag::getValue));
		Pair<ObjectType, String> refOtAndGuid = getRefObjectTypeAndGuid(refTagsMap, configStore, metric);
		if (refOtAndGuid == null) {
			logger.error("Object Type and/or GUID couldn't decoded from referred entity tags:{}", refTagsMap);
			return null;
		}

		// Only looks up the reference; it never creates it.
		Long refOid = configStore.getObjectId(metric.getCid(), refOtAndGuid.getRight()).get();
		if (refOid != null) {
			return ModelKey.create(metric.getCid(), refOtAndGuid.getLeft().getNumber(), refOid);
		} else {
			logger.error("Object Id of referred entity not found for objectType={}, GUID={}", refOtAndGuid.getLeft(),
					refOtAndGuid.getRight());
			return null;
		}
	}

	/**
	 * Resolves the object type and GUID of the entity referred by the metric's ref tags. The object type tag is
	 * required; the GUID comes from the GUID tag, or is derived for node and NI system object types.
	 *
	 * @param refTagsMap
	 *            (list of metric reference tags for this metric)
	 * @return object type and GUID, or null if they can't be resolved
	 */
	private static Pair<ObjectType, String> getRefObjectTypeAndGuid(Map<String, String> refTagsMap, ConfigStore configStore,
			CustomMetricBatch.Point metric) {

		String objectGuid = refTagsMap.get(GUID_TAG_NAME);
		String otTagValue = refTagsMap.get(OT_TAG_NAME);
		Pair<ObjectType, String> refObjectTypeAndGuid = Pair.of(null, objectGuid);

		if (otTagValue == null) {
			logger.error("Required tag={} not found in refTags={}", OT_TAG_NAME, refTagsMap);
			return null;
		}

		// Only plain digits pass, so negative numbers are rejected. A digit string beyond int
		// range still passes and makes parseInt throw.
		if (!StringUtils.isNumeric(otTagValue)) {
			logger.error("Value '{}' for '{}' tag is not a number", otTagValue, OT_TAG_NAME);
			return null;
		}
		// Unknown enum numbers come back as null.
		ObjectType ot = ObjectType.valueOf(Integer.parseInt(otTagValue));
		if (ot == null) {
			logger.error("Unknown reference entity object type number={}", otTagValue);
			return null;
		}

		// For platform and proxy nodes, derive the GUID from the IID tag if it is given
		if (ot.equals(ObjectType.PLATFORM_NODE) || ot.equals(ObjectType.PROXY_NODE)) {
			// Created once and kept for all later calls, bound to the first configStore seen.
			if (nodeIdService == null) {
				nodeIdService = new NodeIdService(configStore);
			}
			String iid = refTagsMap.get(IID_TAG_NAME);
			// Without an IID the GUID tag is used as given.
			if (null != iid) {
				objectGuid = nodeIdService.getGUIDFromIID(metric.getCid(), iid);
			}
		}

		// For NISystem, use the GUID of the customer's NISystem
		if (ot.equals(ObjectType.NI_SYSTEM)) {
			try {
				NISystem niSystem = ModelUtils.getNISystem(metric.getCid(), Clock.instance().getCurrentTimeMillis(),configStore);
				objectGuid = niSystem.getObjectGuid();
			} catch (Exception e) {
				logger.error("Failed getting NISystem for cid:{} reason:{}", metric.getCid(), e.getMessage(), e);
				return null;
			}
		}

		// For NITenantSystem, use the GUID of the customer's NITenantSystem
		if (ot.equals(ObjectType.NI_TENANT_SYSTEM)) {
			try {
				Optional<NITenantSystem> niTenantSystem = ModelUtils.getTenantSystem(metric.getCid(), Clock.instance().getCurrentTimeMillis(),configStore);
				if(!niTenantSystem.isPresent()) {
					return null;
				}
				objectGuid = niTenantSystem.get().getObjectGuid();
			} catch (Exception e) {
				logger.error("Failed getting NITenantSystem for cid:{} reason:{}", metric.getCid(), e.getMessage(), e);
				return null;
			}
		}

		// Catches a missing GUID tag as well as an empty derived GUID.
		if (NullOrEmpty.isTrue(objectGuid)) {
			logger.error("Referred entity GUID not found in refTags={}", refTagsMap);
			return null;
		}
		refObjectTypeAndGuid = Pair.of(ot, objectGuid);
		return refObjectTypeAndGuid;
	}

	/**
	 * Example: tags env:prod and name:db with no reference give
	 * "[CUSTOM_METRIC]-[env:prod]-[name:db]". A reference appends "-[<refMk>]".
	 */
	private static String getMetricGuid(List<CustomMetricBatch.Tag> sortedTags, ModelKey refMk) {
		StringBuilder sb = new StringBuilder();
		sb.append("[").append(ObjectType.CUSTOM_METRIC);
		for (CustomMetricBatch.Tag encodedTag : sortedTags) {
			sb.append("]-[").append(encodedTag.getKey()).append(":").append(encodedTag.getValue());
		}
		if (refMk != null) {
			sb.append("]-[").append(refMk);
		}
		sb.append("]");
		return sb.toString();
	}
}
