/*
 * Collects the CIDR strings of the IPv4 entries in a collection of IP addresses into a set, so a
 * repeated CIDR appears only once.
 */
package com.pelvanix.model.mapper.converter;

import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.IpV4Address;
import com.pelvanix.model.mapper.PropertyMap;
import com.pelvanix.model.mapper.SchemaToProtoTypeMapper;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.storage.session.IReadSession;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class IpToCidrConverter implements PropertyConverter<Collection<IpAddress>, Set<String>> {

    @Override
    public Set<String> convert(IReadSession session, Schema sourceSchema, Collection<IpAddress> ips,
            PropertyMap propertyMap, SchemaToProtoTypeMapper typeMapper) {
        Set<String> cidrs = new HashSet<>();
        // A null collection gives an empty set. Addresses that are not IpV4Address instances are
        // skipped, so input with no IPv4 entries also gives an empty set.
        if (ips != null) {
            for (IpAddress ipAddress : ips) {
                if (ipAddress instanceof IpV4Address) {
                    cidrs.add(ipAddress.getCidr());
                }
            }
        }
        return cidrs;
    }

}
