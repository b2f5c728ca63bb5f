package com.pelvanix.datacontracts.plan.application;

import com.pelvanix.common.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts a group's membership criteria to and from their denormalized form: one JSON text per
 * criterion in the group definition's criteria list.
 */
public final class MembershipCriteriaUtils {

    private MembershipCriteriaUtils() {
    }

    /** @return the criteria as JSON texts, in order; none for null */
    public static List<String> toDenorm(List<MembershipCriteria> criteria) {
        List<String> denorm = new ArrayList<>();
        if (criteria != null) {
            for (MembershipCriteria criterion : criteria) {
                denorm.add(CommonUtils.serializeToJson(criterion));
            }
        }
        return denorm;
    }

    /** @return the criteria read back from their JSON texts, in order */
    public static List<MembershipCriteria> fromDenorm(List<String> denorm) {
        List<MembershipCriteria> criteria = new ArrayList<>();
        for (String json : denorm) {
            criteria.add(CommonUtils.parseObject(json, MembershipCriteria.class));
        }
        return criteria;
    }
}
