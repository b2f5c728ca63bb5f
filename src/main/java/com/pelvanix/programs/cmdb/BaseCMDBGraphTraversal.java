/*
 * Walks an entity graph from an entry point, following outbound relations whose destination loads
 * from the session and whose rules allow the step. A bounded stack holds the entities still to
 * visit. A set of relation sys ids means each relation is examined at most once, so cycles end
 * even though one entity can be pushed again through another relation. For each followed edge,
 * subclass hooks record both endpoints into the tier map and produce SDMs, all stamped with one
 * publish time taken at the start. Subclasses supply the rule matching, association tracking, tier
 * map, SDM and context hooks.
 */
package com.pelvanix.programs.cmdb;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.pelvanix.common.Clock;
import com.pelvanix.model.cmdb.CMDBBaseEntity;
import com.pelvanix.model.cmdb.CMDBRelation;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.CMDBGraphConfiguration;
import com.pelvanix.model.protobufs.CMDBGraphRule;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.cmdb.utils.CMDBGraphTraversalUtils;
import com.pelvanix.storage.session.ISession;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.naming.SizeLimitExceededException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base Class for running a traversal on a generic entity graph
 *
 * This will contain all common functionality for traversing an entity graph and will be extended to provide run time
 * specific functionality by its children
 */
public abstract class BaseCMDBGraphTraversal<T extends CMDBBaseEntity, A> {

  protected final Logger logger = LoggerFactory.getLogger(getClass().getName());
  protected final ISession session;
  protected final CMDBGraphConfiguration graphConfiguration;
  protected static final String WILD_CARD_MATCH = "*";
  /**
   * Caps how many entities can wait on the stack at once; the entry point counts toward it.
   */
  private int maxStackLength;


  /**
   * Sets up the traversal of the graph
   *
   * @param session session used to load destination entities
   * @param graphConfiguration traversal and stop rules
   * @param maxStackLength maximum number of nodes pending a visit
   */
  public BaseCMDBGraphTraversal(ISession session, CMDBGraphConfiguration graphConfiguration,
                                int maxStackLength) {
    this.session = session;
    this.graphConfiguration = graphConfiguration;
    this.maxStackLength = maxStackLength;
  }

  /**
   * This is the method that handles actual traversal of graph
   *
   * @param entryPoint entity the traversal starts from
   * @return computed tier map, SDMs to publish and association context
   * @throws SizeLimitExceededException if the stack of nodes to visit overflows
   */
  public CMDBGraphTraversalResult traverse(T entryPoint) throws Exception {
    logger.info("Starting ServiceNowGraph traversal for entity: {} name: {}", entryPoint.getModelKey(),
        entryPoint.getName());
    SetMultimap<String, ModelKey> candidateTierMap = HashMultimap.create();
    Set<SelfDescribingMessageDO> sdms = new HashSet<>();
    CMDBEntityAssociationContext<A> associationContext = getAssociationContextInstance();
    Set<String> visitedSet = new HashSet<>();
    // A null result from push is treated as the stack having no room, and the traversal ends with
    // SizeLimitExceededException.
    CMDBGraphTraversalUtils.FixedLengthStack<T> nodesToVisit = new CMDBGraphTraversalUtils.FixedLengthStack<>(maxStackLength);
    // Taken once, so every SDM from this traversal carries the same publish time.
    long sdmPublishTime = Clock.instance().getCurrentTimeMillis();
    if (nodesToVisit.push(entryPoint) == null) {
      throw new SizeLimitExceededException("Stack size specified for graph traversal is too less. Increase stack size");
    }
    while (!nodesToVisit.isEmpty() && (nodesToVisit.peek() != null)) {
      T currentEntity = nodesToVisit.pop();
      Set<CMDBRelation> outboundRelations = currentEntity.getOutboundRelationships();
      for (CMDBRelation relation : outboundRelations) {
        T dstEntity = getDestinationEntity(relation);
        // Visited state is kept per relation, not per entity. A relation whose destination loads
        // as null is skipped without being marked, so it is tried again if its source entity is
        // popped again.
        if ((dstEntity != null) && (!visitedSet.contains(relation.getSysId()))) {
          visitedSet.add(relation.getSysId());
          // Only accepted edges push the destination and add tier map entries and SDMs, so an
          // entry point with no accepted edge yields an empty map and SDM set.
          if (applyRule(currentEntity, dstEntity, relation, associationContext)) {
            if (nodesToVisit.push(dstEntity) == null) {
              throw new SizeLimitExceededException("Stack size specified for graph is too less. Increase stack size");
            }
            // Both endpoints are recorded on every accepted edge; the SetMultimap and HashSet
            // absorb repeated equal values when an entity appears on several edges.
            updateTierMap(currentEntity, candidateTierMap);
            updateTierMap(dstEntity, candidateTierMap);
            sdms.addAll(generateRequiredSDMs(currentEntity, entryPoint, sdmPublishTime));
            sdms.addAll(generateRequiredSDMs(dstEntity, entryPoint, sdmPublishTime));
          }
        }
      }
    }
    return new CMDBGraphTraversalResult<>(candidateTierMap, sdms, associationContext);
  }

  /**
   * Association rules run on every unvisited edge with a loaded destination, whether or not the
   * traversal rules then allow the edge.
   */
  protected boolean applyRule(T srcEntity, T dstEntity, CMDBRelation relation,
                              CMDBEntityAssociationContext<A> associationContext) throws Exception {
    associationContext = applyAssociationRules(srcEntity, dstEntity, relation, associationContext);
    return applyTraversalRules(srcEntity, dstEntity, relation);
  }

  protected boolean applyTraversalRules(T srcEntity, T dstEntity, CMDBRelation relation) throws Exception {
    List<CMDBGraphRule> graphTraversalRules = graphConfiguration.getTraversalRuleList();
    int traversalPriority = matchRules(srcEntity, dstEntity, relation, graphTraversalRules);
    List<CMDBGraphRule> graphTraversalStopRules = graphConfiguration.getTraversalStopRuleList();
    int stopPriority = matchRules(srcEntity, dstEntity, relation, graphTraversalStopRules);
    // Strict comparison: the edge is followed only if the traversal priority outranks the stop
    // priority, so equal priorities stop it, e.g. 3 against 3 gives false.
    return traversalPriority > stopPriority;
  }

  protected abstract CMDBEntityAssociationContext applyAssociationRules(T srcEntity,
                                                                        T dstEntity,
                                                                        CMDBRelation relation,
                                                                        CMDBEntityAssociationContext<A> associationContext) throws Exception;

  /**
   * Only the comparison between the results for the traversal list and the stop list matters to
   * the caller.
   */
  protected abstract int matchRules(T srcEntity,
                                    T dstEntity,
                                    CMDBRelation relation,
                                    List<CMDBGraphRule> rules) throws Exception;

  protected abstract void updateTierMap(T entity, SetMultimap<String, ModelKey> tierMap);

  protected abstract List<SelfDescribingMessageDO> generateRequiredSDMs(T entity, T entryPoint, long sdmPublishTime);

  /**
   * Called once per traversal; the returned context is passed to every association rule call and
   * handed back in the result.
   */
  protected abstract CMDBEntityAssociationContext<A> getAssociationContextInstance();

  private T getDestinationEntity(CMDBRelation relation) throws ExecutionException, InterruptedException {
    Reference reference = relation.getDestination();
    // Blocks on the session future for the canonical entity and casts the result to T without a
    // check.
    return (T) session.get(reference.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
  }
}
