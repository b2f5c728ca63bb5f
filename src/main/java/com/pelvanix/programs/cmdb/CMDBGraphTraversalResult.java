/*
 * Carries the outputs of one graph traversal: model keys grouped under string tier keys, the SDMs
 * to publish, and the association context. The three-argument constructor stores the caller's
 * collections as given, while the no-argument form keeps empty collections and a null context
 * until the setters are used.
 */
package com.pelvanix.programs.cmdb;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;

import java.util.HashSet;
import java.util.Set;

/**
 * This class denotes the result of a CMDB graph traversal
 *
 */
public class CMDBGraphTraversalResult<A>{

  public CMDBGraphTraversalResult(SetMultimap<String, ModelKey> computedTierMap, Set<SelfDescribingMessageDO> sdmsToPublish, CMDBEntityAssociationContext<A> associationContext) {
    this.computedTierMap = computedTierMap;
    this.sdmsToPublish = sdmsToPublish;
    this.associationContext = associationContext;
  }

  public CMDBGraphTraversalResult(){

  }

  public SetMultimap<String, ModelKey> getComputedTierMap() {
    return computedTierMap;
  }

  public void setComputedTierMap(SetMultimap<String, ModelKey> computedTierMap) {
    this.computedTierMap = computedTierMap;
  }

  public Set<SelfDescribingMessageDO> getSdmsToPublish() {
    return sdmsToPublish;
  }

  public void setSdmsToPublish(Set<SelfDescribingMessageDO> sdmsToPublish) {
    this.sdmsToPublish = sdmsToPublish;
  }

  public CMDBEntityAssociationContext<A> getAssociationContext() {
    return associationContext;
  }

  public void setAssociationContext(CMDBEntityAssociationContext associationContext) {
    this.associationContext = associationContext;
  }

  /**
   * Field initializers run before the constructor body, so the three-argument constructor replaces
   * these empty defaults.
   */
  private SetMultimap<String, ModelKey> computedTierMap = HashMultimap.create();
  private Set<SelfDescribingMessageDO> sdmsToPublish = new HashSet<>();
  private CMDBEntityAssociationContext<A> associationContext;
}
