/*
 * Parses a host's VXLAN controller-connection table for one switch into NetworkControlPlane
 * objects. doMap runs the text rules, which collect one VxlanConnection for each row after a
 * header line. It then submits each connection to the executor with at most 100 in flight and
 * gathers the non-null results. process resolves references for each row: the layer 2 network from
 * the VXLAN id, the management domain and, when the row carries an up or down controller IP, the
 * controller. Controller references come through a per-instance IP cache shared by concurrent
 * tasks, and a row whose lookups fail is dropped rather than failing the call.
 */
package com.pelvanix.programs.store.vmware.vcenter.mapper;

import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.ConnectionStatus;
import com.pelvanix.model.core.ILayer2Network;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.NetworkControlPlane;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.layer2.Layer2Utils;
import com.pelvanix.programs.store.vmware.nsxcontroller.NSXControllerUtils;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostNetworkControlPlaneVxlanStatusMapper {

    /**
     * Context fixed at construction and used by every process call for GUIDs and lookups.
     */
    private final int customerId;
    private final String vcManagerId, nsxManagerId;
    private final Reference hostRef;

    private final NSXControllerUtils nsxControllerUtils;
    private final SessionUtils sessionUtils;
    private final ListeningExecutorService executor;

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private static final String NEXT_READ_KEY = "next_read_key";
    /**
     * Controller references keyed by IP, filled by process on executor threads and kept across
     * doMap calls. Only non-null lookups are stored, so an unknown controller IP is looked up
     * again each time.
     */
    private final ConcurrentHashMap<String, Reference> controllers = new ConcurrentHashMap<>();

    /**
     * Rows are added here on each doMap call and are cleared at the start of the next call.
     */
    private final List<VxlanConnection> vxlanConnections = new ArrayList<>();

    public HostNetworkControlPlaneVxlanStatusMapper(ISession session, int customerId,
                                                      ListeningExecutorService executor,
                                                      String vcManagerId, String nsxManagerId,
                                                      Reference hostRef) {
        this.customerId = customerId;
        this.executor = executor;
        this.vcManagerId = vcManagerId;
        this.nsxManagerId = nsxManagerId;
        this.hostRef = hostRef;

        // Both helpers wrap the same session, and process uses them from executor threads.
        this.nsxControllerUtils = new NSXControllerUtils(session);
        this.sessionUtils = new SessionUtils(session);
    }

    /*
     * Every row after a header line describes the controller connection of one VXLAN.
     */
    private TextProcessor getTextProcessor(final List<VxlanConnection> vxlanConnections) {
        // Shared by both rules: the header rule adds NEXT_READ_KEY, an empty line removes it, and
        // the row rule reads only while it is present.
        final Set<String> nextRead = Sets.newHashSet();
        return new TextProcessorBuilder()
            .rule(new TextProcessorBuilder.Rule()
                .pattern(".*")
                .action(new Action() {
                    @Override
                    public void execute(String[] row, String line, int lineNum) {
                        if (!nextRead.contains(NEXT_READ_KEY)) return;
                        /*
                         * A connection status field is either "IP (up)" or "IP (down)";
                         * anything else is treated as OTHER without an IP.
                         */
                        ConnectionStatus connectionStatus = ConnectionStatus.OTHER;
                        int i;
                        for (i = 1; i < row.length; i++) {
                            if (row[i].equalsIgnoreCase("(up)")) {
                                connectionStatus = ConnectionStatus.UP;
                                break;
                            } else if (row[i].equalsIgnoreCase("(down)")) {
                                connectionStatus = ConnectionStatus.DOWN;
                                break;
                            }
                        }
                        String ipAddress = null;
                        if (ConnectionStatus.OTHER != connectionStatus) {
                            ipAddress = row[i-1];
                        }
                        vxlanConnections.add(new VxlanConnection(row[0], connectionStatus, ipAddress, row[row.length-1]));
                    }
            }))
            .rule(new TextProcessorBuilder.Rule()
                .pattern(".*")
                .action(new Action() {
                    @Override
                    public void execute(String[] fields, String line, int lineNum) {
                        // A recognised header opens a block of rows, and the next empty line
                        // closes it.
                        if (isHeaderLine(fields)) {
                            nextRead.add(NEXT_READ_KEY);
                        } else if (NullOrEmpty.isTrue(line) && nextRead.contains(NEXT_READ_KEY)) {
                            nextRead.remove(NEXT_READ_KEY);
                        }
                    }
            }))
        .build();
    }

    /**
     * The caller must ensure at least 16 tokens; matching is exact and case-sensitive.
     */
    private boolean checkFixedHeader(String[] fields) {
        return "VXLAN".equals(fields[0]) &&
               "ID".equals(fields[1]) &&
               "Multicast".equals(fields[2]) &&
               "IP".equals(fields[3]) &&
               "Control".equals(fields[4]) &&
               "Plane".equals(fields[5]) &&
               "Controller".equals(fields[6]) &&
               "Connection".equals(fields[7]) &&
               "Port".equals(fields[8]) &&
               "Count".equals(fields[9]) &&
               "MAC".equals(fields[10]) &&
               "Entry".equals(fields[11]) &&
               "Count".equals(fields[12]) &&
               "ARP".equals(fields[13]) &&
               "Entry".equals(fields[14]) &&
               "Count".equals(fields[15]);
    }

    /**
     * Reads only tokens 16 to 18, so the caller must ensure 19 tokens.
     */
    private boolean checkCPOutofSyncHeader(String[] fields) {
        return "Control".equals(fields[16]) &&
               "Plane".equals(fields[17]) &&
               "Out-Of-Sync".equals(fields[18]);
    }

    private boolean isHeaderLine(String[] fields) {
        /* Two header forms are accepted: the fixed 16-field header, and a
         * 19-field header that ends with 'Control Plane Out-Of-Sync'.
         */
         return ((fields.length == 16 && checkFixedHeader(fields)) ||
         (fields.length == 19 && checkCPOutofSyncHeader(fields)));
    }

    /*
     * Returns the network control planes built from the parsed connections.
     */
    public Set<NetworkControlPlane> doMap(String dvs, String data) {

        Set<NetworkControlPlane> networkControlPlanes = new HashSet<>();

        vxlanConnections.clear();
        TextProcessor tp = getTextProcessor(vxlanConnections);
        // Empty data skips parsing and yields an empty set; null data throws NullPointerException
        // here.
        if (!data.isEmpty()) {
            tp.process(new StringReader(data));
        }

        logger.info("Processing {} lines of input", vxlanConnections.size());

        final int BATCH_SIZE = 100;
        // Limits tasks in flight to 100: acquire blocks the loop until an earlier task finishes
        // and its listener releases a permit.
        final Semaphore semaphore = new Semaphore(BATCH_SIZE);
        List<ListenableFuture<NetworkControlPlane>> futures = new ArrayList<>();
        try {
            for (VxlanConnection vxlanConnection : vxlanConnections) {
                semaphore.acquire(1);
                ListenableFuture<NetworkControlPlane> f = executor.submit(() -> process(dvs, vxlanConnection));
                // The listener runs whenever the future completes, including when process throws,
                // so a permit is always returned.
                f.addListener(() -> semaphore.release(1), MoreExecutors.directExecutor());
                futures.add(f);
            }
            // allAsList fails if any task throws, so get raises ExecutionException and the whole
            // call fails; problems that process handles by returning null drop only their own row.
            Futures.allAsList(futures).get();
            // Every future has already completed here, so these get calls do not block.
            for (ListenableFuture<NetworkControlPlane> f : futures) {
                NetworkControlPlane networkControlPlane = f.get();
                if (networkControlPlane != null) {
                    networkControlPlanes.add(networkControlPlane);
                }
            }
            return networkControlPlanes;
        } catch (Exception e) {
            // Runtime exceptions are rethrown unchanged; checked ones, such as ExecutionException
            // or InterruptedException from acquire, are wrapped.
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            throw new RuntimeException("Error in processing vxlanConnection", e);
        }
    }

    /**
     * One parsed row; ipAddress is null when the row had no (up) or (down) marker.
     */
    private static class VxlanConnection {
        private String vxlanId;
        private ConnectionStatus connectionStatus;
        private String ipAddress;
        private String vdrStatus;

        VxlanConnection(String vxlanId, ConnectionStatus connectionStatus, String ipAddress, String vdrStatus) {
            this.vxlanId = vxlanId;
            this.connectionStatus = connectionStatus;
            this.ipAddress = ipAddress;
            this.vdrStatus = vdrStatus;
        }
    }

    /**
     * Returns null to drop the row in any of these cases: the id is not an int, the management
     * domain is missing or its lookup throws, the controller IP is not IPv4 or is the default
     * address, or the controller lookup throws.
     */
    private NetworkControlPlane process(String dvs, VxlanConnection vxlanConnection) {
        NetworkControlPlane networkControlPlane = new NetworkControlPlane();

        String vxlanId = vxlanConnection.vxlanId;
        final int vniId;
        try {
            // The id must parse as a decimal int, yet the raw string is what builds the layer 2
            // GUID and drives the domain lookup below.
            vniId = Integer.parseInt(vxlanId);
        } catch (NumberFormatException | NullPointerException e) {
            logger.error("Invalid vxlan Id {}", vxlanId);
            return null;
        }
        networkControlPlane.setNetworkId(vniId);
        // Get the network reference based on the vxlan id
        String vxlanL2NetworkGuid = Layer2Utils.getLayer2NetworkGuid(vcManagerId,
                ILayer2Network.BackingNetworkType.VIRTUAL_WIRE, vxlanId);
        Reference vxlanL2NetworkRef = sessionUtils.createRef(customerId,
                vxlanL2NetworkGuid, ObjectType.VXLAN_L2_NETWORK);
        networkControlPlane.setLayer2Network(vxlanL2NetworkRef);

        // Get the VXLAN layer 2 management domain
        Reference vxlanLayer2MgmtDomainRef;
        try {
            vxlanLayer2MgmtDomainRef =
                    nsxControllerUtils.getVxlanLayer2ManagementDomainRefFromId(vxlanId,
                            customerId,
                            nsxManagerId);
            if (vxlanLayer2MgmtDomainRef == null) {
                return null;
            }
        } catch (Exception e) {
            logger.error("Failed to find model key for VxlanLayer2ManagementDomain {}: {}",
                    vxlanId, e.getMessage());
            return null;
        }
        networkControlPlane.setLayer2ManagementDomain(vxlanLayer2MgmtDomainRef);

        // Rows without a status marker get no controller IP, reference or connection status, but
        // are still returned.
        if (vxlanConnection.ipAddress != null) {
            String ipAddress = vxlanConnection.ipAddress;
            if (!IpAddressUtils.isIPv4Address(ipAddress) || IpAddressUtils.isDefaultIp(ipAddress)) {
                logger.error("Expected field for controller ip address found to contain non ipv4 address or default ip {} ", ipAddress);
                return null;
            }


            networkControlPlane.setControllerIp(IpAddress.create(ipAddress, 32,
                                                    IPAddressType.ENDPOINT));
            // Get a controller reference from the IP if it hasn't been cached yet
            Reference nsxControllerRef = controllers.get(ipAddress);

            if (nsxControllerRef == null) {
                try {
                    nsxControllerRef = nsxControllerUtils.getNSXControllerRefFromIp(
                            customerId, nsxManagerId, ipAddress);
                } catch (Exception e) {
                    logger.error("Failed to find nsxController reference for {}, mgr {}: {}",
                            ipAddress, nsxManagerId, e.getMessage());
                    return null;
                }

                // A null result is not cached, but it is still set as the controller below.
                if (null != nsxControllerRef) {
                    controllers.put(ipAddress, nsxControllerRef);
                }
            }

            networkControlPlane.setController(nsxControllerRef);
            networkControlPlane.setControllerConnectionStatus(vxlanConnection.connectionStatus);
        }

        networkControlPlane.setServer(hostRef);
        networkControlPlane.setDvsName(dvs);
        // Boolean.parseBoolean gives true only for true in any letter case, so tokens such as Yes
        // or 1 give false.
        networkControlPlane.setVdrPortStatus(Boolean.parseBoolean(vxlanConnection.vdrStatus));
        return networkControlPlane;
    }
}
