/*
 * Supplies arkin group property values that flow documents do not carry themselves. For a
 * requested group property, it takes the VM and IP entity members on the matching side of the flow
 * and maps each member through the membership table in ArkinGroupInfo to group model keys or
 * names. The constructor fixes the four side-specific member property names once.
 * getPropertyValues works out the side from the property name, and getGroupsForMember keeps only
 * the groups of the requested object type. getIPInfo exposes the IP-to-name data from the same
 * ArkinGroupInfo.
 */
package com.pelvanix.plan2;

import com.google.common.base.Preconditions;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.plan.PlanUtils;
import com.pelvanix.query.runner.ArkinGroupUtils;
import com.pelvanix.storage.flowstore.Document;
import com.pelvanix.storage.flowstore.FlowConstants;
import com.pelvanix.storage.flowstore.MissingPropertyHandler;

import edu.emory.mathcs.backport.java.util.Collections;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class ArkinGroupPropertyHandler implements MissingPropertyHandler {

    private final String srcVmProperty;
    private final String dstVmProperty;
    private final String srcIpEntityProperty;
    private final String dstIpEntityProperty;
    private final ArkinGroupInfo groupInfo;

    /**
     * Constructor
     * @param groupInfo arkin group info
     */
    public ArkinGroupPropertyHandler(ArkinGroupInfo groupInfo) {
        Preconditions.checkNotNull(groupInfo, "arkin group info");
        this.groupInfo = groupInfo;

        // The boolean in each pair selects the source side when true and the destination side when
        // false, giving one property name per side for VMs and for IP entities.
        srcVmProperty = FlowConstants.getProperty(Pair.of(ObjectType.MICRO_SEG_ENDPOINT, true));
        dstVmProperty = FlowConstants.getProperty(Pair.of(ObjectType.MICRO_SEG_ENDPOINT, false));

        srcIpEntityProperty = FlowConstants.getProperty(Pair.of(ObjectType.ENDPOINT_IP_ENTITY, true));
        dstIpEntityProperty = FlowConstants.getProperty(Pair.of(ObjectType.ENDPOINT_IP_ENTITY, false));
    }

    @Override
    public Set<Object> getPropertyValues(Document document, String property) {

        // TreeSet sorts the result and drops duplicates, for example when two members of one flow
        // side belong to the same tier.
        Set<Object> values = new TreeSet<>();

        // Both sides start as empty sets, so the loops below do nothing if extraction leaves a
        // side unfilled.
        MutablePair<Set<Object>, Set<Object>> vmIpPair = new MutablePair<>();
        vmIpPair.setLeft(Collections.emptySet());
        vmIpPair.setRight(Collections.emptySet());

        boolean srcGroupProperty = FlowConstants.isSrcGroupProperty(property);

        // A property not listed for this side in ArkinGroupInfo returns an empty set without
        // reading the document.
        if (groupInfo.propertyPresent(property, srcGroupProperty)) {
            ObjectType arkinGroup = FlowConstants.getGroupType(property);
            boolean modelKeyProperty = FlowConstants.isModelKeyProperty(property);
            boolean nameProperty = FlowConstants.isNameProperty(property);

            PlanUtils.extractVirtualIPMembers(document,
                    srcGroupProperty ? srcVmProperty : dstVmProperty,
                    srcGroupProperty ? srcIpEntityProperty : dstIpEntityProperty,
                    vmIpPair);

            // VM members and IP entity members go through the same lookup, because memberGroups is
            // keyed by either a model key or an IP lookup key.
            for (Object obj : vmIpPair.getLeft()) {
                getGroupsForMember(arkinGroup, modelKeyProperty, nameProperty, (String)obj, values);
            }

            for (Object obj : vmIpPair.getRight()) {
                getGroupsForMember(arkinGroup, modelKeyProperty, nameProperty, (String)obj, values);
            }
        }

        return values;
    }

    /**
     * Get membership information for entity member
     *
     * @param arkinGroup arkin group type to filter by
     * @param modelKeyProperty populate modelKey values if true
     * @param nameProperty populate name values if true
     * @param member  modelKey or IP address lookup table key
     * @param values output result
     */
    private void getGroupsForMember(ObjectType arkinGroup, boolean modelKeyProperty, boolean nameProperty,
            String member, Set<Object> values) {
        // A Guava multimap returns an empty collection, not null, for an unknown key, so members
        // without groups add nothing.
        Collection<ReferenceDO> groups = groupInfo.memberGroups.get(member);

        // A group whose key has no recorded object type compares as null and is skipped; when both
        // flags are set, only the model key is added, since the name branch is reached only when
        // modelKeyProperty is false.
        groups.stream().filter(g -> groupInfo.groupKeyObjectType.get(g.getModelKey()) == arkinGroup)
        .forEach(g -> {
            if (modelKeyProperty) {
                values.add(g.getModelKey());
            }
                else if (nameProperty) {
                    values.add(g.getName());
            }
        });
    }

    @Override
    public ArkinGroupUtils.ArkinGroupIPInfo getIPInfo() {
        return groupInfo.ipNameInfo;
    }
}
