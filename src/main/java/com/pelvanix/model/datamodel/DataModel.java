package com.pelvanix.model.datamodel;

import com.pelvanix.model.protobufs.ObjectType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * What the programs know about the object types beyond their classes: which types are meta
 * types, standing for every type of a family (e.g. FLOW_CONTEXT for all address domains).
 */
public class DataModel {

    private final Map<ObjectType, List<ObjectType>> metaTypes;

    DataModel(Map<ObjectType, List<ObjectType>> metaTypes) {
        this.metaTypes = metaTypes;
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

    @Override
    public String toString() {
        List<String> names = new ArrayList<>();
        metaTypes.forEach((meta, types) -> names.add(meta + "=" + types));
        return "DataModel" + names;
    }
}
