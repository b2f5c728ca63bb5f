package com.pelvanix.storage.flowstore.model;

import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.Protocol;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.storage.flowstore.IpTagsHelper;
import com.pelvanix.programs.UserIpTags;
import java.net.UnknownHostException;
import com.pelvanix.query.runner.FilterEvaluator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * A flow as the flow store hands it out: the customer, the flow object's id, the time of the
 * version read, the flow object as it was then, and in compact form what rule matching and
 * grouping read of it: the IPv4 addresses (as ints), protocol and port range, and per side the
 * object id (and, where it varies, the object type) of each entity the flow runs between. An id or
 * type the flow does not have is UNSET; a list of (type, id) pairs it does not have is
 * UNSET_COLLECTION.
 */
public class MinFlowInfo {

    public static final long UNSET = -1L;
    public static final int UNSET_OT = -1;
    /** The list of (type, id) pairs of a flow without such entities; compared by identity. */
    public static final long[] UNSET_COLLECTION = new long[0];

    public final int cid;
    public final long oid;
    public final long ts;
    /** The flow object (object type FLOW_INFO) at ts. */
    public final IEntity flow;

    public int srcIp;
    public int dstIp;
    public Protocol protocol;
    public int portSt = -1;
    public int portEnd = -1;

    public long srcVm = UNSET, dstVm = UNSET;
    public int srcVmOt = UNSET_OT, dstVmOt = UNSET_OT;
    public long srcNic = UNSET, dstNic = UNSET;
    public int srcNicOt = UNSET_OT, dstNicOt = UNSET_OT;
    public long srcL2 = UNSET, dstL2 = UNSET;
    public int srcL2Ot = UNSET_OT, dstL2Ot = UNSET_OT;
    public long srcCluster = UNSET, dstCluster = UNSET;
    public long srcDc = UNSET, dstDc = UNSET;
    public long srcRp = UNSET, dstRp = UNSET;
    public long srcIpEntity = UNSET, dstIpEntity = UNSET;
    public long srcK8sService = UNSET, dstK8sService = UNSET;
    public long srcK8sCluster = UNSET, dstK8sCluster = UNSET;
    public long srcK8sNamespace = UNSET, dstK8sNamespace = UNSET;
    public long srcK8sNode = UNSET, dstK8sNode = UNSET;
    public long srcCloudNetwork = UNSET, dstCloudNetwork = UNSET;
    public long svcEp = UNSET;
    /** Security groups and IP sets of each side as (type, id) pairs. */
    public long[] srcSg = UNSET_COLLECTION, dstSg = UNSET_COLLECTION;
    public long[] srcIpSet = UNSET_COLLECTION, dstIpSet = UNSET_COLLECTION;
    private Long srcSubnet;
    private Long dstSubnet;

    /** A flow with only its identity, every other field unset. */
    public MinFlowInfo(int cid, long oid, long ts, IEntity flow) {
        this.cid = cid;
        this.oid = oid;
        this.ts = ts;
        this.flow = flow;
    }

    /**
     * @return the flow with the fields read from the flow object's properties of the same names
     * (srcVm, dstNic, srcL2Net, srcCluster, srcDc, srcRp, srcIpEntity, srcK8sService,
     * srcK8sCluster, srcK8sNamespace, srcK8sNode, srcCloudNetwork, svcEp, srcSg, srcIpSet,
     * srcSubnet, srcIP, protocol, port, and the dst ones), reading
     * names without regard to case
     */
    public static MinFlowInfo of(int cid, long oid, long ts, IEntity flow) {
        MinFlowInfo f = new MinFlowInfo(cid, oid, ts, flow);
        f.srcIp = ipv4(get(flow, "srcIP"));
        f.dstIp = ipv4(get(flow, "dstIP"));
        Object protocol = get(flow, "protocol");
        for (Protocol p : Protocol.values()) {
            if (protocol != null && p.name().equalsIgnoreCase(FilterEvaluator.text(protocol))) {
                f.protocol = p;
            }
        }
        int[] ports = ports(get(flow, "port"));
        f.portSt = ports[0];
        f.portEnd = ports[1];
        ModelKey mk;
        if ((mk = key(get(flow, "srcVm"))) != null) { f.srcVm = mk.getObjectId(); f.srcVmOt = mk.getObjectType(); }
        if ((mk = key(get(flow, "dstVm"))) != null) { f.dstVm = mk.getObjectId(); f.dstVmOt = mk.getObjectType(); }
        if ((mk = key(get(flow, "srcNic"))) != null) { f.srcNic = mk.getObjectId(); f.srcNicOt = mk.getObjectType(); }
        if ((mk = key(get(flow, "dstNic"))) != null) { f.dstNic = mk.getObjectId(); f.dstNicOt = mk.getObjectType(); }
        if ((mk = key(get(flow, "srcL2Net"))) != null) { f.srcL2 = mk.getObjectId(); f.srcL2Ot = mk.getObjectType(); }
        if ((mk = key(get(flow, "dstL2Net"))) != null) { f.dstL2 = mk.getObjectId(); f.dstL2Ot = mk.getObjectType(); }
        f.srcCluster = id(get(flow, "srcCluster"));
        f.dstCluster = id(get(flow, "dstCluster"));
        f.srcDc = id(get(flow, "srcDc"));
        f.dstDc = id(get(flow, "dstDc"));
        f.srcRp = id(get(flow, "srcRp"));
        f.dstRp = id(get(flow, "dstRp"));
        f.srcIpEntity = id(get(flow, "srcIpEntity"));
        f.dstIpEntity = id(get(flow, "dstIpEntity"));
        f.srcK8sService = id(get(flow, "srcK8sService"));
        f.dstK8sService = id(get(flow, "dstK8sService"));
        f.srcK8sCluster = id(get(flow, "srcK8sCluster"));
        f.dstK8sCluster = id(get(flow, "dstK8sCluster"));
        f.srcK8sNamespace = id(get(flow, "srcK8sNamespace"));
        f.dstK8sNamespace = id(get(flow, "dstK8sNamespace"));
        f.srcK8sNode = id(get(flow, "srcK8sNode"));
        f.dstK8sNode = id(get(flow, "dstK8sNode"));
        f.srcCloudNetwork = id(get(flow, "srcCloudNetwork"));
        f.dstCloudNetwork = id(get(flow, "dstCloudNetwork"));
        f.svcEp = id(get(flow, "svcEp"));
        f.srcSg = pairs(get(flow, "srcSg"));
        f.dstSg = pairs(get(flow, "dstSg"));
        f.srcIpSet = pairs(get(flow, "srcIpSet"));
        f.dstIpSet = pairs(get(flow, "dstIpSet"));
        f.srcSubnet = subnet(get(flow, "srcSubnet"));
        f.dstSubnet = subnet(get(flow, "dstSubnet"));
        return f;
    }

    /** @return the source subnet (its object id, or the number the flow gives), null when none */
    public Long getSrcSubnet() {
        return srcSubnet;
    }

    public Long getDstSubnet() {
        return dstSubnet;
    }

    /**
     * @return true for internet traffic, as the flow store classes it: unless both sides are VMs
     * and neither address carries the user INTERNET tag, a side whose address carries that tag, or
     * that has no subnet, an address not classed non-internet and no user NON_INTERNET tag, makes it
     */
    public boolean tagInternet(IpTagsHelper ipTagsHelper) {
        boolean srcForced = ipTagsHelper.isTagSetOnIp(cid, srcIp, UserIpTags.Tag.INTERNET);
        boolean dstForced = ipTagsHelper.isTagSetOnIp(cid, dstIp, UserIpTags.Tag.INTERNET);
        if (srcVm != UNSET && !srcForced && dstVm != UNSET && !dstForced) {
            return false;
        }
        return srcForced || dstForced || sideInternet(ipTagsHelper, srcIp, srcSubnet)
                || sideInternet(ipTagsHelper, dstIp, dstSubnet);
    }

    private boolean sideInternet(IpTagsHelper ipTagsHelper, int ip, Long subnet) {
        try {
            return subnet == null && !IpAddressUtils.isNonInternetIPAddress(IpAddressUtils.intToIp(ip))
                    && !ipTagsHelper.isTagSetOnIp(cid, ip, UserIpTags.Tag.NON_INTERNET);
        } catch (UnknownHostException e) {
            return false;
        }
    }

    private static Object get(IEntity flow, String property) {
        return flow == null ? null
                : FilterEvaluator.property(flow, property.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", ""));
    }

    private static ModelKey key(Object value) {
        if (value instanceof Reference) {
            return ((Reference) value).getModelKey();
        }
        if (value instanceof ModelKey) {
            return (ModelKey) value;
        }
        if (value instanceof Collection && !((Collection<?>) value).isEmpty()) {
            return key(((Collection<?>) value).iterator().next());
        }
        return value instanceof String ? ModelKey.createIfValid((String) value) : null;
    }

    private static long id(Object value) {
        ModelKey mk = key(value);
        return mk == null ? UNSET : mk.getObjectId();
    }

    private static long[] pairs(Object value) {
        if (!(value instanceof Collection) || ((Collection<?>) value).isEmpty()) {
            ModelKey mk = key(value);
            return mk == null ? UNSET_COLLECTION : new long[]{mk.getObjectType(), mk.getObjectId()};
        }
        List<Long> pairs = new ArrayList<>();
        for (Object item : (Collection<?>) value) {
            ModelKey mk = key(item);
            if (mk != null) {
                pairs.add((long) mk.getObjectType());
                pairs.add(mk.getObjectId());
            }
        }
        return pairs.isEmpty() ? UNSET_COLLECTION : pairs.stream().mapToLong(Long::longValue).toArray();
    }

    private static Long subnet(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        ModelKey mk = key(value);
        return mk == null ? null : mk.getObjectId();
    }

    /** @return the dotted IPv4 address as an int, 0 when the value is none */
    static int ipv4(Object value) {
        if (value == null) {
            return 0;
        }
        String[] parts = FilterEvaluator.text(value).trim().split("\\.");
        if (parts.length != 4) {
            return 0;
        }
        int ip = 0;
        try {
            for (String part : parts) {
                ip = (ip << 8) | (Integer.parseInt(part) & 0xff);
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return ip;
    }

    /** @return start and end of the port or port range ("80" or "80-90"), -1 and -1 when none */
    static int[] ports(Object value) {
        if (value instanceof Number) {
            int port = ((Number) value).intValue();
            return new int[]{port, port};
        }
        if (value != null) {
            String[] range = FilterEvaluator.text(value).trim().split("-");
            try {
                int start = Integer.parseInt(range[0].trim());
                return new int[]{start, range.length > 1 ? Integer.parseInt(range[1].trim()) : start};
            } catch (NumberFormatException e) {
                return new int[]{-1, -1};
            }
        }
        return new int[]{-1, -1};
    }

    @Override
    public String toString() {
        return cid + ":515:" + oid + "@" + ts;
    }
}
