/*
 * Turns two model keys into a flow search query string, paired with a time-range string. The
 * constructor fixes both keys, the and/or connective, the time bounds and whether the firewall
 * action clause is added. buildQuery then classifies the second key by object type and picks one
 * of three query shapes: all flows with a model key, a lookup by document id, or a property match
 * on the first key combined with one on the second. Every shape carries
 * PlanConstants.PLANNING_INCLUSION_CLAUSE. The builder holds no mutable state, so buildQuery can
 * be called repeatedly.
 */
package com.pelvanix.programs.plan;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.FlowTag;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.search.Query;
import com.pelvanix.storage.flowstore.FlowConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;

/**
 * Build queries out of Modelkeys
 */
public class FlowQueryBuilder {


    private final Logger logger;
    public static final String OR = "or";
    public static final String AND = "and";

    private final String key1;
    private final String key2;
    private final boolean and;
    /**
     * The time bounds are not null-checked here; they go unchanged to Query.getTimeString together
     * with restrictToLatestVersions.
     */
    private final Long start;
    private final Long end;
    private final boolean restrictToLatestVersions;
    private final boolean includeActionClause;


    /**
     * Preconditions.checkNotNull throws NullPointerException naming key1, key2 or logger when one
     * is null; the keys themselves are only parsed later, in buildQuery.
     */
    public FlowQueryBuilder(String key1, String key2, boolean and, Long start, Long end, boolean restrictToLatestVersions,
                            Logger logger, boolean includeActionClause) {
        Preconditions.checkNotNull(key1, "key1");
        Preconditions.checkNotNull(key2, "key2");
        Preconditions.checkNotNull(logger, "logger");
        this.key1 = key1;
        this.key2 = key2;
        this.and = and;
        this.start = start;
        this.end = end;
        this.restrictToLatestVersions = restrictToLatestVersions;
        this.includeActionClause = includeActionClause;
        this.logger = logger;
    }

    /**
     * Same as passing an empty projection list, so the projection prefix stays empty.
     */
    public Pair<String, String> buildQuery() {
        return buildQuery(Collections.emptyList());
    }
    public Pair<String, String> buildQuery(List<String> projections) {


        ModelKey mk1 = ModelKey.create(key1);
        ModelKey mk2 = ModelKey.create(key2);

        // Only the second key's type selects the query shape; the first key is read only in the
        // property-match branch.
        boolean resultCtx = mk2.getObjectType() == ObjectType.QUERY_RESULT_CONTEXT.getNumber();
        boolean outside = (mk2.getObjectType() == ObjectType.OUTSIDE_IPSET.getNumber() || mk2.getObjectType() == ObjectType.OUTSIDE_SECURITY_GROUP.getNumber());
        boolean all = (mk2.getObjectType() == ObjectType.SECURITY_ALL.getNumber());
        boolean internet = mk2.getObjectType() == ObjectType.SECURITY_INTERNET.getNumber();
        String projectionClause = "";
        // Projections ["a", "b"] give the prefix "a,b of "; without projections the prefix is
        // empty.
        if(NullOrEmpty.isFalse(projections)) {
            projectionClause = Joiner.on(',').join(projections) + " of ";
        }
        String query;
        // SECURITY_ALL ignores the first key and matches any flow whose modelKey is set.
        if (all) {
            query = String.format("%s flows where modelKey is set and %s ",
                    projectionClause, PlanConstants.PLANNING_INCLUSION_CLAUSE);
        } else if (resultCtx) { //use Id for search
            query = String.format("%s flows where __document_id in ('%s') and %s", projectionClause, mk2.getKey(), PlanConstants.PLANNING_INCLUSION_CLAUSE);

        } else {
            // The parenthesis opened here is closed by query2, so a property-match query ends as
            // (<p1>.modelKey = 'K1' <and|or> ...).
            String qTemplate1 = "%s flows where %s and (%s.modelKey = '%s' ";
            List<Object> values1 = new ArrayList<>();
            values1.add(projectionClause);
            // The true flag looks up the first key's property name in the type map; a type with no
            // entry aborts with IllegalArgumentException.
            String prop1 = FlowConstants.typePropertyMap.get(Pair.of(ObjectType.valueOf(mk1.getObjectType()), true));
            if (NullOrEmpty.isTrue(prop1)) {
                throw new IllegalArgumentException("Illegal Key " + mk1.getKey());
            }
            values1.add(PlanConstants.PLANNING_INCLUSION_CLAUSE);
            values1.add(prop1);
            values1.add(mk1.getKey());
            String query1 = String.format(qTemplate1, values1.toArray(new Object[values1.size()]));

            String query2 = null;
            String qTemplate2 = "%s %s.modelKey %s '%s')";
            List<Object> values2 = new ArrayList<>();
            // With and=false and two plain keys the result reads (<p1>.modelKey = 'K1' or
            // <p2>.modelKey = 'K2').
            values2.add(and ? AND : OR);
            String prop2 = null;
            // Outside types look up a property for the first key's type with the false flag and
            // exclude the first key on that side, giving (<p1>.modelKey = 'K1' <and|or>
            // <q>.modelKey != 'K1'); the second key's value is not used.
            if (outside) {
                prop2 = FlowConstants.typePropertyMap.get(Pair.of(ObjectType.valueOf(mk1.getObjectType()), false));
                values2.add(prop2);
                values2.add("!=");
                values2.add(mk1.getKey());
                query2 = String.format(qTemplate2, values2.toArray(new Object[values2.size()]));
            } else if (internet) {
                // The internet case always joins with "and", whatever the and flag says, and does
                // not use the second key's value.
                query2 = String.format("and typeTag = '%s')", FlowTag.TAG_INTERNET_TRAFFIC.name());
            } else {
                prop2 = FlowConstants.typePropertyMap.get(Pair.of(ObjectType.valueOf(mk2.getObjectType()), false));
                if (NullOrEmpty.isTrue(prop2)) {
                    throw new IllegalArgumentException("Illegal Key " + mk2.getKey());
                }
                values2.add(prop2);
                values2.add("=");
                values2.add(mk2.getKey());
                query2 = String.format(qTemplate2, values2.toArray(new Object[values2.size()]));
            }
            query = query1 + (query2 == null ? "" : query2);
        }
        // The action clause is put in parentheses because it contains "or"; without them that "or"
        // would not stay confined to the action test.
        if (includeActionClause) {
            query =  String.format("%s and (%s)", query, PlanConstants.FIREWALL_ACTION_CLAUSE);
        }
        // The left side is the filter and the right side is the time string.
        Pair<String, String> queryPair = Pair.of(query, Query.getTimeString(restrictToLatestVersions, start, end));
        logger.info("Built Query {}", queryPair);
        return queryPair;
    }
}
