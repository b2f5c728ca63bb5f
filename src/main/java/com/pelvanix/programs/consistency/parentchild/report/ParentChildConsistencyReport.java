/*
 * Holds a consistency report's parent-to-child key pairs and converts between that form and its
 * protobuf data objects. Pairs build up in a multimap through addAssociation, either directly or
 * while getReport rebuilds a report from a ParentChildConsistencyReportDO. getAssociations then
 * regroups the pairs into one association message per parent.
 */
package com.pelvanix.programs.consistency.parentchild.report;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.consistency.BaseConsistencyReportDO;
import com.pelvanix.programs.consistency.ConsistencyReport;
import com.pelvanix.programs.consistency.ConsistencyType;
import com.pelvanix.programs.consistency.ParentChildAssociationDO;
import com.pelvanix.programs.consistency.ParentChildConsistencyReportDO;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Consistency report holding associations between parent keys and their child keys.
 */
public class ParentChildConsistencyReport extends ConsistencyReport {
    /**
     * association between parent keys and child keys
     */
    private Multimap<String, String> associations = HashMultimap.create();

    public ParentChildConsistencyReport(int customerId, long time, ObjectType objectType, ConsistencyType consistencyType, String source) {
        super(customerId, time, objectType, consistencyType, source);
    }

    public void addAssociation(String parent, String child) {
        // HashMultimap stores each distinct pair once, so adding ("p", "c1") twice leaves one
        // entry, while ("p", "c2") joins it under the same parent.
        associations.put(parent, child);
    }

    public Set<ParentChildAssociationDO> getAssociations() {
        Set<ParentChildAssociationDO> set = new HashSet<>();
        // keys() repeats a parent once per child, so a parent with two children is visited twice;
        // both passes build equal messages and the HashSet keeps one of them, giving one
        // association per parent.
        for (String parent : associations.keys()) {
            Collection<String> children = associations.get(parent);
            set.add(ParentChildAssociationDO.newBuilder().setParentKey(parent).addAllChildKeys(children).build());
        }
        return set;
    }

    /**
     * Create ParentChildConsistencyReport from ParentChildConsistencyReportDO.
     * @param reportDO the DO
     * @return the POJO.
     */
    @JsonIgnore
    public static ParentChildConsistencyReport getReport(@Nonnull ParentChildConsistencyReportDO reportDO) {
        Preconditions.checkNotNull(reportDO, "ParentChildConsistencyReportDO");

        BaseConsistencyReportDO baseReportDO = reportDO.getBaseReport();
        // valueOf throws IllegalArgumentException if the stored consistency type string names no
        // ConsistencyType constant.
        final ParentChildConsistencyReport report = new ParentChildConsistencyReport(baseReportDO.getCustomerId(), baseReportDO.getTime(),
                baseReportDO.getType(), ConsistencyType.valueOf(baseReportDO.getConsistencyType()), baseReportDO.getSource());
        report.setKeys(Sets.newHashSet(baseReportDO.getKeysList()));

        List<ParentChildAssociationDO> associations = reportDO.getAssociationsList();
        for (ParentChildAssociationDO association : associations) {
            // Each grouped association is split back into single pairs, so a parent that appears
            // in several associations ends up as one group on the way back out.
            for (String child : association.getChildKeysList()) {
                report.addAssociation(association.getParentKey(), child);
            }
        }

        return report;
    }
}
