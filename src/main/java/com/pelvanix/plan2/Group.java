/*
 * Mutable holder for one group. It stores identity fields, member ids keyed by object type,
 * collected values and a query for each membership type. Most boolean checks read a flag or the
 * PARENT_GROUP_ID value from the property bag and return false when the bag is null. The combined
 * checks join those flags, usually with a negated Internal flag. The static helpers derive a key
 * or a name from an id by keeping only the text before the first "@@".
 */
package com.pelvanix.plan2;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.graph.PropertyBag;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.plan.MembershipType;
import com.pelvanix.programs.plan.PlanUtils;

import java.util.HashMap;

public class Group {
    public String id;
    public String name;
    public String modelKey;
    public ObjectType objectType;
    public PropertyBag propertyBag;
    public final HashMap<MembershipType, Query> membershipQueryMap = Maps.newHashMap();
    /**
     * Guava hash multimaps store a given key and value pair once, so adding the same type and id
     * twice leaves one entry.
     */
    public final Multimap<ObjectType, String> members = HashMultimap.create();
    public final Multimap<String, Object> values = HashMultimap.create();

    /**
     * Held apart from members and left out of toString.
     */
    public final Multimap<ObjectType, String> unprotectedMembers = HashMultimap.create();

    public boolean hasKey() {
        return NullOrEmpty.isFalse(modelKey);
    }

    public boolean isOthers() {
        return this.propertyBag != null && this.propertyBag.hasPropertyValue("Others", true);
    }

    public boolean isDc() {
        return this.propertyBag != null && this.propertyBag.hasPropertyValue("DC", true);
    }

    public boolean isShared() {
        return this.propertyBag != null && this.propertyBag.hasPropertyValue("Shared", true);
    }

    //this is not the opposite of isVirtual()
    public boolean isPhysical() {
        return this.propertyBag != null && this.propertyBag.hasPropertyValue("Physical", true);
    }

    //this is not the opposite of isPhysical()
    public boolean isVirtual() {
        // Looks for an explicit false Physical value; with a null bag, both this method and
        // isPhysical return false.
        return this.propertyBag != null && this.propertyBag.hasPropertyValue("Physical", false);
    }

    public boolean isInternal() {
        return this.propertyBag != null && this.propertyBag.hasPropertyValue("Internal", true);
    }

    public boolean isInternet() {
        return this.propertyBag != null && this.propertyBag.hasPropertyValue("Internet", true);
    }

    public boolean isInternetExpanded() {
        // The parent id here is the literal "Internet", while the DC checks below get their parent
        // ids from PlanUtils functions called with false.
        return !isInternal() && isPhysical() && childOf("Internet");
    }

    public boolean isDCPhysicalExpanded() {
        return !isInternal() && isPhysical() && childOf(PlanUtils.DC_PHYSICAL_GROUP_ID_FN.apply(false));
    }

    public boolean isDCVirtualExpanded() {
        // Unlike isDcVirtualParentNode, this tests !isPhysical rather than isVirtual.
        return !isInternal() && !isPhysical() && childOf(PlanUtils.DC_VIRTUAL_GROUP_ID_FN.apply(false));
    }

    public boolean isInternetOthers() {
        return childOf("Internet") && isOthers();
    }

    public boolean isDcPhysical() {
        return !isInternal() && isPhysical();
    }

    public boolean isSharedVirtual() {
        return !isInternal() && isShared() && !isPhysical();
    }

    public boolean isSharedPhysical() {
        return !isInternal() && isShared() && isPhysical();
    }

    public boolean isDcVirtualParentNode() {
        return !isInternal() && isDc() && isVirtual();
    }

    public boolean isDcPhysicalParentNode() {
        return !isInternal() && isDc() && isPhysical();
    }

    public boolean isInternalOthers() {
        return isInternal() && isOthers();
    }

    public boolean isExternalOthers() {
        return !isInternal() && isOthers();
    }

    public boolean isChildOfExternal() {
        // True for a non-internal group whose parent is "Internet" or either of the two PlanUtils
        // DC group ids.
        return !isInternal() && (childOf("Internet")
                || childOf(PlanUtils.DC_VIRTUAL_GROUP_ID_FN.apply(false))
                || childOf(PlanUtils.DC_PHYSICAL_GROUP_ID_FN.apply(false)));
    }

    public boolean childOf(String parent) {
        // Compares the PARENT_GROUP_ID property with the given id; a null bag matches no parent.
        return this.propertyBag != null && this.propertyBag.hasPropertyValue("PARENT_GROUP_ID", parent);
    }

    public boolean isAppExternal() {
        return !isInternal() && this.propertyBag != null && this.propertyBag.hasPropertyValue("app_external", true);
    }

    public boolean isAppOthers() {
        return this.propertyBag != null && this.propertyBag.hasPropertyValue("app_others", true);
    }

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("id", id)
				.add("name", name)
				.add("modelKey", modelKey)
				.add("objectType", objectType)
				.add("propertyBag", propertyBag)
				.add("membershipQueryMap", membershipQueryMap)
				.add("members", members)
				.add("values", values)
				.toString();
	}

	public static String extractKey(String id, String modelKey, PropertyBag propertyBag) {
        // modelKey is used whenever it is non-null, even if empty; for example, modelKey
        // "0@@10032" with id "abc" gives "0".
        String _id = modelKey != null ? modelKey : id;
        // Remove the extension from the id
        return stripExtension(_id);
    }

    private static String stripExtension(String _id) {
        //modelKey:0@@10032, removes extension @@10032
        if (_id.contains("@@")) {
            // Keeps the text before the first "@@", so "a@@b@@c" gives "a".
            String[] parts = _id.split("@@");
            return parts[0];
        }
        return _id;
    }

    public static String extractIdName(String id) {
        // Unlike extractKey, this rejects an id that fails the NullOrEmpty check up front with
        // IllegalArgumentException.
        Preconditions.checkArgument(NullOrEmpty.isFalse(id), "id has to be present to extract name");
        return stripExtension(id);
    }
}
