/*
 * Holds a firewall manager's device object in the config store. BaseGenericFirewallData supplies
 * the association and feature maps, and it derives the reported entity type from the model key's
 * object type once a key is set. This class adds descriptive strings and references to the
 * firewall, the router device and a service VM. Every member is a plain field with a getter and
 * setter. No method checks or derives values, and every field here starts null, so a reader must
 * handle a device whose fields were never set.
 */
package com.pelvanix.model.firewall.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.Map;
import java.util.Set;

/**
 * A canonical firewall manager object of the config store.
 */
public class GenericFirewallDeviceData extends BaseGenericFirewallData {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.GenericFirewallDeviceData.config";
    private String creator;
    /**
     * Links to the firewall object through a Reference rather than holding it; it stays null until
     * a caller sets it.
     */
    private Reference firewall;
    /**
     * The address is kept as a plain String, with no parsing or validation here.
     */
    private String ipAddress;
    private String model;
    private Reference routerDevice;
    private String type;
    private String vendor;
    private String version;
    private Reference serviceVM;

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public Reference getFirewall() {
        return firewall;
    }

    public void setFirewall(Reference firewall) {
        this.firewall = firewall;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public Reference getRouterDevice() {
        return routerDevice;
    }

    public void setRouterDevice(Reference routerDevice) {
        this.routerDevice = routerDevice;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /** The entity type of objects of this class whose vendor kind is not known. */
    public static final String BASE_ENTITY_TYPE = ENTITY_TYPE;

    public Reference getServiceVM() {
        return serviceVM;
    }

    public void setServiceVM(Reference serviceVM) {
        this.serviceVM = serviceVM;
    }
}
