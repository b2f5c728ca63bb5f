package com.pelvanix.model.aws.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

public class AWSDXGatewayAssociation extends BaseDataEntity {

    public static final String FieldsEnum = "fieldsenum";
    private Reference dxGateway;

    public Reference getDxGateway() {
        return dxGateway;
    }

    public void setDxGateway(Reference dxGateway) {
        this.dxGateway = dxGateway;
    }
}
