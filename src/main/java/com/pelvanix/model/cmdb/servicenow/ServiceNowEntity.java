package com.pelvanix.model.cmdb.servicenow;

import com.pelvanix.model.cmdb.CMDBRelation;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A canonical CMDB (ServiceNow) object of the config store.
 */
public class ServiceNowEntity extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.ServiceNowEntity.config";

    public static final String FieldsEnum = "fieldsenum";
    private String ciClass;
    private Reference discoveredApplication;
    private Set<CMDBRelation> outboundRelationships = new HashSet<>();
    private String properties;
    private List<Reference> referredVRNIEntities = new ArrayList<>();
    private List<Reference> referredVRNIEntitys = new ArrayList<>();
    private Set<Reference> serviceNowApplications = new HashSet<>();

    public String getCiClass() {
        return ciClass;
    }

    public void setCiClass(String ciClass) {
        this.ciClass = ciClass;
    }

    public Reference getDiscoveredApplication() {
        return discoveredApplication;
    }

    public void setDiscoveredApplication(Reference discoveredApplication) {
        this.discoveredApplication = discoveredApplication;
    }

    public Set<CMDBRelation> getOutboundRelationships() {
        return outboundRelationships;
    }

    public void setOutboundRelationships(Set<CMDBRelation> outboundRelationships) {
        this.outboundRelationships = outboundRelationships;
    }

    public String getProperties() {
        return properties;
    }

    public void setProperties(String properties) {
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

    public void addReferredVRNIEntity(Reference value) {
        if (referredVRNIEntitys == null) {
            referredVRNIEntitys = new ArrayList<>();
        }
        referredVRNIEntitys.add(value);
    }

    public void addServiceNowApplication(Reference value) {
        if (serviceNowApplications == null) {
            serviceNowApplications = new HashSet<>();
        }
        serviceNowApplications.add(value);
    }
}
