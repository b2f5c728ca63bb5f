package com.pelvanix.programs.flow;

import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.PropertyChange;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.Trie;

public final class FlowDiffProcessor {
    public enum Action {
        CREATE,
        CLOSE,
        RECORD_VERSION,
        UPDATE_LATEST,
        DO_NOTHING
    }

    private final Map<String, DataModel.PropertyNameAndType> propertyMap = new HashMap<>();

    public FlowDiffProcessor(DataModel dataModel) {
        init(dataModel, ObjectType.FLOW_INFO);
    }

    /**
     * Flattens all tries into one name-keyed map; a name that appears again overwrites the earlier
     * entry.
     */
    private void init(DataModel dataModel, ObjectType ot) {
        List<Trie<String, DataModel.PropertyNameAndType>> props = dataModel.getPropertiesMapFor(ot);
        for (Trie<String, DataModel.PropertyNameAndType> trie : props) {
            for (DataModel.PropertyNameAndType property : trie.values()) {
                propertyMap.put(property.name, property);
            }
        }
    }

    /**
     * Determines the action to take for the given property changes.
     *
     * @param changes the property changes of a flow
     * @return RECORD_VERSION if any changed root property records versions, UPDATE_LATEST if any
     *         updates the latest state, DO_NOTHING otherwise
     */
    public final Action process(List<PropertyChange> changes) {
        if (NullOrEmpty.isTrue(changes)) return Action.DO_NOTHING;
        boolean updateLatest = false;
        // Only the first path segment decides the action; changes under unknown roots are ignored.
        for (PropertyChange change : changes) {
            //first we get the root property for the change
            String rootProperty = rootProperty(change.getPropertyPath());
            if (NullOrEmpty.isFalse(rootProperty)) {
                DataModel.PropertyNameAndType property = propertyMap.get(rootProperty);
                if (property != null) {
                    if (property.recordVersion()) {
                        // Versioning outranks updating the latest state, so the first such
                        // property ends the scan.
                        return Action.RECORD_VERSION;
                    } else if (property.updateLatest()) {
                        updateLatest = true;  // Do not return here since some fields like
                                              // recordVersion can be in a later property.
                    }
                }
            }
        }
        if (updateLatest) return Action.UPDATE_LATEST;
        return Action.DO_NOTHING;
    }

    private static String rootProperty(String property) {
        if (NullOrEmpty.isTrue(property)) return null;
        // "a.b.c" gives "a". A path made only of dots splits to no parts and yields null.
        String[] props = property.split("\\.");
        if (NullOrEmpty.isTrue(props)) return null;
        return props[0];
    }
}
