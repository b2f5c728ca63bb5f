/*
 * Decides whether a qualification rule, or a tree of rule nodes, holds for a list of entities.
 * ruleNodeQualifies walks the tree and calls processQualificationRule on the rule a node carries.
 * That call checks the object-type extension against the entities' model keys and the parameter
 * extension against the values the resolver returns. A rule that carries neither extension holds.
 */
package com.pelvanix.model.core.system;

import com.pelvanix.model.EntityKeyName;
import com.pelvanix.model.protobufs.ObjectTypeQualificationRule;
import com.pelvanix.model.protobufs.ParameterQualificationRule;
import com.pelvanix.model.protobufs.QualificationRule;
import com.pelvanix.model.protobufs.QualificationRuleNode;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Helpers for qualification rule: whether a rule holds for some entities, with the parameters the
 * resolver gives. A rule holds when every rule set on it as an extension holds.
 */
public final class QualificationRuleUtils {
    private QualificationRuleUtils() {
    }

    /**
     * The object-type check runs first and returns false at once, so the resolver is never called
     * for a rule whose object-type check fails.
     */
    public static boolean processQualificationRule(QualificationRule rule, List<? extends EntityKeyName> entities, IParameterResolver resolver) {
                if (rule.hasExtension(ObjectTypeQualificationRule.objectTypeRule)
                && !objectTypeQualifies(rule.getExtension(ObjectTypeQualificationRule.objectTypeRule), entities)) {
            return false;
        }
        return !rule.hasExtension(ParameterQualificationRule.parameterQualificationRule)
                || parameterQualifies(rule.getExtension(ParameterQualificationRule.parameterQualificationRule), entities, resolver);
    }

    /**
     * A leaf holds when its rule holds; AND needs every child, OR one child, NOT its first child to fail.
     */
    public static boolean ruleNodeQualifies(QualificationRuleNode node, List<? extends EntityKeyName> entities, IParameterResolver resolver) {
        // Empty cases differ by operator. With no children and no rule, OR yields false and AND
        // yields true. A NOT with no children yields false, and NOT never looks at a rule set on
        // its own node.
        switch (node.getOperator()) {
            case NOT:
                return node.getChildCount() > 0 && !ruleNodeQualifies(node.getChild(0), entities, resolver);
            case OR:
                for (QualificationRuleNode child : node.getChildList()) {
                    if (ruleNodeQualifies(child, entities, resolver)) {
                        return true;
                    }
                }
                return node.hasRule() && processQualificationRule(node.getRule(), entities, resolver);
            // Every operator other than NOT and OR is evaluated as AND. The children are checked
            // first, in list order, and the node's own rule is checked only after all of them
            // hold.
            default:
                for (QualificationRuleNode child : node.getChildList()) {
                    if (!ruleNodeQualifies(child, entities, resolver)) {
                        return false;
                    }
                }
                return !node.hasRule() || processQualificationRule(node.getRule(), entities, resolver);
        }
    }

    /**
     * Holds as soon as one entity's model key is of a listed type, so an empty entity list never
     * qualifies.
     */
    private static boolean objectTypeQualifies(ObjectTypeQualificationRule rule, List<? extends EntityKeyName> entities) {
        for (EntityKeyName entity : entities) {
            if (isOfType(entity.getModelKey(), rule.getObjectTypeList())) {
                return true;
            }
        }
        return false;
    }

    private static boolean parameterQualifies(ParameterQualificationRule rule, List<? extends EntityKeyName> entities, IParameterResolver resolver) {
        // The resolver gets a read-only view of the entities. A single result is wrapped so it is
        // checked like a one-element collection. A null result, or a null entry in the collection,
        // matches nothing.
        Object value = resolver.resolve(Collections.unmodifiableList(entities), rule.getParameter());
        Collection<?> values = value instanceof Collection ? (Collection<?>) value : Collections.singletonList(value);
        for (Object v : values) {
            if (v == null) {
                continue;
            }
            // A ModelKey is compared by its key string and any other value by toString, so an
            // Integer 5 matches a listed value "5".
            String s = v instanceof ModelKey ? ((ModelKey) v).getKey() : v.toString();
            if (rule.getValueList().contains(s) || isOfType(s, rule.getObjectTypeList())) {
                return true;
            }
        }
        return false;
    }

    private static boolean isOfType(String modelKey, List<com.pelvanix.model.protobufs.ObjectType> types) {
        if (modelKey == null || types.isEmpty()) {
            return false;
        }
        // A string that does not parse as a model key gives false instead of an error.
        ModelKey key = ModelKey.createIfValid(modelKey);
        if (key == null) {
            return false;
        }
        for (com.pelvanix.model.protobufs.ObjectType type : types) {
            if (key.getObjectType() == type.getNumber()) {
                return true;
            }
        }
        return false;
    }
}
