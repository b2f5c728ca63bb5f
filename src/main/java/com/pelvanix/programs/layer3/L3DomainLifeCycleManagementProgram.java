/*
 * Dispatches each incoming self-describing message by its type string to a handler that refreshes
 * AWS VPC or Azure vnet flow-context lookup tables, processes HCX L2 extension keys and deletions,
 * or recomputes admin domains over the customer's layer-3 graph. execute opens a session pinned to
 * the message timestamp and stores it in a field. It then rebuilds the AWS, Azure and HCX services
 * around that session before dispatching, so handlers read model state as of that timestamp.
 * doStart obtains the helper and unique-id singletons that processAll passes on, and shutdown
 * destroys them. postExecute appends one follow-up message cloned from the newest output message.
 */
package com.pelvanix.programs.layer3;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.aws.core.AWSVPC;
import com.pelvanix.model.aws.core.AWSVPCRouteTable;
import com.pelvanix.model.aws.core.AWSVpcPeeringConnection;
import com.pelvanix.model.aws.core.AWSVpnConnection;
import com.pelvanix.model.aws.core.AWSVpnGateway;
import com.pelvanix.model.cloud.core.CloudNetwork;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Layer3NetworkRuntime;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.graph.Graph;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.L2EDeleteCleanupPayload;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.infra.KeyMessage;
import com.pelvanix.programs.utils.DomainUniqueIdService;
import com.pelvanix.programs.utils.Layer3DomainHelper;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;

import edu.emory.mathcs.backport.java.util.Collections;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

public class L3DomainLifeCycleManagementProgram extends BaseSDMProcessor {

    /**
     * Orders messages by timestamp so postExecute can pick the newest with Stream.max; for
     * timestamps 100 and 250 it picks the 250 message, and on a tie the earlier element in the
     * list wins.
     */
    @VisibleForTesting
    static final Comparator<SelfDescribingMessageDO> MAX_TS =
            Comparator.comparingLong(SelfDescribingMessageDO::getTimestamp);

    /**
     * Messages of this type carry no payload and, like L3NetworkChange, lead to a full
     * admin-domain recompute in processAll.
     */
    @VisibleForTesting
    static final String L3_DOMAIN_TRIGGER = "L3DomainLifeCycleManagementProgram.K.L3_NETWORK";

    /**
     * Replaced on every execute call; the handlers read this field instead of taking a session
     * parameter, so they work only after execute has set it.
     */
    private ISession session;

    /**
     * Rebuilt per message with the message's customer id and the current session, so state from
     * one message never reaches the next through these services.
     */
    private AWSFlowContextService awsFlowContextService;
    private AzureFlowContextService azureFlowContextService;
    private HcxL2ExtensionAdminDomainService hcxFlowContextService;
    /**
     * Set in doStart and passed into NsxAdminDomainService by processAll.
     */
    private Layer3DomainHelper l3DomainHelper;
    private DomainUniqueIdService uniqueIdService;

    @Override
    protected boolean doStart() {

        // The parent must start successfully first; on failure the singletons are never fetched.
        boolean retVal = super.doStart();

        if (!retVal) {
            return false;
        }
        l3DomainHelper = Layer3DomainHelper.getInstance(configStore);
        uniqueIdService = DomainUniqueIdService.getInstance(configStore);
        return true;
    }

    @Override
    public void shutdown() {

        // Releases the singletons obtained in doStart before the parent shuts down.
        Layer3DomainHelper.destroy();
        DomainUniqueIdService.destroy();

        super.shutdown();
    }

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(
            @Nonnull final SelfDescribingMessageDO inputSDM) throws Exception {
        try {
            ByteString payload = null;
            logger.info("L3DomainLifeCycleManagementProgram Message Type {}", inputSDM.getType());
            // These two types carry no payload, so payload stays null; only their switch case
            // ignores it.
            if (inputSDM.getType().equals("com.pelvanix.model.change.L3NetworkChange") || inputSDM.getType().equals(L3_DOMAIN_TRIGGER) ) {
                logger.info("No payload for L3NetworkChangeSDMType and L3_DOMAIN_TRIGGER");
            } else if (inputSDM.getPayloadsCount() > 1 || inputSDM.getPayloadsCount() == 0) {
                logger.error("Payloads size unexpected {}", inputSDM.getPayloadsCount());
                return Optional.absent();
            } else {
                payload = inputSDM.getPayloads(0);
            }

            List<SelfDescribingMessageDO> retSdms = Lists.newArrayList();

            String type = inputSDM.getType();

            // The session reads the model as of the input message's timestamp, so later changes
            // are not seen by this run.
            session = SessionFactory.getInstance().getVersionMaxTimeSession(configStore,
                    dataModel, inputSDM.getTimestamp(), changeEventQueue);
            awsFlowContextService = new AWSFlowContextService(inputSDM.getCustomerId(), session,
                    domainUniqueIdService);
            azureFlowContextService = new AzureFlowContextService(inputSDM.getCustomerId(), session,
                    domainUniqueIdService);

            hcxFlowContextService = new HcxL2ExtensionAdminDomainService(inputSDM.getCustomerId(), session,
                    domainUniqueIdService);

            // Only the full-recompute and L2 extension delete cases add messages to the result;
            // the other handlers act through the services and return nothing.
            switch (type) {
                case "com.pelvanix.model.change.L3NetworkChange":
                case L3_DOMAIN_TRIGGER:
                    retSdms.addAll(processAll(inputSDM.getCustomerId(), inputSDM.getTimestamp()));
                    break;
                case "com.pelvanix.model.change.AwsVrfRouteTableChange":
                    processAWSVRFRouteTableChange(payload);
                    break;
                case "com.pelvanix.model.change.AwsRouteTableRoutesChange":
                    processAWSVpcRouteTableRouteUpdate(payload);
                    break;
                case "com.pelvanix.model.change.AwsVpcCreateChange":
                    processAWSVPCCreate(payload);
                    break;
                case "com.pelvanix.model.change.AwsVpcPeeringConnectionCreate":
                    processAWSVpcPeeringConnectionChange(payload);
                    break;
                case "com.pelvanix.model.change.AwsVpcVpnGatewayChange":
                    processAWSVpcVpnGatewayChange(payload);
                    break;
                case "com.pelvanix.model.change.AwsVpnGatewayConnectionChange":
                    processAwsVpnGatewayConnectionChange(payload);
                    break;
                case "com.pelvanix.model.change.AwsVpnConnectionCreate":
                case "com.pelvanix.model.change.AwsVpnConnectionUpdate":
                    processAwsVpnConnectionChange(payload);
                    break;
                case "L3DomainLifeCycleManagementProgram.K.AWS_VPC":
                    processAWSVPCBackup(payload);
                    break;
                case "com.pelvanix.model.change.AzureVnetCreateChange":
                    processAzureVnetCreate(payload);
                    break;
                case "com.pelvanix.model.change.HcxL2ExtensionCreate":
                    processHcxL2ECreateChange(payload);
                    break;
                case "L3DomainLifeCycleManagementProgram.K.HCX_L2_EXTENSION":
                case "com.pelvanix.HcxL2ExtensionAdminDomainTrigger":
                    processHcxL2EKeySpray(payload);
                    break;
                case "com.pelvanix.model.change.L2ExtensionDelete":
                    retSdms.addAll(processL2EDeleteCleanupSDM(payload));
                    break;
                // An unknown type still reaches the return below, so the caller gets an empty list
                // rather than absent.
                default:
                    logger.error("Sdm type not supported {}", type);
            }

            return Optional.of(ImmutableList.copyOf(retSdms));

        } catch (final Exception e) {

            CommonUtils.logException(logger, e, String.format("Exception while computing L3Domain %s",
                    inputSDM.getType()));


            // Runtime exceptions are rethrown unchanged and checked ones are wrapped in
            // RuntimeException, so the failure reaches the caller after it has been logged.
            Throwables.propagate(e);

            return Optional.absent();
        }
    }

    /**
     * The payload is a KeyMessage holding the extension's key, not a ChangeEvent as in
     * processHcxL2ECreateChange.
     */
    private void processHcxL2EKeySpray(final ByteString payload) throws Exception {
        final ModelKey l2eMk = ModelKey.create(KeyMessage.parseFrom(payload).getKey());
        hcxFlowContextService.process(l2eMk);
    }

    private void processHcxL2ECreateChange(final ByteString payload) throws Exception {
        final ModelKey hcxL2EMk = ModelKey.create(ChangeEvent.parseFrom(payload).getModelKey());
        hcxFlowContextService.process(hcxL2EMk);
    }

    /**
     * Resolves the changed route table to its owning VPC and refreshes that VPC's lookup table; a
     * missing table or VPC only logs a warning.
     */
    private void processAWSVpcRouteTableRouteUpdate(final ByteString payload) throws Exception {
        final ChangeEvent changeEvent = ChangeEvent.parseFrom(payload);
        final ModelKey awsVpcRouteTableMk = ModelKey.create(changeEvent.getModelKey());
        final AWSVPCRouteTable awsvpcRouteTable = (AWSVPCRouteTable) session.get(awsVpcRouteTableMk,
                BaseCoreEntity.PropertyName._canonical.name()).get();

        if (awsvpcRouteTable == null || awsvpcRouteTable.getVpc() == null) {
            logger.warn("Cannot fetch aws vpc route table {}, Cannot update flow context", awsVpcRouteTableMk);
            return;
        }

        awsFlowContextService.updateAWSFlowContextLookupTable(awsvpcRouteTable.getVpc().getModelKey());
    }

    /**
     * Walks from the changed VRF to its route table and then to that table's VPC, refreshing the
     * VPC's lookup table; each missing link stops the walk with a warning.
     */
    private void processAWSVRFRouteTableChange(final ByteString payload) throws Exception {

        final ChangeEvent changeEvent = ChangeEvent.parseFrom(payload);
        final ModelKey vrfMk = ModelKey.create(changeEvent.getModelKey());
        final LogicalRouter awsVrf = (LogicalRouter) session.get(vrfMk,
                BaseCoreEntity.PropertyName._canonical.name()).get();

        if (awsVrf == null) {
            logger.warn("AWS VRF {} not found. Cannot process route table changes", vrfMk);
            return;
        }

        if (NullOrEmpty.isTrue(awsVrf.getRouteTables())) {
            logger.warn("Route tables not present in aws vrf {}. Cannot process flow context", vrfMk);
            return;
        }

        // Only the first route table in the collection's iteration order is used; any others are
        // not followed.
        final ModelKey rtModelKey = ((Reference) awsVrf.getRouteTables().iterator().next()).getModelKey();
        final AWSVPCRouteTable awsvpcRouteTable = (AWSVPCRouteTable) session.get(rtModelKey,
                BaseCoreEntity.PropertyName._canonical.name()).get();

        if (awsvpcRouteTable == null || awsvpcRouteTable.getVpc() == null) {
            logger.warn("Route table {} or its vpc not available, cannot process route table change", rtModelKey);
            return;
        }

        awsFlowContextService.updateAWSFlowContextLookupTable(awsvpcRouteTable.getVpc().getModelKey());

    }

    private void processAWSVpcPeeringConnectionChange(final ByteString payload) throws Exception {
        final ChangeEvent changeEvent = ChangeEvent.parseFrom(payload);
        final ModelKey vpcPeeringConnectionMk = ModelKey.create(changeEvent.getModelKey());
        final AWSVpcPeeringConnection awsVpcPeeringConnection = (AWSVpcPeeringConnection) session.get(vpcPeeringConnectionMk,
                BaseCoreEntity.PropertyName._canonical.name()).get();

        if (awsVpcPeeringConnection == null) {
            logger.warn("Could bot fetch peering connection {}, Cannot proceed with Flow Context creation", vpcPeeringConnectionMk);
            return;
        }

        // Both ends of the peering change, so the acceptor and requester VPCs are refreshed.
        awsFlowContextService.updateAWSFlowContextLookupTable(awsVpcPeeringConnection.getAcceptorVpc().getModelKey());
        awsFlowContextService.updateAWSFlowContextLookupTable(awsVpcPeeringConnection.getRequesterVpc().getModelKey());
    }

    /**
     * Refreshes the lookup table of every VPC attached to the changed gateway; a missing gateway
     * only logs.
     */
    private void processAwsVpnGatewayConnectionChange(final ByteString payload) throws Exception
    {
        final ChangeEvent changeEvent = ChangeEvent.parseFrom(payload);
        final ModelKey vpnGatewayMk = ModelKey.create(changeEvent.getModelKey());

        final AWSVpnGateway awsVpnGateway = (AWSVpnGateway) session.get(vpnGatewayMk,
                BaseCoreEntity.PropertyName._canonical.name()).get();

        if (awsVpnGateway != null)
        {
            for (final Reference awsVpcRef : awsVpnGateway.getVpcs())
            {
                awsFlowContextService.updateAWSFlowContextLookupTable(awsVpcRef.getModelKey());
            }
        }
        else
        {
            logger.warn("VpnGateway {} not found", vpnGatewayMk);
        }
    }

    /**
     * Follows connection to gateway to attached VPCs, needing two lookups; either one missing ends
     * the method after an info log.
     */
    private void processAwsVpnConnectionChange(final ByteString payload) throws Exception
    {
        final ChangeEvent changeEvent = ChangeEvent.parseFrom(payload);
        final ModelKey vpnConnectionMk = ModelKey.create(changeEvent.getModelKey());
        final AWSVpnConnection awsVpnConnection = (AWSVpnConnection) session.get(vpnConnectionMk,
                BaseCoreEntity.PropertyName._canonical.name()).get();

        if (awsVpnConnection == null)
        {
            logger.info("AWSVpnConnection {} not found", vpnConnectionMk);
            return;
        }

        final Reference awsVpnGatewayRef = awsVpnConnection.getVpnGateWay();
        final AWSVpnGateway awsVpnGateway = (AWSVpnGateway) session.get(awsVpnGatewayRef.getModelKey(),
                BaseCoreEntity.PropertyName._canonical.name()).get();
        if (awsVpnGateway == null)
        {
            logger.info("AwsVpnGateway {} not found", awsVpnGatewayRef.getModelKey());
            return;
        }

        for (final Reference awsVpcRef : awsVpnGateway.getVpcs())
        {
            awsFlowContextService.updateAWSFlowContextLookupTable(awsVpcRef.getModelKey());
        }
    }

    /**
     * The change event's key is the VPC itself, so no lookup is needed.
     */
    private void processAWSVpcVpnGatewayChange(final ByteString payload) throws Exception {

        final ChangeEvent changeEvent = ChangeEvent.parseFrom(payload);
        final ModelKey vpcMk = ModelKey.create(changeEvent.getModelKey());
        awsFlowContextService.updateAWSFlowContextLookupTable(vpcMk);
    }

    /**
     * Refreshes the peers of a new VPC that already have a flow context, then the VPC itself.
     */
    private void processAWSVPCCreate(final ByteString payload) throws Exception {

        final ChangeEvent changeEvent = ChangeEvent.parseFrom(payload);
        final ModelKey vpcMk = ModelKey.create(changeEvent.getModelKey());
        final AWSVPC awsvpc = (AWSVPC) session.get(vpcMk,
                BaseCoreEntity.PropertyName._canonical.name()).get();


        // Collecting acceptor and requester peers in one set collapses equal references, so a VPC
        // peered both ways is refreshed once.
        final Set<Reference> peeredVpcs = new HashSet<>();

        if (awsvpc != null) {
            if (NullOrEmpty.isFalse(awsvpc.getPeeredAcceptorVpcs())) {
                peeredVpcs.addAll(awsvpc.getPeeredAcceptorVpcs());
            }

            if (NullOrEmpty.isFalse(awsvpc.getPeeredRequesterVpcs())) {
                peeredVpcs.addAll(awsvpc.getPeeredRequesterVpcs());
            }
        }

        if (NullOrEmpty.isFalse(peeredVpcs)) {
            for (final Reference vpcRef : peeredVpcs) {
                final AWSVPC vpc = (AWSVPC) session.get(vpcRef.getModelKey(),
                        BaseCoreEntity.PropertyName._canonical.name()).get();

                // Peers without a flow context are skipped.
                if (vpc != null && vpc.getFlowContext() != null) {
                    awsFlowContextService.updateAWSFlowContextLookupTable(vpcRef.getModelKey());
                }
            }
        }


        // Runs even when the VPC lookup above found nothing, in which case no peers were
        // collected.
        awsFlowContextService.updateAWSFlowContextLookupTable(vpcMk);
    }

    /**
     * Opens its own session at the given timestamp, loads the customer's layer-3 graph and runs
     * NsxAdminDomainService.compute over it. Nothing is added to the list, so callers receive an
     * empty list.
     */
    private List<SelfDescribingMessageDO> processAll(final int customerId, final long timestamp) throws Exception {

        List<SelfDescribingMessageDO> sdms = Lists.newArrayList();

        logger.info("Run L3DomainLifeCycle program for customerId {}", customerId);

        ISession session = SessionFactory.getInstance().getVersionMaxTimeSession(configStore,
                dataModel,
                timestamp,
                changeEventQueue);

        Graph l3Graph = getL3Graph(session, customerId);

        if (l3Graph == null) {
            logger.info("L3Graph is null for customerId {}", customerId);
            return sdms;
        }

        // Layer3Utils and the service are built fresh per run, so each compute sees only this
        // run's graph.
        final Layer3Utils l3Utils = new Layer3Utils(l3Graph, this.dataModel);

        final NsxAdminDomainService service = new NsxAdminDomainService(customerId,
                l3Graph, session, l3Utils, l3DomainHelper,
                uniqueIdService, policyManager, executor);

        service.compute();

        return sdms;
    }


    /**
     * Lists the customer's L3_NETWORK keys by their runtime property and reads the runtime of the
     * first key only; with no keys or no runtime it returns an empty Graph.
     */
    private Graph getL3Graph(ISession session, int cid) throws Exception {

        Iterable<ModelKey> allMks = (Iterable) session.getAllModelKeys(cid, ObjectType.L3_NETWORK,
                BaseCoreEntity.PropertyName._runtime.name()).get();

        if (NullOrEmpty.isTrue(allMks)) {
            return new Graph();
        }

        Layer3NetworkRuntime networkRuntime = (Layer3NetworkRuntime) session.get(allMks.iterator().next(),
                BaseCoreEntity.PropertyName._runtime.name()).get();

        return networkRuntime == null  ? new Graph() : networkRuntime.getGraph();
    }

    /**
     * Unlike the other AWS handlers, this one creates the VPC's flow context from a KeyMessage key
     * instead of updating a lookup table.
     */
    private void processAWSVPCBackup(final ByteString payload) throws Exception {
        final ModelKey vpcMk = ModelKey.create(KeyMessage.parseFrom(payload).getKey());
        awsFlowContextService.createAWSFlowContext(vpcMk);
    }

    /**
     * Keeps the parent's output and, when sdms is non-empty, adds one copy of the newest message
     * retyped to AdminDomainVpnComputation with a fixed hash key. With inputs at 100 and 250, one
     * copy of the 250 message is appended; an empty input adds nothing.
     */
    @Override
    public List<SelfDescribingMessageDO> postExecute(final List<SelfDescribingMessageDO> sdms) {
        List<SelfDescribingMessageDO> retSDMs = new ArrayList<>(super.postExecute(sdms));
        if (NullOrEmpty.isFalse(sdms)) {
            sdms.stream().max(MAX_TS).ifPresent(sdm -> {
                retSDMs.add(SelfDescribingMessageDO.newBuilder().mergeFrom(sdm).
                        setType("com.pelvanix.model.change.AdminDomainVpnComputation").setHashKey("L3GraphTrigger").build());
            });
        }

        return retSDMs;
    }

    /**
     * Same pattern as processAWSVPCCreate for Azure: peers that already have a flow context are
     * refreshed first, then the vnet itself; a missing vnet stops early.
     */
    private void processAzureVnetCreate(final ByteString payload) throws Exception {
        final ChangeEvent changeEvent = ChangeEvent.parseFrom(payload);
        ModelKey cloudNetworkMk = ModelKey.create(changeEvent.getModelKey());
        final CloudNetwork cloudNetwork = (CloudNetwork) session.get(cloudNetworkMk,
                BaseCoreEntity.PropertyName._canonical.name()).get();

        if (cloudNetwork == null) {
            logger.info("vnet {} does not exist", cloudNetworkMk);
            return;
        }

        if (NullOrEmpty.isFalse(cloudNetwork.getPeerCloudNetworks())) {
            for (final Reference peeredCloudNetworkRef : cloudNetwork.getPeerCloudNetworks()) {
                final CloudNetwork peeredCloudNetwork = (CloudNetwork) session.get(peeredCloudNetworkRef.getModelKey(),
                        BaseCoreEntity.PropertyName._canonical.name()).get();
                if (peeredCloudNetwork != null && peeredCloudNetwork.getFlowContext() != null) {
                    azureFlowContextService.updateAzureFlowContextLookupTable(peeredCloudNetwork);
                }
            }
        }
        azureFlowContextService.updateAzureFlowContextLookupTable(cloudNetwork);
    }

    private List<SelfDescribingMessageDO> processL2EDeleteCleanupSDM(final ByteString payload) throws Exception {
        final L2EDeleteCleanupPayload sdm = L2EDeleteCleanupPayload.parseFrom(payload);
        // A missing deleted-extension key only warns; processing continues.
        if (sdm.getDeletedL2EMk() == null) {
            logger.warn("Deleted L2E MK is null in sdm");
        }

        // Without the extended domain or the unextended network list, no cleanup runs and an empty
        // list is returned.
        if (sdm.getExtendedL3Domain() == null || sdm.getUnExtendedL2Networks() == null) {
            logger.error("Invalid payload in l2 delete cleanup sdm {}", sdm);
            return Collections.emptyList();
        }

        // Payload references are converted to model keys, and the unextended networks are gathered
        // into a set, so duplicates collapse before cleanup.
        final SelfDescribingMessageDO l3DomainTriggerSDM = hcxFlowContextService.doL2EDeleteCleanup(
                Reference.toReference(sdm.getExtendedL3Domain()).getModelKey(),
                Reference.toReference(sdm.getDeletedL2EMk()).getModelKey(),
                Reference.toReferences(sdm.getUnExtendedL2Networks()).stream().map(Reference::getModelKey).collect(Collectors.toSet()));

        // The cleanup may yield a trigger message; when it yields null the caller gets an empty
        // list.
        return l3DomainTriggerSDM == null ? Collections.emptyList() : Lists.newArrayList(l3DomainTriggerSDM);
    }
}
