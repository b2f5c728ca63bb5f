/*
 * Logs each incoming self-describing message at info level, then hands it unchanged to the base
 * processor's execute and returns that result as is.
 */
package com.pelvanix.programs.metrics;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;

import javax.annotation.Nonnull;

public class SwitchTelemetryBstReceiver extends BaseSDMProcessor {

	@Override
	protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) throws Exception {
		logger.info("Triggered SwitchTelemetry receiver");
		return super.execute(inputSDM);
	}
}
