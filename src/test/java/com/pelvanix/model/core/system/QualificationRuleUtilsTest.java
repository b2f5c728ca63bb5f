/*
 * Tests how QualificationRuleUtils judges a list of entity keys against protobuf qualification
 * rules. It covers single rules carried as extensions and trees of rule nodes combined by
 * operators. A fixed parameter resolver supplies the value that a parameter rule looks up.
 */
package com.pelvanix.model.core.system;

import com.pelvanix.model.EntityKeyName;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.ObjectTypeQualificationRule;
import com.pelvanix.model.protobufs.ParameterQualificationRule;
import com.pelvanix.model.protobufs.QualificationRule;
import com.pelvanix.model.protobufs.QualificationRuleNode;
import org.junit.Test;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class QualificationRuleUtilsTest {

    /**
     * Resolves only SCOPE_KEY, to 7:562:1, and any other parameter to "other". The tier parameter
     * rule passes with this resolver and fails with one returning 7:1:42, so the resolved key, not
     * the entity list, decides that outcome.
     */
    private static final IParameterResolver TIER_KEY = p -> "SCOPE_KEY".equals(p) ? "7:562:1" : "other";

    /**
     * Builds a rule whose only content is the object-type extension listing the one given type.
     */
    private static QualificationRule objectTypeRule(ObjectType type) {
        return QualificationRule.newBuilder().setExtension(ObjectTypeQualificationRule.objectTypeRule,
                ObjectTypeQualificationRule.newBuilder().addObjectType(type).build()).build();
    }

    @Test
    public void objectTypeAndParameterRules() {
        List<EntityKeyName> vm = Collections.singletonList(new EntityKeyName("7:1:42", null));
        // The VM rule passes for the key 7:1:42 and fails on an empty list. A default rule with no
        // extension set passes for the same list.
        assertTrue(QualificationRuleUtils.processQualificationRule(objectTypeRule(ObjectType.VM), vm, TIER_KEY));
        assertFalse(QualificationRuleUtils.processQualificationRule(objectTypeRule(ObjectType.VM), Collections.emptyList(), TIER_KEY));
        assertTrue(QualificationRuleUtils.processQualificationRule(QualificationRule.getDefaultInstance(), vm, TIER_KEY));

        QualificationRule tierScope = QualificationRule.newBuilder().setExtension(ParameterQualificationRule.parameterQualificationRule,
                ParameterQualificationRule.newBuilder().setParameter("SCOPE_KEY").addObjectType(ObjectType.ARKIN_TIER).build()).build();
        // The entity list is empty in both calls, so only the resolver's answer differs between
        // the pass and the fail.
        assertTrue(QualificationRuleUtils.processQualificationRule(tierScope, Collections.emptyList(), TIER_KEY));
        assertFalse(QualificationRuleUtils.processQualificationRule(tierScope, Collections.emptyList(), p -> "7:1:42"));
    }

    @Test
    public void ruleTrees() {
        List<EntityKeyName> vm = Collections.singletonList(new EntityKeyName("7:1:42", null));
        // isVm matches the list and isTier does not, so each tree's result follows from its
        // operator alone.
        QualificationRuleNode isVm = QualificationRuleNode.newBuilder().setRule(objectTypeRule(ObjectType.VM)).build();
        QualificationRuleNode isTier = QualificationRuleNode.newBuilder().setRule(objectTypeRule(ObjectType.ARKIN_TIER)).build();
        QualificationRuleNode or = QualificationRuleNode.newBuilder().setOperator(QualificationRuleNode.Operator.OR)
                .addChild(isTier).addChild(isVm).build();
        // No operator is set here, and the node fails with one failing child, so the default
        // combination behaves as AND in this case.
        QualificationRuleNode and = QualificationRuleNode.newBuilder().addChild(isTier).addChild(isVm).build();
        QualificationRuleNode not = QualificationRuleNode.newBuilder().setOperator(QualificationRuleNode.Operator.NOT)
                .addChild(isTier).build();
        assertTrue(QualificationRuleUtils.ruleNodeQualifies(or, vm, TIER_KEY));
        assertFalse(QualificationRuleUtils.ruleNodeQualifies(and, vm, TIER_KEY));
        // NOT over the single failing isTier child turns it into a pass.
        assertTrue(QualificationRuleUtils.ruleNodeQualifies(not, vm, TIER_KEY));
    }
}
