/*
 * Builds in-memory grouping criteria from a group definition message and later selects which of
 * them apply to a request. The constructor indexes the global ids, property bags and clauses by id
 * and creates the GroupIdFunction classes by reflection into a static cache that every instance
 * shares. It turns each group criteria into a Criteria, stored by label, with a property bag,
 * source and destination expressions, memberships and the chosen id. Those criteria are then
 * gathered into ordered containers for each definition name. computeCriteria walks one
 * definition's containers in order, adding or removing criteria by label according to property-bag
 * matches, and wraps each remaining criteria in a GroupCriteriaImpl.
 */
package com.pelvanix.plan2.criteria;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.pelvanix.common.KeyValueDO;
import com.pelvanix.common.utils.CollectionUtils;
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
import com.pelvanix.plan.AllGroupDefinition;
import com.pelvanix.plan.Clause;
import com.pelvanix.plan.Filter;
import com.pelvanix.plan.FilterDef;
import com.pelvanix.plan.GroupCriteriaContainer;
import com.pelvanix.plan.GroupIDType;
import com.pelvanix.plan.GroupId;
import com.pelvanix.plan.MembershipType;
import com.pelvanix.plan.PropertyBagContainer;
import com.pelvanix.plan2.Query;
import com.pelvanix.resourcemanager.ResourceManager;
import com.pelvanix.storage.flowstore.MissingPropertyHandler;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupCriteriaCreator {
  public static final Logger logger = LoggerFactory.getLogger(GroupCriteriaCreator.class);

  /**
   * Criteria containers for each group definition, keyed by definition name.
   */
  private final ListMultimap<String, CriteriaContainer> defCriteria = ArrayListMultimap.create();
  /**
   * Cache of all criteria.
   */
  private final Map<String, Criteria> criteriaMap = new HashMap<>();
  /**
   * Used only to evaluate id qualification rules; it resolves every parameter to one synthetic
   * group key built from the request's customer and group type.
   */
  private final GroupIdResolver groupIdResolver;
  private final ResourceManager resourceManager;

  /**
   * Global lookup tables, each keyed by id and built once in the constructor; a duplicate id makes
   * Collectors.toMap throw IllegalStateException.
   */
  private final Map<String, GroupId> globalIdDefs;
  private final Map<String, PropertyBagContainer> globalPropertyBags;
  private final Map<String, Clause> globalClauses;
  /**
   * Static, so a function instance created for a class name is reused by every creator and request
   * after that; the key is the fully qualified class name.
   */
  private static final Map<String, GroupIdFunction> idFunctions = new ConcurrentHashMap<>();

  public GroupCriteriaCreator(GraphRequest request, AllGroupDefinition definitions, ResourceManager resourceManager) {
    // Null arguments fail at once with NullPointerException instead of failing later inside the
    // streams.
    Preconditions.checkNotNull(request, "request");
    Preconditions.checkNotNull(definitions, "group definitions");
    Preconditions.checkNotNull(resourceManager, "resourceManager");
    this.resourceManager = resourceManager;

    final ModelKey scopeKey = ModelKey.create(request.getScopeId());
    groupIdResolver = new GroupIdResolver(scopeKey.getCustomerId(), request.getGroupType());
    // Clauses must carry an id because filters and memberships can reach global clauses only
    // through clause refs looked up by that id.
    boolean clauseWithoutId = definitions.getClauseList().stream().
            filter(c -> NullOrEmpty.isTrue(c.getId())).findAny().isPresent();
    Preconditions.checkArgument(!clauseWithoutId, "global clause with no id");
    globalIdDefs = definitions.getIdList().stream().collect(Collectors.toMap(c -> c.getId(), c -> c));
    globalPropertyBags = definitions.getPropertyContainerList().stream().
            collect(Collectors.toMap(c -> c.getId(), c -> c));
    globalClauses = definitions.getClauseList().stream().
            collect(Collectors.toMap(c -> c.getId(), c -> c));

    // Global function ids are created up front so getGroupIdHolder finds them in the cache when a
    // criteria refers to one of them by ref.
    globalIdDefs.values().stream().forEach(id -> {
      if (id.getIdType() != GroupIDType.ID_GROUP_FN) {
        return;
      }
      getOrCreateFunction(id.getIdClass(), idFunctions);
    });
    // Standalone criteria are created before any container is assembled, so container criteria
    // refs can resolve them by label; a later criteria with the same label replaces the earlier
    // map entry.
    definitions.getGroupCriteriaList().stream().forEach(gc -> {
      createIdFunction(gc, idFunctions);
      createCriteria(gc);
    });
    // Inline criteria of every container are also created before that definition's containers are
    // built, so inline and referenced criteria resolve the same way.
    definitions.getDefinitionList().stream().forEach(definition -> {
      definition.getCriteriaContainerList().stream().
              flatMap(c -> c.getGroupCriteriaList().stream()).forEach(gc -> {
        createIdFunction(gc, idFunctions);
        createCriteria(gc);
      });

      // Build the containers of the definition from its inline group criteria ...
      definition.getCriteriaContainerList().stream().forEach(container -> {
        CriteriaContainer _container = new CriteriaContainer();
        // A container with no explicit type becomes an exclude container, overriding the field
        // default of true.
        _container.include = container.hasType() && container.getType() == GroupCriteriaContainer.Type.INCLUDE;
        container.getPropertyRefList().stream().forEach(ref -> {
          PropertyBagContainer pc = globalPropertyBags.get(ref);
          // An unknown property ref aborts construction with NullPointerException.
          Preconditions.checkNotNull(pc, "property bag for %s", ref);
          _container.propertyContainers.add(pc);
        });
        container.getGroupCriteriaList().stream().forEach(gc -> {
          Criteria criteria = criteriaMap.get(gc.getLabel());
          Preconditions.checkNotNull(criteria, "criteria for %s", gc.getLabel());
          _container.criteriaList.add(criteria);
        });
        // .. add refs
        container.getCriteriaRefList().stream().forEach(ref -> {
          Criteria criteria = criteriaMap.get(ref);
          Preconditions.checkNotNull(criteria, "criteria for ref %s", ref);
          _container.criteriaList.add(criteria);
        });
        // The multimap keeps containers in definition order, and that order matters because
        // matchContainer applies additions and removals in sequence.
        defCriteria.put(definition.getName(), _container);
      });
    });
  }

  /**
   * Referenced global property bags are copied into the criteria's bag first and inline bags
   * second, each value converted by getValue.
   */
  private void createCriteria(com.pelvanix.plan.GroupCriteria gc) {
    FilterDef filterDef = gc.getFilterDef();
    PropertyBag pb = new PropertyBag();
    filterDef.getPropertyRefList().forEach(ref -> {
      PropertyBagContainer pbc = globalPropertyBags.get(ref);
      Preconditions.checkNotNull(pbc, "Filter referenced global property bag %s not found", ref);
      KeyValueDO kv = pbc.getPropertyBag();
      pb.setProperty(kv.getKey(), getValue(kv));
    });
    filterDef.getPropertyBagList().forEach(pbc -> {
      KeyValueDO kv = pbc.getPropertyBag();
      pb.setProperty(kv.getKey(), getValue(kv));
    });
    Criteria criteria = new Criteria();
    criteria.label = gc.getLabel();
    // A null object type makes computeCriteria fall back to the request's group type.
    criteria.objectType = gc.hasGroupObjectType() ? gc.getGroupObjectType() : null;
    criteria.idFunction = getGroupId(gc, globalIdDefs, idFunctions);
    criteria.propertyBag = pb;

    // The entry is registered before filters and memberships are filled in; the same object is
    // mutated afterwards, so the map sees the final state.
    criteriaMap.put(gc.getLabel(), criteria);
    // Within each filter, referenced clauses are added before inline ones; the filter type decides
    // whether an expression goes to the source list, the destination list or both.
    filterDef.getFilterList().stream().forEach(filter -> {
      Filter.Type type = filter.getType();
      filter.getClauseRefList().stream().forEach(clauseRef -> {
        Clause clause = globalClauses.get(clauseRef);
        Preconditions.checkNotNull(clause, "Filter referenced global clause %s not found", clauseRef);
        addExpression(clause.getExpression(), type, criteria);
      });
      filter.getClauseList().stream().forEach(clause -> {
        addExpression(clause.getExpression(), type, criteria);
      });
    });
    gc.getMembershipList().forEach(membership -> {
      Membership m = new Membership();
      criteria.membership.add(m);
      m.objectType = membership.getObjectType();
      // Each membership gets its inline clause expressions first, then its referenced global
      // clauses.
      membership.getMembershipClauseList().stream().forEach(clause -> {
        m.memberExpressions.add(clause.getExpression());
      });
      // Add refs ...
      membership.getMembershipClauseRefList().stream().forEach(ref -> {
        Clause clause = globalClauses.get(ref);
        Preconditions.checkNotNull(clause, "Membership referenced global clause %s not found", ref);
        m.memberExpressions.add(clause.getExpression());
      });
      MembershipType type = membership.getType();
      Preconditions.checkNotNull(type, "Criteria's type is null %s", gc);
      m.type = type;
    });
  }

  /**
   * Referenced global ids are tried before inline ids, each list in its own order, and the first
   * id with no rule or a passing rule wins. Rules are evaluated with an empty entity list, so
   * every parameter resolves to the synthetic group key. Example: with refs [a, b], if a's rule
   * fails and b has no rule, b is chosen and the inline ids are never checked.
   */
  private GroupIdHolder getGroupId(com.pelvanix.plan.GroupCriteria gc, Map<String, GroupId> globalIdDefs,
          Map<String, GroupIdFunction> idFunctions) {
    GroupIdHolder holder = null;
    // if Id refs exist with matching qualification rules, use those
    for (String ref : gc.getIdRefList()) {
      GroupId id = globalIdDefs.get(ref);
      Preconditions.checkNotNull(id, "no group id for ref %s", ref);
      boolean qualifies = true;
      if (id.hasRule()) {
        qualifies = QualificationRuleUtils.processQualificationRule(id.getRule(),
                Collections.emptyList(), groupIdResolver);
      }
      if (qualifies) {
        holder = getGroupIdHolder(idFunctions, id);
        break;
      }
    }
    // if holder not found, use inlined ids with matching rules
    if (holder == null) {
      for (GroupId id : gc.getIdList()) {
        boolean qualifies = true;
        if (id.hasRule()) {
          qualifies = QualificationRuleUtils.processQualificationRule(id.getRule(),
                  Collections.emptyList(), groupIdResolver);
        }
        if (qualifies) {
          holder = getGroupIdHolder(idFunctions, id);
          break;
        }
      }
    }

    // If no id qualifies, construction fails with NullPointerException naming the criteria label.
    Preconditions.checkNotNull(holder, "No group ids for " + gc.getLabel());
    logger.info("Group Criteria {} Holder id {} type {}", gc.getLabel(), holder.id, holder.idType);
    return holder;
  }

  private GroupIdHolder getGroupIdHolder(Map<String, GroupIdFunction> idFunctions, GroupId id) {
    GroupIdHolder h = new GroupIdHolder();
    h.id = id.getId();
    h.idType = id.getIdType();
    // Only function ids carry a function, found by class name in the cache that the constructor
    // and createIdFunction filled.
    if (id.getIdType() == GroupIDType.ID_GROUP_FN) {
      h.groupIdFunction = idFunctions.get(id.getIdClass());
    }
    return h;
  }

  /**
   * Handles only a criteria's inline ids; functions for global ids are created in the constructor.
   */
  private void createIdFunction(com.pelvanix.plan.GroupCriteria gc, Map<String, GroupIdFunction> idFunctions) {
    gc.getIdList().stream().forEach(id -> {
      if (id.getIdType() != GroupIDType.ID_GROUP_FN) {
        return;
      }
      getOrCreateFunction(id.getIdClass(), idFunctions);
    });
  }

  /**
   * A missing value type is treated as STRING. Boolean.valueOf yields true only for "true" in any
   * case, so "yes" becomes false. INT and LONG throw NumberFormatException on text such as "abc".
   */
  private Object getValue(KeyValueDO kv) {
    Object value = null;
    KeyValueDO.ValueType vType = kv.hasValueType() ? kv.getValueType() : KeyValueDO.ValueType.STRING;
    switch (vType) {
      case BOOL:
        value = Boolean.valueOf(kv.getValue());
        break;
      case INT:
        value = Integer.valueOf(kv.getValue());
        break;
      case LONG:
        value = Long.valueOf(kv.getValue());
        break;
      case STRING:
        value = kv.getValue();
        break;
      default:
        throw new IllegalStateException("Unexpected value type ");
    }
    return value;
  }

  /**
   * Type values other than SRC, DST and BOTH add the expression to neither list.
   */
  private void addExpression(QueryFragment expression, Filter.Type type, Criteria criteria) {
    switch (type) {
      case SRC:
          criteria.srcExpressions.add(expression);
        break;
      case DST:
          criteria.dstExpressions.add(expression);
        break;
      case BOTH:
          criteria.srcExpressions.add(expression);
          criteria.dstExpressions.add(expression);
        break;
    }
  }

  /**
   * GroupIdFunction are instantiated by class name from the group definition
   * and cached in the given map.
   */
  private GroupIdFunction getOrCreateFunction(String clazzStr,
          Map<String, GroupIdFunction> clazzMap) {
    // A cached instance is returned without any reflection.
    if (clazzMap.containsKey(clazzStr)) {
      return clazzMap.get(clazzStr);
    }
    try {
      Class<?> clazz = Class.forName(clazzStr);
      // The class needs a public no-argument constructor; otherwise the exception goes to the
      // catch below.
      Constructor<?> constructor = clazz.getConstructor();
      Object o = constructor.newInstance();
      if (o instanceof GroupIdFunction) {
        clazzMap.put(clazzStr, (GroupIdFunction) o);
        return (GroupIdFunction) o;
      }
      // A class that does not implement GroupIdFunction is rejected here, then logged and rethrown
      // by the catch.
      throw new IllegalArgumentException("Unexpected class type " + clazz.getName());
    } catch (Exception e) {
      logger.error("Error in instantiating id function " + clazzStr, e);
      // Rethrows after logging: runtime exceptions pass unchanged and checked reflection
      // exceptions are wrapped in RuntimeException.
      Throwables.propagate(e);
    }
    return clazzMap.get(clazzStr);
  }

  /**
   * Goes through all the containers specified by the group definition and puts
   * in the criteria to be added into the group.
   */
  public List<GroupCriteria> computeCriteria(GraphRequest request, String defId,
          List<PropertyBag> propertyBags, MissingPropertyHandler handler, 
          DataModel dataModel) {
    Preconditions.checkNotNull(request, "request");
    Preconditions.checkNotNull(defId, "group definition id");
    Preconditions.checkNotNull(dataModel, "dataModel");
    request.validate();
    // The multimap returns an empty list for an unknown id, so the check below rejects it with
    // IllegalArgumentException.
    List<CriteriaContainer> containers = defCriteria.get(defId);
    Preconditions.checkArgument(NullOrEmpty.isFalse(containers),
            "No def for %s", defId);
    Collection<Criteria> criteriaList = getCriteria(propertyBags, containers);
    List<GroupCriteria> list = new ArrayList<>();
    // Only the first element of the other keys is used as the VM scope id; it is null when there
    // are none.
    String vmScopeId = NullOrEmpty.isFalse(request.getOtherKeys()) ?
            request.getOtherKeys().iterator().next() : null;
    // Start and end are both the request's end time, so the clause names a single instant.
    Query.TimeClause timeClause = new Query.TimeClause(request.getEnd(), request.getEnd(),
            false);
    criteriaList.forEach(criteria -> {
      logger.info("Creating Criteria {}", criteria);
      // A criteria's own object type overrides the request's group type.
      GroupCriteria gc = new GroupCriteriaImpl(criteria, request, handler,
              criteria.objectType != null ? criteria.objectType : request.getGroupType(),
              vmScopeId, timeClause, dataModel, resourceManager);
      list.add(gc);
    });
    return list;
  }

  /**
   * Results are keyed by label, so a criteria added by several containers or bags appears once, in
   * HashMap order. With no bags, each container is matched once with a null bag, which always
   * matches. Example: containers [include {A, B}, exclude {B}] with no bags give A alone.
   */
  private Collection<Criteria> getCriteria(List<PropertyBag> propertyBags, 
          List<CriteriaContainer> containers) {
    Map<String, Criteria> map = new HashMap<>();
    containers.forEach(c -> {
      if (NullOrEmpty.isTrue(propertyBags)) {

        matchContainer(c, null, map);

      } else {
        for (PropertyBag propertyBag : propertyBags) {
          matchContainer(c, propertyBag, map);

        }
      }

    });
    return map.values();
  }

  /**
   * Include containers add their criteria by label and exclude containers remove them, so an
   * exclusion only undoes what earlier containers added and a later include can add it back.
   */
  private void matchContainer(CriteriaContainer container, PropertyBag propertyBag, Map<String, Criteria> map) {

    if (container.include) {
      if (matchProperties(propertyBag, container.propertyContainers)) {
        container.criteriaList.stream().forEach(criteria -> {
          map.put(criteria.label, criteria);
        });
      }
    } else if (matchProperties(propertyBag, container.propertyContainers)) {
        // If property refs match...
        container.criteriaList.stream().forEach(criteria -> {
          map.remove(criteria.label);
        });
    }
  }

  /**
   * Checks if the property bags match the one in the container.
   */
  private boolean matchProperties(PropertyBag propertyBag,
          List<PropertyBagContainer> containers) {
    // A null or empty bag, or a container with no property refs, matches everything.
    if(propertyBag == null || NullOrEmpty.isTrue(propertyBag.getProperties()) || containers.size() == 0) {
      return true;
    }
    logger.info("PBs : {} Containers {}", propertyBag.getProperties(), containers);
    List<PropertyBag.PropertyObject> properties = propertyBag.getProperties();
    // The bag must have exactly as many properties as the container has refs, and each container
    // key and value must appear among them. Values are compared through toString against the raw
    // string, so Integer 5 matches "5".
    if(properties.size() != containers.size()){
      return false;
    }
    for (PropertyBagContainer container : CollectionUtils.emptyIfNull(containers)) {
      boolean found = false;
      for (PropertyBag.PropertyObject property : properties) {
        KeyValueDO kv = container.getPropertyBag();
        if (property.getKey().equals(kv.getKey()) && 
                property.getValue().toString().equals(kv.getValue())) {
          found = true;
          break;
        }
      }
      if (!found) {
        logger.info("Return match {}",false);
        return false;
      }
    }
    logger.info("Return match {}",true);
    return true;
  }

  /**
   * Holds one container of a definition: the property refs that gate it and the criteria it adds
   * or removes.
   */
  public static class CriteriaContainer {

    boolean include = true;
    final List<PropertyBagContainer> propertyContainers = new ArrayList<>();
    final List<Criteria> criteriaList = new ArrayList<>();
  }

  /**
   * Criteria to filter and build the group.
   */
  public static class Criteria {

    public String label;
    public ObjectType objectType;
    /**
     * Set by getGroupId, which never returns null.
     */
    public GroupIdHolder idFunction;
    public PropertyBag propertyBag;
    public List<QueryFragment> srcExpressions = new ArrayList<>();
    public List<QueryFragment> dstExpressions = new ArrayList<>();
    public List<Membership> membership = new ArrayList<>();

    @Override
    public String toString() {
      final StringBuilder sb = new StringBuilder();
      sb.append("label='").append(label).append('\'');
      // Relies on idFunction being set, which createCriteria guarantees for every criteria it
      // builds.
      sb.append(", id=").append(idFunction.idType).append(" ").append(idFunction.id);
      sb.append(", propertyBag=").append(propertyBag);
      return sb.toString();
    }
  }

  /**
   * Records the chosen id and its type; groupIdFunction is filled only for ID_GROUP_FN ids and
   * otherwise stays null.
   */
  public static class GroupIdHolder {

    public String id;
    public GroupIDType idType;
    public GroupIdFunction groupIdFunction;
  }

  /**
   * The object type and member expressions of one membership, with the type taken unchanged from
   * the definition.
   */
  public static class Membership {

    public ObjectType objectType;
    public List<QueryFragment> memberExpressions = new ArrayList<>();
    public MembershipType type;
  }

  /**
   * Ignores the requested property name and entities, returning the same key built once from the
   * customer id, the group type number and 1L.
   */
  public static class GroupIdResolver implements IParameterResolver {

    private String syntheticGroupKey;

    public GroupIdResolver(int customerId, ObjectType groupType) {
      syntheticGroupKey = ModelKey.create(customerId, groupType.getNumber(), 1L).getKey();
    }

    @Override
    public Object resolve(String property) {
      return syntheticGroupKey;
    }

    /**
     * Entities are ignored; the call delegates to the single-argument resolve.
     */
    public Object resolve(List<EntityKeyName> entities, String property) {
      return resolve(property);
    }
  }

}
