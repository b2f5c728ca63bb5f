/*
 * Holds one ServiceNow configuration item: a discovered application, a property bag, the
 * ServiceNow application references it belongs to, and two lists of referred entities. The
 * collections start empty, and the two add methods recreate a collection if a setter has set it to
 * null.
 */
package com.pelvanix.model.cmdb.servicenow;

import com.pelvanix.model.core.PropertyBag;
import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A canonical CMDB (ServiceNow) object of the config store.
 */
public class ServiceNowEntity extends ServiceNowBaseEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.ServiceNowEntity.config";

    private Reference discoveredApplication;
    private PropertyBag properties;
    private List<Reference> referredVRNIEntities = new ArrayList<>();
    /**
     * A second list under a near-identical name, kept apart from referredVRNIEntities;
     * addReferredVRNIEntity never writes to it, and only its setter does.
     */
    private List<Reference> referredVRNIEntitys = new ArrayList<>();
    private Set<Reference> serviceNowApplications = new HashSet<>();

    /**
     * The properties of this class by the path a diff of two stored versions names them with.
     */
    public static enum FieldsEnum {
        /**
         * Shadows the FieldsEnum of ServiceNowBaseEntity and CMDBBaseEntity, so inside this class
         * the name means this enum. It lists only properties and referredVRNIEntities, not
         * discoveredApplication, referredVRNIEntitys or serviceNowApplications.
         */
        PROPERTIES("properties"),
        REFERREDVRNIENTITIES("referredVRNIEntities");

        private final String fieldName;

        FieldsEnum(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getFieldName() {
            return fieldName;
        }
    }

    public Reference getDiscoveredApplication() {
        return discoveredApplication;
    }

    public void setDiscoveredApplication(Reference discoveredApplication) {
        this.discoveredApplication = discoveredApplication;
    }

    public PropertyBag getProperties() {
        return properties;
    }

    public void setProperties(PropertyBag properties) {
        this.properties = properties;
    }

    public List<Reference> getReferredVRNIEntities() {
        return referredVRNIEntities;
    }

    public void setReferredVRNIEntities(List<Reference> referredVRNIEntities) {
        this.referredVRNIEntities = referredVRNIEntities;
    }

    public List<Reference> getReferredVRNIEntitys() {
        return referredVRNIEntitys;
    }

    public void setReferredVRNIEntitys(List<Reference> referredVRNIEntitys) {
        this.referredVRNIEntitys = referredVRNIEntitys;
    }

    public Set<Reference> getServiceNowApplications() {
        return serviceNowApplications;
    }

    public void setServiceNowApplications(Set<Reference> serviceNowApplications) {
        this.serviceNowApplications = serviceNowApplications;
    }

    /**
     * Appends to referredVRNIEntities, which is a List, so a repeated reference is added again.
     */
    public void addReferredVRNIEntity(Reference value) {
        if (referredVRNIEntities == null) {
            referredVRNIEntities = new ArrayList<>();
        }
        referredVRNIEntities.add(value);
    }

    /**
     * Adds to a HashSet, so adding a reference that is already held changes nothing.
     */
    public void addServiceNowApplication(Reference value) {
        if (serviceNowApplications == null) {
            serviceNowApplications = new HashSet<>();
        }
        serviceNowApplications.add(value);
    }
}
