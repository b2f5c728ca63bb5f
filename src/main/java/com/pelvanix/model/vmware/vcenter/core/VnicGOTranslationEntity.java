package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The canonical vnic go translation entity as the programs store it in the config store.
 */
public class VnicGOTranslationEntity extends BaseDataEntity {
    private Set<Reference> directMemberGOs = new HashSet<>();
    private List<Reference> groupingObjects = new ArrayList<>();
    private Set<Reference> ipTransGOs = new HashSet<>();
    private Reference vnic;

    public Set<Reference> getDirectMemberGOs() {
        return directMemberGOs;
    }

    public void setDirectMemberGOs(Set<Reference> directMemberGOs) {
        this.directMemberGOs = directMemberGOs;
    }

    public List<Reference> getGroupingObjects() {
        return groupingObjects;
    }

    public void setGroupingObjects(List<Reference> groupingObjects) {
        this.groupingObjects = groupingObjects;
    }

    public Set<Reference> getIpTransGOs() {
        return ipTransGOs;
    }

    public void setIpTransGOs(Set<Reference> ipTransGOs) {
        this.ipTransGOs = ipTransGOs;
    }

    public Reference getVnic() {
        return vnic;
    }

    public void setVnic(Reference vnic) {
        this.vnic = vnic;
    }

    /**
     * The properties of this class by the path a diff of two stored versions names them with.
     */
    public static enum FieldsEnum {
        GROUPINGOBJECTS("groupingObjects");

        private final String fieldName;

        FieldsEnum(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getFieldName() {
            return fieldName;
        }
    }
}
