package com.pelvanix.model.pan;

import java.util.ArrayList;
import java.util.List;

/**
 * A Palo Alto Networks (Panorama) object as the collector sends it (read from JSON).
 */
public class PanMembership {
    private List<PanReference> members = new ArrayList<>();
    private boolean negate;

    public List<PanReference> getMembers() {
        return members;
    }

    public void setMembers(List<PanReference> members) {
        this.members = members;
    }

    public boolean isNegate() {
        return negate;
    }

    public void setNegate(boolean negate) {
        this.negate = negate;
    }
}
