package com.pelvanix.model.core.system;

import com.pelvanix.model.aws.core.AWSFlowContext;
import com.pelvanix.model.aws.core.AWSTGWAttachment;
import com.pelvanix.model.aws.ec2.core.AWSTGWAttachmentEntity;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.core.BaseCoreEntity.PropertyName;
import com.pelvanix.model.core.IdAssociationEntity;
import com.pelvanix.model.core.Layer3Domain;
import com.pelvanix.model.core.NatDomain;
import com.pelvanix.model.core.events.BaseEvent;
import com.pelvanix.model.core.events.DuplicateL3SwitchEvent;
import com.pelvanix.model.hybridity.vmware.hcx.HcxL2ExtensionAdminDomain;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.velocloud.VeloCloudAdminDomain;
import com.pelvanix.model.vmware.nsx.core.NSXTManagerFlowContext;
import com.pelvanix.model.vmware.nsx.core.NsxtFlowContext;
import com.pelvanix.model.vmware.nsxt.core.NSXTFederationL2ExtensionAdminDomain;
import com.pelvanix.model.vmware.policymanager.core.PolicyManagerFlowContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Maps between the three names of a kind of object: its entity type string (e.g.
 * "com.pelvanix.model.core.CiscoL3SwitchDevice.config"), its {@link ObjectType} number (the
 * object type part of its model keys) and, per property group, the class it is stored as.
 *
 * A vendor entity type (what a core entity's getEntityType() returns) maps to the object type of
 * the canonical object built from it, so a store program can find that object's model key.
 */
public final class ModelObjectMapper {

    private static final String CANONICAL = PropertyName._canonical.name();

    /** entity type -> object type number */
    private static final Map<String, Integer> TYPE_TO_ID = new HashMap<>();
    /** object type number -> property group -> class */
    private static final Map<Integer, Map<String, Class<?>>> ID_TO_CLASSES = new HashMap<>();
    private static final Map<Class<?>, String> CLASS_TO_TYPE = new HashMap<>();
    private static final Map<Class<?>, String> CLASS_TO_GROUP = new HashMap<>();

    static {
        register(ObjectType.CISCO_L3SWITCH_DEVICE, CiscoL3SwitchDevice.ENTITY_TYPE, CiscoL3SwitchDevice.class);
        register(ObjectType.AWS_TGW_ATTACHMENT, AWSTGWAttachment.ENTITY_TYPE, AWSTGWAttachment.class);
        registerVendorType(AWSTGWAttachmentEntity.ENTITY_TYPE, ObjectType.AWS_TGW_ATTACHMENT);
        register(ObjectType.ID_TO_ID_ASSOCIATION, IdAssociationEntity.ENTITY_TYPE, IdAssociationEntity.class);
        // The other association kinds are stored as IdAssociationEntity too.
        for (ObjectType ot : new ObjectType[] {ObjectType.VELOCLOUD_EDGE_OBS_ID_ASSOCIATION,
                ObjectType.SECURITY_TAG_ASSOCIATION, ObjectType.VNICID_NETOPA_ENTITY_ASSOCIATION,
                ObjectType.PNICID_NETOPA_ENTITY_ASSOCIATION, ObjectType.SWITCH_PORT_INDEX_ASSOCIATION_ENTITY,
                ObjectType.VELOCLOUD_LINK_INTERNALID_ASSOCIATION_ENTITY,
                ObjectType.VELOCLOUD_LINK_IP_ASSOCIATION_ENTITY, ObjectType.VELOCLOUD_GATEWAY_IP_ASSOCIATION_ENTITY,
                ObjectType.VTEPID_NETOPA_ENTITY_ASSOCIATION, ObjectType.INTERFACE_TO_NIC_ID_ASSOCIATION,
                ObjectType.INTERFACEID_NETOPA_ENTITY_ASSOCIATION}) {
            registerClass(ot, CANONICAL, IdAssociationEntity.class);
        }
        register(ObjectType.LAYER3_DOMAIN, Layer3Domain.ENTITY_TYPE, Layer3Domain.class);
        register(ObjectType.NAT_DOMAIN, NatDomain.ENTITY_TYPE, NatDomain.class);
        register(ObjectType.AWS_FLOW_CONTEXT, AWSFlowContext.ENTITY_TYPE, AWSFlowContext.class);
        register(ObjectType.NSXT_FLOW_CONTEXT, NsxtFlowContext.ENTITY_TYPE, NsxtFlowContext.class);
        register(ObjectType.NSXT_MANAGER_FLOW_CONTEXT, NSXTManagerFlowContext.ENTITY_TYPE, NSXTManagerFlowContext.class);
        register(ObjectType.POLICYMANAGER_FLOW_CONTEXT, PolicyManagerFlowContext.ENTITY_TYPE,
                PolicyManagerFlowContext.class);
        register(ObjectType.VELOCLOUD_ADMIN_DOMAIN, VeloCloudAdminDomain.ENTITY_TYPE, VeloCloudAdminDomain.class);
        register(ObjectType.HCX_L2_EXTENSION_ADMIN_DOMAIN, HcxL2ExtensionAdminDomain.ENTITY_TYPE,
                HcxL2ExtensionAdminDomain.class);
        register(ObjectType.NSXT_FEDERATION_ADMIN_DOMAIN, NSXTFederationL2ExtensionAdminDomain.ENTITY_TYPE,
                NSXTFederationL2ExtensionAdminDomain.class);
        register(ObjectType.DuplicateL3SwitchEvent, DuplicateL3SwitchEvent.ENTITY_TYPE, DuplicateL3SwitchEvent.class);
        CoreModelTypes.registerAll();
    }

    private ModelObjectMapper() {
    }

    /**
     * Registers a kind whose canonical objects are stored as the given class.
     */
    static void register(ObjectType ot, String entityType, Class<?> clazz) {
        TYPE_TO_ID.put(entityType, ot.getNumber());
        CLASS_TO_TYPE.put(clazz, entityType);
        registerClass(ot, CANONICAL, clazz);
    }

    /**
     * Registers a kind like {@link #register}, but leaves a class already registered for the
     * object type and property group in place: the more specific registrations made before win.
     */
    static void registerIfAbsent(ObjectType ot, String entityType, Class<?> clazz) {
        TYPE_TO_ID.putIfAbsent(entityType, ot.getNumber());
        CLASS_TO_TYPE.putIfAbsent(clazz, entityType);
        registerClassIfAbsent(ot, CANONICAL, clazz);
    }

    static void registerClassIfAbsent(ObjectType ot, String propertyGroup, Class<?> clazz) {
        ID_TO_CLASSES.computeIfAbsent(ot.getNumber(), k -> new LinkedHashMap<>()).putIfAbsent(propertyGroup, clazz);
        CLASS_TO_GROUP.putIfAbsent(clazz, propertyGroup);
    }

    static void registerClass(ObjectType ot, String propertyGroup, Class<?> clazz) {
        ID_TO_CLASSES.computeIfAbsent(ot.getNumber(), k -> new LinkedHashMap<>()).put(propertyGroup, clazz);
        CLASS_TO_GROUP.putIfAbsent(clazz, propertyGroup);
    }

    /**
     * Registers the entity type of a vendor object as a name of the kind built from it.
     */
    private static void registerVendorType(String vendorEntityType, ObjectType ot) {
        TYPE_TO_ID.put(vendorEntityType, ot.getNumber());
    }

    /**
     * @return the object type number of an entity type
     * @throws IllegalArgumentException for an entity type that is not registered
     */
    public static int mapObjectType(String entityType) {
        Integer id = TYPE_TO_ID.get(entityType);
        if (id == null && entityType != null && entityType.startsWith(BaseEvent.EVENT_ENTITY_TYPE_PREFIX)) {
            // An event class serving several kinds names the kind's object type after the prefix.
            ObjectType ot = objectTypeOrNull(entityType.substring(BaseEvent.EVENT_ENTITY_TYPE_PREFIX.length()));
            id = ot == null ? null : ot.getNumber();
        }
        if (id == null) {
            throw new IllegalArgumentException("No object type registered for entity type " + entityType);
        }
        return id;
    }

    private static ObjectType objectTypeOrNull(String name) {
        try {
            return ObjectType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * @return the object type number of an entity type, for the object stored under the given
     *         property group. Every property group of a kind shares its object type number.
     */
    public static int mapObjectType(String entityType, String propertyGroup) {
        return mapObjectType(entityType);
    }

    public static int getIdForType(String entityType) {
        return mapObjectType(entityType);
    }

    public static int getIdForType(String entityType, String propertyGroup) {
        return mapObjectType(entityType, propertyGroup);
    }

    /**
     * @return the class objects of this type are stored as under the canonical property group
     */
    public static Class getClassForId(int objectType) {
        return getClassForId(objectType, CANONICAL);
    }

    /**
     * @throws IllegalArgumentException when no class is registered for the type and group
     */
    public static Class getClassForId(int objectType, String propertyGroup) {
        Class<?> clazz = ID_TO_CLASSES.getOrDefault(objectType, Collections.emptyMap()).get(propertyGroup);
        if (clazz == null) {
            throw new IllegalArgumentException("No class registered for object type " + objectType
                    + " and property group " + propertyGroup);
        }
        return clazz;
    }

    /**
     * @return the property groups objects of this type are stored under
     */
    public static Set<String> getPropertyGroupsForId(int objectType) {
        return Collections.unmodifiableSet(
                ID_TO_CLASSES.getOrDefault(objectType, Collections.emptyMap()).keySet());
    }

    /**
     * @return the property group a class is stored under, or null for a class that is not
     *         registered
     */
    public static String getPropertyGroupForClass(Class objClass) {
        return CLASS_TO_GROUP.get(objClass);
    }

    /**
     * @throws IllegalArgumentException for a class that is not registered
     */
    public static String getEntityTypeForClass(Class<?> clazz) {
        String type = CLASS_TO_TYPE.get(clazz);
        if (type == null) {
            throw new IllegalArgumentException("No entity type registered for " + clazz.getName());
        }
        return type;
    }

    /**
     * @return every registered object type number with its canonical class
     */
    public static Map<Integer, Class<?>> getCanonicalClasses() {
        Map<Integer, Class<?>> result = new LinkedHashMap<>();
        ID_TO_CLASSES.forEach((ot, classes) -> {
            if (classes.containsKey(CANONICAL)) {
                result.put(ot, classes.get(CANONICAL));
            }
        });
        return result;
    }
}
