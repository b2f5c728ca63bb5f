/*
 * Classifies a performance metric as a virtual server or pool object by substrings of its instance
 * name. It then builds a GUID from the batch's manager id and that instance name, and returns both
 * as a pair. No state is kept between calls.
 */
package com.pelvanix.programs.metrics;

import com.google.common.annotations.VisibleForTesting;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.PerformanceMetric;
import com.pelvanix.model.protobufs.PerformanceMetricBatch;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NSXVLBMetricHelper {

	private final static Logger logger = LoggerFactory.getLogger(NSXVLBMetricHelper.class);

	@VisibleForTesting
	private static final String VIRTUAL_SERVER = "virtualServer";

	@VisibleForTesting
	private static final String POOL = "pool";

	static Pair<ObjectType, String> getOTAndGuidForNSXVLBMetric(PerformanceMetric metric, PerformanceMetricBatch nsxvLbMetricBatch) {
		// Virtual server is the default. A name with neither substring, or with both, counts as a
		// virtual server, and matching is case-sensitive.
		ObjectType objectType = ObjectType.VIRTUAL_SERVER;
		if(metric.getInstanceName().contains(VIRTUAL_SERVER)){
			objectType = ObjectType.VIRTUAL_SERVER;
		} else if(metric.getInstanceName().contains(POOL)){
			objectType = ObjectType.POOL;
		}

		// For example,
		// Instance: virtualServerName-VS2
		// Metric instanceName:
		// <manager>-virtualServer-virtualserver-<uuid>-virtualServerName-VS2
		// or
		// <manager>-pool-pool-<uuid>-poolName-Pool-8080
		logger.debug("Using object type {} for instance name {}", objectType, metric.getInstanceName());
		logger.debug("Going for getting guid for manager {} and object {}", nsxvLbMetricBatch.getManagerId(),
				metric.getInstanceName());
		// Drop the scheme and every / from the manager id, then use [] to separate
		// manager id and the instance name
		String tempManagerId = nsxvLbMetricBatch.getManagerId().split(":")[1].replace("/", "");
		String guid = "[" + tempManagerId + "]" + "-" + "[" + metric.getInstanceName() + "]";
		logger.debug("Generated guid: {}", guid);
		return Pair.of(objectType, guid);
	}
}
