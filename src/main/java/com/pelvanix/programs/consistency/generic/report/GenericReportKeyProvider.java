/*
 * Produces the report keys for a customer: one key per object type named in the configured
 * consistency checks, each built for the GENERIC consistency type.
 */
package com.pelvanix.programs.consistency.generic.report;

import com.google.common.collect.Sets;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.programs.consistency.ConsistencyType;
import com.pelvanix.programs.consistency.ConsistencyUtils;
import com.pelvanix.programs.report.BaseReportKeyProvider;

import java.io.IOException;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenericReportKeyProvider extends BaseReportKeyProvider {
  protected final Logger logger = LoggerFactory.getLogger(getClass());


  public GenericReportKeyProvider(DataModel dataModel) {
    super(dataModel);
  }

  @Override
  public Set<String> getKeys(int customerId) {
    Set<String> keys = Sets.newHashSet();
    try {
      // Checks that share an object type map to the same key, and collecting into a set keeps it
      // once.
      return ConsistencyUtils.getConsistencyChecks().getCheckList().stream().
          map(check -> ConsistencyUtils.getReportKey(customerId, check.getObjectType(),
              ConsistencyType.GENERIC)).collect(Collectors.toSet());
    } catch (IOException e) {
      logger.error("Error getting all Consistency Checks.", e);
    }
    // Reached only when loading the checks throws IOException; the caller then gets an empty set.
    return keys;
  }
}
