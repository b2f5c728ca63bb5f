/*
 * Wraps one SDK InternetGateway as the payload of a canonical store object; the setter keeps the
 * given reference and the getter returns that same object, null until set.
 */
package com.pelvanix.model.aws.ec2.core;

import com.amazonaws.services.ec2.model.InternetGateway;
import com.pelvanix.model.core.BaseDataEntity;

/**
 * A canonical AWS object of the config store.
 */
public class AWSInternetGatewayExtended extends BaseDataEntity {
    private InternetGateway internetGateway;

    public InternetGateway getInternetGateway() {
        return internetGateway;
    }

    public void setInternetGateway(InternetGateway internetGateway) {
        this.internetGateway = internetGateway;
    }
}
