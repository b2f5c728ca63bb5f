package com.pelvanix.model.aws.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * A canonical AWS object of the config store.
 */
public class AWSDXGatewayAssociation extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.AWSDXGatewayAssociation.config";

    private Set<IpAddress> allowedPrefixesToDirectConnectGateway = new HashSet<>();
    private Reference associatedGateway;
    private String state;
    private Reference dxGateway;

    public Set<IpAddress> getAllowedPrefixesToDirectConnectGateway() {
        return allowedPrefixesToDirectConnectGateway;
    }

    public void setAllowedPrefixesToDirectConnectGateway(Set<IpAddress> allowedPrefixesToDirectConnectGateway) {
        this.allowedPrefixesToDirectConnectGateway = allowedPrefixesToDirectConnectGateway;
    }

    /** The gateway (e.g. a transit gateway) the direct connect gateway is associated with. */
    public Reference getAssociatedGateway() {
        return associatedGateway;
    }

    public void setAssociatedGateway(Reference associatedGateway) {
        this.associatedGateway = associatedGateway;
    }

    public Reference getDxGateway() {
        return dxGateway;
    }

    public void setDxGateway(Reference dxGateway) {
        this.dxGateway = dxGateway;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    /**
     * The fields of this class, by the names a generic reference update names them with.
     */
    public enum FieldsEnum {
        ASSOCIATEDGATEWAY("associatedGateway");

        private final String fieldName;

        FieldsEnum(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getFieldName() {
            return fieldName;
        }
    }
}
