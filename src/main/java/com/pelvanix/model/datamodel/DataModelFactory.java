package com.pelvanix.model.datamodel;

import com.pelvanix.model.core.FlowContext;
import com.pelvanix.model.core.system.ModelObjectMapper;
import com.pelvanix.model.protobufs.ObjectType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates the {@link DataModel}. A meta type stands for every registered type whose canonical
 * class extends the meta type's base class.
 */
public final class DataModelFactory {

    /** meta type -> base class of the types it stands for */
    private static final Map<ObjectType, Class<?>> META_TYPE_BASES = new LinkedHashMap<>();

    static {
        META_TYPE_BASES.put(ObjectType.FLOW_CONTEXT, FlowContext.class);
        META_TYPE_BASES.put(ObjectType.L2_NETWORK, com.pelvanix.model.core.ILayer2Network.class);
        META_TYPE_BASES.put(ObjectType.MANAGER, com.pelvanix.model.core.BaseManager.class);
        // Virtual machines of every kind; they are also the endpoints that application tiers and
        // security groups hold as translated virtual members.
        META_TYPE_BASES.put(ObjectType.GENERIC_VM, com.pelvanix.model.core.IVirtualMachine.class);
        META_TYPE_BASES.put(ObjectType.MICRO_SEG_ENDPOINT, com.pelvanix.model.core.IVirtualMachine.class);
        // Events of every kind, as the problem searches find them ("Problems where Name in (...)").
        META_TYPE_BASES.put(ObjectType.PROBLEM, com.pelvanix.model.core.events.BaseEvent.class);
        // Security groups and IP sets of every kind, as the flow store program puts a vnic's on its flows.
        META_TYPE_BASES.put(ObjectType.GENERIC_SECURITY_GROUP, com.pelvanix.model.core.SecurityGroup.class);
        META_TYPE_BASES.put(ObjectType.GENERIC_IPSET, com.pelvanix.model.core.IPSet.class);
        // Events of every kind, as the event searches name them ("Events where ...").
        META_TYPE_BASES.put(ObjectType.EVENT, com.pelvanix.model.core.events.BaseEvent.class);
    }

    private DataModelFactory() {
    }

    /**
     * Builds the data model from the classes registered with {@link ModelObjectMapper}.
     */
    public static DataModel createFromResources() {
        Map<ObjectType, List<ObjectType>> metaTypes = new LinkedHashMap<>();
        Map<Integer, Class<?>> classes = ModelObjectMapper.getCanonicalClasses();
        META_TYPE_BASES.forEach((metaType, base) -> {
            List<ObjectType> types = new ArrayList<>();
            classes.forEach((ot, clazz) -> {
                if (base.isAssignableFrom(clazz)) {
                    types.add(ObjectType.valueOf(ot));
                }
            });
            types.sort(null);
            metaTypes.put(metaType, types);
        });
        // The kinds of saved groups, which are stored as denormalized groups with no class of their
        // own: event filters, policy groups, applications and their tiers.
        metaTypes.put(ObjectType.ARKIN_GROUP, java.util.Arrays.asList(ObjectType.ARKIN_EVENT_FILTER,
                ObjectType.ARKIN_POLICY_GROUP, ObjectType.ARKIN_APPLICATION, ObjectType.ARKIN_TIER));
        // The members of applications and tiers: virtual machines of every kind, Kubernetes services
        // and IP endpoints (the member kinds ArkinGroupUtils.fillMemberDetails reads).
        List<ObjectType> endpoints = new ArrayList<>(metaTypes.get(ObjectType.MICRO_SEG_ENDPOINT));
        endpoints.add(ObjectType.KUBERNETES_SERVICE);
        endpoints.add(ObjectType.ENDPOINT_IP_ENTITY);
        metaTypes.put(ObjectType.ENDPOINT, endpoints);
        return new DataModel(metaTypes);
    }
}
