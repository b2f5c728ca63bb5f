/*
 * Converts one NSX-T virtual machine record into the product's own VM model, picking an AWS
 * instance, a KVM guest or a VMware VM by the record's tags and associated entities. transform
 * parses the JSON, sets the per-call fields accountId, managerId and mCustomerId, and hands off to
 * one of three process methods. The AWS and KVM paths get or create their objects by guid. The
 * VMware path instead finds an existing VM through an id association and the host graph, then
 * reads it back from the config store. When breakVcDependency is on, that path also queues
 * reference messages into the caller's sdms list to link the fabric node, host, VC and NSX-T
 * manager.
 */
package com.pelvanix.programs.store.vmware.nsxt;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.vmware.nsx.model.Tag;
import com.vmware.nsx.model.VirtualMachine;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.graph.traversal.model.ModelVertex;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.aws.AWSUtils;
import com.pelvanix.model.aws.core.AWSInstanceData;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IdAssociationEntity;
import com.pelvanix.model.core.KernelVirtualMachine;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.ServerRuntime;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsxt.KeyValue;
import com.pelvanix.model.vmware.nsxt.NSXTEntity;
import com.pelvanix.model.vmware.nsxt.core.BaseNsxtCoreEntity;
import com.pelvanix.model.vmware.nsxt.core.NSXTGuidCreator;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.modelnew.core.NSXTFabricNode;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.programs.store.vmware.GenericReferenceUtils;
import com.pelvanix.programs.store.vmware.utils.NSXVMMapperUtils;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class NSXTVMStoreConfigProgram extends BaseNsxtStoreConfigProgram<BaseNsxtCoreEntity> {

    /**
     * Written by getAWSVmGuid when an aws:account tag is found and read by processAWSVM right
     * after it, so that call order matters; it is never cleared, so it keeps the last account
     * seen.
     */
    private String accountId;
    /**
     * Hostname taken from the entity's manager id at the start of transform; it is used in KVM
     * guids, in logs and to find the NSX-T manager key for associatedManagers.
     */
    private String managerId;
    /**
     * Customer id of the current transform call, used by helpers whose signatures do not carry it.
     */
    private int mCustomerId;

    /**
     * Returns a list holding at most one entity, or an empty list when the branch yields nothing
     * or KVM handling is off; the sdms list may gain messages along the way.
     */
    @Override
    protected List<IEntity> transform(BaseNsxtCoreEntity newObj, int customerId, List sdms) {
        //setting FeatureFlags for customer
        loadFeatureFlags(customerId);
        List<IEntity> ret = new ArrayList<>();
        NSXTEntity nsxtEntity = (NSXTEntity) newObj.getVendorObject();
        // Set before any process method runs, because the KVM guids and the emitted manager
        // references depend on it.
        managerId = CommonUtils.extractHostname(nsxtEntity.getManagerId());
        logger.debug("Starting transform for {} customerId {}", nsxtEntity.getEntityId(), customerId);
        mCustomerId = customerId;
        NSXTCustomObjectMapper mapper = NSXTCustomObjectMapper.getNSXTCustomMapper();
        try {
            // Any parse or processing exception lands in the catch below and leaves transform
            // unchecked.
            VirtualMachine nsxtvm = mapper.readValue(nsxtEntity.getEntityData(), VirtualMachine.class);
            // getVMType always returns one of the AWS_INSTANCE, KVM_VM or VM names, so the default
            // branch handles plain VMware VMs.
            String vmType = getVMType(nsxtvm, nsxtEntity.getAssociatedEntities());
            if (NullOrEmpty.isFalse(vmType)) {
                switch (vmType) {
                    case "AWS_INSTANCE":
                        Reference managerRef = getManagerRef(newObj, customerId);
                        AWSInstanceData instanceData = processAWSVM(nsxtvm, managerRef);
                        if (null != instanceData ) {
                            ret.add(instanceData);
                        } else {
                            logger.error("Unable to process AWS VM with externalId- {}", nsxtvm.getExternalId());
                        }
                        break;
                    case "KVM_VM":
                        // With the KVM flag off, a KVM record produces no entity and no error log.
                        if (enableKvm) {
                            KernelVirtualMachine kernelVirtualMachine = processKVM(nsxtvm);
                            if (kernelVirtualMachine != null) {
                                ret.add(kernelVirtualMachine);
                            } else {
                                logger.error("Unable to process KVM VM with externalId- {}", nsxtvm.getExternalId());
                            }
                        }
                        break;
                    default:
                        // The sdms list is passed through so the VMware path can append reference
                        // messages.
                        VirtualMachineData virtualMachineData = processVmwareVM(nsxtEntity, nsxtvm, sdms);
                        if (virtualMachineData != null) {
                            ret.add(virtualMachineData);
                        } else {
                            logger.error("Unable to process VM with externalId- {}", nsxtvm.getExternalId());
                        }
                        break;
                }
            }
        } catch (Exception e) {
            logger.warn("Unable to parse VirtualMachine from JSON data");
            // Throwables.propagate rethrows runtime exceptions as they are and wraps checked ones
            // in a RuntimeException.
            throw Throwables.propagate(e);
        }
        return ret;
    }

    /**
     * Returns null when no AWS guid can be built; otherwise returns the stored or new instance
     * with the NSX-T name, description, external id, power state, vendor type and tags laid over
     * it.
     */
    private AWSInstanceData processAWSVM(VirtualMachine nsxtvm, Reference managerRef) throws Exception {
        logger.info("Mapping data from vendor object {} type {} ", nsxtvm.getExternalId(), nsxtvm.getResourceType());
        AWSInstanceData dataObj = null;
        // Also sets accountId as a side effect; null means no aws:account tag, or the cloud flag
        // is off.
        String awsVMGuid = getAWSVmGuid(nsxtvm);
        if (null == awsVMGuid) {
            logger.warn("VM reported from NSXT Manager {} with id {} does not have AWS account details", managerRef.getModelKey(), nsxtvm.getExternalId());
            return null;
        }
        // Only a newly created instance gets a model key, guid and account manager; an existing
        // one keeps the ones it already has.
        dataObj = (AWSInstanceData) sessionUtils.get(mCustomerId, awsVMGuid, ObjectType.AWS_INSTANCE, BaseCoreEntity.PropertyName._canonical.name()).get();
        if (dataObj == null) {
            dataObj = new AWSInstanceData();
            ModelKey modelKey = sessionUtils.getOrCreateModelKey(mCustomerId, awsVMGuid, ObjectType.AWS_INSTANCE);
            dataObj.setModelKey(modelKey);
            dataObj.setObjectGuid(awsVMGuid);
            // An empty or null account id leaves the manager unset on the new instance.
            if (NullOrEmpty.isFalse(accountId)) {
                Reference awsAccountManagerRef = sessionUtils.createRef(mCustomerId,
                        AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_ACCOUNT_MANAGER, ""),
                        ObjectType.AWS_ACCOUNT_MANAGER);
                dataObj.setManager(awsAccountManagerRef);
            }
        }
        setGenericVMProperties(nsxtvm, dataObj);
        dataObj.setVendorType(VendorType.aws);
        NSXVMMapperUtils.mapTags(nsxtvm, dataObj);
        return dataObj;
    }

    private KernelVirtualMachine processKVM(final VirtualMachine nsxtvm) throws Exception {
        // The guid joins the external id with managerId, so the same VM id reported by two
        // managers yields two distinct objects.
        final String kvmGuid = NSXTGuidCreator.createGuid(ObjectType.KVM_VM, nsxtvm.getExternalId(), managerId);
        final ModelKey kvmMk = sessionUtils.getOrCreateModelKey(mCustomerId, kvmGuid, ObjectType.KVM_VM);
        KernelVirtualMachine kvm = null;
        kvm = (KernelVirtualMachine) sessionUtils.getOrCreateObject(mCustomerId, kvmGuid, ObjectType.KVM_VM,
                BaseCoreEntity.PropertyName._canonical.name());
        //Setting host ref for KVM VM
        String hostGuid = NSXTGuidCreator.createGuid(ObjectType.KVM_HOST, nsxtvm.getHostId(), managerId);
        // The host reference is built from its guid alone; the host object is not loaded here.
        Reference hostRef = sessionUtils.createRef(mCustomerId, hostGuid, ObjectType.KVM_HOST);
        kvm.setHost(hostRef);
        kvm.setModelKey(kvmMk);
        setGenericVMProperties(nsxtvm, kvm);
        NSXVMMapperUtils.mapTags(nsxtvm, kvm);
        return kvm;
    }

    /**
     * Overwrites name, description, asset id and runtime on every call; a null power state makes
     * the string switch throw NullPointerException, which transform rethrows.
     */
    private void setGenericVMProperties(VirtualMachine nsxtvm, VirtualMachineData dataObj) {
        dataObj.setName(nsxtvm.getDisplayName());
        dataObj.setDescription(nsxtvm.getDescription());
        dataObj.setAssetIdentifier(nsxtvm.getExternalId());
        //Map Power state
        ServerRuntime serverRuntime = new ServerRuntime();
        switch (nsxtvm.getPowerState()) {
            case "VM_RUNNING":
                serverRuntime.setPowerState(ServerRuntime.PowerState.RUNNING.name());
                break;
            case "VM_STOPPED":
                serverRuntime.setPowerState(ServerRuntime.PowerState.POWEREDOFF.name());
                break;
            case "VM_SUSPENDED":
                serverRuntime.setPowerState(ServerRuntime.PowerState.SUSPENDED.name());
                break;
            case "UNKNOWN":
            // UNKNOWN and every unrecognised value map to the UNKNOWN power state.
            default:
                serverRuntime.setPowerState(ServerRuntime.PowerState.UNKNOWN.name());
                break;
        }
        dataObj.setRuntime(serverRuntime);
    }

    /**
     * Finds the VC named by the managed_by_server associated entity unless breakVcDependency is
     * set, then delegates to processVM.
     */
    private VirtualMachineData processVmwareVM(NSXTEntity nsxtEntity, VirtualMachine nsxtvm, List sdms) throws Exception {
        VCManager vc = null;
        if (!breakVcDependency) {
            List<KeyValue> kvs = nsxtEntity.getAssociatedEntities();
            String computeManager = null;
            // If several managed_by_server entries exist, the last one wins.
            for (KeyValue kv : CollectionUtils.emptyIfNull(kvs)) {
                if (kv.getKey().equals("managed_by_server")) {
                    computeManager = kv.getValue();

                }
            }
            if (NullOrEmpty.isFalse(computeManager)) {
                VmwareUtils vmwareUtils = new VmwareUtils(session);
                // An absent lookup becomes null, and processVM then returns null while the VC
                // dependency is active.
                vc = vmwareUtils.getVCByIPorFQDN(mCustomerId, computeManager).orNull();
                if (vc == null) {
                    logger.warn("Unable to retrieve VC manager of Compute Manager {} for the VM {} with computeIds {}", computeManager, nsxtvm.getDisplayName(), nsxtvm.getComputeIds());
                }
            }
        }
        return processVM(mCustomerId, nsxtEntity, nsxtvm, vc, sdms);
    }

    private VirtualMachineData processVM(int customerId, NSXTEntity nsxtEntity, VirtualMachine nsxtvm,
                                         VCManager vc, List<SelfDescribingMessageDO> sdms) throws Exception {
        if (!breakVcDependency && vc == null) return null;
        // With breakVcDependency on, a fixed manager id replaces the VC's, so association guids no
        // longer depend on finding a VC.
        String vcManagerId = breakVcDependency ? "VM_MANAGER" : vc.getManagerId();
        // The association keyed by the entity hash, VM type and manager id lists the existing VM
        // references that are candidates for this NSX-T VM.
        String idAssociationGuidForVM = IdAssociationEntity.getObjectGuid(nsxtEntity.getHashKey(), ObjectType.VM,
                vcManagerId);
        IdAssociationEntity idAssociationEntityForVM = (IdAssociationEntity) sessionUtils.get(customerId, idAssociationGuidForVM, ObjectType.ID_TO_ID_ASSOCIATION, BaseCoreEntity.PropertyName._canonical.name()).get();
        if (idAssociationEntityForVM == null) {
            return null;
        }
        Set<Reference> associatedEntities = idAssociationEntityForVM.getAssociatedEntities();
        if (NullOrEmpty.isFalse(associatedEntities)) {
            Iterator<Reference> it = associatedEntities.iterator();
            ModelGraph modelGraph = new ModelGraph(session, StoreProgramLibrary.schema);
            Reference finalvmRef = null;
            NSXTFabricNode fn = null;
            HostData host = null;
            //runs only over the VMs with the same UUID
            while (it.hasNext()) {
                Reference vmRef = it.next();
                // The fabric node guid depends only on the NSX-T VM's host id and manager, so
                // every pass looks up the same node.
                String currentFNGuid = NSXTGuidCreator.createGuid(ObjectType.NSXT_FABRIC_NODE, nsxtvm.getHostId(), nsxtEntity.getManagerId());
                NSXTFabricNode currentFN = (NSXTFabricNode) sessionUtils.get(customerId, currentFNGuid, ObjectType.NSXT_FABRIC_NODE, BaseCoreEntity.PropertyName._canonical.name()).get();
                if (currentFN == null) {
                    logger.info("fabric node not found for the guid {}", currentFNGuid);
                    continue;
                }
                // Follows the VM's host relation in the model graph; candidates with no host are
                // skipped without a match.
                Processor<Vertex, ModelVertex> processor = new PathProcessorBuilder(modelGraph).start(vmRef.getModelKey().getKey()).rel("host").uniq().build();
                if (processor.hasNext()) {
                    HostData hostData = (HostData) processor.next().getRawElement();
                    // A candidate is kept when its host's OS hostname matches the fabric node
                    // FQDN, or the host's primary IP equals one of the node's IPs, ignoring case.
                    if (!doesFQDNMatch(hostData, currentFN) && !(currentFN.getIpAddresses().stream().anyMatch(ip -> ip.getIpAddress().equalsIgnoreCase(hostData.getPrimaryIpAddress())))) {
                        continue;
                    } else {
                        if (null != finalvmRef) {
                            logger.error("A case encountered where the VM with same UUID and Host IP matches");
                        }
                        // Later matches replace earlier ones, so the last matching candidate is
                        // used.
                        finalvmRef = vmRef;
                        host = hostData;
                        fn = currentFN;
                    }
                }
            }
            Optional<VirtualMachineData> vmOp = Optional.absent();
            if (null != finalvmRef) {
                // Reads the chosen VM's canonical version as of currentTime; with no match, vmOp
                // stays absent and null is returned.
                vmOp = ConfigStoreUtils.retrieveCanonicalObject(configStore, finalvmRef.getModelKey(), VirtualMachineData.class, currentTime);
            }
            if (vmOp.isPresent()) {
                VirtualMachineData vm = vmOp.get();
                // Tags from NSX-T are applied to the stored VM, not to a new object.
                NSXVMMapperUtils.mapTags(nsxtvm, vm);
                if (breakVcDependency) {
                    emitSdmsToStoreRequiredRefs(customerId, nsxtvm, sdms, vm, fn, host);
                }
                return vm;
            }
        }
        return null;
    }

    /**
     * If breakVcDependency is enabled, these refs are stored in store config
     */
    private void emitSdmsToStoreRequiredRefs(int customerId, VirtualMachine nsxtvm, List<SelfDescribingMessageDO> sdms,
                                             VirtualMachineData vm, NSXTFabricNode fn, HostData hostData) throws Exception {
        // Uses the VM's manager reference as the VC, so vm must already have a manager set.
        String vcGuid = vm.getManager().getObjectGuid();
        //emit sdm for fn.server
        boolean shouldSetFnRefOnHost = false;
        ModelKey fnMk = fn.getModelKey();
        // The host is relinked when it has no nodes, when its first node reference no longer
        // resolves, or when that node fails checkFNtoHostMapping.
        if (hostData != null && fnMk != null) {
            //the host might not have a fabric node reference set yet
            if (NullOrEmpty.isTrue(hostData.getNodes())) {
                shouldSetFnRefOnHost = true;
            } else {
                // Only the first node in the host's nodes is examined.
                Reference prevFnRef = (Reference) hostData.getNodes().iterator().next();
                NSXTFabricNode prevfFn = (NSXTFabricNode) session.get(prevFnRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.getName()).get();
                if (prevfFn == null) {
                    logger.warn("In hostData: {}, the fn reference {} is dangling.", hostData.getObjectGuid(), prevFnRef.getModelKey().getKey());
                    shouldSetFnRefOnHost = true;
                } else {
                    HostData finalHostData = hostData;
                    //checks whether the previous fabric node still matches this host by vendor id, FQDN or IP
                    if (!checkFNtoHostMapping(nsxtvm, hostData, prevfFn, finalHostData, fn)) {
                        shouldSetFnRefOnHost = true;
                        logger.info("Setting, currentFn ref. {} in host {}", nsxtvm.getHostId(), hostData.getObjectGuid());
                    }
                }
            }
        } else {
            logger.error("Host with guid - {} couldn't be fetched to set Fabric Node in host", hostData.getObjectGuid());
        }

        // Queues three reference messages: the fabric node's server pointing to the host, its
        // vcRef pointing to the VC when that key exists, and the host's nodes pointing to the
        // fabric node.
        if (shouldSetFnRefOnHost) {
            //emit sdm to set FN ref on host
            List<String> hostMks = new ArrayList<>();
            hostMks.add(hostData.getModelKey().getKey());
            sdms.add(GenericReferenceUtils.createGenericReferenceSDM(fnMk.getKey(), hostMks, "server", customerId,
                    nsxtvm.getHostId(), currentTime)); //setting server on FN

            List<String> vcMks = new ArrayList<>();
            ModelKey vcMk = sessionUtils.getModelKey(customerId, vcGuid, ObjectType.VC_MANAGER);

            if (vcMk != null) {
                vcMks.add(vcMk.toString());
                sdms.add(GenericReferenceUtils.createGenericReferenceSDM(fnMk.getKey(), vcMks, "vcRef", customerId,
                        nsxtvm.getHostId(), currentTime));
            } else {
                logger.error("VC MK is null {}, while adding vcRef in fabric node {}", vcGuid, fnMk.getKey());
            }
            List<String> fabricNodeMks = new ArrayList<>();
            fabricNodeMks.add(fnMk.getKey());
            //setting nodes on host
            sdms.add(GenericReferenceUtils.createGenericReferenceSDM(hostData.getModelKey().toString(), fabricNodeMks, "nodes",
                    customerId, hostData.getVendorId(), currentTime));
        } else {
            logger.info("shouldSetFnRefOnHost is false for NSXTVM - {} for managerId - {}. Not setting fn and host.",
                    nsxtvm.getExternalId(), managerId);
        }

        // The associatedManagers link from the NSX-T manager to the VC is queued whether or not
        // the host was relinked, and is skipped only when the VC key cannot be found.
        List<String> vcMks = new ArrayList<>();
        ModelKey vcModelKey = sessionUtils.getModelKey(customerId, vcGuid, ObjectType.VC_MANAGER);
        if (vcModelKey == null) {
            logger.error("VC MK is null {}, while adding associatedManagers for {}", vcGuid, managerId);
            return;
        }
        vcMks.add(vcModelKey.toString());
        logger.info("adding to the associated managers, src   {} dest{}",
                sessionUtils.getModelKey(customerId, managerId, ObjectType.NSXT_MANAGER).toString(),
                vcMks);
        sdms.add(GenericReferenceUtils.createGenericReferenceSDM(sessionUtils.getModelKey(customerId, managerId,
                ObjectType.NSXT_MANAGER).toString(), vcMks, "associatedManagers", customerId, managerId, currentTime));

    }

    /**
     * Returns true only when the current fabric node's server reference points at this host and
     * the previous node matches the host by vendor id against the VM's host id, by FQDN or by IP;
     * a missing server reference gives false, which forces a relink.
     */
    private boolean checkFNtoHostMapping(VirtualMachine nsxtvm, HostData hostData,
                                         NSXTFabricNode prevfFn, HostData finalHostData, NSXTFabricNode currentFN) {
        logger.info("isPrevFNPointingToVMDataHost - fn.VendorId - {}, nsxtVm.HostId - {}, prevfFn.Fqdn - {}, " +
                        "host.osHostName - {}, host.ipAddress - {}", prevfFn.getVendorId(), nsxtvm.getHostId(),
                prevfFn.getFqdn(), hostData.getOSHostName(), finalHostData.getPrimaryIpAddress());
        Reference serverRef = currentFN.getServer();
        if (null == serverRef) {
            logger.info("Server reference found null for the fn {}", currentFN);
            return false;
        }
        boolean isFNtoServerMappingCorrect = serverRef.getModelKey().equals(hostData.getModelKey());
        return (prevfFn.getVendorId().equalsIgnoreCase(nsxtvm.getHostId())
                || doesFQDNMatch(hostData, prevfFn)
                || (prevfFn.getIpAddresses().stream().anyMatch(ip -> ip.getIpAddress().equalsIgnoreCase(finalHostData.getPrimaryIpAddress()))))
                && isFNtoServerMappingCorrect;
    }

    /**
     * Both names must be non-empty; then, ignoring case, the FQDN must equal the hostname or start
     * with the hostname plus a dot. For example, "esx01.lab" matches "esx01", but "esx010.lab"
     * does not, because the dot is required.
     */
    private boolean doesFQDNMatch(HostData hostData, NSXTFabricNode prevfFn) {
        return NullOrEmpty.isFalse(prevfFn.getFqdn()) && NullOrEmpty.isFalse(hostData.getOSHostName())
                && (prevfFn.getFqdn().equalsIgnoreCase(hostData.getOSHostName())
                || (prevfFn.getFqdn().toLowerCase().startsWith(hostData.getOSHostName().toLowerCase() + ".")));
    }


    /**
     * Tags are checked before associated entities, so a VM with an aws:vpc tag is AWS_INSTANCE
     * even if its os_type ends in KVM, provided the cloud flag is on.
     */
    private String getVMType(VirtualMachine nsxtvm, List<KeyValue> associatedEntities) {
        List<Tag> tags = nsxtvm.getTags();
        for (Tag tag : CollectionUtils.emptyIfNull(tags)) {
            if ("aws:vpc".equals(tag.getScope()) && enableNsxCloud) {
                return ObjectType.AWS_INSTANCE.name();
            }

        }
        for (KeyValue associatedEntity : CollectionUtils.emptyIfNull(associatedEntities)) {
            if ("os_type".equals(associatedEntity.getKey()) && associatedEntity.getValue().endsWith("KVM")) {
                return ObjectType.KVM_VM.name();
            }
        }
        return ObjectType.VM.name();
    }


    /*Use the AWS Account ID retrieved from the tag and the VM identifier to build the AWS VM guid*/
    private String getAWSVmGuid(VirtualMachine nsxtvm) {
        List<Tag> tags = nsxtvm.getTags();
        for (Tag tag : CollectionUtils.emptyIfNull(tags)) {
            if ("aws:account".equals(tag.getScope()) && enableNsxCloud) {
                accountId = tag.getTag();
                return AWSUtils.getAWSEntityGuid(accountId,
                        ObjectType.AWS_INSTANCE, nsxtvm.getExternalId());
            }
        }
        return null;
    }

}
