/*
 * Turns stored parent-child consistency reports into report objects and renders a list of them as
 * an HTML summary. deserialize decodes a Base64 string into the protobuf report message, rebuilds
 * the report through ParentChildConsistencyReport.getReport and pairs it with its issue flag.
 * doGenerate then writes one table row per parent association across all the given reports.
 */
package com.pelvanix.programs.consistency.parentchild.report;

import com.google.common.base.Preconditions;
import com.google.protobuf.InvalidProtocolBufferException;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.consistency.ParentChildAssociationDO;
import com.pelvanix.programs.consistency.ParentChildConsistencyReportDO;
import com.pelvanix.programs.report.BaseReportHandler;
import com.pelvanix.programs.report.ReportKeyProvider;
import com.pelvanix.programs.report.ReportType;
import com.pelvanix.storage.config.ConfigStore;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Handler for the <code>ParentChildConsistencyReport</code>.
 */
public class ParentChildReportHandler extends BaseReportHandler<ParentChildConsistencyReport> {

    public ParentChildReportHandler(@Nonnull final ConfigStore.KeyValueStore store, @Nonnull final DataModel dataModel,
            @Nonnull final ReportKeyProvider reportKeyProvider, @Nonnull final ReportType reportType) {
        super(store, dataModel, reportKeyProvider, reportType);
    }

    /**
     * Deserialize to <code>ParentChildConsistencyReport</code>.
     * @see BaseReportHandler#deserialize(String)
     */
    @Nonnull
    @Override
    protected Pair<Boolean, ParentChildConsistencyReport> deserialize(@Nonnull final String value) {
        Preconditions.checkNotNull(value, "value");
        try {
            // The stored value is Base64 text of the serialized protobuf, so it is decoded to
            // bytes before parsing.
            ParentChildConsistencyReportDO reportDO = ParentChildConsistencyReportDO.parseFrom(Base64.decodeBase64(value));
            ParentChildConsistencyReport report = ParentChildConsistencyReport.getReport(reportDO);
            // The flag comes from hasConsistencyIssues on the rebuilt report, and the report
            // itself is returned alongside it.
            return Pair.of(report.hasConsistencyIssues(), report);
        } catch (InvalidProtocolBufferException e) {
            logger.error(String.format("Error in parsing report for key %s", reportType), e);
            // Only a protobuf parse failure is caught here; it is logged with this handler's
            // report type and answered with a false flag, so the report side of the pair can be
            // null.
            return Pair.of(Boolean.FALSE, null);
        }
    }

    /**
     * Generate HTML content for parent child consistency reports.
     * @see BaseReportHandler#doGenerate(List)
     */
    @Override
    protected String doGenerate(@Nonnull final List<ParentChildConsistencyReport> reports) {
        final StringBuilder sb = new StringBuilder();
        // A null or empty list yields only the no-inconsistencies heading, with no table.
        if (NullOrEmpty.isTrue(reports)) {
            sb.append("<h3>No parent-child inconsistencies found</h3>");
        } else {
            sb.append("<h3>Parent-child inconsistencies found</h3>");
            sb.append("<br><table bgcolor='#d4d4d4' cellspacing='1' cellpadding='5' border='0'>");
            sb.append("<tr>");
            sb.append("<td bgcolor='#f1f1f1' align='center'><b>Root Object Type</b></td>");
            sb.append("<td bgcolor='#f1f1f1' align='center'><b>Parent</b></td>");
            sb.append("<td bgcolor='#f1f1f1' align='center'><b>Children</b></td>");
            sb.append("</tr>");
            for (ParentChildConsistencyReport report : reports) {
                ObjectType objectType = report.getObjectType();
                Set<ParentChildAssociationDO> associations = report.getAssociations();
                // Each report contributes one row per parent; because the associations come from a
                // HashSet, the order of rows within a report is not fixed.
                for (ParentChildAssociationDO association : associations) {
                    sb.append("<tr>");
                    sb.append("<td bgcolor='white'>").append(objectType).append("</td>");
                    sb.append("<td bgcolor='white'>").append(association.getParentKey()).append("</td>");
                    // The child column shows the list's toString form, so children c1 and c2 print
                    // as [c1, c2].
                    sb.append("<td bgcolor='white'>").append(association.getChildKeysList()).append("</td>");
                    sb.append("</tr>");
                }
            }
            sb.append("</table>");
        }
        return sb.toString();
    }
}
