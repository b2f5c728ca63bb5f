package com.pelvanix.plan2.criteria;

import com.pelvanix.model.graph.PropertyBag;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.plan.MembershipType;
import com.pelvanix.plan2.Group;
import com.pelvanix.programs.utils.FilterIdAssigner;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.storage.flowstore.Document;
import com.pelvanix.storage.flowstore.MissingPropertyHandler;

import java.util.Map;
import java.util.Set;

/**
 * Filtering criteria interface for group
 */
public interface GroupCriteria {

    /**
     * Which side of a flow a property bag describes.
     */
    enum Direction {SRC, DST, BOTH}

    /**
     * Returns true if a document represents source (when isSrc = true) or destination (when isSrc = false)
     * of a flow belonging to a group
     *
     * @param doc                    document to be evaluated
     * @param isSrc                  iff doc represents a data flow source
     * @param invocationIDMemoizeMap mapping invocationID to evaluated value
     */
    boolean isMember(Document doc, boolean isSrc, Map<Integer, Boolean> invocationIDMemoizeMap);

    /**
     * Compute group IDs that the document belongs to
     *
     * @param doc   document to be evaluated
     * @param isSrc iff doc represents a data flow source
     * @return group IDs for the document
     */
    Set<Object> getGroupIds(Document doc, boolean isSrc);

    /**
     * Property bag for the given side of a flow. The expression implementation always returns an
     * empty bag and uses its filters instead.
     */
    PropertyBag getPropertyBag(Direction direction);

    ObjectType getGroupObjectType();

    /**
     * Returns the group membership expression to be saved in the group model file.
     *
     * @param group          group
     * @param membershipType how the creator computes group membership
     * @return group membership expression
     */
    String getGroupMembershipExpression(Group group, MembershipType membershipType);

    MissingPropertyHandler getMissingPropertyHandler();

    /**
     * True if the creator can compute group membership for each new collection iteration; false, otherwise
     */
    boolean isGroupMembershipComputable();

    boolean extractGroupModelKey();

    boolean includeEndpoints();

    /**
     * Should be non-null when @isGroupMembershipComputable is true
     */
    default GroupCriteriaCreator.Criteria getMemberCriteria() {
        // Implementations that return true from isGroupMembershipComputable must override this,
        // because the default is null.
        return null;
    }

    /**
     * Builds whatever isMember evaluates. The expression implementation reports no members until
     * this has run.
     */
    void init(int customer_Id, SearchUtils utils, FilterIdAssigner filterIdAssigner);
}
