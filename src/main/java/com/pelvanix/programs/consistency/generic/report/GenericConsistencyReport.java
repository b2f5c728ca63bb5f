/*
 * Builds a generic consistency report from a stored report record: the static factory copies the
 * customer, time, object type and source, resolves the consistency type from its stored name, and
 * carries the record's key list over as a set.
 */
package com.pelvanix.programs.consistency.generic.report;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.consistency.BaseConsistencyReportDO;
import com.pelvanix.programs.consistency.ConsistencyReport;
import com.pelvanix.programs.consistency.ConsistencyType;

import javax.annotation.Nonnull;

public class GenericConsistencyReport extends ConsistencyReport {

  public GenericConsistencyReport(
      int customerId, long time, ObjectType objectType, ConsistencyType consistencyType,
      String source) {
    super(customerId, time, objectType, consistencyType, source);
  }

  @JsonIgnore
  public static GenericConsistencyReport getReport(@Nonnull BaseConsistencyReportDO reportDO) {
    Preconditions.checkNotNull(reportDO, "BaseConsistencyReportDO");
    // ConsistencyType.valueOf throws IllegalArgumentException when the stored name matches no
    // constant, so a record with an unknown type yields no report.
    GenericConsistencyReport report = new GenericConsistencyReport(
        reportDO.getCustomerId(), reportDO.getTime(), reportDO.getType(),
        ConsistencyType.valueOf(reportDO.getConsistencyType()), reportDO.getSource());
    // Copying into a hash set collapses duplicate keys and does not keep the record's key order.
    report.setKeys(Sets.newHashSet(reportDO.getKeysList()));
    return report;
  }
}
