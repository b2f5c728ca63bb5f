package com.pelvanix.model.datamodel;

import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseManager;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.system.ModelObjectMapper;
import com.pelvanix.model.protobufs.MetricInfo;
import com.pelvanix.model.protobufs.ObjectInfo;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.view.ViewDefinition;
import com.pelvanix.model.view.ViewDefinitionType;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;
import org.apache.commons.lang3.tuple.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the programs know about the object types beyond their classes: which types are meta
 * types, standing for every type of a family (e.g. FLOW_CONTEXT for all address domains).
 */
public class DataModel {

    private final Map<ObjectType, List<ObjectType>> metaTypes;
    private final Map<Pair<ObjectType, ViewDefinitionType>, ViewDefinition> viewDefinitions = new ConcurrentHashMap<>();

    DataModel(Map<ObjectType, List<ObjectType>> metaTypes) {
        this.metaTypes = metaTypes;
    }

    /** The group types whose objects are kept as ArkinGroup (applications, tiers, groups). */
    private static final Set<ObjectType> ARKIN_GROUP_TYPES = Collections.unmodifiableSet(EnumSet.of(
            ObjectType.ARKIN_GROUP, ObjectType.ARKIN_POLICY_GROUP, ObjectType.ARKIN_APPLICATION, ObjectType.ARKIN_TIER));

    /** The concrete types of virtual machines; GENERIC_VM stands for any of them. */
    private static final List<ObjectType> VM_TYPES = Collections.unmodifiableList(Arrays.asList(
            ObjectType.VM, ObjectType.KVM_VM));

    public static boolean isArkinGroup(ObjectType objectType) {
        return ARKIN_GROUP_TYPES.contains(objectType);
    }

    /** @return whether any of the types is an arkin group type */
    public static boolean anyArkinGroup(ObjectType... objectTypes) {
        for (ObjectType objectType : objectTypes) {
            if (isArkinGroup(objectType)) {
                return true;
            }
        }
        return false;
    }

    /** @return whether the type is a Kubernetes object (cluster, namespace, node, service, pod ...) */
    public static boolean isK8sType(ObjectType objectType) {
        return objectType != null && objectType.name().startsWith("KUBERNETES_")
                && objectType != ObjectType.KUBERNETES_DATA_SOURCE;
    }

    public List<ObjectType> getVmTypes() {
        return VM_TYPES;
    }

    /** @return whether the type is a virtual machine, of any kind */
    public boolean isVm(ObjectType objectType) {
        return objectType == ObjectType.GENERIC_VM || VM_TYPES.contains(objectType);
    }

    public boolean isMetaType(ObjectType objectType) {
        return metaTypes.containsKey(objectType);
    }

    /**
     * @return the types a meta type stands for, or the type itself when it is not a meta type
     */
    public List<ObjectType> expandTypes(ObjectType objectType) {
        List<ObjectType> expanded = metaTypes.get(objectType);
        return expanded != null ? Collections.unmodifiableList(expanded)
                : Collections.singletonList(objectType);
    }

    /** @return the types the types stand for (see expandTypes of one type), each once, in order */
    public java.util.Set<ObjectType> expandTypes(java.util.Collection<ObjectType> objectTypes) {
        java.util.Set<ObjectType> expanded = new java.util.LinkedHashSet<>();
        for (ObjectType objectType : objectTypes) {
            expanded.addAll(expandTypes(objectType));
        }
        return expanded;
    }

    /** @return every object type, in number order */
    public List<ObjectType> getAllObjectTypes() {
        List<ObjectType> all = new ArrayList<>(Arrays.asList(ObjectType.values()));
        all.sort(Comparator.comparingInt(ObjectType::getNumber));
        return all;
    }

    /** @return every object type that is not a meta type, in number order */
    public List<ObjectType> getAllObjectTypesExcludeMeta() {
        List<ObjectType> all = getAllObjectTypes();
        all.removeIf(this::isMetaType);
        return all;
    }

    /** @return the property groups objects of the type are stored under */
    public Set<String> getSupportedPropertyGroups(ObjectType objectType) {
        return ModelObjectMapper.getPropertyGroupsForId(objectType.getNumber());
    }

    /** @return whether objects of the type are events (their canonical class is an event) */
    public boolean isEventType(ObjectType objectType) {
        Class<?> clazz = canonicalClass(objectType);
        return clazz != null && IEvent.class.isAssignableFrom(clazz);
    }

    /** @return whether objects of the type are kept in the denorm property group */
    public boolean isDenormObject(ObjectType objectType) {
        return getSupportedPropertyGroups(objectType).contains(BaseCoreEntity.PropertyName._denorm.name());
    }

    /**
     * @return whether a change of an object of the type is reported as a change event: for stored
     * entities, not for events (an event is a change report itself) nor for meta types
     */
    public boolean shouldCreateChangeEvent(ObjectType objectType) {
        return !isMetaType(objectType) && canonicalClass(objectType) != null && !isEventType(objectType);
    }

    /**
     * @return what the model knows of the type: its name (the class its objects are stored as, or the
     * type's own name), singular and plural display names, and for a meta type the types it stands for
     */
    public ObjectInfo getTypeInfo(ObjectType objectType) {
        Class<?> clazz = canonicalClass(objectType);
        String name = clazz != null ? clazz.getSimpleName() : objectType.name();
        String singular = displayName(name);
        ObjectInfo.Builder info = ObjectInfo.newBuilder()
                .setType(objectType)
                .setName(name)
                .setSingularName(singular)
                .setPluralName(singular.endsWith("s") ? singular + "es" : singular + "s");
        if (isMetaType(objectType)) {
            info.addAllMetaFor(expandTypes(objectType));
        }
        return info.build();
    }

    private static Class<?> canonicalClass(ObjectType objectType) {
        return ModelObjectMapper.getCanonicalClasses().get(objectType.getNumber());
    }

    /** "CiscoL3SwitchDevice" -> "Cisco L3 Switch Device", "AWS_TGW_ATTACHMENT" -> "Aws Tgw Attachment" */
    static String displayName(String name) {
        if (name.contains("_") || name.equals(name.toUpperCase())) {
            StringBuilder sb = new StringBuilder();
            for (String part : name.toLowerCase().split("_")) {
                if (!part.isEmpty()) {
                    sb.append(sb.length() > 0 ? " " : "").append(Character.toUpperCase(part.charAt(0)))
                            .append(part.substring(1));
                }
            }
            return sb.toString();
        }
        return String.join(" ", name.split("(?<=[a-z0-9])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])"));
    }

    /** @return the meta types that stand for the type (among others) */
    public List<ObjectType> getMetaTypesFor(ObjectType objectType) {
        List<ObjectType> metas = new ArrayList<>();
        metaTypes.forEach((meta, types) -> {
            if (types.contains(objectType)) {
                metas.add(meta);
            }
        });
        return metas;
    }

    /** @return the metric with the dotted name, or null for a name the registry does not hold */
    public MetricInfo getMetricInfo(String metricName) {
        return MetricRegistry.ALL.get(metricName);
    }

    /** @return the metric with the numeric id */
    public MetricInfo getMetricInfo(int numericId) {
        return MetricRegistry.ALL.get(MetricRegistry.toStr(numericId));
    }

    /**
     * The metrics of each object type, by the first part of their names: the vCenter metric groups
     * on the objects the vCenter metrics are mapped to (VmwareMetricsMapperUtil), the net metrics
     * that the layer-2 metric programs roll up to a layer-2 network from its vnics, the flow metrics
     * on flows and the SD-WAN metrics on links and link applications.
     */
    private static final Map<ObjectType, String> METRIC_PREFIX_BY_TYPE = new java.util.EnumMap<>(ObjectType.class);

    static {
        for (ObjectType netType : new ObjectType[] {ObjectType.VNIC, ObjectType.VMKNIC, ObjectType.SWITCH_PORT,
                ObjectType.VXLAN_L2_NETWORK, ObjectType.VLAN_L2_NETWORK}) {
            METRIC_PREFIX_BY_TYPE.put(netType, "net");
        }
        METRIC_PREFIX_BY_TYPE.put(ObjectType.VM_DATASTORE_LINK, "datastore");
        METRIC_PREFIX_BY_TYPE.put(ObjectType.HOST_DATASTORE_LINK, "datastore");
        METRIC_PREFIX_BY_TYPE.put(ObjectType.VIRTUAL_DISK, "virtualDisk");
        METRIC_PREFIX_BY_TYPE.put(ObjectType.VM_SNAPSHOT, "snapshot");
        METRIC_PREFIX_BY_TYPE.put(ObjectType.HOST_DISK_LINK, "disk");
        METRIC_PREFIX_BY_TYPE.put(ObjectType.FLOW_INFO, "flow");
        METRIC_PREFIX_BY_TYPE.put(ObjectType.VELOCLOUD_LINK, "velocloud");
        METRIC_PREFIX_BY_TYPE.put(ObjectType.VELOCLOUD_LINK_APPLICATION, "velocloudl7app");
    }

    /** @return the registry's metrics of objects of the type, in registry order; none for a type without metrics */
    public Set<MetricInfo> getMetricInfosForType(ObjectType objectType) {
        Set<MetricInfo> infos = new java.util.LinkedHashSet<>();
        String prefix = METRIC_PREFIX_BY_TYPE.get(objectType);
        if (prefix != null) {
            MetricRegistry.ALL.forEach((name, info) -> {
                if (name.startsWith(prefix + ".")) {
                    infos.add(info);
                }
            });
        }
        return infos;
    }

    /**
     * @return the types whose objects are roots of deletion: the managers (data sources), whose
     * delete takes the objects read from them along
     */
    public Set<ObjectType> getDeleteRootTypes() {
        Set<ObjectType> roots = EnumSet.noneOf(ObjectType.class);
        for (ObjectType objectType : getAllObjectTypesExcludeMeta()) {
            Class<?> clazz = canonicalClass(objectType);
            if (clazz != null && BaseManager.class.isAssignableFrom(clazz)) {
                roots.add(objectType);
            }
        }
        return roots;
    }

    /**
     * @return the type of the inventory objects that list the managers' objects of the type (the
     * type named <TYPE>_INVENTORY, e.g. VM_INVENTORY for VM), or null when the type has none
     */
    public ObjectType getInventoryType(ObjectType objectType) {
        // the one inventory named otherwise: an NSX manager's logical switches, as NSXManagerEventsFunction reads them
        if (objectType == ObjectType.VXLAN_L2_MANAGEMENT_DOMAIN) {
            return ObjectType.VXLAN_MANAGEMENT_DOMAIN_INVENTORY;
        }
        try {
            return ObjectType.valueOf(objectType.name() + "_INVENTORY");
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** @return whether the property group of objects of the type is indexed by type in the config store */
    public boolean isIndexable(ObjectType objectType, String propertyName) {
        return ConfigStoreUtils.isIndexable(propertyName, objectType.getNumber()) == ConfigStore.Indexable.INDEX;
    }

    /**
     * @return whether objects of the type are not stored themselves (meta types, which stand for a
     * family of types, and types no stored class belongs to)
     */
    public boolean isVirtualType(ObjectType objectType) {
        return isMetaType(objectType) || canonicalClass(objectType) == null && !isDenormObject(objectType);
    }

    /**
     * Registers how the denormalized views of objects of the type are cut and extended for a view
     * type; a later definition for the same type and view type replaces an earlier one.
     */
    public void addViewDefinition(ViewDefinition viewDefinition) {
        viewDefinitions.put(Pair.of(viewDefinition.getObjectType(), viewDefinition.getViewDefinitionType()),
                viewDefinition);
    }

    /**
     * @return the view definition registered for the type and view type, or null when the type's
     * denormalized view is given as stored
     */
    public ViewDefinition getViewDefinition(ObjectType objectType, ViewDefinitionType viewDefinitionType) {
        return viewDefinitions.get(Pair.of(objectType, viewDefinitionType));
    }

    /** A property objects of a type have: its name, the name shown to people and its Java type. */
    public static class PropertyNameAndType {
        public final String name;
        public final String friendlyName;
        public final Class<?> type;
        private final boolean recordVersion;
        private final boolean updateLatest;

        public PropertyNameAndType(String name, String friendlyName, Class<?> type) {
            this(name, friendlyName, type, false, false);
        }

        /**
         * @param recordVersion whether a change of the property makes a new version of the object
         * @param updateLatest whether a change of the property rewrites the object's latest version
         */
        public PropertyNameAndType(String name, String friendlyName, Class<?> type, boolean recordVersion,
                boolean updateLatest) {
            this.name = name;
            this.friendlyName = friendlyName;
            this.type = type;
            this.recordVersion = recordVersion;
            this.updateLatest = updateLatest;
        }

        public boolean recordVersion() {
            return recordVersion;
        }

        public boolean updateLatest() {
            return updateLatest;
        }

        @Override
        public String toString() {
            return name + "(" + friendlyName + ", " + (type == null ? "?" : type.getSimpleName()) + ")";
        }
    }

    private final Map<ObjectType, List<org.apache.commons.collections4.Trie<String, PropertyNameAndType>>> propertiesMaps =
            new ConcurrentHashMap<>();

    /**
     * @return the properties of objects of the type (of each type a meta type stands for), one trie
     * by property name for each class the objects are stored as (one per property group): the
     * fields of a protobuf message, the bean properties of another class
     */
    public List<org.apache.commons.collections4.Trie<String, PropertyNameAndType>> getPropertiesMapFor(
            ObjectType objectType) {
        return propertiesMaps.computeIfAbsent(objectType, ot -> {
            List<org.apache.commons.collections4.Trie<String, PropertyNameAndType>> tries = new ArrayList<>();
            for (ObjectType type : expandTypes(ot)) {
                for (String group : getSupportedPropertyGroups(type)) {
                    tries.add(propertiesOf(ModelObjectMapper.getClassForId(type.getNumber(), group)));
                }
            }
            return Collections.unmodifiableList(tries);
        });
    }

    private static org.apache.commons.collections4.Trie<String, PropertyNameAndType> propertiesOf(Class<?> clazz) {
        org.apache.commons.collections4.Trie<String, PropertyNameAndType> trie =
                new org.apache.commons.collections4.trie.PatriciaTrie<>();
        if (com.google.protobuf.Message.class.isAssignableFrom(clazz)) {
            try {
                com.google.protobuf.Descriptors.Descriptor descriptor =
                        (com.google.protobuf.Descriptors.Descriptor) clazz.getMethod("getDescriptor").invoke(null);
                for (com.google.protobuf.Descriptors.FieldDescriptor field : descriptor.getFields()) {
                    trie.put(field.getJsonName(), new PropertyNameAndType(field.getJsonName(),
                            friendlyName(field.getJsonName()), fieldClass(field),
                            field.getOptions().getExtension(com.pelvanix.model.protobufs.CommonProtos.recordVersion),
                            field.getOptions().getExtension(com.pelvanix.model.protobufs.CommonProtos.updateLatest)));
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("No descriptor for " + clazz.getName(), e);
            }
            return trie;
        }
        try {
            for (java.beans.PropertyDescriptor pd : java.beans.Introspector.getBeanInfo(clazz, Object.class)
                    .getPropertyDescriptors()) {
                trie.put(pd.getName(), new PropertyNameAndType(pd.getName(), friendlyName(pd.getName()),
                        pd.getPropertyType()));
            }
        } catch (java.beans.IntrospectionException e) {
            throw new IllegalStateException("Cannot read the properties of " + clazz.getName(), e);
        }
        return trie;
    }

    private static Class<?> fieldClass(com.google.protobuf.Descriptors.FieldDescriptor field) {
        switch (field.getJavaType()) {
            case INT: return Integer.class;
            case LONG: return Long.class;
            case FLOAT: return Float.class;
            case DOUBLE: return Double.class;
            case BOOLEAN: return Boolean.class;
            case STRING: return String.class;
            case BYTE_STRING: return com.google.protobuf.ByteString.class;
            case ENUM: return Enum.class;
            default: return com.google.protobuf.Message.class;
        }
    }

    /** "srcIp" -> "Src Ip" */
    static String friendlyName(String propertyName) {
        String name = displayName(propertyName);
        return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    /**
     * @return the names of the properties of objects of the type (see {@link #getPropertiesMapFor}),
     * the ones a filter may use where an application's members are searched; with their friendly
     * names too when asked
     */
    public Set<String> getPropNamesInAppContext(ObjectType objectType, boolean withFriendlyNames) {
        Set<String> names = new java.util.HashSet<>();
        for (org.apache.commons.collections4.Trie<String, PropertyNameAndType> trie : getPropertiesMapFor(objectType)) {
            for (PropertyNameAndType property : trie.values()) {
                names.add(property.name);
                if (withFriendlyNames) {
                    names.add(property.friendlyName);
                }
            }
        }
        return names;
    }

    /**
     * @return the property named by the code (its name, else its friendly name, either in any
     * case), looked up in the tries in order; null when none has it
     */
    public PropertyNameAndType findNameAndType(String code,
            List<org.apache.commons.collections4.Trie<String, PropertyNameAndType>> propertiesMaps) {
        for (org.apache.commons.collections4.Trie<String, PropertyNameAndType> trie : propertiesMaps) {
            PropertyNameAndType property = trie.get(code);
            if (property != null) {
                return property;
            }
        }
        for (org.apache.commons.collections4.Trie<String, PropertyNameAndType> trie : propertiesMaps) {
            for (PropertyNameAndType property : trie.values()) {
                if (property.name.equalsIgnoreCase(code) || property.friendlyName.equalsIgnoreCase(code)) {
                    return property;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        List<String> names = new ArrayList<>();
        metaTypes.forEach((meta, types) -> names.add(meta + "=" + types));
        return "DataModel" + names;
    }
}
