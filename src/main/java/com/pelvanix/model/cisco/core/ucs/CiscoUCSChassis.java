package com.pelvanix.model.cisco.core.ucs;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.List;

public class CiscoUCSChassis extends BaseDataEntity {
    private List<Reference> blades = new ArrayList<>();
    private List<Reference> ciscoChassisFexes = new ArrayList<>();

    public List<Reference> getBlades() {
        return blades;
    }

    public void setBlades(List<Reference> blades) {
        this.blades = blades;
    }

    public List<Reference> getCiscoChassisFexes() {
        return ciscoChassisFexes;
    }

    public void setCiscoChassisFexes(List<Reference> ciscoChassisFexes) {
        this.ciscoChassisFexes = ciscoChassisFexes;
    }

    public void addBlade(Reference value) {
        if (blades == null) {
            blades = new ArrayList<>();
        }
        blades.add(value);
    }

    public void addCiscoChassisFex(Reference value) {
        if (ciscoChassisFexes == null) {
            ciscoChassisFexes = new ArrayList<>();
        }
        ciscoChassisFexes.add(value);
    }
}
