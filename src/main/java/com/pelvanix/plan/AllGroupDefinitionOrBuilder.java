/*
 * Read-only accessor contract for a message that has five repeated fields: definitions, group
 * criteria, clauses, property containers and ids. Each field is offered as a whole list, by index,
 * as a count, and through OrBuilder-typed views, so callers can read a finished message and its
 * builder the same way.
 */
package com.pelvanix.plan;

public interface AllGroupDefinitionOrBuilder extends com.google.protobuf.MessageOrBuilder {
    public java.util.List<GroupDefinition> getDefinitionList();
    public GroupDefinition getDefinition(int index);
    public int getDefinitionCount();
    /**
     * The element type is the GroupDefinitionOrBuilder interface rather than GroupDefinition, so
     * an implementation is free to return elements that are still being edited.
     */
    public java.util.List<? extends GroupDefinitionOrBuilder> getDefinitionOrBuilderList();
    public GroupDefinitionOrBuilder getDefinitionOrBuilder(int index);
    public java.util.List<GroupCriteria> getGroupCriteriaList();
    public GroupCriteria getGroupCriteria(int index);
    public int getGroupCriteriaCount();
    public java.util.List<? extends GroupCriteriaOrBuilder> getGroupCriteriaOrBuilderList();
    public GroupCriteriaOrBuilder getGroupCriteriaOrBuilder(int index);
    public java.util.List<Clause> getClauseList();
    public Clause getClause(int index);
    public int getClauseCount();
    public java.util.List<? extends ClauseOrBuilder>
        getClauseOrBuilderList();
    public ClauseOrBuilder getClauseOrBuilder(int index);
    public java.util.List<PropertyBagContainer> getPropertyContainerList();
    public PropertyBagContainer getPropertyContainer(int index);
    public int getPropertyContainerCount();
    public java.util.List<? extends PropertyBagContainerOrBuilder> getPropertyContainerOrBuilderList();
    public PropertyBagContainerOrBuilder getPropertyContainerOrBuilder(int index);
    public java.util.List<GroupId> getIdList();
    public GroupId getId(int index);
    public int getIdCount();
    public java.util.List<? extends GroupIdOrBuilder> getIdOrBuilderList();
    public GroupIdOrBuilder getIdOrBuilder(int index);
}
