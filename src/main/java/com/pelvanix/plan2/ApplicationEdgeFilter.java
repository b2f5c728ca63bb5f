package com.pelvanix.plan2;

import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.resourcemanager.ResourceManager;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Removes edges that link a tier directly to an endpoint member, in either direction.
 */
public class ApplicationEdgeFilter extends EdgeFilter {
    /**
     * Endpoint object type numbers (expanded from ENDPOINT)
     */
    private final Set<Integer> endpointOTs;

    /**
     * Constructor
     * @param resourceManager RM to retrieve objects from
     */
    public ApplicationEdgeFilter(ResourceManager resourceManager) {
        // Endpoint subtypes are expanded once per filter instance and held as type numbers for the
        // per-edge checks.
        endpointOTs = resourceManager.getDataModel().expandTypes(ObjectType.ENDPOINT).
                stream().map(t -> t.getNumber()).collect(Collectors.toSet());
    }

    @Override
    void filterEdges(Map<String, Relation> relationMap) {
        // Entries are removed through the iterator so the map can shrink during the walk without
        // ConcurrentModificationException.
        Iterator<Map.Entry<String, Relation>> itr = relationMap.entrySet().iterator();

        while (itr.hasNext()) {
            Map.Entry<String, Relation> entry = itr.next();
            String fromId = entry.getValue().fromId;
            String toId = entry.getValue().toId;
            if (isTierMemberEdge(fromId, toId)) {
                itr.remove();
            }
        }
    }

    /**
     * Check if the two endpoints comprise a Tier to Member edge
     *
     * @param fromId first endpoint
     * @param toId second endpoint
     * @return true if Tier to Member edge
     */
    private boolean isTierMemberEdge(String fromId, String toId) {
        // Direction does not matter: tier→member and member→tier both qualify. Ids that are not
        // model keys count as neither.
        boolean hasTierEp = isTier(fromId) || isTier(toId);
        boolean hasMemberEp = isAppMember(fromId) || isAppMember(toId);

        return hasMemberEp && hasTierEp;
    }

    /**
     * Check if endpoint object is a tier
     *
     * @param nodeMkStr serialized key of endpoint
     * @return true if tier object type
     */
    private boolean isTier(String nodeMkStr) {
        // Non-model-key ids are never tiers and are not parsed.
        if (ModelKey.isModelKey(nodeMkStr)) {
            ModelKey nodeMk = ModelKey.create(nodeMkStr);
            // tier object type number
            return (nodeMk.getObjectType() == ObjectType.ARKIN_TIER_VALUE);
        }
        else {
            return false;
        }
    }

    /**
     * Check if member object is an endpoint
     *
     * @param memberMk member MK
     * @return true if member is of an endpoint type
     */
    private boolean isAppMember(String memberMk) {

        // Membership is by object type number only, against the expanded endpoint set.
        if (ModelKey.isModelKey(memberMk)) {
            ModelKey mk = ModelKey.create(memberMk);

            return endpointOTs.contains(mk.getObjectType());
        }
        else {
            return false;
        }
    }
}
