/*
 * Converts a core IP address into its protobuf form and enriches it with stored metadata. The
 * metadata is looked up in the config store's IP metadata store, keyed by the address's numeric
 * value. Enrichment is best effort: the base address is returned even when nothing is found.
 */
package com.pelvanix.model.mapper.converter;

import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.mapper.PropertyMap;
import com.pelvanix.model.mapper.SchemaToProtoTypeMapper;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.protobufs.IpDetails;
import com.pelvanix.storage.session.IReadSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpAddressGeoInfoConvertor implements PropertyConverter<com.pelvanix.model.core.IpAddress,
    com.pelvanix.model.protobufs.IpAddress> {
    private static final Logger logger = LoggerFactory.getLogger(IpAddressGeoInfoConvertor.class.getName());

    /**
     * utility method to fetch geo information for ip object
     */
    @Override
    public com.pelvanix.model.protobufs.IpAddress convert(IReadSession session, Schema sourceSchema,
        com.pelvanix.model.core.IpAddress source, PropertyMap propertyMap, SchemaToProtoTypeMapper typeMapper
    ) {
        // The address, prefix length and type are set before the lookup, so the result is complete
        // even if the lookup then fails.
        com.pelvanix.model.protobufs.IpAddress.Builder b
            = IpAddressUtils.createIpAddress(source.getIpAddress(), source.getPrefixLength(),
                source.getIpAddressType()).toBuilder();
        try {
            IpDetails ipDetails = session.getConfigStore()
                .getIpMetadataStore()
                .get(IpAddressUtils.ipToLong(source.getIpAddress()))
                .get();
            if (ipDetails != null) {
                b.setIpMetadata(ipDetails);
            }
        } catch (Exception e) {
            // The error is logged and not rethrown, so a failing lookup leaves the result without
            // metadata instead of failing the conversion.
            logger.error("Error in processing geo info for ip {}", source, e);
        }
        return b.build();
    }
}
