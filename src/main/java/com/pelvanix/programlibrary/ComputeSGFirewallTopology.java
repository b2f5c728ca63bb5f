/*
 * Builds a firewall graph for one security group by adding its direct firewall rules, the
 * endpoints of those rules and any parent groups that carry rules of their own. call() loads the
 * group's GO-FW relationship entity. addFwRules then turns each direct source and destination rule
 * into nodes and directed edges in the shared graph builder, while counting the rules as it goes.
 * processSGParents then walks the parent groups depth-first and repeats addFwRules for each parent
 * that has direct rules. Finally call() adds the firewall node and sets an overview context built
 * from the two counters.
 */
package com.pelvanix.programlibrary;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.datacontracts.SecurityGroupFirewallOverviewUI;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SecurityGroup;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.graph.GraphBuilder;
import com.pelvanix.model.graph.GraphIdentifier;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.graph.TopologyContext;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.utils.EntityUtils;
import com.pelvanix.model.vmware.vcenter.core.BaseFirewallRule;
import com.pelvanix.model.vmware.vcenter.core.GOFWRelationshipEntity;
import com.pelvanix.model.vmware.vcenter.core.RuleSet;
import com.pelvanix.programlibrary.graphbuilders.TopologyBuilder;
import com.pelvanix.programs.topology.FirewallContextFactory;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComputeSGFirewallTopology implements Callable<TopologyBuilder> {
	public final Logger logger = LoggerFactory.getLogger(getClass());
	private final TopologyBuilder topologyBuilder;
	private final ModelKey sgKey;
	private final GraphBuilder graphBuilder;
	private final IReadSession session;
	private final int customerId;
	/**
	 * Incremented once for each direct source rule whose entity loads, summed over the group and
	 * every parent with rules; setTopologyContext reports it as outgoing rules.
	 */
	private int srcFirewallRulesCount;
	/**
	 * Counted the same way as srcFirewallRulesCount, but for direct destination rules;
	 * setTopologyContext reports it as incoming rules.
	 */
	private int destFirewallRulesCount;
	private final GraphProgramHelper graphProgramHelper;


	/**
	 * Only the first object of interest is used, as the security group. The size precondition
	 * fails fast on an empty list before get(0) runs, and nodes land in the graph builder owned by
	 * the topology builder that call() returns.
	 */
	public ComputeSGFirewallTopology(GraphIdentifier<ModelKey> graphIdentifier,
	                                 IReadSession session,
	                                 TopologyBuilder topologyBuilder,
	                                 ListeningExecutorService executor) {
		Preconditions.checkNotNull(graphIdentifier, "empty graph id");
		Preconditions.checkArgument(graphIdentifier.getObjectsOfInterest().size() > 0, "at least 1 object of interest");
		this.topologyBuilder = topologyBuilder;
		this.graphBuilder = topologyBuilder.getTopologyGraphBuilder();
		List<ModelKey> objs = graphIdentifier.getObjectsOfInterest();
		this.customerId = graphIdentifier.getCustomerId();
		sgKey = objs.get(0);
		this.session = session;
		this.graphProgramHelper = new GraphProgramHelper(this.session, new EntityUtils());
	}

	@Override
	public TopologyBuilder call() throws Exception {
		Stopwatch stopWatch = Stopwatch.createStarted();
		// The group is both the graph id and its first node, so it is present even if no rules are
		// found.
		graphBuilder.setIds(Arrays.asList(sgKey.getKey()));
		graphBuilder.addNode(sgKey.getKey());

		// The relationship entity is found through a GUID derived from the group key and resolved
		// to a model key for this customer.
		String goFwGuid = GuidUtils.getGOFWGuid(sgKey);
		SessionUtils sessionUtils = new SessionUtils(session);
		ModelKey goFWMk = sessionUtils.getOrCreateModelKey(customerId, goFwGuid, ObjectType.GO_FW_RELATIONSHIP_ENTITY);
		GOFWRelationshipEntity gofwRelationshipEntity = session.<GOFWRelationshipEntity>get(goFWMk, BaseCoreEntity.PropertyName._canonical.name())
				.get();
		// Without a relationship entity, the result holds only the group node and no overview
		// context is set.
		if(gofwRelationshipEntity == null){
			logger.error("No Runtime for SG {}", sgKey);
			return topologyBuilder;
		}

		Set<RuleSet> allRules = new HashSet<>();
		addFwRules(sgKey,gofwRelationshipEntity, allRules);
		final HashSet<ModelKey> checked = new HashSet<>();
		// Seeding the group itself keeps the parent walk from re-entering the starting group
		// through a cycle.
		checked.add(sgKey);

		processSGParents(sgKey, checked, allRules);

		graphProgramHelper.addFirewallNode(new FirewallContextFactory(customerId, session), graphBuilder, null, allRules);
		setTopologyContext();
		stopWatch.stop();
		logger.debug("Time taken for SG {} firewall topology computation is {} ms", sgKey, stopWatch.elapsed(TimeUnit.MILLISECONDS));
		return topologyBuilder;
	}

	/**
	 * Depth-first walk up the parent chain; checked is shared across all recursion levels so that
	 * each parent is handled at most once.
	 */
	private void processSGParents(ModelKey sgMk, Set<ModelKey> checked, Set<RuleSet> allRules) {
		logger.info("Processing Parents of SecurityGroup {}", sgMk);
		final Set<Reference> parents = getParents(sgMk);
		logger.error("sg {} parents size {}", sgMk, parents.size());
		for(Reference parent : parents) {
			// Skips a parent that refers back to the group itself, or one that is already being or
			// fully processed.
			if (sgMk.equals(parent.getModelKey()) || checked.contains(parent.getModelKey())) {
				continue;
			}
			try {
				final ModelKey parentMk = parent.getModelKey();

				String  goFwGuid = GuidUtils.getGOFWGuid(parentMk);
				SessionUtils sessionUtils = new SessionUtils(session);
				ModelKey  goFWMk = sessionUtils.getOrCreateModelKey( customerId, goFwGuid, ObjectType.GO_FW_RELATIONSHIP_ENTITY);
				GOFWRelationshipEntity gofwRelationshipEntity = session.<GOFWRelationshipEntity>get(goFWMk, BaseCoreEntity.PropertyName._canonical.name()).get();

				// A parent is linked to the current group, by an edge current → parent, and its
				// rules added only when it has at least one direct source or destination rule.
				if(gofwRelationshipEntity != null && (!gofwRelationshipEntity.getDirectSrcRules().isEmpty() || !gofwRelationshipEntity.getDirectDstRules().isEmpty())) {
					logger.info("Adding FW rules from the parent SG {}", parentMk);
					graphBuilder.addNode(sgMk.getKey());
					graphBuilder.addNode(parentMk.getKey());
					graphBuilder.addDirectedEdge(sgMk.getKey(), parentMk.getKey());
					addFwRules(parentMk, gofwRelationshipEntity, allRules);
				} else{
					logger.info("Parent sg {} has no fw rules, skipping..", parentMk);
				}
				// Marking before recursing stops parent cycles. Recursion also continues through
				// parents without rules, so rule-bearing ancestors above them are still reached.
				checked.add(parentMk);
				processSGParents(parentMk, checked, allRules);
			}catch (Exception ex) {
				logger.error("Exception occured while adding fw rules for sg "+ parent.getObjectGuid(), ex);
			}
		}
	}

	/**
	 * Any failure, including a group entity that cannot be loaded, yields an empty set, so the
	 * parent walk stops at that group.
	 */
	private Set<Reference> getParents(ModelKey sgMk) {
		try {
			SecurityGroup sg = session.<SecurityGroup>get(sgMk, BaseCoreEntity.PropertyName._canonical.name()).get();
			return sg.getParents();
		} catch (Exception e) {
			logger.error("Error while getting parents for sg {}", sgMk, e);
			return Sets.newHashSet();
		}
	}

	/**
	 * Adds the group's direct rules around the group node. If an exception is thrown part way, the
	 * nodes and counts added before it remain.
	 */
	private void addFwRules(ModelKey sgMk, GOFWRelationshipEntity gofwRelationshipEntity, Set<RuleSet> allRules) {
			try {
				graphBuilder.addNode(sgMk.getKey());
				Set<Reference> otherEndSGs = new HashSet<>();
			// Source rules give group → rule → each destination. For example, one source rule with
			// two destinations adds three nodes, three edges and 1 to srcFirewallRulesCount.
			for (Reference fwRule: gofwRelationshipEntity.getDirectSrcRules()){
			   logger.info("sg fw topology, adding src rule to graph {}", fwRule);
				graphBuilder.addNode(fwRule.getModelKey().getKey());
				graphBuilder.addDirectedEdge(sgMk.getKey(), fwRule.getModelKey().getKey());
				BaseFirewallRule fwRuleEntity = session.<BaseFirewallRule>get(fwRule.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
				if(fwRuleEntity != null) {
					srcFirewallRulesCount ++;
					for (Reference dest : fwRuleEntity.getDestinations()) {
						graphBuilder.addNode(dest.getModelKey().getKey());
						graphBuilder.addDirectedEdge(fwRule.getModelKey().getKey(), dest.getModelKey().getKey());
						// Destinations of any of the three group types are gathered together.
						if(dest.getModelKey().getObjectType() == ObjectType.SECURITY_GROUP.getNumber()
								|| dest.getModelKey().getObjectType() == ObjectType.UNIVERSAL_SECURITY_GROUP.getNumber()
								|| dest.getModelKey().getObjectType() == ObjectType.NSGROUP.getNumber()){
							otherEndSGs.add(dest);
						}
					}
					addServiceNodes(fwRuleEntity);
				}
			}

				// Destination rules point the other way, giving each source → rule → group.
				for (Reference fwRule: gofwRelationshipEntity.getDirectDstRules()) {
					logger.info("sg fw topology, adding dst rule to graph {}", fwRule);
					graphBuilder.addNode(fwRule.getModelKey().getKey());
					graphBuilder.addDirectedEdge(fwRule.getModelKey().getKey(), sgMk.getKey());
					BaseFirewallRule fwRuleEntity = session.<BaseFirewallRule>get(fwRule.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
					if(fwRuleEntity != null) {
						destFirewallRulesCount++;
						for (Reference src : fwRuleEntity.getSources()) {
							graphBuilder.addNode(src.getModelKey().getKey());
							graphBuilder.addDirectedEdge(src.getModelKey().getKey(), fwRule.getModelKey().getKey());
							if(src.getModelKey().getObjectType() == ObjectType.SECURITY_GROUP.getNumber()
									|| src.getModelKey().getObjectType() == ObjectType.UNIVERSAL_SECURITY_GROUP.getNumber()
									|| src.getModelKey().getObjectType() == ObjectType.NSGROUP.getNumber()){
								otherEndSGs.add(src);
							}
						}
						addServiceNodes(fwRuleEntity);
					}
				}

		}catch(Exception ex){
			logger.error("Exception in adding fw rules for sg "+ sgMk, ex);
		}
	}

	/**
	 * Service nodes are added with no edges to the rule.
	 */
	private void addServiceNodes(BaseFirewallRule fwRuleEntity) {
		for(Reference service : fwRuleEntity.getServices()){
			graphBuilder.addNode(service.getModelKey().getKey());
		}
	}

	/**
	 * Recursively adds member security groups below sgParent with edges member → parent; visited
	 * stops a group from being expanded twice.
	 */
	private void addChildSGsToGraph(Reference sgParent, Set<Reference> visited) {
		if(visited.contains(sgParent)) {
			return;
		}

		try {
			SecurityGroup sg = session.<SecurityGroup>get(sgParent.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
			if (sg == null) {
				logger.error("SG {} is null", sgParent.getObjectGuid());
				return;
			}

			for (Reference member : sg.getMembers()) {
				// Only members of plain security-group type are followed; other member types are
				// ignored.
				if (member.getModelKey().getObjectType() == ObjectType.SECURITY_GROUP.getNumber()) {
					graphBuilder.addNode(member.getModelKey().getKey());
					graphBuilder.addDirectedEdge(member.getModelKey().getKey(), sgParent.getModelKey().getKey());
					visited.add(sgParent);
					addChildSGsToGraph(member, visited);
				}
			}
		} catch (Exception ex) {
			logger.error("Exception occurred while adding members of SG {}", sgParent.getObjectGuid());
		}
	}

	/**
	 * Builds the overview from the counters; for example, 3 source and 2 destination rules give
	 * outgoing 3, incoming 2 and total 5.
	 */
	private void setTopologyContext() {
		TopologyContext context = new TopologyContext();
		Node node = new Node("Overview");
		SecurityGroupFirewallOverviewUI sgOverviewUI = new SecurityGroupFirewallOverviewUI();
		sgOverviewUI.setTotalRules(srcFirewallRulesCount + destFirewallRulesCount);
		sgOverviewUI.setIncomingRules(destFirewallRulesCount);
		sgOverviewUI.setOutGoingRules(srcFirewallRulesCount);
		node.setData(sgOverviewUI);
		context.setNode(node);
		topologyBuilder.setContext(context);
	}
}
