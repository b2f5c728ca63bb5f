package com.pelvanix.model.hp;

import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.VendorType;
import java.util.ArrayList;
import java.util.List;

public class HPChassis {
    private String assetIdentifier;
    private List<Reference> blades = new ArrayList<>();
    private String chassisId;
    private String description;
    private String model;
    private ModelKey modelKey;
    private String name;
    private String objectGuid;
    private String serial;
    private String vendorId;
    private VendorType vendorType;

    public String getAssetIdentifier() {
        return assetIdentifier;
    }

    public void setAssetIdentifier(String assetIdentifier) {
        this.assetIdentifier = assetIdentifier;
    }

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

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public ModelKey getModelKey() {
        return modelKey;
    }

    public void setModelKey(ModelKey modelKey) {
        this.modelKey = modelKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getObjectGuid() {
        return objectGuid;
    }

    public void setObjectGuid(String objectGuid) {
        this.objectGuid = objectGuid;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getVendorId() {
        return vendorId;
    }

    public void setVendorId(String vendorId) {
        this.vendorId = vendorId;
    }

    public VendorType getVendorType() {
        return vendorType;
    }

    public void setVendorType(VendorType vendorType) {
        this.vendorType = vendorType;
    }

    public void addBlade(Reference value) {
        if (blades == null) {
            blades = new ArrayList<>();
        }
        blades.add(value);
    }
}
