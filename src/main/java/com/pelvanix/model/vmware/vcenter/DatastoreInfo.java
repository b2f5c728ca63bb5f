package com.pelvanix.model.vmware.vcenter;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * The vCenter datastore info as the collector sends it: a VMFS or a NAS datastore's info, named by
 * its "_typeName"; another kind (local, vSAN, vVol, ...) is read as a plain datastore info.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "_typeName", defaultImpl = DatastoreInfo.class)
@JsonSubTypes({@JsonSubTypes.Type(VmfsDatastoreInfo.class), @JsonSubTypes.Type(NasDatastoreInfo.class)})
public class DatastoreInfo {
}
