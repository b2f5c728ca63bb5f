/*
 * Decides the group membership of flow documents with one query expression rather than a property
 * bag. init parses the expression over FLOW_INFO into a single filter and appends it to both the
 * source and the destination lists. isMember then needs every filter in the chosen list to pass,
 * so before init it answers false. Every document maps to the one group id, and the
 * membership-expression and member-criteria lookups throw UnsupportedOperationException.
 */
package com.pelvanix.plan2.criteria;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.graph.PropertyBag;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.plan.MembershipType;
import com.pelvanix.plan2.Group;
import com.pelvanix.plan2.Query;
import com.pelvanix.plan2.QueryUtils;
import com.pelvanix.programs.plan.PlanUtils;
import com.pelvanix.programs.search.Filter;
import com.pelvanix.programs.utils.FilterIdAssigner;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.storage.flowstore.Document;
import com.pelvanix.storage.flowstore.MissingPropertyHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExpressionGroupCriteria
        implements GroupCriteria {

    /**
     * Shared empty bag returned by getPropertyBag, since membership here comes from the filters.
     */
    private final static PropertyBag EMPTY_PROPERTY_BAG = new PropertyBag();

    public final Logger logger = LoggerFactory.getLogger(this.getClass());
    private final ObjectType groupObjectType;
    private final String groupId;
    private final String expression;
    private final Query.TimeClause timeClause;
    private final DataModel dataModel;
    private final MissingPropertyHandler handler;
    /**
     * Holds at most one entry, keyed by groupId, so getGroupIds builds the singleton set once and
     * returns the same instance afterwards. The concurrent map lets parallel callers share that
     * entry.
     */
    private final Map<String, Set<Object>> constantIdMap = new ConcurrentHashMap<>();

    /**
     * Both lists stay empty until init runs, and each init call appends one more filter to each
     * list.
     */
    private List<Filter<Document, Boolean>> srcFilters = new ArrayList<>();
    private List<Filter<Document, Boolean>> dstFilters = new ArrayList<>();

    public ExpressionGroupCriteria(String groupId,
                                   String expression,
                                   Query.TimeClause timeClause,
                                   MissingPropertyHandler handler,
                                   ObjectType groupObjectType,
                                   DataModel dataModel) {
        Preconditions.checkArgument(NullOrEmpty.isFalse(groupId), "groupId");
        Preconditions.checkArgument(NullOrEmpty.isFalse(expression), "expression");
        Preconditions.checkNotNull(timeClause, "timeClause");
        Preconditions.checkNotNull(groupObjectType, "groupObjectType");
        Preconditions.checkNotNull(dataModel, "dataModel");
        this.handler = handler;
        this.timeClause = timeClause;
        this.groupObjectType = groupObjectType;
        this.groupId = groupId;
        this.expression = expression;
        this.dataModel = dataModel;
    }

    @Override
    public ObjectType getGroupObjectType() {
        return groupObjectType;
    }

    /**
     * Should not be used, instead use getGroupIds method
     *
     * @return property bag
     */
    @Override
    public PropertyBag getPropertyBag(GroupCriteria.Direction direction) {
        return EMPTY_PROPERTY_BAG;
    }

    public final void init(int customer_Id, SearchUtils utils) {
        logger.info("init : expression {}", expression);
        // The expression is parsed as a query over FLOW_INFO documents. It is then converted into
        // one filter, using an identity field mapping and the fully qualified VM source property
        // name.
        Query q = new Query(ObjectType.FLOW_INFO, expression, timeClause, dataModel, utils.getQueryResultLoader());
        QueryUtils.FieldMapping mapping = new QueryUtils.IdentityFieldMapping();
        Filter<Document, Boolean> f = QueryUtils.convert(customer_Id, q, mapping, PlanUtils.getFullyQualifiedPropertyName(ObjectType.VM, true), utils);
        // The same filter instance goes into both lists, so source and destination membership are
        // tested the same way.
        srcFilters.add(f);
        dstFilters.add(f);

        for (Filter<Document, Boolean> filter : srcFilters) {
            logger.info("FILTER for : type {} src filter {}", groupObjectType, filter);
        }
        for (Filter<Document, Boolean> filter : dstFilters) {
            logger.info("FILTER for : type {} dst filter {}", groupObjectType, filter);
        }
    }

    @Override
    public boolean isMember(Document doc, boolean src, Map<Integer, Boolean> cache) {
        // Only init adds filters, always to both lists, so src picks between lists with the same
        // contents.
        final List<Filter<Document, Boolean>> filters = src ? srcFilters : dstFilters;

        // An empty list means init has not run, and treating that as no match keeps uninitialised
        // criteria from admitting every document.
        if (filters.size() == 0) {
            return false;
        }
        for (Filter<Document, Boolean> filter : filters) {
            // Filters are combined with AND, and evaluation stops at the first false. The caller's
            // cache, which maps invocation ids to results, is passed to each filter along with the
            // missing-property handler.
            if (!filter.evaluate(doc, handler, cache)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public Set<Object> getGroupIds(Document doc, boolean src) {
        // Ignores doc and src, because every member belongs to the one group named by groupId.
        return constantIdMap.computeIfAbsent(groupId, v -> ImmutableSet.of(groupId));
    }

    @Override
    public String getGroupMembershipExpression(Group group, MembershipType type) {
        throw new UnsupportedOperationException("getGroupMembershipExpression");
    }

    @Override
    public MissingPropertyHandler getMissingPropertyHandler() {
        return handler;
    }

    /**
     * Because this returns false, callers are not expected to use getMemberCriteria, which throws.
     */
    @Override
    public boolean isGroupMembershipComputable() {
        return false;
    }

    @Override
    public boolean extractGroupModelKey() {
        return false;
    }

    @Override
    public boolean includeEndpoints() {
        return false;
    }

    @Override
    public GroupCriteriaCreator.Criteria getMemberCriteria() {
        throw new UnsupportedOperationException("getMemberCriteria");
    }

    @Override
    public void init(int customer_Id, SearchUtils utils, FilterIdAssigner filterIdAssigner) {
        logger.info("init : expression {}", expression);
        Query q = new Query(ObjectType.FLOW_INFO, expression, timeClause, dataModel, utils.getQueryResultLoader());
        QueryUtils.FieldMapping mapping = new QueryUtils.IdentityFieldMapping();
        Filter<Document, Boolean> f = QueryUtils.convert(customer_Id, q, mapping, PlanUtils.getFullyQualifiedPropertyName(ObjectType.VM, true), utils);
        srcFilters.add(f);
        dstFilters.add(f);
        // Unlike the two-argument init, this one also passes the filter to the assigner's
        // setIdentity.
        filterIdAssigner.setIdentity(f);

        for (Filter<Document, Boolean> filter : srcFilters) {
            logger.info("FILTER for : type {} src filter {}", groupObjectType, filter);
        }
        for (Filter<Document, Boolean> filter : dstFilters) {
            logger.info("FILTER for : type {} dst filter {}", groupObjectType, filter);
        }
    }
}
