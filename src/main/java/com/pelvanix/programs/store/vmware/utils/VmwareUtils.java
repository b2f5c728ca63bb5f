/*
 * Answers lookups over a read session that link VC managers to the NSX, NSX-T and policy managers,
 * PAN, Checkpoint and Fortinet managers and firewall entities around them. Instance methods read
 * canonical entities through the session, or walk relation paths in a model graph built over the
 * same session. Most resolve by loading every manager of one type for a customer and matching
 * references, IPs, FQDNs or GUIDs in memory. Static helpers work only on entities they are given,
 * plus a few object-type sets and predicates. Lookups that find nothing return null, an empty
 * collection or an absent Optional rather than throwing.
 */
package com.pelvanix.programs.store.vmware.utils;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.graph.traversal.model.ModelVertex;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.BaseManager;
import com.pelvanix.model.core.GenericEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IdAssociationEntity;
import com.pelvanix.model.core.IpV4Address;
import com.pelvanix.model.core.ManagerRoleInfo;
import com.pelvanix.model.core.PropertyBag;
import com.pelvanix.model.core.PropertyValue;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VendorWrapperObject;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.VirtualMachineRuntime;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.firewall.core.GenericFirewallConfigData;
import com.pelvanix.model.firewall.core.GenericFirewallData;
import com.pelvanix.model.firewall.core.GenericFirewallManagerData;
import com.pelvanix.model.pan.core.PANManager;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsx.core.NSXManager;
import com.pelvanix.model.vmware.nsx.core.NSXManagerGroupInfo;
import com.pelvanix.model.vmware.nsxt.core.NSXTManager;
import com.pelvanix.model.vmware.policymanager.core.NSXPolicyManager;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.model.vmware.vcenter.core.Vmknic;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.programs.common.EntityAssociationService;
import com.pelvanix.programs.store.vmware.nsxt.NSXTHelper;
import com.pelvanix.programs.store.vmware.vcenter.functions.ProgramFunctions;
import com.pelvanix.programs.store.vmware.vcpolicymanagermappings.PolicyManagerMappingFunctions;
import com.pelvanix.storage.common.ConfigKey;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances share one session and everything derived from it, so every lookup on one instance
 * reads the same snapshot; the static members need no instance.
 */
public class VmwareUtils {

   /**
    * Name suffix that getHostmanagementIp uses to pick the host's management vmknic out of all of
    * a host's vmknics.
    */
   private static final String VMKO                               = "-[vmk0]";
   public static final  Logger logger                             = LoggerFactory.getLogger(VmwareUtils.class);
   /**
    * Relation path walked from a VRF's key by getActiveVM; only the first vertex it reaches is
    * returned.
    */
   private static final String VRF_TO_ACTIVE_DEVICE_PATH          = "routerDevice.associatedDevices->activeDevice";
   /**
    * The same path as above, extended one hop further to the host of the active device; used by
    * getActiveVMHost.
    */
   private static final String VRF_TO_ACTIVE_DEVICE_HOST_PATH     = "routerDevice.associatedDevices.activeDevice->host";
   /**
    * The session read by every instance lookup; sessionUtils and modelGraph are built over it in
    * the constructor, so they see the same data.
    */
   private final        IReadSession session;
   private final        SessionUtils sessionUtils;
   private final        ModelGraph   modelGraph;
   private final        NSXTHelper   nsxtHelper;

   /**
    * Builds the session helper and the model graph from the one session given, using the store
    * program library schema for graph relations.
    */
   public VmwareUtils(IReadSession session) {
      this.session = session;
      sessionUtils = new SessionUtils(session);
      modelGraph = new ModelGraph(session, StoreProgramLibrary.schema);
      nsxtHelper = new NSXTHelper();
   }

   /**
    * Returns the raw element of the first vertex on the VRF-to-active-device path, cast to a
    * Reference; any further vertices are ignored, and null means the path led nowhere.
    */
   @Nullable
   public Reference getActiveVM(ModelKey vrf) {
      Processor<Vertex, Vertex> processor =
            new PathProcessorBuilder(modelGraph).start(vrf.getKey()).rel(VRF_TO_ACTIVE_DEVICE_PATH).build();
      if (processor.hasNext()) {
         Vertex v = processor.next();
         return (Reference) v.getRawElement();
      }
      return null;
   }

   /**
    * Same as getActiveVM, but the path ends at the active device's host, so the result is the
    * host's reference or null.
    */
   @Nullable
   public Reference getActiveVMHost(ModelKey vrf) {
      Processor<Vertex, Vertex> processor =
            new PathProcessorBuilder(modelGraph).start(vrf.getKey()).rel(VRF_TO_ACTIVE_DEVICE_HOST_PATH).build();
      if (processor.hasNext()) {
         Vertex v = processor.next();
         return (Reference) v.getRawElement();
      }
      return null;
   }

   /**
    * Loads every VC manager of the customer and returns the first whose NSX manager reference has
    * a key string equal to modelKey. VCs with no NSX reference are skipped, and null means no
    * match. Any failure is logged and rethrown unchecked.
    */
   public VCManager getVCByNSXManagerReference(int customerId, String modelKey) throws Exception {
      try {
         Iterable<ModelKey> vcMks = session.getAllModelKeys(customerId, ObjectType.VC_MANAGER, BaseCoreEntity.PropertyName._canonical.name()).get();
         Iterable<VCManager> vcManagers = sessionUtils.<VCManager>getEntities(vcMks, BaseCoreEntity.PropertyName._canonical.name()).get();
         for (VCManager vcManager : vcManagers) {
            if (vcManager.getNsxManager() == null) {
               continue;
            }
            // The comparison is by key string, so the caller must pass exactly what
            // ModelKey.getKey() produces for the NSX manager.
            String refModelKey = vcManager.getNsxManager().getModelKey().getKey();
            if (modelKey.equals(refModelKey)) {
               return vcManager;
            }
         }
         return null;

      } catch (Exception e) {
         logger.error("Failed to fetch VC Managers: {}", e.getMessage(), e);
         // Throwables.propagate rethrows runtime exceptions as they are and wraps checked ones in
         // a RuntimeException; the throw keeps the compiler satisfied.
         throw Throwables.propagate(e);
      }
   }

   /**
    * Follows NSX manager, then its manager group, then the group's primary NSX, loading each
    * entity through the session. Null is returned, with a warning, when the group reference or the
    * group entity is missing. The result can be the same manager that was passed in.
    */
   public NSXManager getPrimaryNSXManager(NSXManager nsxManager) throws Exception {
      Reference nsxManagerGroupRef = nsxManager.getNsxManagerGroup();
      if (nsxManagerGroupRef == null) {
         logger.warn("NSX Manager group reference is not found {}", nsxManager.getModelKey());
         return null;
      }

      // Reads the group as of the session's snapshot; the group may have been deleted, hence the
      // null check below.
      NSXManagerGroupInfo nsxManagerGroup = session.<NSXManagerGroupInfo>get(nsxManagerGroupRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
      if (nsxManagerGroup == null) {
         logger.warn("NSX Manager group entity not found {}", nsxManager.getModelKey());
         return null;
      }
      Reference primaryNSXManagerRef = nsxManagerGroup.getPrimaryNSX();
      return session.<NSXManager>get(primaryNSXManagerRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
   }

   /**
    * Maps each given VC key to its NSX manager entity. VCs are fetched in one batch, and then each
    * NSX manager is fetched on its own. VCs with no NSX reference, or whose NSX entity cannot be
    * loaded, are left out, so the map can hold fewer entries than the input set.
    */
   public Map<ModelKey, NSXManager> getNSXForVC(Set<ModelKey> vcModelKey) throws Exception {
      logger.info("Retrieving NSX for VC manager {}", vcModelKey);
      Iterable<VCManager> vcManagers = sessionUtils.<VCManager>getEntities(vcModelKey, BaseCoreEntity.PropertyName._canonical.name()).get();
      logger.info("vc managers size {}", Iterables.size(vcManagers));
      Map<ModelKey, NSXManager> vcToNSXManager = new HashMap<>();
      for (VCManager vcManager : vcManagers) {
         // Null entries in the batch result are skipped instead of dereferenced.
         if (vcManager == null) {
            continue;
         }
         Reference nsxManagerRef = vcManager.getNsxManager();
         if (nsxManagerRef != null) {
            NSXManager nsxManager = session.<NSXManager>get(nsxManagerRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
            if (nsxManager != null) {
               vcToNSXManager.put(vcManager.getModelKey(), nsxManager);
            } else {
               logger.info("nsx manager null for mk {}", nsxManagerRef.getModelKey());
            }
         } else {
            logger.info("nsx manager reference null for vc {}", vcManager.getModelKey());
         }
      }
      return vcToNSXManager;
   }

   /**
    * Public entry point: a fresh memo, recursion into associated NSX managers allowed, and a
    * fallback to the NSX entity itself when no association object exists.
    */
   public Set<ModelKey> getAssociatedVCModelKeys(ModelKey nsxMk) throws Exception {
      return getAssociatedVCModelKeys(nsxMk, Maps.newHashMap(), false, true);
   }


   /**
    * Collects VC keys linked to an NSX manager. The set is registered in the memo before any work,
    * so a cycle back to this manager returns this same, still-filling set instead of recursing
    * forever. Nested calls pass onlyDirect true, so they add only their own VCs and never recurse
    * again.
    */
   private Set<ModelKey> getAssociatedVCModelKeys(ModelKey nsxMk, Map<ModelKey, Set<ModelKey>> memo, boolean onlyDirect, boolean tryFetchingFromNSX) throws Exception {
      Set<ModelKey> vcmks = new HashSet<>();
      //memo guards against cyclic references between NSX managers
      //onlyDirect limits the recursion to one level
      if (memo.containsKey(nsxMk)) {
         return memo.get(nsxMk);//return the current set of modelkeys
      } else {
         memo.put(nsxMk, vcmks);//This set will be populated later
      }
      // The association object is read as of the session's start time, which keeps it consistent
      // with the entities read through the session.
      long timestamp = session.getSessionInitTime();
      ConfigStore configStore = session.getConfigStore();
      Iterable<String> nsxGuids = configStore.getObjectGUIDForId(nsxMk.getCustomerId(), nsxMk.getObjectId()).get();
      // Only an object id that maps to exactly one GUID is resolved; zero or several GUIDs leave
      // the memoised set empty.
      if (nsxGuids != null && Iterables.size(nsxGuids) == 1) {
         String nsxGuid = nsxGuids.iterator().next();
         // The association object's GUID is derived from the NSX manager's GUID, so it can be
         // looked up without a reference.
         String vcAssociationGuid = NSXManager.getManagerAssociationGuid(nsxGuid);
         logger.info("Getting managerAssociation entity for nsx {}, vcAssociationGuid {}", nsxMk, vcAssociationGuid);
         Optional<IdAssociationEntity> managerAssociationOp = ConfigStoreUtils.retrieveCanonicalObjectByGuid(nsxMk.getCustomerId(),
                                                                                                             configStore, vcAssociationGuid,
                                                                                                             IdAssociationEntity.ENTITY_TYPE,
                                                                                                             IdAssociationEntity.class,
                                                                                                             timestamp);
         if (managerAssociationOp.isPresent()) {
            IdAssociationEntity managerAssociation = managerAssociationOp.get();
            // Example: NSX A is associated with VC1 and NSX B, and B is associated with VC2 and
            // NSX C. For A the result is {VC1, VC2}: B is followed with onlyDirect true, so C's
            // VCs are never added.
            managerAssociation.getAssociatedEntities().forEach(managerRef -> {
               ModelKey managerMk = managerRef.getModelKey();
               ObjectType managerOt = ObjectType.valueOf(managerMk.getObjectType());
               if (managerOt == ObjectType.VC_MANAGER) {
                  vcmks.add(managerMk);
               }
               if (!onlyDirect && managerOt == ObjectType.NSX_MANAGER) {
                  try {
                     logger.info("Getting associated vc from nsx mk {}", managerMk);
                     vcmks.addAll(getAssociatedVCModelKeys(managerMk, memo, true, tryFetchingFromNSX));
                  } catch (Exception e) {
                     logger.error(String.format("Error in getting associate VC for nsx %s", managerMk), e);
                     Throwables.propagate(e);
                  }
               }
            });
         } else if (tryFetchingFromNSX) {
            logger.info("Trying to directly fetch frm nsx {}", nsxMk);
            NSXManager nsxManager = session.<NSXManager>get(nsxMk, BaseCoreEntity.PropertyName._canonical.name()).get();
            if (nsxManager != null) {
               // The NSX entity's manager reference is taken as a VC key without checking its
               // object type.
               if (nsxManager.getManager() != null) {
                  vcmks.add(nsxManager.getManager().getModelKey());
               }
               // Only the top-level call also gathers the VC of every role in the NSX manager
               // group; nested calls skip this.
               if (!onlyDirect) {
                  Reference nsxManagerGroup = nsxManager.getNsxManagerGroup();
                  if (nsxManagerGroup != null && nsxManagerGroup.getModelKey() != null) {
                     NSXManagerGroupInfo groupInfo = session.<NSXManagerGroupInfo>get(nsxManagerGroup.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                     if (groupInfo != null) {
                        vcmks.addAll(groupInfo
                                           .getManagerRoleInfos()
                                           .stream()
                                           .map(ManagerRoleInfo::getVcManager)
                                           .map(Reference::getModelKey)
                                           .collect(Collectors.toSet())
                        );
                     }
                  }
               }
            }
         }
      }
      return vcmks;
   }

   /**
    * Resolves the NSX manager from an id that may be a URL, host, IP, FQDN or GUID, then matches
    * its stored VC hostname against the VC managers' FQDNs and IPs.
    */
   public Optional<VCManager> getVCForNSX(int customerId, String nsxManagerId) throws Exception {
      NSXManager nsxManager = getNSXManagerByManagerId(customerId, nsxManagerId);
      if (nsxManager == null || nsxManager.getVcHostname() == null) {
         logger.error("Either NSX Manager not found or VC hostname is not set for NSX Manager id {}", nsxManagerId);
         return Optional.absent();
      }
      String vcHostname = nsxManager.getVcHostname();
      return getVCByIPorFQDN(customerId, vcHostname);
   }

   /**
    * Returns the first PAN manager whose NSX reference has the same model key as the NSX manager
    * resolved from nsxManagerId. The PAN managers are loaded before the NSX lookup, so they are
    * fetched even when that lookup fails. Null means the NSX manager was not found or no PAN
    * manager matched.
    */
   public PANManager getPANManagerByNSXManagerId(int customerId, String nsxManagerId) throws Exception {
      Iterable<ModelKey> panMks = session.getAllModelKeys(customerId, ObjectType.PAN_MANAGER, BaseCoreEntity.PropertyName._canonical.name()).get();
      Iterable<PANManager> panManagers = sessionUtils.<PANManager>getEntities(panMks, BaseCoreEntity.PropertyName._canonical.name()).get();
      //Cleanup managerID if required
      NSXManager nsxManager = getNSXManagerByManagerId(customerId, nsxManagerId);
      if (nsxManager == null) {
         logger.error("Could not find NSX manager for manager id = {}", nsxManagerId);
         return null;
      }
      for (PANManager manager : panManagers) {
         Reference nsxManagerRef = manager.getNsxManager();
         if (nsxManagerRef != null && nsxManager.getModelKey().equals(nsxManagerRef.getModelKey())) {
            return manager;
         }
      }
      return null;
   }

   public NSXManager getNSXManagerByManagerId(int customerId, String nsxManagerId) throws Exception {
      //Cleanup managerID if required
      String managerHostname = extractHostname(nsxManagerId);
      NSXManager nsxManager = sessionUtils.<NSXManager>get(customerId, managerHostname, ObjectType.NSX_MANAGER, BaseCoreEntity.PropertyName._canonical.name()).get();
      if (nsxManager != null) {
         return nsxManager;
      }
      logger.warn("Failed to retrive NSX Manager by GUID {}, now fetching all nsx managers to check for IP/FQDN", managerHostname);
      Iterable<ModelKey> nsxMks = session.getAllModelKeys(customerId, ObjectType.NSX_MANAGER, BaseCoreEntity.PropertyName._canonical.name()).get();
      Iterable<NSXManager> nsxManagers = sessionUtils.<NSXManager>getEntities(nsxMks, BaseCoreEntity.PropertyName._canonical.name()).get();
      for (NSXManager manager : nsxManagers) {
         //get by IP Address or matching names
         if (manager.getIpAddress() != null && manager.getIpAddress().trim().equalsIgnoreCase(managerHostname)) {
            logger.debug("Match found for nsx manager {}", manager.getIpAddress());
            nsxManager = manager;
            break;
         }
         if (manager.getFqdn() != null && manager.getFqdn().trim().equalsIgnoreCase(managerHostname)) {
            logger.debug("Match found for nsx manager {}", manager.getFqdn());
            nsxManager = manager;
            break;
         }
         if (manager.getObjectGuid() != null && manager.getObjectGuid().equalsIgnoreCase(managerHostname)) {
            logger.debug("Match found for nsx manager {}", manager.getObjectGuid());
            nsxManager = manager;
            break;
         }
      }
      // Null is returned after logging; callers check for it.
      if (nsxManager == null) {
         logger.error("NSX MANAGER NOT FOUND FOR {}", managerHostname);
      }
      return nsxManager;
   }

   /**
    * For each VC manager, in iteration order, the FQDN is compared before the IP, ignoring case
    * but not trimming; the first hit wins. Having no VC managers and having no match both give
    * absent.
    */
   public Optional<VCManager> getVCByIPorFQDN(int customerId, String vcIpOrFqdn) throws Exception {
      Iterable<ModelKey> vcMks = session.getAllModelKeys(customerId, ObjectType.VC_MANAGER, BaseCoreEntity.PropertyName._canonical.name()).get();
      Iterable<VCManager> vcManagers = sessionUtils.<VCManager>getEntities(vcMks, BaseCoreEntity.PropertyName._canonical.name()).get();
      if (!vcManagers.iterator().hasNext()) {
         logger.error("No VC Manager Registered Yet");
         return Optional.absent();
      } else {
         for (VCManager vcManager : vcManagers) {
            String vcFQDN = vcManager.getFqdn();
            String vcIp = vcManager.getIpAddress();
            if (vcFQDN != null && vcFQDN.equalsIgnoreCase(vcIpOrFqdn)) {
               return Optional.of(vcManager);
            }
            if (vcIp != null && vcIp.equalsIgnoreCase(vcIpOrFqdn)) {
               return Optional.of(vcManager);
            }
         }
         logger.error("Could not find VC Manager corresponding to vcHostname {} for nsxManager", vcIpOrFqdn);
         return Optional.absent();
      }
   }


   public static String extractHostname(String nsxManagerId) {
      try {
         URL managerURL = new URL(nsxManagerId);
         return managerURL.getHost();
      } catch (Exception ex) {
         //Could not extract host part, hence assuming ID to be just IP Address
         logger.debug("Failed to extract host from managerId :" + nsxManagerId + " : " + ex.getMessage());
         return nsxManagerId;
      }
   }

   /**
    * Wraps the entity's vendor object in the vmware slot of a VendorWrapperObject, serialises it
    * to JSON and writes it as one property of key at the given timestamp, waiting for the write to
    * finish. Runtime exceptions are rethrown unchanged; checked ones are wrapped with a message.
    * The logger parameter hides the class logger inside this method.
    */
   public static void storeVendorEntity(BaseCoreEntity entity, String propertyName, long timestamp, ConfigKey key, ConfigStore configStore, DataModel dataModel, Logger logger) {
      VendorWrapperObject vendorWrapper = new VendorWrapperObject();
      vendorWrapper.setVmware(entity.getVendorObject());
      try {
         // Indexing is decided per object type and property by the data model, so the same
         // property name may be indexed for one type and not another.
         boolean indexable = dataModel.isIndexable(ObjectType.valueOf(key.objectType), propertyName);
         ConfigStore.Indexable index = indexable ? ConfigStore.Indexable.INDEX : ConfigStore.Indexable.NOINDEX;
         configStore.addProperty(key, propertyName, timestamp, CommonUtils.serializeToJson(vendorWrapper), index).get();
      } catch (Exception e) {
         String msg = String.format("Error in storing Vendor Error : [%s] ", e.getMessage());
         logger.error(msg, e);
         Throwables.propagateIfInstanceOf(e, RuntimeException.class);
         throw new RuntimeException(msg, e);
      }
   }

   /**
    * Prints extractHostname's result for a URL with a port and for a bare IP, showing both
    * branches.
    */
   public static void main(String[] args) {
      String x = VmwareUtils.extractHostname("https://nsx-manager.example:443");
      System.out.println(x);
      x = VmwareUtils.extractHostname("192.168.0.1");
      System.out.println(x);
   }

   /**
    * Like getVCByIPorFQDN, but matches only the IP, ignoring case, and returns null instead of
    * absent, both when no VC exists and when none matches.
    */
   public VCManager getVCManagerByIpAddress(int customerId, String ip) throws Exception {
      Iterable<ModelKey> vcMks = session.getAllModelKeys(customerId, ObjectType.VC_MANAGER, BaseCoreEntity.PropertyName._canonical.name()).get();
      Iterable<VCManager> vcManagers = sessionUtils.<VCManager>getEntities(vcMks, BaseCoreEntity.PropertyName._canonical.name()).get();
      if (!vcManagers.iterator().hasNext()) {
         logger.error("No VC Manager Registered Yet");
         return null;
      } else {
         for (VCManager vcManager : vcManagers) {
            String vcIp = vcManager.getIpAddress();
            if (vcIp != null && vcIp.equalsIgnoreCase(ip)) {
               return vcManager;
            }
         }
         logger.error("Could not find VC Manager corresponding to ip {}", ip);
      }
      return null;
   }

   /**
    * Consumes vertices until it finds a Vmknic whose name ends with the vmk0 suffix, and returns
    * that vmknic's IPv4 address. If that vmknic has no IPv4 address it returns null without
    * looking at later vertices; running out of vertices also gives null.
    */
   private static String getHostmanagementIp(Processor<Vertex, Vertex> processor) {
      while (processor.hasNext()) {
         Vertex v = processor.next();
         IEntity entity = (IEntity) ((ModelVertex) v).getRawElement();
         if (entity.getName().endsWith(VMKO) && entity instanceof Vmknic) {
            Vmknic vmknic0 = (Vmknic) entity;
            IpV4Address ipV4Address = vmknic0.getIPv4Address();
            if (ipV4Address != null) {
               return ipV4Address.getIpAddress();
            } else {
               logger.error("IPV4Address is null for vmknic {}", vmknic0.getModelKey());
               return null;
            }
         }
      }
      return null;
   }

   /**
    * A null reference fails the precondition with a NullPointerException; a reference to an entity
    * missing at session time gives null.
    */
   public VCManager getVCManagerByRef(Reference vcRef) throws Exception {
      Preconditions.checkNotNull(vcRef, "VC reference is null");
      VCManager vc = session.<VCManager>get(vcRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
      if (vc == null) {
         logger.error("No VC {} found at time {}", vcRef.getModelKey(), session.getSessionInitTime());
         return null;
      }
      return vc;
   }

   /**
    * Returns the given NSX reference itself when hostMK is among that NSX manager's hosts,
    * otherwise null. Hosts are scanned one by one with model-key equality.
    */
   public Reference getNSXManagerOfHost(Reference nsxManagerRef, ModelKey hostMK) throws Exception {
      Preconditions.checkNotNull(nsxManagerRef, "NSX manager reference is null");
      NSXManager nsx = session.<NSXManager>get(nsxManagerRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
      if (nsx == null) {
         logger.error("No NSX Manager {} found at time {}", nsxManagerRef.getModelKey(), session.getSessionInitTime());
         return null;
      }
      for (Reference hostRef : nsx.getHosts()) {
         if (hostRef.getModelKey().equals(hostMK)) {
            logger.info("Found NSX Manager {} for Host {} at time {}", nsxManagerRef.getModelKey(), hostMK, session.getSessionInitTime());
            return nsxManagerRef;
         }
      }
      logger.info("Host {} has no NSX manager associated at time {}", hostMK, session.getSessionInitTime());
      return null;
   }

   /**
    * Walks host to vmknics and returns the management IP found by getHostmanagementIp.
    */
   public String getHostManagementIP(ModelKey hostMK) throws Exception {
      Processor<Vertex, Vertex> processor =
            new PathProcessorBuilder(modelGraph).start(hostMK.getKey()).rel("vmknics").build();
      return getHostmanagementIp(processor);
   }

   /**
    * Walks vnic to its virtual machine, to that machine's host and to the host's vmknics, so a
    * vnic's host IP is found without loading the VM or host.
    */
   public String getHostManagementIpForVnic(ModelKey vnicMk) throws Exception {
      Processor<Vertex, Vertex> processor =
            new PathProcessorBuilder(modelGraph).start(vnicMk.getKey()).rel("virtualMachine.host.vmknics").build();
      return getHostmanagementIp(processor);
   }

   /**
    * Chain: PAN manager by GUID, its NSX reference, the NSX manager by that reference's GUID, then
    * the VC matched against the NSX manager's VC hostname. Absent is returned when the PAN manager
    * or its NSX reference is missing.
    */
   public Optional<VCManager> getVCForPAN(Integer customerId, String panManagerGuid) throws Exception {

      PANManager panManager = sessionUtils.<PANManager>get(customerId, panManagerGuid, ObjectType.PAN_MANAGER, BaseCoreEntity.PropertyName._canonical.name()).get();
      if (panManager == null) {
         logger.error("Pan manager not found for {}", panManagerGuid);
         return Optional.absent();
      }
      Reference nsxRef = panManager.getNsxManager();
      if (nsxRef == null) {
         logger.error("NSX manager not found for pan manager {}", panManagerGuid);
         return Optional.absent();
      }
      NSXManager nsxManager = getNSXManager(customerId, nsxRef.getObjectGuid());
      return getVCByIPorFQDN(customerId, nsxManager.getVcHostname());
   }

   /**
    * Same chain as the GUID overload, but it starts from the PAN manager's model key, and the
    * customer id comes from that key.
    */
   public Optional<VCManager> getVCForPAN(ModelKey managerMk) throws Exception {

      PANManager panManager = session.<PANManager>get(managerMk, BaseCoreEntity.PropertyName._canonical.name()).get();
      if (panManager == null) {
         logger.error("Pan manager not found for manager mk {}", managerMk);
         return Optional.absent();
      }
      Reference nsxRef = panManager.getNsxManager();
      if (nsxRef == null) {
         logger.error("NSX manager not found for pan manager mk {}", managerMk);
         return Optional.absent();
      }
      int customerId = managerMk.getCustomerId();
      NSXManager nsxManager = getNSXManager(customerId, nsxRef.getObjectGuid());
      return getVCByIPorFQDN(customerId, nsxManager.getVcHostname());
   }

   /**
    * Tries the entity's own manager key first and returns at once if that gives VC keys. Otherwise
    * it walks the NSX-linked firewall managers, resolves each one's NSX manager and then its VC
    * through getVCForNSX. No match gives absent, never an empty set.
    */
   public Optional<Set<ModelKey>> getVCMKsForGenericFirewall(BaseDataEntity baseDataEntity) throws Exception {
      Set<ModelKey> vcManagerMks = new HashSet<>();
      if (baseDataEntity.getManager() != null && baseDataEntity.getManager().getModelKey() != null) {
         ModelKey managerMk = baseDataEntity.getManager().getModelKey();
         Optional<Set<ModelKey>> optVal = getVCMKsForGenericFirewall(managerMk);
         if (optVal.isPresent()) {
            return optVal;
         }
      }
      Set<GenericFirewallManagerData> associatedManagers = getNsxAssociatedManagers(baseDataEntity, session);
      for (GenericFirewallManagerData associatedManager : associatedManagers) {
         Reference nsxRef = associatedManager.getNsxManager();
         NSXManager nsx = session
               .<NSXManager>get(nsxRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name())
               .get();
         if (nsx != null) {
            // Passes the NSX manager's manager id, so getVCForNSX loads the same NSX manager again
            // through id resolution before matching its VC hostname.
            Optional<VCManager> vcOpt = getVCForNSX(nsxRef.getModelKey().getCustomerId(), nsx.getManagerId());
            if (vcOpt.isPresent()) {
               vcManagerMks.add(vcOpt.get().getModelKey());
            }
         }
      }
      if (vcManagerMks.isEmpty()) {
         return Optional.absent();
      }
      return Optional.of(vcManagerMks);
   }

   /**
    * Keys of the generic firewall manager type give absent straight away. Any other key is loaded
    * as a firewall manager, and its VC manager reference or references become model keys; a
    * missing manager or a missing VC reference gives absent.
    */
   public Optional<Set<ModelKey>> getVCMKsForGenericFirewall(ModelKey managerMk) throws Exception {
      if (managerMk.getObjectType() == ObjectType.GENERIC_FIREWALL_MANAGER_VALUE) {
         return Optional.absent();
      }
      GenericFirewallManagerData manager = session.<GenericFirewallManagerData>get(managerMk, BaseCoreEntity.PropertyName._canonical.name()).get();
      if (manager == null) {
         logger.error("manager not found for {}", managerMk);
         return Optional.absent();
      }
      if (manager.getVcManager() == null) {
         logger.error("VC manager not found for cp manager {}", managerMk);
         return Optional.absent();
      }
      Set<Reference> vcRefs = Sets.newHashSet(manager.getVcManager());
      Set<ModelKey> vcMks = new HashSet<>();
      vcRefs.forEach(vcRef -> vcMks.add(vcRef.getModelKey()));
      return Optional.of(vcMks);
   }

   /**
    * Entities that are not GenericFirewallData give an empty set. Otherwise each NSX-linked
    * manager contributes its NSX key; getNsxAssociatedManagers only returns managers whose NSX
    * reference is set, so the dereference below has a value.
    */
   public Set<ModelKey> getNSXMkForFortinet(BaseDataEntity entityData) throws Exception {
      if (!(entityData instanceof GenericFirewallData)) {
         return new HashSet<>();
      }
      Set<ModelKey> nsxModelKeys = new HashSet<>();
      Set<GenericFirewallManagerData> adoms = getNsxAssociatedManagers(entityData, session);
      for (GenericFirewallManagerData adom : adoms) {
         nsxModelKeys.add(adom.getNsxManager().getModelKey());
      }
      return nsxModelKeys;
   }


   /**
    * Direct GUID lookup only, with none of the IP or FQDN fallback of getNSXManagerByManagerId;
    * null if there is no entity with that GUID.
    */
   public NSXManager getNSXManager(int customerId, String objectGuid) throws Exception {
      return sessionUtils.<NSXManager>get(customerId, objectGuid, ObjectType.NSX_MANAGER, BaseCoreEntity.PropertyName._canonical.name()).get();
   }

   /**
    * Searches both Checkpoint manager types and returns the first manager that has any NSX
    * reference equal to the NSX manager resolved from the id. Null references are skipped inside
    * the loop. Null means either lookup came up empty.
    */
   public GenericFirewallManagerData getCheckpointManagerByNSXManagerId(Integer customerId, String nsxManagerId) throws Exception {
      Iterable<ModelKey> cpMks = getAllCheckpointManagersWithNSXSupport(customerId);
      Iterable<GenericFirewallManagerData> cpManagers = sessionUtils.<GenericFirewallManagerData>getEntities(cpMks, BaseCoreEntity.PropertyName._canonical.name()).get();
      //Cleanup managerID if required
      NSXManager nsxManager = getNSXManagerByManagerId(customerId, nsxManagerId);
      if (nsxManager == null) {
         logger.error("Could not find NSX manager for manager id = {}", nsxManagerId);
         return null;
      }
      for (GenericFirewallManagerData manager : cpManagers) {
         Set<Reference> nsxManagerRefs = Sets.newHashSet(manager.getNsxManager());
         for (Reference nsxManagerRef : nsxManagerRefs) {
            if (nsxManagerRef != null && nsxManager.getModelKey().equals(nsxManagerRef.getModelKey())) {
               return manager;
            }
         }
      }
      return null;
   }

   /**
    * Resolves the NSX manager from a URL, host or GUID id, then delegates to getFortinetADOMByNSX
    * with its key.
    */
   public GenericFirewallManagerData getFortinetADOMByNSXManagerId(Integer customerId, String nsxManagerId) throws Exception {

      //Cleanup managerID if required
      NSXManager nsxManager = getNSXManagerByManagerId(customerId, nsxManagerId);
      if (nsxManager == null) {
         logger.error("Could not find NSX manager for manager id = {}", nsxManagerId);
         return null;
      }
      return getFortinetADOMByNSX(nsxManager.getModelKey());
   }

   /**
    * Loads every Fortinet ADOM of the NSX key's customer and returns the first whose NSX reference
    * equals nsxMgrMk; null if none does.
    */
   public GenericFirewallManagerData getFortinetADOMByNSX(ModelKey nsxMgrMk) throws Exception {
      Iterable<ModelKey> adomMks = getAllFortinetAdoms(nsxMgrMk.getCustomerId());
      Iterable<GenericFirewallManagerData> adoms = sessionUtils.<GenericFirewallManagerData>getEntities(adomMks, BaseCoreEntity.PropertyName._canonical.name()).get();
      for (GenericFirewallManagerData adom : adoms) {
         Reference nsxManagerRef = adom.getNsxManager();
         if (nsxManagerRef != null && nsxMgrMk.equals(nsxManagerRef.getModelKey())) {
            return adom;
         }
      }
      return null;
   }

   /**
    * Returns the single reference under "domainManagerAssociation", or null when the association
    * map or that entry is null or empty. Iterables.getOnlyElement throws IllegalArgumentException
    * if the entry holds more than one reference.
    */
   public static Reference getCheckpointDomainManagerRef(GenericFirewallData genericFirewallData) {
      if (NullOrEmpty.isFalse(genericFirewallData.getAssociations())) {
         Set<Reference> domainManagerRefs = genericFirewallData.getAssociations().get("domainManagerAssociation");
         if (NullOrEmpty.isFalse(domainManagerRefs)) {
            return Iterables.getOnlyElement(domainManagerRefs);
         }
      }
      return null;
   }

   /**
    * Same rule as getCheckpointDomainManagerRef, applied to the "adomAssociation" entry.
    */
   public static Reference getFortinetADOMRef(GenericFirewallData genericFirewallData) {
      if (NullOrEmpty.isFalse(genericFirewallData.getAssociations())) {
         Set<Reference> domainManagerRefs = genericFirewallData.getAssociations().get("adomAssociation");
         if (NullOrEmpty.isFalse(domainManagerRefs)) {
            return Iterables.getOnlyElement(domainManagerRefs);
         }
      }
      return null;
   }


   /**
    * Picks the route by the entity's manager object type. For type 313 the manager itself is
    * loaded. For 326 the manager is loaded as firewall data and its domain-manager association is
    * followed. For the Fortinet manager type the entity's own ADOM associations are followed. Each
    * route keeps only managers whose NSX reference is set; any other type gives an empty set.
    */
   public static Set<GenericFirewallManagerData> getNsxAssociatedManagers(BaseDataEntity baseDataEntity, IReadSession session) throws Exception {
      Reference managerRef = baseDataEntity.getManager();
      Set<GenericFirewallManagerData> returnValues = new HashSet<>();
      switch (managerRef.getModelKey().getObjectType()) {
         case 313: {
            GenericFirewallManagerData manager = session.<GenericFirewallManagerData>get(managerRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
            if (manager.getNsxManager() != null) {
               returnValues.add(manager);
            }
            return returnValues;
         }

         case 326: {
            GenericFirewallData domainManager = session.<GenericFirewallData>get(managerRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
            Reference domainManagerRef = VmwareUtils.getCheckpointDomainManagerRef(domainManager);
            if (domainManagerRef != null) {
               GenericFirewallManagerData domainManagerData = session.<GenericFirewallManagerData>get(domainManagerRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
               if (domainManagerData != null && domainManagerData.getNsxManager() != null) {
                  returnValues.add(domainManagerData);
               }
            }
            return returnValues;
         }

         case ObjectType.FORTINET_MANAGER_VALUE: {
            // Here the entity itself, not its manager, is read for ADOM links, so this route needs
            // baseDataEntity to be GenericFirewallData or the cast fails.
            Set<Reference> adomRefs = ((GenericFirewallData) baseDataEntity).getAssociations().get("adomAssociation");
            if (adomRefs != null) {
               for (Reference adomRef : adomRefs) {
                  GenericFirewallManagerData adom = session.<GenericFirewallManagerData>get(adomRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                  if (adom != null && adom.getNsxManager() != null) {
                     returnValues.add(adom);
                  }
               }
               return returnValues;
            }
            return returnValues;
         }
         default:
            return returnValues;
      }
   }

   /**
    * Returns keys of both Checkpoint manager types, plain managers first, with no filtering;
    * callers such as getCheckpointManagerByNSXManagerId check the NSX links.
    */
   public Iterable<ModelKey> getAllCheckpointManagersWithNSXSupport(int customerId) throws Exception {
      List<ModelKey> cpMks = Lists.newArrayList(session.getAllModelKeys(customerId, ObjectType.CHECKPOINT_MANAGER, BaseCoreEntity.PropertyName._canonical.name()).get());
      cpMks.addAll(Lists.newArrayList(session.getAllModelKeys(customerId, ObjectType.CHECKPOINT_DOMAIN_MANAGER, BaseCoreEntity.PropertyName._canonical.name()).get()));
      return cpMks;
   }

   /**
    * Returns every Fortinet ADOM key of the customer; callers compare NSX references themselves.
    */
   public Iterable<ModelKey> getAllFortinetAdoms(int customerId) throws Exception {
      return session.getAllModelKeys(customerId, ObjectType.FORTINET_ADOM, BaseCoreEntity.PropertyName._canonical.name()).get();
   }


   /**
    * For keys of type 313 or 326, checks that the key is the entity's direct manager. For type
    * 325, checks that it is the domain manager linked through "domainManagerAssociation"; a
    * missing link logs a warning and falls through to false. Any other type, or data that is not
    * GenericFirewallData, gives false.
    */
   public static boolean isCheckpointManaged(BaseDataEntity dataEntity, ModelKey managerMk) {
      if (dataEntity instanceof GenericFirewallData) {
         switch (managerMk.getObjectType()) {
            case 313:
            case 326:
               return managerMk.equals(dataEntity.getManager().getModelKey());
            case 325: {
               Reference domainManagerRef = getCheckpointDomainManagerRef((GenericFirewallData) dataEntity);
               if (domainManagerRef != null) {
                  return managerMk.equals(domainManagerRef.getModelKey());
               } else {
                  logger.warn("Domain manager not found for entity - {}", dataEntity.getModelKey());
               }
            }
         }
      }
      return false;
   }

   /**
    * True only for an ADOM of object type 747 that has an NSX reference, when the firewall is
    * linked to that ADOM through "adomAssociation" and both share the same manager key. Example:
    * firewall F lists ADOM A, and both have manager M, so the result is true; if F's manager were
    * N, it would be false.
    */
   public static boolean isFortinetManaged(GenericFirewallConfigData fwdata, GenericFirewallManagerData adomData) throws Exception {
      switch (adomData.getModelKey().getObjectType()) {
         case 747: {
            if (adomData.getNsxManager() != null) {
               if (isFwOfAdom(fwdata, adomData.getModelKey())) {
                  return fwdata.getManager().getModelKey().equals(adomData.getManager().getModelKey());
               }
            }
            return false;
         }
         default:
            return false;

      }


   }

   /**
    * True if any reference in the firewall's "adomAssociation" entry has adomMk as its key; a
    * missing entry gives false.
    */
   public static boolean isFwOfAdom(GenericFirewallConfigData fwdata, ModelKey adomMk) {
      Set<Reference> adomAssoc = fwdata.getAssociations().get("adomAssociation");
      if (adomAssoc != null) {
         return adomAssoc.stream().anyMatch(ref -> ref.getModelKey().equals(adomMk));
      }
      return false;
   }

   /**
    * Exact, case-sensitive comparison: the fixed service name matches on its own, and otherwise
    * the vendor must equal "Check Point"; a null vendor counts as no match.
    */
   public boolean isCheckpointService(String serviceName, String serviceVendor) {
      boolean result = serviceName.equals("Check Point vSEC Service");
      if (result) {
         return true;
      } else if (serviceVendor != null && serviceVendor.equals("Check Point")) {
         return true;
      }
      return false;
   }

   /**
    * The fixed Palo Alto service name always comes first, followed by the service definition names
    * of the PAN manager linked to the NSX id, if there is one; the list can repeat a name.
    */
   public List<String> getPANService(String nsxManagerId, int customerId) throws Exception {
      List<String> result = new ArrayList<>();
      result.add("Palo Alto Networks NGFW");
      PANManager panManager = getPANManagerByNSXManagerId(customerId, nsxManagerId);
      if (panManager != null) {
         result.addAll(panManager.getServiceDefNames());
      }
      return result;
   }

   /**
    * Looks up the NSX manager for a single VC. None found gives null with a warning; more than one
    * throws a RuntimeException. A manager with no firewall reference also gives null.
    */
   public ModelKey getNSXFirewallMk(ModelKey vcMk) throws Exception {
      ModelKey firewallMk = null;
      Map<ModelKey, NSXManager> nsxs = getNSXForVC(Sets.newHashSet(vcMk));
      if (nsxs.size() > 0) {
         if (nsxs.size() != 1) {
            String msg = String.format("Multiple NSX managers found for vc: %s, nsx: %s", vcMk, nsxs.keySet());
            logger.error(msg);
            throw new RuntimeException(msg);
         } else {
            NSXManager nsxManager = nsxs.values().iterator().next();
            if (nsxManager.getFirewall() != null) {
               firewallMk = nsxManager.getFirewall().getModelKey();
            }
         }
      } else {
         logger.warn("No NSX manager found of vc: " + vcMk);
      }
      return firewallMk;
   }

   /**
    * Returns the firewall keys of the policy manager mapped to this compute manager, or null, not
    * an empty set, when there is no mapping or it lists no firewalls.
    */
   public Set<ModelKey> getPolicyManagerFirewallMk(ModelKey computeManagerMk) throws Exception {
      Set<ModelKey> firewallMk = null;
      NSXPolicyManager policyManager = new PolicyManagerMappingFunctions(session)
            .getPolicyManagerForVMCVCenter(computeManagerMk.getCustomerId(),
                                           new Reference(computeManagerMk));
      if (null != policyManager && NullOrEmpty.isFalse(policyManager.getFirewalls())) {
         firewallMk = new HashSet<>();
         for (Reference reference : policyManager.getFirewalls()) {
            firewallMk.add(reference.getModelKey());
         }
      }
      return firewallMk;
   }

   /**
    * Finds the NSX-T manager that lists this compute manager through getNSXTForVC, which scans
    * every NSX-T manager of the customer. Null when there is no such manager or it has no firewall
    * reference.
    */
   public ModelKey getNSXTFirewallMk(ModelKey computeManagerMk) throws Exception {
      ModelKey firewallMk = null;

      Map<ModelKey, NSXTManager> vcMkNSXTMap = getNSXTForVC(Sets.newHashSet(computeManagerMk), computeManagerMk.getCustomerId());
      NSXTManager nsxtManager = vcMkNSXTMap.get(computeManagerMk);
      if (nsxtManager != null) {
         if (nsxtManager.getFirewall() != null) {
            firewallMk = nsxtManager.getFirewall().getModelKey();
            logger.info("NSX-T fw mk in system {}", firewallMk);
         } else {
            logger.info("NSX-T fw not set in manager {}", nsxtManager.getModelKey());
         }
      } else {
         logger.info("NO NSX-T Manager found for compute manager {}", computeManagerMk);
      }

      return firewallMk;
   }


   /**
    * Absent when the NSX-T manager cannot be loaded; otherwise the keys of its VC-type compute and
    * associated managers, which may be an empty set.
    */
   public Optional<Set<ModelKey>> getComputeManagersFromNSXT(ModelKey managerMk) throws Exception {
      NSXTManager manager = session.<NSXTManager>get(managerMk, BaseCoreEntity.PropertyName._canonical.name()).get();
      if (manager == null) {
         logger.error("manager not found for {}", managerMk);
         return Optional.absent();
      }
      return Optional.of(Reference.toModelKeys(getVCRefsForNSXTManager(manager)));
   }

   /**
    * Absent only when both manager lists are null. Otherwise the VC-type references are loaded as
    * VCManager entities; if none are VC type, the result is an empty set inside a present
    * Optional.
    */
   public Optional<Set<VCManager>> getVCsForNSXTManager(NSXTManager manager) throws Exception {
      if (manager.getComputeManagers() == null && manager.getAssociatedManagers() == null) {
         logger.error("VC manager not found for nsxt manager {}", manager.getModelKey());
         return Optional.absent();
      }
      Set<Reference> vcRefs = getVCRefsForNSXTManager(manager);
      Set<ModelKey> vcMks = Reference.toModelKeys(vcRefs);
      Iterable<VCManager> vcManagers = sessionUtils.<VCManager>getEntities(vcMks, BaseCoreEntity.PropertyName._canonical.name()).get();
      return Optional.of(Sets.newHashSet(vcManagers));
   }

   /**
    * Merges compute and associated manager references, treating null lists as empty. Duplicates
    * collapse in the set, and only VC_MANAGER references are kept.
    */
   public static Set<Reference> getVCRefsForNSXTManager(NSXTManager manager) {
      Set<Reference> allAssociatedManagers = Sets.newHashSet();
      allAssociatedManagers.addAll(CollectionUtils.emptyIfNull(manager.getComputeManagers()));
      allAssociatedManagers.addAll(CollectionUtils.emptyIfNull(manager.getAssociatedManagers()));
      Set<Reference> vcRefs = allAssociatedManagers.stream().filter(associatedManager -> associatedManager.getModelKey().getObjectType() == ObjectType.VC_MANAGER_VALUE).collect(Collectors.toSet());
      return vcRefs;
   }


   /**
    * Inverts the NSX-T to VC links: every NSX-T manager of the customer is scanned, and each
    * requested VC it lists is mapped to it. If two NSX-T managers list the same VC, the one
    * iterated last wins; requested VCs with no link are absent from the map.
    */
   public Map<ModelKey, NSXTManager> getNSXTForVC(Set<ModelKey> vcModelKey, int customerId) throws Exception {
      logger.info("Retrieving NSXT for VC manager {}", vcModelKey);
      Iterable<ModelKey> nsxtMks = session.getAllModelKeys(customerId, ObjectType.NSXT_MANAGER, BaseCoreEntity.PropertyName._canonical.name()).get();
      Iterable<NSXTManager> nsxtManagers = sessionUtils.<NSXTManager>getEntities(nsxtMks, BaseCoreEntity.PropertyName._canonical.name()).get();
      Map<ModelKey, NSXTManager> vcToNSXTManager = new HashMap<>();
      for (NSXTManager nsxtManager : nsxtManagers) {
         Set<Reference> vcRefs = getVCRefsForNSXTManager(nsxtManager);
         vcRefs.forEach(reference -> {
            ModelKey mk = reference.getModelKey();
            if (vcModelKey.contains(mk)) {
               vcToNSXTManager.put(mk, nsxtManager);
            }
         });
      }
      return vcToNSXTManager;
   }

   /**
    * Variant that reads through the session passed in rather than the field. VCs without an NSX
    * reference fall back to their associated NSX-T or policy manager. Exceptions are logged and
    * swallowed, so the map returned may hold only the entries added before the failure.
    */
   public Map<ModelKey, BaseManager> getNSXForVC(IReadSession session, Set<ModelKey> vcModelKey) {
      logger.info("Retrieving NSX for VC manager {}", vcModelKey);
      Map<ModelKey, BaseManager> vcToNSXManager = new HashMap<>();
      try {
         Iterable<VCManager> vcManagers = new SessionUtils(session).<VCManager>getEntities(vcModelKey, BaseCoreEntity.PropertyName._canonical.name()).get();
         for (VCManager vcManager : vcManagers) {
            if (vcManager == null) {
               continue;
            }
            Reference nsxManagerRef = vcManager.getNsxManager();
            if (nsxManagerRef != null) {
               NSXManager nsxManager = session.<NSXManager>get(nsxManagerRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
               if (nsxManager != null) {
                  vcToNSXManager.put(vcManager.getModelKey(), nsxManager);
               } else {
                  logger.info("nsx manager null for mk {}", nsxManagerRef.getModelKey());
               }
            } else {
               BaseManager manager = getNSXTManagerForVC(vcManager, session);
               if (manager != null) {
                  vcToNSXManager.put(vcManager.getModelKey(), manager);
               }
            }

         }
      } catch (Exception e) {
         CommonUtils.logException(logger, e, "Exception while getting NSX Manager for VC");
      }

      return vcToNSXManager;
   }

   /**
    * A null or empty associated-manager set gives null. A policy manager reference is preferred
    * and ends the scan; otherwise the last reference iterated is used. Example: {NSXT1, POLICY1}
    * gives POLICY1 in either order, while {NSXT1, NSXT2} gives whichever comes last.
    */
   private BaseManager getNSXTManagerForVC(VCManager vcManager, IReadSession session) throws Exception {
      if (!NullOrEmpty.isFalse(vcManager.getAssociatedManagers())) {
         logger.info("Associated NSX-T Manager null for vc {}", vcManager.getModelKey());
         return null;
      }
      Set<Reference> nsxtMgr = vcManager.getAssociatedManagers();
      ModelKey mgrModelKey = null;
      for (Reference mgr : nsxtMgr) {
         if (mgr.getModelKey().getObjectType() == ObjectType.NSX_POLICY_MANAGER_VALUE) {
            mgrModelKey = mgr.getModelKey();
            break;
         } else {
            mgrModelKey = mgr.getModelKey();
         }

      }
      if (mgrModelKey != null) {
         BaseManager nsxtManager = session.<BaseManager>get(mgrModelKey, BaseCoreEntity.PropertyName._canonical.name()).get();
         if (nsxtManager != null) {
            logger.info("VC {} NSX-T Manager {}", vcManager.getModelKey(), mgrModelKey);
            return nsxtManager;
         } else {
            logger.info("nsxt manager null for mk {}", mgrModelKey);
         }
      } else {
         logger.info("NSX-T manager reference null for vc {}", vcManager.getModelKey());
      }
      return null;
   }


   /**
    * The GUID is derived from the entity name and manager id, so the same pair always reaches the
    * same generic entity, which is fetched or created. Name and type are then set, and the
    * property values replaced only when pvs is non-empty; null or empty pvs leave the bag as it
    * was.
    */
   public GenericEntity createGenericEntity(String typeName, String entityName, Set<PropertyValue> pvs, String managerId, int customerId) throws Exception {
      String guid = VMwareModelUtils.getGenericEntityGuidForDynamicMembership(entityName, managerId);
      GenericEntity entity = sessionUtils.getOrCreateObject(customerId, guid, ObjectType.GENERIC_ENTITY, BaseCoreEntity.PropertyName._canonical.name());
      entity.setName(entityName);
      entity.setTypeName(typeName);
      PropertyBag bag = entity.getPropertyBag();
      if (NullOrEmpty.isFalse(pvs)) {
         bag.setPropertyValues(pvs);
      }
      return entity;
   }


   /**
    * A null VC gives an immutable empty set. VM ids each map to their first associated VM
    * reference; vnic ids are split and resolved through getVnicRefForVif. Ids that resolve to
    * nothing are logged and skipped, and an unsupported member type gives an empty set.
    */
   public Set<Reference> processExternalIds(String memberType, List<String> externalIds, int customerId, VCManager vc, EntityAssociationService entityAssociationService, String managerId, ISession session) throws Exception {
      Set<Reference> memberReferences = Sets.newHashSet();

      if (vc == null) {
         return Collections.emptySet();
      }
      switch (memberType) {
         case "VirtualMachine":
            for (String instanceUUid : externalIds) {
               Set<Reference> vmRef = entityAssociationService.getAssociatedReferences(customerId, instanceUUid, ObjectType.VM, vc.getManagerId());
               if (NullOrEmpty.isFalse(vmRef)) {
                  memberReferences.add(vmRef.iterator().next());
               } else {
                  logger.error("Empty associated references found for cid={}, vmId={}, vcId={}", customerId, instanceUUid, vc.getManagerId());
               }
            }
            break;
         case "VirtualNetworkInterface":
            for (String vnicExternalId : externalIds) {
               // the last dash-separated part is the vnic id, the rest is the VM external id
               String[] splits = vnicExternalId.split("-");
               String vnicId = splits[splits.length - 1];
               String vmExternalId = StringUtils.join(Arrays.copyOfRange(splits, 0, splits.length - 1), "-");
               // The VC's manager id is what is passed as the vcManagerId argument here.
               Vnic vnic = getVnicRefForVif(customerId, vc.getManagerId(), vmExternalId, vnicId, session);
               if (null != vnic) {
                  if (vnic.getModelKey() != null) {
                     memberReferences.add(new Reference(vnic.getModelKey()));
                  }
               } else {
                  logger.error("Empty associated references found for cid={}, vmId={}, vcId={}", customerId, vmExternalId, vc.getManagerId());
               }
            }
            break;
         default:
            logger.error("External Id Expression type not supported {}", memberType);
      }
      return memberReferences;
   }

   /**
    * Chain: VM reference from the entity association, the VM's GUIDs from the config store, a vnic
    * GUID built from the first GUID and the device key, then the vnic's model key and entity. A
    * missing link at any step gives null with a warning; any exception is logged and rethrown
    * wrapped in a RuntimeException.
    */
   public Vnic getVnicRefForVif(int customerId, String vcManagerId, String vmUUID, String deviceKey, ISession session) {
      try {
         EntityAssociationService entityAssociationService =
               new EntityAssociationService(session);
         logger.info("Getting Vnic for customerId={}, computeManager={}, vmInstanceUuid={}, deviceKey={}",
                     customerId, vcManagerId, vmUUID, deviceKey);
         Set<Reference> associatedEntities = entityAssociationService.getAssociatedReferences(customerId, vmUUID,
                                                                                             ObjectType.VM,
                                                                                             vcManagerId);
         if (NullOrEmpty.isTrue(associatedEntities)) {
            logger.warn("Unable to get associated VM Reference for vmInstanceUuid={}", vmUUID);
            return null;
         }

         // Only the first associated VM reference is used when the association holds several.
         Reference vmRef = associatedEntities.iterator().next();
         Iterable<String> vmGuids = session.getConfigStore().getObjectGUIDForId(customerId,
                                                                                vmRef.getModelKey().getObjectId()).get();

         if (NullOrEmpty.isTrue(vmGuids)) {
            logger.warn("Unable to find vmGuids for VM={}", vmRef.getModelKey());
            return null;
         }

         String vnicGuid = ProgramFunctions.getServerNetworkInterfaceObjectGuid(vmGuids.iterator().next(),
                                                                                deviceKey);
         ModelKey vnicMk = sessionUtils.getModelKey(customerId, vnicGuid, ObjectType.VNIC);
         if (vnicMk == null) {
            logger.warn("Unable to find vnicMk for vnicGuid={}", vnicGuid);
            return null;
         }
         return session.<Vnic>get(vnicMk, BaseCoreEntity.PropertyName._canonical.name()).get();

      } catch (Exception e) {
         logger.error("Unable to find vnic for customer={}, computeManager={}, vmInstanceUuid={}, deviceKey={}",
                      customerId, vcManagerId, vmUUID, deviceKey);
         throw new RuntimeException(e);
      }
   }

   /**
    * All vnic fetches are started before any is awaited, so the requests overlap. Vnics that are
    * missing or have no layer-2 network are skipped, and shared networks collapse in the set.
    */
   public Set<Reference> getL2Networks(VirtualMachineData vmData) throws Exception {
      List<ListenableFuture<Vnic>> futures = new ArrayList<>();
      for (Reference vnic : vmData.getVnics()) {
         futures.add(session.get(vnic.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()));
      }

      Set<Reference> l2Networks = new HashSet<>();
      for (ListenableFuture<Vnic> future : futures) {
         if (future.get() != null && future.get().getLayer2Network() != null) {
            l2Networks.add(future.get().getLayer2Network());
         }
      }

      return l2Networks;
   }

   /**
    * A new mutable set is built on every call, so callers may change it without affecting others.
    */
   public static Set<ObjectType> getSecurityGroupTypes() {
      return Sets.newHashSet(ObjectType.SECURITY_GROUP, ObjectType.UNIVERSAL_SECURITY_GROUP,
                             ObjectType.NSGROUP, ObjectType.POLICY_GROUPS, ObjectType.AWS_SECURITY_GROUP,
                             ObjectType.AZURE_APPLICATION_SECURITY_GROUP, ObjectType.PAN_ADDRESS_GROUP,
                             ObjectType.CHECKPOINT_GROUP, ObjectType.CISCOASA_NETWORK_OBJECT_GROUP,
                             ObjectType.FORTINET_ADDRESS_GROUP
      );
   }


   /**
    * A new mutable set on every call, like getSecurityGroupTypes.
    */
   public static Set<ObjectType> getIPSetTypes() {
      return Sets.newHashSet(ObjectType.IPSET, ObjectType.UNIVERSAL_IPSET,
                             ObjectType.IP_COLLECTION, ObjectType.NSXT_IPSET,
                             ObjectType.AWS_IPSET, ObjectType.AZURE_IPSET,
                             ObjectType.PAN_ADDRESS,
                             ObjectType.CHECKPOINT_ADDRESS, ObjectType.CHECKPOINT_NETWORK,
                             ObjectType.CHECKPOINT_HOST,
                             ObjectType.CISCOASA_NETWORK_OBJECT, ObjectType.CISCOASA_IMPLICIT_NETWORK_OBJECT,
                             ObjectType.FORTINET_ADDRESS
      );
   }

   public static boolean isNSXTLogicalRouter(int objectType) {
      return objectType == ObjectType.NSXT_ROUTER_DEVICE.getNumber();
   }

   public static boolean isLogicalRouter(int objectType) {
      return objectType == ObjectType.LOGICAL_ROUTER.getNumber();
   }

   /**
    * Rebuilds the whole type set for each call before testing membership.
    */
   public static boolean isSecurityGroupType(int objectType) {
      ObjectType ot = ObjectType.valueOf(objectType);
      return getSecurityGroupTypes().contains(ot);
   }

   public static boolean isIPSetType(int objectType) {
      ObjectType ot = ObjectType.valueOf(objectType);
      return getIPSetTypes().contains(ot);
   }

   public static Set<ObjectType> getSecurityGroupInventoryTypes(DataModel dataModel) {
      return getInventoryTypes(getSecurityGroupTypes(), dataModel);
   }

   public static Set<ObjectType> getIPSetInventoryTypes(DataModel dataModel) {
      return getInventoryTypes(getIPSetTypes(), dataModel);
   }

   /**
    * Maps each type to its inventory type in the data model, drops types with none, and lets types
    * that share an inventory type collapse into one entry.
    */
   public static Set<ObjectType> getInventoryTypes(Set<ObjectType> objectTypes, DataModel dataModel) {
      return objectTypes.stream().map(dataModel::getInventoryType).filter(Objects::nonNull).collect(Collectors.toSet());
   }


   /**
    * Collects the VC's NSX firewall and NSX-T firewall. Only when neither exists does it fall back
    * to the policy manager's firewall, whose key is derived from the policy manager's GUID and
    * fetched or created. An error from getNSXFirewallMk, such as several NSX managers, propagates.
    */
   public Set<ModelKey> getVCAssociatedFirewalls(ModelKey vcMk) throws Exception {
      Set<ModelKey> fwMks = new HashSet<>();
      ModelKey nsxFwMk = getNSXFirewallMk(vcMk);
      if (nsxFwMk != null) {
         fwMks.add(nsxFwMk);
      }
      ModelKey nsxtFwMk = getNSXTFirewallMk(vcMk);
      if (nsxtFwMk != null) {
         fwMks.add(nsxtFwMk);
      }
      if (fwMks.isEmpty()) {
         NSXPolicyManager policyMgr = new PolicyManagerMappingFunctions(session)
               .getPolicyManagerForVMCVCenter(vcMk.getCustomerId(), new Reference(vcMk));
         if (policyMgr != null) {
            String policyFwGuid = GuidUtils.getNSXPolicyManagerFirewallConfigGuid(policyMgr.getObjectGuid());
            ModelKey policyFwMk = sessionUtils.getOrCreateModelKey(vcMk.getCustomerId(), policyFwGuid, ObjectType.POLICYMANAGER_FIREWALL);
            fwMks.add(policyFwMk);
         }
      }
      return fwMks;
   }

   /**
    * Keys that are not VMs and VMs with no runtime count as behind the firewall; a failed runtime
    * read is logged and counts as not behind.
    */
   public boolean isVmBehindFirewall(ModelKey vmMk) {
      if (vmMk.getObjectType() != ObjectType.VM_VALUE) {
         return true;
      }
      try {
         VirtualMachineRuntime vmRuntime = session.<VirtualMachineRuntime>get(vmMk, BaseCoreEntity.PropertyName._runtime.name()).get();
         if (vmRuntime == null) {
            return true;
         }
         return isVmBehindFirewall(vmRuntime);
      } catch (Exception e) {
         logger.info("Error while getting vm runtime", e);
      }
      return false;
   }

   /**
    * An exclusion flag in the firewall info overrides isBehindFirewall. Example: excluded with
    * behindFirewall true gives false; no firewall info with behindFirewall true gives true.
    */
   public boolean isVmBehindFirewall(VirtualMachineRuntime vmRuntime) {
      boolean isExcluded = vmRuntime.getFirewallInfo() != null && vmRuntime.getFirewallInfo().isExcluded();
      return !isExcluded && vmRuntime.isBehindFirewall();
   }
}
