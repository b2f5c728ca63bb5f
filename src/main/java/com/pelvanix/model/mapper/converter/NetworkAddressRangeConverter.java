/*
 * Turns a collection of IP address entities into a set of numeric start/end ranges, one per usable
 * entry. Endpoint entries become single-address ranges whose start equals their end. Every other
 * entry is read through its CIDR and expanded to that subnet's bounds by IPUtils. Null entries,
 * endpoints that IPUtils does not accept as IPv4, and CIDRs that fail to parse are skipped
 * silently, so the result can be smaller than the input. A null or empty input returns an
 * immutable empty set.
 */
package com.pelvanix.model.mapper.converter;

import com.pelvanix.common.utils.IPUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.denormalized.NetworkAddressRangeDO;
import com.pelvanix.model.mapper.PropertyMap;
import com.pelvanix.model.mapper.SchemaToProtoTypeMapper;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.storage.session.IReadSession;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

public class NetworkAddressRangeConverter implements PropertyConverter<Collection<IpAddress>, Set<NetworkAddressRangeDO>> {
    @Override
    public Set<NetworkAddressRangeDO> convert(IReadSession session, Schema sourceSchema, Collection<IpAddress> source, PropertyMap propertyMap,
                                                  SchemaToProtoTypeMapper typeMapper) {
        if (NullOrEmpty.isTrue(source)) {
            return Collections.emptySet();
        }
        Set<NetworkAddressRangeDO> ranges = new HashSet<>();
        for (IpAddress ipAddress : source) {
            if (ipAddress == null) {
                continue;
            }

            NetworkAddressRangeDO.Builder rangeDo = NetworkAddressRangeDO.newBuilder();

            // Endpoints use the raw address rather than the CIDR: the pair's left flag says
            // whether it parsed as IPv4, and its right value is the numeric address used for both
            // ends of the range.
            if (ipAddress.getIpAddressType() == IPAddressType.ENDPOINT) {
                Pair<Boolean, Long> ipV4Address = IPUtils.isIpV4Address(ipAddress.getIpAddress());
                if (!ipV4Address.getLeft()) {
                    continue;
                }
                rangeDo.setStart(ipV4Address.getRight());
                rangeDo.setEnd(ipV4Address.getRight());
                ranges.add(rangeDo.build());
                continue;
            }


            // Non-endpoint entries go through the CIDR instead. A null pair means it did not
            // parse, and the two parts are passed unchanged to getSubnetRange, whose left and
            // right become the range's start and end.
            Pair<Long, Integer> p = IPUtils.parseIPV4Subnet(ipAddress.getCidr());
            if(p == null) {
                continue;
            }

            Pair<Long, Long> ipRange = IPUtils.getSubnetRange(p.getLeft(), p.getRight());
            rangeDo.setStart(ipRange.getLeft());
            rangeDo.setEnd(ipRange.getRight());
            ranges.add(rangeDo.build());
        }

        return ranges;
    }
}
