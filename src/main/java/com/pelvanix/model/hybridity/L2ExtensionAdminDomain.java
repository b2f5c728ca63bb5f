/*
 * A FlowContext typed by EipBasedFlowLookupTable that gathers references to layer-2 extensions and
 * to the networks they stretch.
 */
package com.pelvanix.model.hybridity;

import com.pelvanix.model.core.EipBasedFlowLookupTable;
import com.pelvanix.model.core.FlowContext;
import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The canonical l2 extension admin domain as the programs store it in the config store.
 */
public class L2ExtensionAdminDomain extends FlowContext<EipBasedFlowLookupTable> {
    private Set<Reference> extendedL2Networks = new HashSet<>();
    private List<Reference> extensions = new ArrayList<>();

    public Set<Reference> getExtendedL2Networks() {
        return extendedL2Networks;
    }

    public void setExtendedL2Networks(Set<Reference> extendedL2Networks) {
        this.extendedL2Networks = extendedL2Networks;
    }

    public List<Reference> getExtensions() {
        return extensions;
    }

    public void setExtensions(List<Reference> extensions) {
        this.extensions = extensions;
    }

    /**
     * Skips a value that is already in the list, so the list keeps one copy of each value in
     * insertion order. The contains check scans the whole list, and a list set to null through
     * setExtensions makes this call throw.
     */
    public void addExtension(Reference value) {
        if (!getExtensions().contains(value)) {
            getExtensions().add(value);
        }
    }

    /**
     * For the set, add alone would already ignore an equal element; either way only one copy is
     * kept.
     */
    public void addExtendedL2Network(Reference value) {
        if (!getExtendedL2Networks().contains(value)) {
            getExtendedL2Networks().add(value);
        }
    }
}
