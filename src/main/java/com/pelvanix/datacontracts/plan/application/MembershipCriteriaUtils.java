package com.pelvanix.datacontracts.plan.application;

import com.pelvanix.model.denormalized.MembershipDef;
import com.pelvanix.model.denormalized.MembershipDefType;
import com.pelvanix.model.denormalized.SearchMembershipDef;
import com.pelvanix.model.protobufs.ObjectType;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts a group's membership criteria to and from their denormalized form: one MembershipDef per
 * criterion in the group definition's criteria list, its object type, property, value and search
 * expression in the SearchMembershipDef extension.
 */
public final class MembershipCriteriaUtils {

    private MembershipCriteriaUtils() {
    }

    /** @return the criteria as membership definitions, in order; none for null */
    public static List<MembershipDef> toDenorm(List<MembershipCriteria> criteria) {
        List<MembershipDef> denorm = new ArrayList<>();
        if (criteria != null) {
            for (MembershipCriteria criterion : criteria) {
                SearchMembershipDef.Builder search = SearchMembershipDef.newBuilder();
                ObjectType type = ObjectType.forNumber(criterion.getObjectType());
                if (type != null) {
                    search.setType(type);
                }
                if (criterion.getProperty() != null) {
                    search.setProperty(criterion.getProperty());
                }
                if (criterion.getValue() != null) {
                    search.setValue(criterion.getValue());
                }
                if (criterion.getExpression() != null) {
                    search.setExpression(criterion.getExpression());
                }
                denorm.add(MembershipDef.newBuilder()
                        .setType(criterion.getMembershipType() != null ? criterion.getMembershipType()
                                : MembershipDefType.SEARCH)
                        .setExtension(SearchMembershipDef.searchMembershipDef, search.build()).build());
            }
        }
        return denorm;
    }

    /** @return the criteria read back from their membership definitions, in order */
    public static List<MembershipCriteria> fromDenorm(List<MembershipDef> denorm) {
        List<MembershipCriteria> criteria = new ArrayList<>();
        for (MembershipDef def : denorm) {
            SearchMembershipDef search = def.getExtension(SearchMembershipDef.searchMembershipDef);
            MembershipCriteria criterion = new MembershipCriteria();
            criterion.setMembershipType(def.getType());
            if (search.hasType()) {
                criterion.setObjectType(search.getType().getNumber());
            }
            criterion.setProperty(search.hasProperty() ? search.getProperty() : null);
            criterion.setValue(search.hasValue() ? search.getValue() : null);
            criterion.setExpression(search.hasExpression() ? search.getExpression() : null);
            criteria.add(criterion);
        }
        return criteria;
    }
}
