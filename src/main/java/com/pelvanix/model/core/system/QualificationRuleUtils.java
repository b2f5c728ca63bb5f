package com.pelvanix.model.core.system;

/**
 * Helpers for qualification rule.
 */
public final class QualificationRuleUtils {
    private QualificationRuleUtils() {
    }
}
