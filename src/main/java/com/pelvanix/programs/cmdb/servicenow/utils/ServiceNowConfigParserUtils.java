package com.pelvanix.programs.cmdb.servicenow.utils;

import com.google.common.collect.ImmutableSet;
import com.pelvanix.model.protobufs.CMDBCIGroup;
import com.pelvanix.model.protobufs.CMDBGraphConfiguration;
import com.pelvanix.model.protobufs.CMDBGraphRule;
import com.pelvanix.model.protobufs.ServiceNowClass;
import com.pelvanix.model.protobufs.ServiceNowClassHierarchyEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ServiceNowConfigParserUtils {

  /**
   * Find child classes recursively for a given Parent CI.
   * hierarchySDMMap is the parent child hierarchy CMDB loaded from ServiceNow
   */
  public static Set<String> findChildClasses(String ciClass, Map<String, Set<String>> hierarchySDMMap) {
    // The result holds all descendants of ciClass but not ciClass itself. A class with no entry in
    // the map gives an empty set.
    Set<String> newChildList = new HashSet<>();
    if (hierarchySDMMap.containsKey(ciClass)) {
      newChildList.addAll(hierarchySDMMap.get(ciClass));
      for (String childCI : hierarchySDMMap.get(ciClass)) {
        Set<String> subChildList = findChildClasses(childCI, hierarchySDMMap);
        if (subChildList != null)
          newChildList.addAll(subChildList);
      }
    }
    return newChildList;
  }

  /**
   * Build the Map of parent to child (only 1 level) from the hierarchy SDM
   * loaded from ServiceNow.
   */
  public static Map<String, Set<String>> getHierarchySDMMap(ServiceNowClassHierarchyEntity hierarchy) {
    Map<String, Set<String>> hierarchySDMMap = new HashMap<>();
    for (ServiceNowClass classInfo : hierarchy.getClassInfoList()) {
      // If a class is listed twice, the later entry replaces the earlier child set.
      hierarchySDMMap.put(classInfo.getClassName(), new HashSet<>(classInfo.getChildClassNameList()));
    }
    return hierarchySDMMap;
  }

  /**
   * Expand the ciGroup to handle the ExpandCIClass flag in the Graph Config.
   * If set to True, ciGroup class is expanded with the list of child classes as
   * per CMDB.
   */
  public static Set<String> expandCiClasses(CMDBCIGroup ciGroup, Map<String, Set<String>> hierarchySDMMap) {
    Set<String> expandedCiClasses = new HashSet<>();
    for (String ciClass : ciGroup.getValueList()) {
      // The group's own values are always kept; their descendants are added only when
      // expandCIClass is set.
      expandedCiClasses.add(ciClass);
      if (ciGroup.getExpandCIClass()) {
        expandedCiClasses.addAll(findChildClasses(ciClass, hierarchySDMMap));
      }
    }
    return expandedCiClasses;
  }

  /**
   * Takes a list of CMDBGraphRule and Map of CI Class list to ciGroup name.
   * Returns a List of Expanded CMDBGraphRule where each entity(FromNode, ToNode
   * or Relationship) of a rule is extended with individual CI values.
   */
  private static List<CMDBGraphRule> getExpandedCMDBRules(List<CMDBGraphRule> cmdbGraphRuleList,
      Map<String, Set<String>> ciClassMap) {
    List<CMDBGraphRule> cmdbGraphRules = new ArrayList<>();
    for (CMDBGraphRule cmdbGraphRule : cmdbGraphRuleList) {
      CMDBGraphRule.Builder ruleBuilder = cmdbGraphRule.toBuilder();
      // read from node list from the rule and add the ci classes defined in group name to it
      Set<String> cmdbCiClassList = new HashSet<>();
      // Names that are not group names pass through as single-element sets. The builder still
      // holds the original names, so the expanded classes are appended after them rather than
      // replacing them.
      for (String cmdbCi : ruleBuilder.getFromNodeList()) {
        cmdbCiClassList.addAll(ciClassMap.getOrDefault(cmdbCi, ImmutableSet.copyOf(Arrays.asList(cmdbCi))));
      }
      ruleBuilder.addAllFromNode(cmdbCiClassList);

      // read to node list from the rule and add the ci classes defined in group name to it
      cmdbCiClassList.clear();
      for (String cmdbCi : ruleBuilder.getToNodeList()) {
        cmdbCiClassList.addAll(ciClassMap.getOrDefault(cmdbCi, ImmutableSet.copyOf(Arrays.asList(cmdbCi))));
      }
      ruleBuilder.addAllToNode(cmdbCiClassList);

      // read relationship list from the rule and add the ci classes defined in group name to it
      cmdbCiClassList.clear();
      for (String cmdbCi : ruleBuilder.getRelationshipList()) {
        cmdbCiClassList.addAll(ciClassMap.getOrDefault(cmdbCi, ImmutableSet.copyOf(Arrays.asList(cmdbCi))));
      }
      ruleBuilder.addAllRelationship(cmdbCiClassList);
      cmdbGraphRules.add(ruleBuilder.build());
    }
    return cmdbGraphRules;
  }

  /**
   * Takes the storedGraphConfig and fills all the ciGroupclasses based
   * on the expandCIClass flag.
   */
  public static CMDBGraphConfiguration getExpandedCMDBConfiguration(CMDBGraphConfiguration storedGraphConfig,
      ServiceNowClassHierarchyEntity hierarchy) {
    Map<String, Set<String>> ciClassMap = new HashMap<>();
    // generate map such that hierarchy map list of ci class => list of child class
    Map<String, Set<String>> hierarchyMap = getHierarchySDMMap(hierarchy);
    CMDBGraphConfiguration.Builder graphConfiguration = CMDBGraphConfiguration.newBuilder();
    // Groups must be processed before the rules, because rule expansion looks up group names in
    // ciClassMap. If a group name appears twice, both groups are added, but rules see only the
    // later class set.
    for (CMDBCIGroup cmdbciGroup : storedGraphConfig.getCiGroupList()) {
      // generates list of ci class for cmdbciGroup.value based on expandci flag.
      Set<String> classList = expandCiClasses(cmdbciGroup, hierarchyMap);
      // populate classlist to ci classes for group name.
      ciClassMap.put(cmdbciGroup.getName(), classList);
      // created CMDBGraphConfiguration with expanded ci class
      CMDBCIGroup.Builder newGroup = CMDBCIGroup.newBuilder();
      newGroup.setName(cmdbciGroup.getName());
      newGroup.addAllValue(classList);
      graphConfiguration.addCiGroup(newGroup);
    }

    graphConfiguration.addAllTraversalRule(
        getExpandedCMDBRules(storedGraphConfig.getTraversalRuleList(), ciClassMap));
    graphConfiguration.addAllTraversalStopRule(
        getExpandedCMDBRules(storedGraphConfig.getTraversalStopRuleList(), ciClassMap));
    graphConfiguration.addAllAssociationRule(
        getExpandedCMDBRules(storedGraphConfig.getAssociationRuleList(), ciClassMap));
    // Only these three flags are copied besides groups and rules. Any other field of the stored
    // configuration is not carried into the result.
    graphConfiguration.setFetchOnlyApprovedApplications(storedGraphConfig.getFetchOnlyApprovedApplications());
    graphConfiguration.setNameBasedSearchForVm(storedGraphConfig.getNameBasedSearchForVm());
    graphConfiguration.setIgnoreWorkloadCheck(storedGraphConfig.getIgnoreWorkloadCheck());
    return graphConfiguration.build();
  }

}
