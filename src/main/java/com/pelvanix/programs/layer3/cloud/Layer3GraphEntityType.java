/*
 * Maps each supported layer 3 entity kind to the graph helper that builds it. Each constant
 * overrides createGraphHelper to return a new instance of its own helper class.
 * Layer3GraphHelperFactory finds constants with valueOf on an ObjectType name. Renaming a
 * constant, or passing a type without a matching constant, makes that lookup throw
 * IllegalArgumentException.
 */
package com.pelvanix.programs.layer3.cloud;

/**
 * Represents layer 3 entities, each creating its own ILayer3GraphHelper.
 */
public enum Layer3GraphEntityType {

    AWS_VPC_PEERING_CONNECTION {
        @Override
        ILayer3GraphHelper createGraphHelper() {
            return new AWSL3PeeringGraphHelper();
        }
    },

    AWS_VPN_GATEWAY {
        @Override
        ILayer3GraphHelper createGraphHelper() {
            return new AWSL3VPNGatewayGraphHelper();
        }
    },

    AWS_INTERNET_GATEWAY {
        @Override
        ILayer3GraphHelper createGraphHelper() {
            return new AWSL3InternetGatewayGraphHelper();
        }
    },

    VELOCLOUD_GATEWAY {
        @Override
        ILayer3GraphHelper createGraphHelper() {
            return new VeloCloudGatewayGraphHelper();
        }
    },

    AWS_SUBNET {
        @Override
        ILayer3GraphHelper createGraphHelper() {
            return new AWSL3SubnetGraphHelper();
        }
    },
    AWS_DX_TUNNEL {
        @Override
        ILayer3GraphHelper createGraphHelper() {
            return new AwsDxTunnelL3GraphHelper();
        }
    },

    CLOUD_SUBNET {
        @Override
        ILayer3GraphHelper createGraphHelper() {
            return new CloudL3SubnetGraphHelper();
        }
    };

    /**
     * Each call creates a new helper; reuse across calls comes only from the factory's cache.
     */
    abstract ILayer3GraphHelper createGraphHelper();
}
