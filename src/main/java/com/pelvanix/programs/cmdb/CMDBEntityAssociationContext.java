package com.pelvanix.programs.cmdb;

/**
 * This class will hold a object (generic) and will be passed during Graph traversal to keep track of association
 * between entities so that they can be finally reported in processor output
 */
public class CMDBEntityAssociationContext<T> {

  /**
   * The same instance is passed to every rule call of one traversal and then returned in the
   * result, so implementations update it in place.
   */
  private T associationEntityContext;

  public CMDBEntityAssociationContext(){

  }

  public CMDBEntityAssociationContext(T associationEntityContext){
    this.associationEntityContext = associationEntityContext;
  }

  public T getAssociationEntityContext() {
    return associationEntityContext;
  }

  public void setAssociationEntityContext(T associationEntityContext) {
    this.associationEntityContext = associationEntityContext;
  }
}
