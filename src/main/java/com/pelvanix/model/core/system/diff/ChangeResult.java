package com.pelvanix.model.core.system.diff;

import com.pelvanix.model.protobufs.PropertyChange;
import java.util.ArrayList;
import java.util.List;

/**
 * A change result, as part of the model.
 */
public class ChangeResult {
    private List<PropertyChange> effectiveChanges = new ArrayList<>();

    public List<PropertyChange> getEffectiveChanges() {
        return effectiveChanges;
    }

    public void setEffectiveChanges(List<PropertyChange> effectiveChanges) {
        this.effectiveChanges = effectiveChanges;
    }

    /**
     * @return true when at least one property changed
     */
    public boolean hasChanged() {
        return !effectiveChanges.isEmpty();
    }
}
