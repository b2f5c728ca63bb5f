/*
 * Turns stored report strings into generic consistency reports and renders a list of them as an
 * HTML fragment. Deserialization Base64-decodes the string, parses it as a protobuf report record
 * and converts it with the report's factory, pairing the result with whether it has consistency
 * issues. Generation prints every key of every given report as one list item under a single
 * heading, or a "none found" heading when the list is empty.
 */
package com.pelvanix.programs.consistency.generic.report;

import com.google.common.base.Preconditions;
import com.google.protobuf.InvalidProtocolBufferException;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.programs.consistency.BaseConsistencyReportDO;
import com.pelvanix.programs.report.BaseReportHandler;
import com.pelvanix.programs.report.ReportKeyProvider;
import com.pelvanix.programs.report.ReportType;
import com.pelvanix.storage.config.ConfigStore;

import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.tuple.Pair;

public class GenericReportHandler extends BaseReportHandler<GenericConsistencyReport> {

  public GenericReportHandler(@Nonnull ConfigStore.KeyValueStore keyValueStore,
      @Nonnull DataModel dataModel,
      @Nonnull ReportKeyProvider reportKeyProvider, @Nonnull ReportType reportType) {
    super(keyValueStore, dataModel, reportKeyProvider, reportType);
  }
  @Nonnull
  @Override
  protected Pair<Boolean, GenericConsistencyReport> deserialize(@Nonnull String value) {
    Preconditions.checkNotNull(value, "value");
    try {
      BaseConsistencyReportDO reportDO =
          BaseConsistencyReportDO.parseFrom(Base64.decodeBase64(value));
      GenericConsistencyReport report = GenericConsistencyReport.getReport(reportDO);
      // The left side of the pair tells the caller whether this report carries any inconsistency.
      return Pair.of(report.hasConsistencyIssues(), report);
    } catch (InvalidProtocolBufferException e) {
      logger.error(String.format("Error in parsing report for key %s",
          reportType), e);
    }
    return Pair.of(Boolean.FALSE, null);
  }

  @Override
  protected String doGenerate(@Nonnull List<GenericConsistencyReport> reports) {
    StringBuilder sb = new StringBuilder();
    // A null or empty list produces only the heading, with no list element.
    if (NullOrEmpty.isTrue(reports)) {
      sb.append("<h3>No inconsistencies found</h3>");
    } else {
      sb.append("<h3>Inconsistencies found for following model keys.</h3>");
      sb.append("<ul>");
      // Keys from all reports go into one list, so a key present in two reports appears twice.
      for (GenericConsistencyReport report : reports) {
        for (String key : report.getKeys()) {
          sb.append("<li>");
          sb.append(key);
          sb.append("</li>");
        }
      }
      sb.append("</ul>");
    }
    return sb.toString();
  }
}
