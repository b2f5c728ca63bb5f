/*
 * Decides whether the source or destination side of a flow document belongs to one group
 * criterion, and which group ids that side maps to. init builds at most one filter per side. It
 * resolves each query fragment's parameters, keeps fragments whose qualification rule passes,
 * joins them with "and" into a FLOW_INFO query and converts that query to a document filter.
 * isMember then requires every filter on the chosen side to pass, and getGroupIds maps the
 * document to ids. getGroupMembershipExpression builds a similar compound expression for the
 * endpoint membership of a given group. init must run first, because before it both filter lists
 * are empty and isMember returns false.
 */
package com.pelvanix.plan2.criteria;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.datacontracts.plan.topology.GraphRequest;
import com.pelvanix.model.EntityKeyName;
import com.pelvanix.model.core.system.IParameterResolver;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.QualificationRuleUtils;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.graph.PropertyBag;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.QueryFragment;
import com.pelvanix.plan.MembershipType;
import com.pelvanix.plan2.Group;
import com.pelvanix.plan2.Query;
import com.pelvanix.plan2.QueryUtils;
import com.pelvanix.programs.plan.PlanUtils;
import com.pelvanix.programs.search.Filter;
import com.pelvanix.programs.utils.FilterIdAssigner;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.resourcemanager.ResourceManager;
import com.pelvanix.storage.flowstore.Document;
import com.pelvanix.storage.flowstore.MissingPropertyHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupCriteriaImpl implements GroupCriteria {

	public final Logger logger = LoggerFactory.getLogger(getClass());

	private final GroupCriteriaCreator.Criteria criteria;
	private final GraphRequest request;
	private final ObjectType groupObjectType;
	private final String scopeId;
	private final String vmScopeId;

	private final Query.TimeClause timeClause;
	private final DataModel dataModel;
	private final ResourceManager resourceManager;
	private final MissingPropertyHandler handler;
	/**
	 * Holds one immutable single-id set per static id, so getGroupIds returns the same set for
	 * every document; computeIfAbsent on the concurrent map creates each set once even under
	 * parallel calls.
	 */
	private final Map<String, Set<Object>> constantIdMap = new ConcurrentHashMap<>();

	/**
	 * Filled only by init; isMember treats an empty list as no match and otherwise requires every
	 * entry to pass.
	 */
	protected List<Filter<Document, Boolean>> srcFilters = new ArrayList<>();
	protected List<Filter<Document, Boolean>> dstFilters = new ArrayList<>();

	public GroupCriteriaImpl(GroupCriteriaCreator.Criteria criteria, GraphRequest request, MissingPropertyHandler handler, ObjectType groupObjectType, String vmScopeId,
			Query.TimeClause timeClause, DataModel dataModel, ResourceManager resourceManager) {

		Preconditions.checkNotNull(criteria, "criteria");
		Preconditions.checkNotNull(request, "request");
		Preconditions.checkNotNull(groupObjectType, "groupObjectType");
		Preconditions.checkNotNull(timeClause, "timeClause");
		Preconditions.checkNotNull(dataModel, "dataModel");
		Preconditions.checkNotNull(resourceManager, "resourceManager");

		this.criteria = criteria;
		this.request = request;
		this.handler = handler;
		this.groupObjectType = groupObjectType;
		this.vmScopeId = vmScopeId;
		// The scope comes from the request rather than a parameter, and both the resolvers and
		// getEntities parse it as a ModelKey.
		this.scopeId = request.getScopeId();
		this.timeClause = timeClause;
		this.dataModel = dataModel;
		this.resourceManager = resourceManager;
	}

	@Override
	public ObjectType getGroupObjectType() {
		return groupObjectType;
	}

	@Override
	public PropertyBag getPropertyBag(Direction direction) {

		// Port criteria get a copy of the bag so that setting PORT_ATTRIBUTE (Client for SRC,
		// Server otherwise) leaves the shared criteria bag untouched; every other type gets the
		// original bag.
		PropertyBag pb = null;

		if (groupObjectType == ObjectType.PORT_CRITERIA) {
			pb = PropertyBag.copy(criteria.propertyBag);
			pb.setProperty("PORT_ATTRIBUTE", direction == Direction.SRC ? "Client" : "Server");
		}
		return pb == null ? criteria.propertyBag : pb;
	}

	@Override
	public final void init(int customerId, SearchUtils searchUtils, FilterIdAssigner filterIdAssigner) {

		logger.info("init : criteria {}", criteria);
		// The two resolvers differ only in their first argument: true for the source expressions
		// and false for the destination expressions.
		IParameterResolver srcResolver = new CriteriaFilterResolver(true, scopeId, vmScopeId, groupObjectType, this.resourceManager);
		IParameterResolver dstResolver = new CriteriaFilterResolver(false, scopeId, vmScopeId, groupObjectType, this.resourceManager);
		QueryUtils.FieldMapping mapping = new QueryUtils.IdentityFieldMapping();

		// A null from getFilter, which happens when no fragment qualifies, leaves that side
		// without a filter, so isMember returns false for that side.
		if (NullOrEmpty.isFalse(criteria.srcExpressions)) {
			Filter<Document, Boolean> f = getFilter(customerId, searchUtils, srcResolver, mapping, criteria.srcExpressions, filterIdAssigner);
			if (f != null) {
				srcFilters.add(f);
			}
		}
		if (NullOrEmpty.isFalse(criteria.dstExpressions)) {
			Filter<Document, Boolean> f = getFilter(customerId, searchUtils, dstResolver, mapping, criteria.dstExpressions, filterIdAssigner);
			if (f != null) {
				dstFilters.add(f);
			}
		}

		for (Filter<Document, Boolean> filter : srcFilters) {
			logger.info("FILTER for : type {} src filter {}", groupObjectType, filter);
		}
		for (Filter<Document, Boolean> filter : dstFilters) {
			logger.info("FILTER for : type {} dst filter {}", groupObjectType, filter);
		}
	}

	private Filter<Document, Boolean> getFilter(int customerId, SearchUtils searchUtils, IParameterResolver resolver, QueryUtils.FieldMapping mapping, List<QueryFragment> expressions,
			FilterIdAssigner filterIdAssigner) {

		if (NullOrEmpty.isTrue(expressions)) {
			return null;
		}

		String expression = getCompoundExpression(resolver, expressions);
		if (expression == null) {
			return null;
		}
		// The joined expression runs as a FLOW_INFO query over this criterion's time clause and is
		// converted with identity field mapping and the qualified VM source property; the assigner
		// then sets the filter's identity.
		Query q = new Query(ObjectType.FLOW_INFO, expression, timeClause, dataModel, searchUtils.getQueryResultLoader());
		Filter<Document, Boolean> filter = QueryUtils.convert(customerId, q, mapping, PlanUtils.getFullyQualifiedPropertyName(ObjectType.VM, true), searchUtils);
		filterIdAssigner.setIdentity(filter);
		return filter;
	}

	private String getCompoundExpression(IParameterResolver resolver, List<QueryFragment> expressions) {

		// Example: fragments resolving to a = 1 and b = 2 give "(a = 1) and (b = 2)"; a single
		// fragment gives "(a = 1)"; none gives null.
		List<String> exps = new ArrayList<>();
		expressions.forEach(e -> getExpression(resolver, e, exps));
		return NullOrEmpty.isFalse(exps) ? "(" + Joiner.on(") and (").join(exps) + ")" : null;
	}

	private void getExpression(IParameterResolver resolver, QueryFragment fragment, List<String> exps) {

		// A fragment with neither a rule nor a rule node is always kept; otherwise its rule is
		// checked against the scope entities using the same resolver.
		boolean qualified = true;

		if (fragment.hasRule()) {
			List<EntityKeyName> entities = getEntities();
			qualified = QualificationRuleUtils.processQualificationRule(fragment.getRule(), entities, resolver);
		} else if (fragment.hasRuleNode()) {
			List<EntityKeyName> entities = getEntities();
			qualified = QualificationRuleUtils.ruleNodeQualifies(fragment.getRuleNode(), entities, resolver);
		}

		if (qualified) {
			String expression = resolve(fragment, resolver);
			exps.add(expression);
		}
	}

	private List<EntityKeyName> getEntities() {

		// Only a QUERY_RESULT_CONTEXT scope yields an entity: the customer's SECURITY_ALL key
		// (instance 1) when no VM scope is set, or else the VM scope key itself. Any other scope
		// type gives an empty list.
		ModelKey modelKey = ModelKey.create(scopeId);

		if (NullOrEmpty.isTrue(vmScopeId) && modelKey.getObjectType() == ObjectType.QUERY_RESULT_CONTEXT.getNumber()) {
			ModelKey allKey = ModelKey.create(modelKey.getCustomerId(), ObjectType.SECURITY_ALL.getNumber(), 1L);
			return ImmutableList.of(new EntityKeyName(allKey.getKey(), null));
		}

		else if (NullOrEmpty.isFalse(vmScopeId) && modelKey.getObjectType() == ObjectType.QUERY_RESULT_CONTEXT.getNumber()) {
			return ImmutableList.of(new EntityKeyName(vmScopeId, null));
		}

		else {
			return Collections.emptyList();
		}
	}

	private String resolve(QueryFragment frag, IParameterResolver resolver) {

		// Parameters are resolved in order and fill the template's slots positionally. A String is
		// inserted as is; a collection becomes a quoted list, so [x, y] gives ('x','y') and an
		// empty one gives (). A null value throws NullPointerException naming the parameter, and
		// any other type throws IllegalStateException.
		List<String> values = new ArrayList<>();

		for (String param : frag.getParameterList()) {
			Object value = resolver.resolve(param);
			Preconditions.checkNotNull(value, "value for %s", param);

			if (value instanceof String) {
				values.add((String) value);
			}

			else if (value instanceof Collection) {
				Collection collection = (Collection)value;
				if (collection.size() > 0) {
					values.add("('" + Joiner.on("','").join((Collection) value) + "')");
				} else {
					values.add("()");
				}

			}

			else {
				throw new IllegalStateException("Unexpected value type " + value.getClass());
			}
		}
		return String.format(frag.getTemplate(), values.toArray(new String[values.size()]));
	}

	@Override
	public boolean isMember(Document document, boolean src, Map<Integer, Boolean> memoizationMap) {

		// Stops at the first filter that returns false and passes the caller's memoization map
		// through to each filter.
		List<Filter<Document, Boolean>> filters = src ? srcFilters : dstFilters;

		if (filters.size() == 0) {
			return false;
		}

		for (Filter<Document, Boolean> filter : filters) {
			if (!filter.evaluate(document, this.handler, memoizationMap)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public Set<Object> getGroupIds(Document document, boolean src) {

		// ID_GROUP_FN delegates to the configured function with the criterion's property bag;
		// ID_STATIC ignores the document and side and returns the cached single-id set.
		GroupCriteriaCreator.GroupIdHolder h = criteria.idFunction;

		switch (h.idType) {
		case ID_GROUP_FN:
			return h.groupIdFunction.getGroupIds(document, src, criteria.propertyBag, request, handler);
		case ID_STATIC:
			return constantIdMap.computeIfAbsent(h.id, (k) -> ImmutableSet.of(h.id));
		default:
			throw new IllegalStateException("Unexpected ID type : " + h.idType);
		}
	}

	@Override
	public String getGroupMembershipExpression(Group group, MembershipType type) {

		String expression = null;

		// Only MICRO_SEG_ENDPOINT entries of the requested membership type contribute; their
		// fragments are flattened in order and resolved against the given group. If no fragment
		// matches or qualifies, the result is null.
		if (NullOrEmpty.isFalse(criteria.membership)) {

			GroupMembershipResolver resolver = new GroupMembershipResolver(group, groupObjectType, scopeId, vmScopeId, this.resourceManager);

			List<QueryFragment> frags = criteria.membership.stream()
					.filter(m -> m.objectType == ObjectType.MICRO_SEG_ENDPOINT && m.type == type)
					.map(m -> m.memberExpressions)
					.flatMap(me -> me.stream())
					.collect(Collectors.toList());

			if (NullOrEmpty.isFalse(frags)) {
				expression = getCompoundExpression(resolver, frags);
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Criteria [{}] Membership Expression [{}]", criteria.label, expression);
		}
		return expression;
	}

	@Override
	public MissingPropertyHandler getMissingPropertyHandler() {
		return handler;
	}

	@Override
	public boolean isGroupMembershipComputable() {
		return true;
	}

	@Override
	public boolean extractGroupModelKey() {
		return true;
	}

	@Override
	public boolean includeEndpoints() {
		return true;
	}

	@Override
	public GroupCriteriaCreator.Criteria getMemberCriteria() {
		return this.criteria;
	}
}
