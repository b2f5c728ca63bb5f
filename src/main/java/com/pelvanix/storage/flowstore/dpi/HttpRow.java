package com.pelvanix.storage.flowstore.dpi;

import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.core.utils.PortInfoHelper;
import com.pelvanix.model.denormalized.FlowTrafficType;
import com.pelvanix.model.protobufs.Protocol;
import com.pelvanix.programs.UserIpTags;
import com.pelvanix.storage.flowstore.IpTagsHelper;
import com.pelvanix.storage.flowstore.model.MinModelKey;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import ru.yandex.clickhouse.util.ClickHouseRowBinaryStream;

/**
 * One DPI HTTP record as a row of the HTTP table (distHttp, see distHttp.sql beside this class):
 * what identifies the exchange, the entities of its two sides as the flow enrichment found them
 * (model keys in text form, empty when not found, with their names), the props worked out from
 * them, and what was measured. The columns are written in the order of {@link #columns()}.
 */
public class HttpRow implements CHRow {

    public final int cid;
    /** When the exchange was seen, epoch ms. */
    public final long ts;
    /** IPv4 addresses as ints. */
    public final int srcIp;
    public final int dstIp;
    public final int port;
    public final ModelKey srcLookupDomain;
    public final ModelKey dstLookupDomain;
    public final String host;
    public final String path;
    public final String method;

    public MinModelKey srcIpEntity, dstIpEntity;
    public MinModelKey srcNic, dstNic;
    public MinModelKey srcVm, dstVm;
    public MinModelKey srcL2Network, dstL2Network;
    public MinModelKey srcSubnet, dstSubnet;
    public String srcVmName, dstVmName;
    public String srcL2NetworkName, dstL2NetworkName;
    public String srcSubnetName, dstSubnetName;

    /** Set by computeProps. */
    public FlowTrafficType trafficType;
    public boolean shared;
    public String portDisplay;

    public long responseLength;
    public long requestLength;
    public long rtt;
    /** How many records were aggregated into this one. */
    public int count;
    public Set<Integer> status = Collections.emptySet();
    public String[] referrer = new String[0];
    public String[] userAgent = new String[0];

    public HttpRow(int cid, long ts, int srcIp, int dstIp, int port, ModelKey srcLookupDomain,
                   ModelKey dstLookupDomain, String host, String path, String method) {
        this.cid = cid;
        this.ts = ts;
        this.srcIp = srcIp;
        this.dstIp = dstIp;
        this.port = port;
        this.srcLookupDomain = srcLookupDomain;
        this.dstLookupDomain = dstLookupDomain;
        this.host = host;
        this.path = path;
        this.method = method;
    }

    /**
     * Works out the props of the exchange from the sides found, as the flow store program does
     * for flows: shared when the server port of the destination is a shared one (HTTP runs over
     * TCP), the display of the port (with its IANA name when it has one), and the traffic type. The traffic is east-west when both
     * sides are VMs and neither address is tagged INTERNET by the user; otherwise it is internet
     * traffic when an address is tagged INTERNET, or a side has no subnet, is not a non-internet
     * address and is not tagged NON_INTERNET; else east-west. HTTP goes to one address, so no side
     * counts as broadcast.
     */
    public void computeProps(IpTagsHelper ipTagsHelper, PortInfoHelper portInfoHelper) {
        shared = portInfoHelper.isShared(dstIp, port, port, Protocol.TCP);
        String ianaDisplay = portInfoHelper.getIanaPortDisplay(port, port);
        portDisplay = ianaDisplay != null ? ianaDisplay : portInfoHelper.getPortDisplay(port, port);
        boolean srcForcedInternet = ipTagsHelper.isTagSetOnIp(cid, srcIp, UserIpTags.Tag.INTERNET);
        boolean dstForcedInternet = ipTagsHelper.isTagSetOnIp(cid, dstIp, UserIpTags.Tag.INTERNET);
        if (srcVm != null && dstVm != null && !srcForcedInternet && !dstForcedInternet) {
            trafficType = FlowTrafficType.EAST_WEST_TRAFFIC;
            return;
        }
        boolean internet = srcForcedInternet || dstForcedInternet
                || (srcSubnet == null && isInternet(ipTagsHelper, srcIp))
                || (dstSubnet == null && isInternet(ipTagsHelper, dstIp));
        trafficType = internet ? FlowTrafficType.INTERNET_TRAFFIC : FlowTrafficType.EAST_WEST_TRAFFIC;
    }

    private boolean isInternet(IpTagsHelper ipTagsHelper, int ip) {
        try {
            return !IpAddressUtils.isNonInternetIPAddress(IpAddressUtils.intToIp(ip))
                    && !ipTagsHelper.isTagSetOnIp(cid, ip, UserIpTags.Tag.NON_INTERNET);
        } catch (UnknownHostException e) {
            // the text of an int address is always a valid address
            throw new IllegalStateException(e);
        }
    }

    /** @return the row's values, in the table's column order */
    List<Object> columns() {
        return Arrays.asList(cid, ts, IpAddressUtils.intToIp(srcIp), IpAddressUtils.intToIp(dstIp), port,
                text(host), text(path), text(method),
                key(srcLookupDomain), key(dstLookupDomain), key(srcIpEntity), key(dstIpEntity),
                key(srcNic), key(dstNic), key(srcVm), text(srcVmName), key(dstVm), text(dstVmName),
                key(srcL2Network), text(srcL2NetworkName), key(dstL2Network), text(dstL2NetworkName),
                key(srcSubnet), text(srcSubnetName), key(dstSubnet), text(dstSubnetName),
                trafficType == null ? "" : trafficType.name(), shared, text(portDisplay),
                responseLength, requestLength, rtt, count,
                status.stream().mapToInt(Integer::intValue).sorted().toArray(), referrer, userAgent);
    }

    @Override
    public String toCSV() {
        return columns().stream().map(c -> c instanceof int[] ? Arrays.toString((int[]) c)
                : c instanceof String[] ? Arrays.toString((String[]) c) : String.valueOf(c))
                .collect(Collectors.joining(","));
    }

    /** Int32, Int64, String, UInt8 (the boolean), Array(Int32) and Array(String) columns. */
    @Override
    public void writeTo(ClickHouseRowBinaryStream stream) throws IOException {
        for (Object column : columns()) {
            if (column instanceof Integer) {
                stream.writeInt32((Integer) column);
            } else if (column instanceof Long) {
                stream.writeInt64((Long) column);
            } else if (column instanceof String) {
                stream.writeString((String) column);
            } else if (column instanceof Boolean) {
                stream.writeUInt8((Boolean) column);
            } else if (column instanceof int[]) {
                stream.writeInt32Array((int[]) column);
            } else {
                stream.writeStringArray((String[]) column);
            }
        }
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    private static String key(ModelKey modelKey) {
        return modelKey == null ? "" : modelKey.getKey();
    }

    private static String key(MinModelKey modelKey) {
        return modelKey == null ? "" : modelKey.traditional().getKey();
    }
}
