/*
 * Builds a firewall graph for one scope, with security groups and IP sets as nodes and allowing
 * rules as directed edges, and returns the caller's TopologyBuilder once the graph is filled.
 * call() queries the AWS security groups whose VPC is the scope, and processDocs then loads
 * denormalized records in stages: the groups, their rules, the groups and IP sets those rules
 * reference, services and IP sets. Rules become Relation objects keyed "source-destination", and
 * rules with any source or any destination link to one shared ANY group. Two tagging passes mark
 * edges PARTIAL or exposed to the internet. addToGraph then writes every node and then every edge
 * into the graph builder.
 */
package com.pelvanix.programs.topology.groups;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.pelvanix.common.TimeTracker;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.datacontracts.plan.topology.GraphRequest;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.FirewallRuleDirection;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.DataContainer;
import com.pelvanix.model.core.system.DataLeaf;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.applet.AppletArgument;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.denormalized.FirewallAction;
import com.pelvanix.model.denormalized.IPSetDO;
import com.pelvanix.model.denormalized.Range;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.denormalized.RuleDataDO;
import com.pelvanix.model.denormalized.RuleSetDO;
import com.pelvanix.model.denormalized.SecurityGroupDO;
import com.pelvanix.model.denormalized.ServiceDO;
import com.pelvanix.model.graph.GraphBuilder;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.graph.PropertyBag;
import com.pelvanix.model.protobufs.IpAddress;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.plan.MembershipType;
import com.pelvanix.plan2.Group;
import com.pelvanix.plan2.Query;
import com.pelvanix.plan2.Relation;
import com.pelvanix.programlibrary.graphbuilders.TopologyBuilder;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.parser.QueryContext;
import com.pelvanix.query.runner.DocIds;
import com.pelvanix.resourcemanager.ResourceManager;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.net.util.Base64;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates Security Graph with Security Groups as Nodes, and Rules between
 * groups as edges
 */
public class SecurityStaticAnalysisTopology implements Callable<TopologyBuilder> {
	private static final Logger logger = LoggerFactory.getLogger(SecurityStaticAnalysisTopology.class);

	/**
	 * Keys in each Relation's values map, which addToGraph copies into the edge property bag.
	 */
	private static final String ACTION = "ACTION";
	private static final String PROTECTION_STATUS = "PROTECTION_STATUS";

	/**
	 * Values stored under PROTECTION_STATUS, chosen by isUnprotected for the rule that first
	 * creates a relation.
	 */
	private static final String PROTECTED = "PROTECTED";
	private static final String UNPROTECTED = "UNPROTECTED";

	/**
	 * Both tagging passes and createAnyDestinationOrSourceRelation write under this one key, and
	 * setExposedToInternetTag runs last.
	 */
	private static final String TAGS = "TAGS";

	private static final String QUERY = "query";
	/**
	 * Used as the id of the shared ANY group, as the from or to id of any-source or
	 * any-destination relations, and as the protocol key for any-service port ranges.
	 * setExposedToInternetTag and addToGraph compare against the literal "ANY", which equals this
	 * value.
	 */
	private static final String ANY_GROUP_ID = "ANY";
	/**
	 * Tag given to each relation created for a rule with any source or any destination.
	 */
	private static final String SOURCE_OR_DESTINATION_ANY = "SOURCE_OR_DESTINATION_ANY";

	private static final String IS_EXPOSED_TO_INTERNET = "IS_EXPOSED_TO_INTERNET";

	/**
	 * Returned unchanged by call(); graphBuilder below is its topology graph builder, and every
	 * node and edge goes into it.
	 */
	private final TopologyBuilder topologyBuilder;

	/*
	 * Shortcut references
	 */
	private final GraphBuilder graphBuilder;
	private final ResourceManager resourceManager;
	private final SearchUtils searchUtils;
	private final DataModel dataModel;
	private final GraphRequest request;
	/**
	 * The scope key goes into the group query as the VPC model key, and its customer id scopes the
	 * search.
	 */
	private final ModelKey scopeId;
	private final int customerId;
	/**
	 * Built from the request's start and end; its upper bound is the point in time at which every
	 * denormalized record is read.
	 */
	private final Query.TimeClause timeClause;

	/**
	 * Selects which side of a rule is ANY when createAnyDestinationOrSourceRelation builds its
	 * relations.
	 */
	private enum AnySourceOrDestination {
		IS_ANY_SOURCE, IS_ANY_DST
	};

	/**
	 * Filled once in the constructor from the expansion of GENERIC_SECURITY_GROUP. It decides
	 * which endpoints get members copied in createGroups and which relations can be tagged
	 * PARTIAL.
	 */
	private final Set<ObjectType> securityGroupTypes = new HashSet<>();

	public SecurityStaticAnalysisTopology(GraphRequest request, TopologyBuilder topologyBuilder,
			ResourceManager resourceManager) {
		// These checks throw NullPointerException before any field is assigned, and
		// request.validate() runs before the request is stored.
		Preconditions.checkNotNull(request, "request");
		Preconditions.checkNotNull(topologyBuilder, "topology builder");
		Preconditions.checkNotNull(resourceManager, "resource manager");
		Preconditions.checkNotNull(resourceManager.getConfigStore(), "resource manager -> config store");
		Preconditions.checkNotNull(resourceManager.getDataModel(), "resource manager -> data model");
		request.validate();

		this.request = request;
		this.topologyBuilder = topologyBuilder;
		this.graphBuilder = topologyBuilder.getTopologyGraphBuilder();
		this.resourceManager = resourceManager;
		this.dataModel = resourceManager.getDataModel();
		this.searchUtils = new SearchUtils(resourceManager.getDataModel(), resourceManager.getSchema(),
				resourceManager.getConfigStore(), resourceManager.getMetricStore(), resourceManager.getEsClient(),
				false);
		scopeId = ModelKey.create(request.getScopeId());
		customerId = scopeId.getCustomerId();
		timeClause = new Query.TimeClause(request.getStart(), request.getEnd(), false);

		securityGroupTypes.addAll(dataModel.expandTypes(ObjectType.GENERIC_SECURITY_GROUP));
	}

	/**
	 * The steps run in a fixed order: build the query, fetch the group keys, resolve and relate
	 * the records, then write the graph. Any exception from search, storage or decoding propagates
	 * to the caller, and no partial graph is returned. The tracker times only the query and graph
	 * steps plus the total.
	 */
	@Override
	public TopologyBuilder call() throws Exception {
		TimeTracker tracker = new TimeTracker();
		tracker.start("total");
		logger.info("Request {}", request);

		// 1 Get Query for all security groups
		tracker.start("get_query");
		Query query = getGroupQuery(request);
		String queryStr = query.toString();
		logger.info("Group query {}", queryStr);
		tracker.stop("get_query");

		// Only model keys come back; processDocs loads the records themselves.
		DocIds docs = fetchGroupDocIds(queryStr);
		Pair<Collection<Group>, Collection<Relation>> pair = processDocs(docs);

		tracker.start("processor_graph");
		addToGraph(pair.getLeft(), pair.getRight(), tracker);
		tracker.stop("processor_graph");
		tracker.stop("total");

		logger.info("##### Graph Computation Summary ########");
		logger.info(tracker.toString());
		logger.info("########################################");

		return topologyBuilder;
	}

	/**
	 * Resolves records in dependency order, because each stage's keys come from the records
	 * decoded in the stage before. Every stage reads the _denorm property as a Base64 protobuf
	 * through one read session. It then builds groups and relations from the rules and runs both
	 * tagging passes over the relations.
	 */
	private Pair<Collection<Group>, Collection<Relation>> processDocs(DocIds docs) throws Exception {
		Set<ModelKey> keys = DocIds.toMksSet(docs);
		// A single session pinned at the time clause's upper bound keeps every stage at the same
		// point in time.
		IReadSession session = SessionFactory.getInstance().getReadSession(resourceManager.getConfigStore(),
				timeClause.getUpperBound());
		SessionUtils sessionUtils = new SessionUtils(session);
		List<Pair<ModelKey, String>> keyValues = sessionUtils.getValuesForKeys(keys,
				BaseCoreEntity.PropertyName._denorm.name());
		Map<String, SecurityGroupDO> groups = new HashMap<>();
		Set<ModelKey> ruleKeys = new HashSet<>();

		// Rules are gathered from each group's direct source and destination rule sets. The set
		// holds a rule shared by two groups only once.
		for (Pair<ModelKey, String> pair : keyValues) {
			// extract security group denorms.
			SecurityGroupDO.Builder builder = SecurityGroupDO.newBuilder();
			// A value that is not valid Base64 protobuf throws here and aborts the whole call.
			SecurityGroupDO group = builder.mergeFrom(Base64.decodeBase64(pair.getRight())).build();
			// Groups are keyed by the model key string, the same form that ReferenceDO.getModelKey
			// returns, so rule endpoints can be matched against this map.
			groups.put(group.getModelKey(), group);
			ruleKeys.addAll(getRuleKeys(group.getDirectSrcRuleSetsList()));
			ruleKeys.addAll(getRuleKeys(group.getDirectDstRuleSetsList()));
		}

		keyValues = sessionUtils.getValuesForKeys(ruleKeys, BaseCoreEntity.PropertyName._denorm.name());
		Set<ModelKey> ipSetKeys = new HashSet<>();
		Set<ModelKey> referencedGroupKeys = new HashSet<>();
		Set<ModelKey> serviceKeys = new HashSet<>();

		Map<String, RuleDataDO> rules = new HashMap<>();
		// Each rule contributes its service keys plus any source or destination not already in
		// groups. At this point groups holds only the scope's own groups.
		for (Pair<ModelKey, String> pair : keyValues) {
			RuleDataDO.Builder builder = RuleDataDO.newBuilder();
			RuleDataDO rule = builder.mergeFrom(Base64.decodeBase64(pair.getRight())).build();
			rules.put(rule.getModelKey(), rule);
			serviceKeys.addAll(Reference.toModelKeys(rule.getConfiguredServicesList()));
			addReferencedGroups(groups, rule.getConfiguredSourcesList(), referencedGroupKeys, ipSetKeys);
			addReferencedGroups(groups, rule.getConfiguredDestinationsList(), referencedGroupKeys, ipSetKeys);
		}

		// Referenced groups join the same map, so createGroups can copy their members. Their own
		// rules are not loaded, so only rules of the scope's groups become relations.
		keyValues = sessionUtils.getValuesForKeys(referencedGroupKeys, BaseCoreEntity.PropertyName._denorm.name());
		for (Pair<ModelKey, String> pair : keyValues) {
			SecurityGroupDO.Builder builder = SecurityGroupDO.newBuilder();
			SecurityGroupDO group = builder.mergeFrom(Base64.decodeBase64(pair.getRight())).build();
			groups.put(group.getModelKey(), group);
		}

		keyValues = sessionUtils.getValuesForKeys(serviceKeys, BaseCoreEntity.PropertyName._denorm.name());
		Map<String, ServiceDO> services = new HashMap<>();
		for (Pair<ModelKey, String> pair : keyValues) {
			ServiceDO.Builder builder = ServiceDO.newBuilder();
			ServiceDO service = builder.mergeFrom(Base64.decodeBase64(pair.getRight())).build();
			services.put(service.getModelKey(), service);
		}

		// IP sets are used only by setExposedToInternetTag.
		keyValues = sessionUtils.getValuesForKeys(ipSetKeys, BaseCoreEntity.PropertyName._denorm.name());
		Map<String, IPSetDO> ipSets = new HashMap<>();
		for (Pair<ModelKey, String> pair : keyValues) {
			IPSetDO.Builder builder = IPSetDO.newBuilder();
			IPSetDO ipSet = builder.mergeFrom(Base64.decodeBase64(pair.getRight())).build();
			ipSets.put(ipSet.getModelKey(), ipSet);
		}

		logger.info("Groups collected : # {}", groups.size());
		logger.info("IPSets collected : # {}", ipSets.size());
		logger.info("Rules collected : # {}", rules.size());
		logger.info("Services collected : # {}", services.size());

		// Only endpoints named by some rule, plus ANY, ever enter groupMap. A queried group with
		// no rules therefore gets no node.
		Map<String, Group> groupMap = new HashMap<>();
		Map<String, Relation> relationMap = new HashMap<>();

		// rules per group that have ANY as destination / source
		HashMultimap<String, String> groupsRulesWithOutgoingAnyDst = HashMultimap.create();
		HashMultimap<String, String> groupsRulesWithIncomingAnySrc = HashMultimap.create();
		// Map and Create Relations
		for (Map.Entry<String, RuleDataDO> entry : rules.entrySet()) {
			RuleDataDO rule = entry.getValue();
			logger.info("Processing Rule {}", rule.getModelKey());

			// create/add new groups to map
			createGroups(rule.getConfiguredSourcesList(), groups, groupMap);
			createGroups(rule.getConfiguredDestinationsList(), groups, groupMap);

			// Any source wins over any destination, so a rule with both flags yields only
			// ANY-to-destination relations.
			if (rule.getAnySource()) {
				createAnyGroup(groupMap);
				createAnyDestinationOrSourceRelation(relationMap, rule, AnySourceOrDestination.IS_ANY_SOURCE,
						groupsRulesWithIncomingAnySrc);
			} else if (rule.getAnyDestination()) {
				createAnyGroup(groupMap);
				createAnyDestinationOrSourceRelation(relationMap, rule, AnySourceOrDestination.IS_ANY_DST,
						groupsRulesWithOutgoingAnyDst);
			} else {
				// create relations
				for (ReferenceDO src : rule.getConfiguredSourcesList()) {
					for (ReferenceDO dst : rule.getConfiguredDestinationsList()) {
						final String relId = src.getModelKey() + "-" + dst.getModelKey();

						// ACTION and PROTECTION_STATUS are set only when the relation is first
						// created; later rules only join as members.
						relationMap.computeIfAbsent(relId, k -> {
							Relation rel = new Relation();
							rel.id = k;
							rel.members.put(ObjectType.valueOf(ModelKey.create(rule.getModelKey()).getObjectType()),
									rule.getModelKey());
							rel.fromId = src.getModelKey();
							rel.toId = dst.getModelKey();
							rel.values.put(ACTION, FirewallAction.ALLOW.name());
							rel.values.put(PROTECTION_STATUS, isUnprotected(rule) ? UNPROTECTED : PROTECTED);
							return rel;
						});

						// Adds the rule as a member under its object type. For a new relation this
						// repeats the rule just added, and for an existing one it records the
						// additional rule.
						if (relationMap.containsKey(relId)) {
							relationMap.get(relId).members
									.put(ObjectType.valueOf(ModelKey.create(rule.getModelKey()).getObjectType()),
											rule.getModelKey());
						}
					}
				}
			}
		}

		// Tagging waits until every rule has been mapped, because the PARTIAL test needs all of a
		// pair's rules, including any-destination and any-source rules.
		setPartialTagForEdges(relationMap, rules, services, groupsRulesWithOutgoingAnyDst,
				groupsRulesWithIncomingAnySrc);
		setExposedToInternetTag(relationMap, ipSets);
		return Pair.of(groupMap.values(), relationMap.values());
	}

	/**
	 * A relation with ANY at either end is always tagged exposed. Otherwise it is tagged exposed
	 * when its source, or else its destination, is an IP set type whose addresses all count as
	 * internet addresses.
	 */
	private void setExposedToInternetTag(Map<String, Relation> relationMap, Map<String, IPSetDO> ipSets) {
		relationMap.values().forEach(relation -> {
			if (!"ANY".equals(relation.fromId) && !"ANY".equals(relation.toId)) {

				// set tag =Exposed only if an end is an ipset whose addresses are all
				// internet addresses
				if (isObjectTypeSubnet(relation.fromId) && isIPSetInternet(ipSets.get(relation.fromId))) {
					relation.values.put(TAGS, IS_EXPOSED_TO_INTERNET);
				} else if (isObjectTypeSubnet(relation.toId) && isIPSetInternet(ipSets.get(relation.toId))) {
					relation.values.put(TAGS, IS_EXPOSED_TO_INTERNET);
				}

			} else {
				relation.values.put(TAGS, IS_EXPOSED_TO_INTERNET);
			}

		});

	}

	/**
	 * Stream.allMatch returns true for an empty list, so an IP set with no addresses counts as
	 * internet. An address that fails to parse is logged and makes the whole set not internet.
	 */
	private boolean isIPSetInternet(IPSetDO ipset) {
		if (ipset == null) {
			return false;
		}
		List<IpAddress> ipAddressesForSet = ipset.getIpAddressesList();
		return ipAddressesForSet.stream().allMatch(ipAddress -> {
			try {
				return IpAddressUtils.isInternetIPAddress(ipAddress.getIpAddress());
			} catch (UnknownHostException e) {
				logger.error("Invalid Ip address {} for ipset {}", ipAddress.getIpAddress(), ipAddress);
				return false;
			}
		});
	}

	/**
	 * Expands GENERIC_IPSET on every call and tests the object type number encoded in the key.
	 */
	private boolean isObjectTypeSubnet(String id) {
		ModelKey modelKey = new ModelKey(id);
		List<ObjectType> ipsetTypes = dataModel.expandTypes(ObjectType.GENERIC_IPSET);
		return ipsetTypes.contains(ObjectType.valueOf(modelKey.getObjectType()));
	}

	/**
	 * Only security-group-to-security-group relations are checked. Port ranges are gathered per
	 * protocol and split by rule direction, from the relation's own rules, the source group's
	 * any-destination rules and the destination group's any-source rules. The relation is tagged
	 * PARTIAL when either direction has a range the other does not cover.
	 */
	private void setPartialTagForEdges(Map<String, Relation> relationMap, Map<String, RuleDataDO> rules,
			Map<String, ServiceDO> services, HashMultimap<String, String> groupsRulesWithOutgoingAnyDst,
			HashMultimap<String, String> groupsRulesWithIncomingAnySrc) {
		relationMap.values().forEach(relation -> {
			if (!canDstAndSrcCombinationBePartial(relation.fromId, relation.toId)) {
				return;
			}

			// Fresh maps and a fresh ignore list for each relation, so ranges never leak between
			// relations.
			HashMultimap<String, Range> inboundServices = HashMultimap.create();
			HashMultimap<String, Range> outboundServices = HashMultimap.create();
			List<Range> ignoreWhileTestingFor = Lists.newArrayList();
			relation.members.values().forEach(ruleModelKey -> {
				addOutgoingIncomingServices(rules, ruleModelKey, inboundServices, outboundServices, services,
						ignoreWhileTestingFor);
			});

			// HashMultimap.get returns an empty set for an absent key, so a group without such
			// rules adds nothing.
			groupsRulesWithOutgoingAnyDst.get(relation.fromId).forEach(ruleModelKey -> {
				addOutgoingIncomingServices(rules, ruleModelKey, inboundServices, outboundServices, services,
						ignoreWhileTestingFor);
			});

			groupsRulesWithIncomingAnySrc.get(relation.toId).forEach(ruleModelKey -> {
				addOutgoingIncomingServices(rules, ruleModelKey, inboundServices, outboundServices, services,
						ignoreWhileTestingFor);
			});

			// Coverage is tested both ways. Example: inbound tcp 80-80 and outbound tcp 0-1023
			// gives covered inbound but uncovered outbound, so the relation becomes PARTIAL.
			if (!areAllRulesComplete(inboundServices, outboundServices, ignoreWhileTestingFor)
					|| !areAllRulesComplete(outboundServices, inboundServices, ignoreWhileTestingFor)) {
				relation.values.put(TAGS, "PARTIAL");
			}
		});
	}

	/**
	 * Rules whose direction is OUTBOUND, ignoring case, fill outboundServices, and every other
	 * direction fills inboundServices. Ranges of any-source or any-destination rules also go to
	 * the ignore list.
	 */
	private void addOutgoingIncomingServices(Map<String, RuleDataDO> rules, String ruleModelKey,
			HashMultimap<String, Range> inboundServices, HashMultimap<String, Range> outboundServices,
			Map<String, ServiceDO> services, List<Range> ignoreWhileTestingFor) {
		RuleDataDO rule = rules.get(ruleModelKey);
		// if any=true and services is empty then add entry with any group id
		if (rule.getAnyService() && rule.getConfiguredServicesList().size() == 0) {
			// An any-service rule with no configured services counts as the full port range under
			// the ANY key, which areAllRulesComplete treats as matching every protocol.
			Range anyRange = Range.newBuilder().setStart(0).setEnd(65535).build();
			if (FirewallRuleDirection.OUTBOUND.name().equalsIgnoreCase(rule.getDirection())) {
				outboundServices.put(ANY_GROUP_ID, anyRange);
			} else {
				inboundServices.put(ANY_GROUP_ID, anyRange);
			}

			if (rule.getAnySource() || rule.getAnyDestination()) {
				ignoreWhileTestingFor.add(anyRange);
			}
		} else {
			List<ReferenceDO> configuredServices = rule.getConfiguredServicesList();
			configuredServices.forEach(service -> {
				ServiceDO serviceObj = services.get(service.getModelKey());

				// A service that was not loaded in processDocs is skipped and contributes no
				// ranges.
				if (null == serviceObj) {
					return;
				}

				if (FirewallRuleDirection.OUTBOUND.name().equalsIgnoreCase(rule.getDirection())) {
					// Ranges are keyed by the service's protocol string, so tcp and udp ranges are
					// compared separately.
					outboundServices.putAll(serviceObj.getProtocol(), serviceObj.getPortRangeList());
				} else {
					inboundServices.putAll(serviceObj.getProtocol(), serviceObj.getPortRangeList());
				}

				// ranges of rules with any source or any destination are not tested
				if (rule.getAnySource() || rule.getAnyDestination()) {
					ignoreWhileTestingFor.addAll(serviceObj.getPortRangeList());
				}
			});
		}
	}

	/**
	 * To test if the rules between two objects are complete or not
	 * 
	 * @param protocolServicesMap1
	 * @param protocolServicesMap2
	 * @return true if all ports and ranges defined as in protocolServicesMap1 are
	 *         defined in protocolServicesMap2
	 */
	@VisibleForTesting
	protected boolean areAllRulesComplete(HashMultimap<String, Range> protocolServicesMap1,
			HashMultimap<String, Range> protocolServicesMap2, List<Range> ignoreWhileTestingFor) {
		// Example: map1 {tcp: 22-22} against map2 {ANY: 0-65535} is complete, because ANY ranges
		// join every protocol's comparison list. An empty map1 returns true.
		for (String protocol : protocolServicesMap1.keySet()) {
			Set<Range> portRanges = protocolServicesMap1.get(protocol);
			// A copy is needed because isTheRangeContainedInListOfRanges sorts its list in place.
			List<Range> compareAgainstRanges = Lists.newArrayList(protocolServicesMap2.get(protocol));
			// if the second map has an any range then add it to compare against ranges
			if (protocolServicesMap2.containsKey(ANY_GROUP_ID)) {
				compareAgainstRanges.addAll(protocolServicesMap2.get(ANY_GROUP_ID));
			}
			for (Range range : portRanges) {
				// The ignore list is matched by Range equality, not by containment, so only an
				// identical range is skipped.
				if (ignoreWhileTestingFor.contains(range)
						|| isTheRangeContainedInListOfRanges(range, compareAgainstRanges)) {
					continue;
				} else {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Sorts the candidates in place, then sweeps forward, advancing start past each covering range
	 * until it passes end. Example: 80-90 against [70-85, 86-100] moves start to 86, then to 101,
	 * so it returns true. Against [70-82, 85-100], start reaches 83 and the next range begins at
	 * 85, leaving a gap, so it returns false.
	 */
	@VisibleForTesting
	protected boolean isTheRangeContainedInListOfRanges(Range range, List<Range> compareAgainstRanges) {
		sortRanges(compareAgainstRanges);
		long start = range.getStart();
		long end = range.getEnd();
		int currentCheckAgainstIndex = 0;

		// Skips candidates that end before the range begins.
		while (currentCheckAgainstIndex < compareAgainstRanges.size()
				&& start > compareAgainstRanges.get(currentCheckAgainstIndex).getEnd()) {
			currentCheckAgainstIndex++;
		}

		while (start <= end && currentCheckAgainstIndex < compareAgainstRanges.size()) {
			Range checkRange = compareAgainstRanges.get(currentCheckAgainstIndex);
			// The next candidate begins after start, leaving ports start..checkRange.start-1
			// uncovered.
			if (checkRange.getStart() > start) {
				return false;
			}
			// Taking the max keeps start from moving back on a nested candidate. After 0-100, a
			// following 10-20 leaves start at 101.
			start = Math.max(start, checkRange.getEnd() + 1);
			currentCheckAgainstIndex++;
		}

		// The candidates ran out before end was covered. An empty list lands here for any range
		// whose start is at most its end.
		if (start <= end) {
			return false;
		}

		return true;
	}

	/**
	 * Orders by start, breaking ties by end, which the sweep in isTheRangeContainedInListOfRanges
	 * relies on.
	 */
	private void sortRanges(List<Range> rangesList) {
		Comparator<Range> compareRanges = (o1, o2) -> {
			if (o1.getStart() == o2.getStart()) {
				return Long.compare(o1.getEnd(), o2.getEnd());
			}
			return Long.compare(o1.getStart(), o2.getStart());
		};
		Collections.sort(rangesList, compareRanges);
	}

	/**
	 * Only pairs where both ends are security group types qualify. ANY endpoints and IP sets are
	 * never tagged PARTIAL.
	 */
	private boolean canDstAndSrcCombinationBePartial(String fromModelKey, String toModelKey) {
		if (ANY_GROUP_ID.equals(fromModelKey) || ANY_GROUP_ID.equals(toModelKey)) {
			return false;
		}

		ModelKey fromMk = new ModelKey(fromModelKey);
		ModelKey toMk = new ModelKey(toModelKey);
		return securityGroupTypes.contains(ObjectType.valueOf(fromMk.getObjectType()))
				&& securityGroupTypes.contains(ObjectType.valueOf(toMk.getObjectType()));
	}

	/**
	 * For an any-source rule, each configured destination gets a relation "ANY-dst"; for an
	 * any-destination rule, each configured source gets "src-ANY". The rule is also recorded under
	 * the non-ANY endpoint for setPartialTagForEdges.
	 */
	private void createAnyDestinationOrSourceRelation(Map<String, Relation> relationMap, RuleDataDO rule,
			AnySourceOrDestination anySourceOrDst,
			HashMultimap<String, String> groupsRulesWithIncomingOutgoingAnySrcDst) {
		List<ReferenceDO> srcOrDstList = anySourceOrDst == AnySourceOrDestination.IS_ANY_SOURCE
				? rule.getConfiguredDestinationsList()
				: rule.getConfiguredSourcesList();
		for (ReferenceDO srcOrDst : srcOrDstList) {
			final String relId = anySourceOrDst == AnySourceOrDestination.IS_ANY_SOURCE
					? ANY_GROUP_ID + "-" + srcOrDst.getModelKey()
					: srcOrDst.getModelKey() + "-" + ANY_GROUP_ID;
			final String fromId = anySourceOrDst == AnySourceOrDestination.IS_ANY_SOURCE ? ANY_GROUP_ID
					: srcOrDst.getModelKey();
			final String toId = anySourceOrDst == AnySourceOrDestination.IS_ANY_DST ? ANY_GROUP_ID
					: srcOrDst.getModelKey();
			// The key is the source group for any destination and the destination group for any
			// source, matching the fromId and toId lookups in setPartialTagForEdges.
			groupsRulesWithIncomingOutgoingAnySrcDst.put(
					anySourceOrDst == AnySourceOrDestination.IS_ANY_DST ? fromId : toId, rule.getModelKey());
			relationMap.computeIfAbsent(relId, k -> {
				Relation rel = new Relation();
				rel.id = k;
				rel.members.put(ObjectType.valueOf(ModelKey.create(rule.getModelKey()).getObjectType()),
						rule.getModelKey());
				rel.fromId = fromId;
				rel.toId = toId;
				rel.values.put(ACTION, FirewallAction.ALLOW.name());
				rel.values.put(PROTECTION_STATUS, isUnprotected(rule) ? UNPROTECTED : PROTECTED);
				rel.values.put(TAGS, SOURCE_OR_DESTINATION_ANY);
				return rel;
			});

			if (relationMap.containsKey(relId)) {
				relationMap.get(relId).members
						.put(ObjectType.valueOf(ModelKey.create(rule.getModelKey()).getObjectType()),
								rule.getModelKey());
			}
		}
	}

	/**
	 * Outbound rules are unprotected when both destination and service are any; every other
	 * direction is unprotected when both source and service are any.
	 */
	private boolean isUnprotected(RuleDataDO rule) {
		return FirewallRuleDirection.OUTBOUND.name().equalsIgnoreCase(rule.getDirection())
				? (rule.getAnyDestination() && rule.getAnyService())
				: (rule.getAnySource() && rule.getAnyService());
	}

	/**
	 * Creates one Group per distinct endpoint key and takes its object type from the key. Only
	 * security group types get members, copied from the group parent's member list. A security
	 * group missing from the loaded records is logged and gets no members.
	 */
	private void createGroups(List<ReferenceDO> list, Map<String, SecurityGroupDO> groups,
			Map<String, Group> groupMap) {
		for (ReferenceDO ref : list) {
			String key = ref.getModelKey();
			Group group = groupMap.computeIfAbsent(key, k -> {
				Group g = new Group();
				g.id = k;
				g.modelKey = k;
				ModelKey groupKey = ModelKey.create(k);
				int objectType = groupKey.getObjectType();
				g.objectType = ObjectType.valueOf(objectType);

				if (securityGroupTypes.contains(g.objectType)) {
					SecurityGroupDO sg = groups.get(k);
					if (sg != null) {
						for (ReferenceDO member : sg.getGroupParent().getMembersList()) {
							g.members.put(ObjectType.valueOf(ModelKey.create(member.getModelKey()).getObjectType()),
									member.getModelKey());
						}
					} else {
						logger.error("Referred SG {} not found in original set", k);
					}
				}

				return g;
			});
		}
	}

	/**
	 * The ANY group has no model key or object type, so createContainer names it "ANY" and sets no
	 * type.
	 */
	private void createAnyGroup(Map<String, Group> groupMap) {
		groupMap.computeIfAbsent(ANY_GROUP_ID, k -> {
			Group g = new Group();
			g.id = k;
			return g;
		});
	}

	/**
	 * Buckets references not yet loaded by object type number. Security group types go to
	 * referredGroups and IP set types to ipSets; references of any other type are not loaded.
	 */
	private void addReferencedGroups(Map<String, SecurityGroupDO> existingGroups, List<ReferenceDO> groups,
			Set<ModelKey> referredGroups, Set<ModelKey> ipSets) {
		Set<ModelKey> groupKeys = getGroupKeysNotIn(existingGroups, groups);
		if (NullOrEmpty.isTrue(groupKeys)) {
			return;
		}

		Map<Integer, Set<ModelKey>> typeMap = groupKeys.stream()
				.collect(Collectors.groupingBy(ModelKey::getObjectType, Collectors.toSet()));

		for (ObjectType ot : dataModel.expandTypes(ObjectType.GENERIC_SECURITY_GROUP)) {
			Set<ModelKey> keys = typeMap.get(ot.getNumber());
			if (NullOrEmpty.isFalse(keys)) {
				referredGroups.addAll(keys);
			}
		}

		for (ObjectType ot : dataModel.expandTypes(ObjectType.GENERIC_IPSET)) {
			Set<ModelKey> keys = typeMap.get(ot.getNumber());
			if (NullOrEmpty.isFalse(keys)) {
				ipSets.addAll(keys);
			}
		}
	}

	private Set<ModelKey> getGroupKeysNotIn(Map<String, SecurityGroupDO> groups, List<ReferenceDO> newGroups) {
		return newGroups.stream().filter(i -> !groups.containsKey(i.getModelKey()))
				.map(i -> ModelKey.create(i.getModelKey())).collect(Collectors.toSet());
	}

	/**
	 * Flattens the rules of every rule set into one set of keys, so duplicates collapse.
	 */
	private Set<ModelKey> getRuleKeys(List<RuleSetDO> ruleSets) {
		return ruleSets.stream().map(RuleSetDO::getRulesList).flatMap(Collection::stream)
				.map(r -> ModelKey.create(r.getModelKey())).collect(Collectors.toSet());
	}

	/**
	 * Asks only for model keys, with no facets and no implicit sort. get() blocks until the search
	 * finishes.
	 */
	private DocIds fetchGroupDocIds(String queryStr) throws Exception {
		// 2: Get Security Groups
		QueryContext context = QueryContext.create(DateTimeZone.UTC);
		context.setQuerySource(QueryContext.QuerySource.PROGRAM);
		context.setIncludeModelKeyOnly(true);
		context.setIncludeFacets(false);
		context.setDisableImplicitSort(true);

		return ((SearchUtils.QueryResult) this.searchUtils.runSearch(this.customerId, queryStr, null, context).get())
				.getDocIds();
	}

	/**
	 * Selects AWS security groups whose VPC model key equals the scope key, over the request's
	 * time window.
	 */
	private Query getGroupQuery(GraphRequest request) {
		Query.TimeClause timeClause = new Query.TimeClause(request.getStart(), request.getEnd(), false);
		String expression = String.format("vpc.modelKey = '%s'", scopeId);

		return new Query(ObjectType.AWS_SECURITY_GROUP, expression, timeClause, dataModel,
				searchUtils.getQueryResultLoader());
	}

	/**
	 * Nodes are added before edges so every edge endpoint already exists as a group. A value keyed
	 * "port" is renamed "PORTS" on both nodes and edges. Each edge also carries a firewall rule
	 * query that finds the rules behind it.
	 */
	private void addToGraph(Collection<Group> groups, Collection<Relation> relations, TimeTracker tracker) {
		Map<String, Group> groupMap = new HashMap<>();
		tracker.start("graph_add_groups");
		for (Group group : groups) {
			if (logger.isDebugEnabled())
				logger.debug("Adding group {} key {}", group.id, group.modelKey);
			groupMap.put(group.id, group);

			Node<DataContainer> containerNode = new Node<>(graphBuilder.getNodeId(group.id));
			DataContainer container = createContainer(group);

			// Containers of OTHERS_GROUP type get no applet argument.
			if (container.getObjectType() != ObjectType.OTHERS_GROUP.getNumber()) {
				container.setAppletArgument(getAppletArg(group));
			}
			containerNode.setData(container);

			PropertyBag propertyBag = new PropertyBag();
			for (String key : group.values.keySet()) {
				if ("port".equals(key)) {
					propertyBag.setProperty("PORTS", group.values.get(key));
				} else {
					propertyBag.setProperty(key, group.values.get(key));
				}
			}

			// The query property is set only when the group has a non-empty membership query with
			// scope.
			String membershipQuery = (group.membershipQueryMap.get(MembershipType.withScope) == null ? ""
					: group.membershipQueryMap.get(MembershipType.withScope).toString());
			if (logger.isDebugEnabled())
				logger.debug("Group ID {} Membership Query {}", group.id, membershipQuery);
			if (NullOrEmpty.isFalse(membershipQuery)) {
				propertyBag.setProperty(QUERY, membershipQuery);
			}

			containerNode.setPropertyBag(propertyBag);
			graphBuilder.addNode(containerNode);
		}
		tracker.stop("graph_add_groups");

		tracker.start("graph_add_relations");

		for (Relation relation : relations) {
			String from = relation.fromId;
			String to = relation.toId;
			if (logger.isDebugEnabled())
				logger.debug("Adding directed edge {} to {}", from, to);

			PropertyBag propertyBag = new PropertyBag();

			for (String key : relation.values.keySet()) {
				if ("port".equals(key)) {
					propertyBag.setProperty("PORTS", relation.values.get(key));
				} else {
					propertyBag.setProperty(key, relation.values.get(key));
				}
			}
			String s;
			String expr;
			// The expression mirrors how the relation was built: any-source rules on a
			// destination, any-destination rules on a source, or a source-destination pair.
			if ("ANY".equals(from)) {
				expr = String.format("anySource = true and configuredDestinations.modelKey = '%s'", to);
			} else if ("ANY".equals(to)) {
				expr = String.format("configuredSources.modelKey = '%s' and anyDestination = true", from);
			} else {
				expr = String.format("configuredSources.modelKey = '%s' and configuredDestinations.modelKey = '%s'",
						from, to);
			}

			Query query = new Query(ObjectType.AWS_FIREWALL_RULE, expr, timeClause, dataModel,
					searchUtils.getQueryResultLoader());
			s = query.toString();

			if (logger.isDebugEnabled())
				logger.debug("Relation {} Query {}", relation.id, s);
			propertyBag.setProperty(QUERY, s);

			graphBuilder.addDirectedEdge(from, to, propertyBag);
		}
		tracker.stop("graph_add_relations");
	}

	/**
	 * Every container is a group node. A member listed under several object types is added as a
	 * leaf only once.
	 */
	private DataContainer createContainer(Group group) {
		// Create Data container.
		DataContainer dc = new DataContainer();
		dc.setGroupNode(true);
		if (group.hasKey())
			dc.setModelKey(group.modelKey);
		if (group.objectType != null) {
			dc.setObjectType(group.objectType.getNumber());
		}
		if (group.name != null) {
			dc.setName(group.name);
		}
		if (ANY_GROUP_ID.equals(group.id)) {
			dc.setName("ANY");
		}
		dc.setIncludeSecondary(false);

		Set<String> uniqMembers = new HashSet<>();
		for (ObjectType memberType : group.members.keySet()) {
			Collection<String> members = group.members.get(memberType);

			for (String member : members) {
				if (!uniqMembers.contains(member)) {
					uniqMembers.add(member);
					DataLeaf leaf = new DataLeaf();
					leaf.setModelKey(member);
					leaf.setIncludeSecondary(false);
					dc.addMember(leaf);
				}
			}

		}

		return dc;
	}

	private AppletArgument getAppletArg(Group group) {
		return null;
	}
}
