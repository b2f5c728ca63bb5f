/*
 * execute logs an error and returns absent for every input, so this processor emits no messages.
 */
package com.pelvanix.programs.veriflow.vmware;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;

import javax.annotation.Nonnull;

public class VeriflowVssProgram extends BaseSDMProcessor {

  @Override
  protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(
      @Nonnull SelfDescribingMessageDO inputSDM) throws Exception {
    logger.error("VSS is not supported on the Network Map.");
    return Optional.absent();
  }
}
