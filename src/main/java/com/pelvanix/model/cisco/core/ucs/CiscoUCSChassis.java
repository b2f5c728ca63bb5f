/*
 * Models a UCS chassis with chassis id, model, serial and vendor strings and two ordered lists of
 * References: blades and chassis FEXes. Each list has an add method that creates the list if a
 * setter left it null, so callers never need to prepare it before adding.
 */
package com.pelvanix.model.cisco.core.ucs;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.List;

/**
 * A canonical Cisco UCS object of the config store.
 */
public class CiscoUCSChassis extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.CiscoUCSChassis.config";
    /**
     * Lists, not sets: the same Reference can appear twice, and order follows the add calls.
     */
    private List<Reference> blades = new ArrayList<>();
    private String chassisId;
    private List<Reference> ciscoChassisFexes = new ArrayList<>();
    private String model;
    private String serial;
    private String vendor;

    public List<Reference> getBlades() {
        return blades;
    }

    public void setBlades(List<Reference> blades) {
        this.blades = blades;
    }

    public String getChassisId() {
        return chassisId;
    }

    public void setChassisId(String chassisId) {
        this.chassisId = chassisId;
    }

    public List<Reference> getCiscoChassisFexes() {
        return ciscoChassisFexes;
    }

    public void setCiscoChassisFexes(List<Reference> ciscoChassisFexes) {
        this.ciscoChassisFexes = ciscoChassisFexes;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public void addBlade(Reference value) {
        // Example: after setBlades(null), addBlade(r) builds a new ArrayList, and the chassis then
        // holds exactly [r].
        if (blades == null) {
            blades = new ArrayList<>();
        }
        blades.add(value);
    }

    public void addCiscoChassisFex(Reference value) {
        // Same guard for the FEX list, so addCiscoChassisFex also works after
        // setCiscoChassisFexes(null).
        if (ciscoChassisFexes == null) {
            ciscoChassisFexes = new ArrayList<>();
        }
        ciscoChassisFexes.add(value);
    }
}
