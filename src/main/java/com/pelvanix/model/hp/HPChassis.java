/*
 * Holds the stored record of a blade chassis: ids, description, model, serial, vendor, and ordered
 * lists of references to its blades and interconnects. Both lists start empty and grow through
 * addBlade and addInterconnect. Each of those methods first recreates its list if a setter has set
 * it to null, then appends.
 */
package com.pelvanix.model.hp;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.VendorType;
import java.util.ArrayList;
import java.util.List;

/**
 * A canonical HP (c7000, Virtual Connect, OneView) object of the config store.
 */
public class HPChassis extends BaseDataEntity {

    /**
     * A fixed type string; each HP class here keeps its own value in the same dotted form.
     */
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.HPChassis.config";
    /**
     * This is a List, so the same blade reference can be appended more than once. addBlade does
     * not check for duplicates, unlike the set-based switch ports of HPInterconnect.
     */
    private List<Reference> blades = new ArrayList<>();
    private String chassisId;
    private String description;
    private List<Reference> interconnects = new ArrayList<>();
    private String model;
    private String serial;
    private VendorType vendorType;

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<Reference> getInterconnects() {
        return interconnects;
    }

    public void setInterconnects(List<Reference> interconnects) {
        this.interconnects = interconnects;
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

    public VendorType getVendorType() {
        return vendorType;
    }

    public void setVendorType(VendorType vendorType) {
        this.vendorType = vendorType;
    }

    public void addBlade(Reference value) {
        // This guard is needed because setBlades(null) is accepted; without it the add below would
        // throw NullPointerException.
        if (blades == null) {
            blades = new ArrayList<>();
        }
        blades.add(value);
    }

    /**
     * Follows the same rule as addBlade: it recreates a nulled list, then appends without checking
     * for duplicates, so insertion order is kept.
     */
    public void addInterconnect(Reference value) {
        if (interconnects == null) {
            interconnects = new ArrayList<>();
        }
        interconnects.add(value);
    }
}
