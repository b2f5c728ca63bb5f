/*
 * Manages user-defined IPv4 subnets for a customer: it creates one from a CIDR and VLAN id,
 * changes its VLAN id, deletes it and lists all of them. Each write path takes a lease keyed on
 * this class, reads the current state, checks it, writes, and releases the lease in a finally
 * block. Creation first runs an index search for stored subnets whose address range overlaps the
 * new CIDR, and it rejects any partial overlap or exact duplicate. Writes store the canonical
 * object, then a denormalized SubnetDO, then reindex and refresh the _denorm index. Deletes remove
 * both properties and then reindex and refresh in the same way.
 */
package com.pelvanix.ip.subnet;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.pelvanix.common.ErrorCodes.SubnetErrorCode;
import com.pelvanix.common.Lease;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.components.locks.IInterProcessLeaseManager;
import com.pelvanix.model.core.BaseCoreEntity.PropertyName;
import com.pelvanix.model.core.ILayer2Network;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.Subnet;
import com.pelvanix.model.core.UserDefinedSubnet;
import com.pelvanix.model.core.VlanLayer2Network;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.denormalized.NetworkEntityDiscoverySource;
import com.pelvanix.model.denormalized.SubnetDO;
import com.pelvanix.model.protobufs.ObjectInfo;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.layer2.Layer2Utils;
import com.pelvanix.programs.utils.Layer3DomainHelper;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.parser.QueryContext;
import com.pelvanix.query.runner.DocIds;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.ESClient;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.utils.ConfigStoreUtils;
import com.pelvanix.storage.utils.IndexOpsHelper;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Methods to manage subnets.
 */
public class SubnetService {

   /**
    * This lease owner name will be used for all the clients of this service.
    */
   public static final String SUBNET_SERVICE_LEASE_OWNER = UUID.randomUUID().toString();

   /**
    * The key to get a lease on
    */
   public static final String LEASE_KEY = SubnetService.class.getName();

   //Query for searching for existing subnet with overlapping CIDR with the given CIDR (notation as start to end)
   private static final String OVERLAP_SUBNET_CHECK_QUERY = "cidr.cidr of %s where cidr.start <= %d and cidr.end >= %d";

   private static final String INVALID_VLAN_ID_MESSAGE = "VLAN Id must be an integer between 1 and 4095";
   private final Logger logger =
           LoggerFactory.getLogger(SubnetService.class.getName());

   /**
    * Holds the canonical and denormalized subnet objects, and is also read for the customer's
    * default layer-3 domain and for VLAN networks.
    */
   private final ConfigStore configStore;

   /**
    * Runs the range query that finds overlapping subnets.
    */
   private final SearchUtils searchUtils;

   /**
    * Used only to refresh the _denorm index after each write or delete.
    */
   private final ESClient esClient;

   /**
    * Grants the lease, keyed by LEASE_KEY, that every create, update and delete holds while it
    * runs.
    */
   private final IInterProcessLeaseManager leaseManager;

   /**
    * Supplies the type info whose singular name is the target of the overlap query.
    */
   private final DataModel dataModel;

   private final DebugContext debugContext;

   /**
    * Reindexes a model key's _denorm property after a store or delete.
    */
   private final IndexOpsHelper indexOpsHelper;

   /**
    * May be null, unlike the other dependencies, which the constructor null-checks; it is only
    * passed on to the canonical store call.
    */
   private final ChangeEventQueue changeEventQueue;


   /**
    * Rejects null for every dependency except the change event queue, throwing a
    * NullPointerException that names the argument; the debug context takes its name from the
    * runtime class.
    */
   public SubnetService(@NotNull ConfigStore configStore,
                        @NotNull SearchUtils searchUtils,
                        @NotNull ESClient esClient,
                        @NotNull DataModel dataModel,
                        @NotNull IInterProcessLeaseManager leaseManager,
                        @NotNull IndexOpsHelper indexOpsHelper,
                        @Nullable ChangeEventQueue changeEventQueue) {
      Preconditions.checkNotNull(configStore, "configStore");
      Preconditions.checkNotNull(searchUtils, "searchUtils");
      Preconditions.checkNotNull(esClient, "esClient");
      Preconditions.checkNotNull(dataModel, "dataModel");
      Preconditions.checkNotNull(leaseManager, "leaseManager");
      Preconditions.checkNotNull(indexOpsHelper, "indexOpsHelper");
      this.configStore = configStore;
      this.searchUtils = searchUtils;
      this.leaseManager = leaseManager;
      this.dataModel = dataModel;
      this.esClient = esClient;
      this.indexOpsHelper = indexOpsHelper;
      this.debugContext = DebugContext.create(this.getClass().getName());
      this.changeEventQueue = changeEventQueue;
   }

   /**
    * Creates a user defined subnet.
    *
    * @param customerId Customer ID.
    * @param cidr       Should be a non-null IPv4 address notation.
    * @param vlanId     Should be a valid vlan id.
    * @param time       Time of creation.
    * @return instance of UserDefinedSubnet if successful.
    * @throws SubnetServiceException      if creating user defined subnet fails.
    * @throws SubnetServiceLeaseException if acquiring a lease fails.
    */
   public Subnet createUserDefinedSubnet(int customerId,
                                         String cidr,
                                         int vlanId,
                                         long time)
           throws SubnetServiceException, SubnetServiceLeaseException {

      // All argument checks run before the lease is taken, so bad input fails with
      // NullPointerException or IllegalArgumentException and never touches the lease or the store.
      Preconditions.checkNotNull(cidr, "CIDR cannot be null");
      Preconditions.checkArgument(isVlanIdValid(vlanId), INVALID_VLAN_ID_MESSAGE);
      // IPv6 text is rejected first so that it gets its own message rather than the generic
      // invalid IPv4 one.
      Preconditions.checkArgument(!IpAddressUtils.isIPv6StdAddress(cidr),
              "IPv6 address is not supported");
      Preconditions.checkArgument(IpAddressUtils.isIPv4CIDR(cidr),
              "Invalid IPv4 address");

      // Starts as null so the finally block can tell that acquisition failed and skip the release.
      Lease acquiredLease = null;

      try {

         // The lease spans the overlap check and the write, so the whole check-then-store sequence
         // runs while it is held.
         acquiredLease = acquireLease(customerId);

         IpAddress ipAddress = IpAddress.createFromCidr(cidr, IPAddressType.SUBNET);

         Subnet s = checkForSubnetOverlap(customerId, ipAddress, time);

         if (s != null) {
            logger.error("Subnet with CIDR {} already exists with model key {}",
                    s.getCidr(),
                    s.getModelKey());
            // The message reports the existing subnet's CIDR and its backing network id, which can
            // differ from the vlanId requested here.
            String errorMsg = String.format(SubnetErrorCode.ALREADY_EXISTS.getErrorTemplate(),
                    s.getCidr(),
                    s.getBackingNetworkId());

            throw new SubnetServiceException(
                    errorMsg,
                    SubnetErrorCode.ALREADY_EXISTS);
         }

         ModelKey ipDomain = Layer3DomainHelper.getInstance(configStore).
                 getDefaultDomain(customerId);

         // The entity's identity comes from the domain object id, the VLAN id and the CIDR
         // together.
         String subnetGuid = GuidUtils.getSubnetGuid(ipDomain.getObjectId(),
                 vlanId,
                 cidr);

         // Fetches the stored entity with this GUID or creates a new one; either way, every field
         // below is set before persisting.
         Subnet subnet = getSubnetEntity(customerId, subnetGuid, time);

         // Null when vlanId is 0 or when no VLAN network with this id exists, which leaves the
         // subnet without an L2 link.
         Reference l2Reference = getL2Reference(customerId, vlanId, time);

         subnet.setIpDomain(Reference.createRef(ipDomain, null));
         subnet.setCidr(ipAddress);
         subnet.setBackingNetworkId(vlanId);
         subnet.setL2Network(l2Reference);

         // Any store or index failure surfaces as STORE_ERROR; the finally block still releases
         // the lease.
         persistSubnetEntity(customerId, subnet, time, ipDomain);

         return subnet;
      } finally {
         // release lease
         releaseLease(acquiredLease);
      }
   }

   /**
    * Updates a subnet with the given model key to have the vlan id specified.
    */
   public Subnet updateUserDefinedSubnet(int customerId,
                                         ModelKey modelKey,
                                         int vlanId,
                                         long time)
           throws SubnetServiceException, SubnetServiceLeaseException {
      // Unlike create, this takes no CIDR and runs no overlap search; only the backing VLAN id and
      // its L2 link change.
      Preconditions.checkNotNull(modelKey, "modelKey cannot be null");
      Preconditions.checkArgument(isVlanIdValid(vlanId), INVALID_VLAN_ID_MESSAGE);

      Lease acquiredLease = null;
      try {
         acquiredLease = acquireLease(customerId);

         Optional<UserDefinedSubnet> userDefinedSubnetOptional =
                 getUserDefinedSubnetByModelKey(modelKey, time);

         // A model key with no stored user-defined subnet as of time yields NOT_FOUND, with the
         // raw template as its message.
         if (!userDefinedSubnetOptional.isPresent()) {
            logger.error("The subnet with model key {} does not exist", modelKey.toString());
            throw new SubnetServiceException(
                    SubnetErrorCode.NOT_FOUND.getErrorTemplate(),
                    SubnetErrorCode.NOT_FOUND);
         }

         Subnet subnet = userDefinedSubnetOptional.get();
         // When the VLAN id is unchanged, the stored subnet is returned as it is, with nothing
         // written and no reindex.
         if (subnet.getBackingNetworkId() == vlanId) {
            logger.info("No update required for subnet with model key {}",
                    subnet.getModelKey());
            return subnet;
         }

         // The model key is left as it is, so an entity created by this service keeps the GUID
         // built from its original VLAN id.
         subnet.setBackingNetworkId(vlanId); // update backing vlan id

         // Recomputed for the new id; it becomes null when the new id is 0 or matches no VLAN
         // network, which clears the previous link.
         Reference l2Reference = getL2Reference(customerId, vlanId, time);

         subnet.setL2Network(l2Reference);

         // The denormalized object records the customer's current default domain, which is looked
         // up again here rather than read from the subnet.
         ModelKey ipDomain = Layer3DomainHelper.getInstance(configStore).
                 getDefaultDomain(customerId);

         persistSubnetEntity(customerId, subnet, time, ipDomain);

         return subnet;
      } finally {
         // release lock
         releaseLease(acquiredLease);
      }

   }

   /**
    * Deletes a user defined subnet with the model key specified.
    */
   public void deleteUserDefinedSubnet(int customerId,
                                       ModelKey modelKey,
                                       long time) throws SubnetServiceException, SubnetServiceLeaseException {
      Lease acquiredLease = null;

      try {
         acquiredLease = acquireLease(customerId);

         // The existence check runs under the lease, so a key with no subnet gets NOT_FOUND and
         // the delete steps are skipped.
         Optional<UserDefinedSubnet> userDefinedSubnet =
                 this.getUserDefinedSubnetByModelKey(modelKey, time);

         if (!userDefinedSubnet.isPresent()) {
            logger.error("The subnet with model key {} does not exist",
                    modelKey.toString());
            throw new SubnetServiceException(
                    SubnetErrorCode.NOT_FOUND.getErrorTemplate(),
                    SubnetErrorCode.NOT_FOUND);
         }

         // Removes the canonical and denormalized data and reindexes; any failure there becomes
         // UNEXPECTED_ERROR.
         deleteSubnetEntity(customerId,
                 modelKey,
                 time);
      } finally {
         releaseLease(acquiredLease);
      }

   }

   /**
    * Gets all user defined subnets registered for a given customer id.
    */
   public Collection<Subnet> getAllUserDefinedSubnets(int customerId)
           throws SubnetServiceException {
      // Returns the latest canonical version of every USER_SUBNET object for the customer; no
      // lease is taken.
      try {
         Iterable<UserDefinedSubnet> subnetIterable =
                 ConfigStoreUtils.retrieveAllLatest(configStore,
                         PropertyName._canonical.name(),
                         ObjectType.USER_SUBNET.getNumber(),
                         UserDefinedSubnet.class,
                         customerId);

         // Copying into a HashSet drops any iteration order, and entries that are equal under the
         // entity's equals collapse into one.
         return Sets.newHashSet(subnetIterable);
      } catch (Exception e) {
         // Any failure, including one raised while the iterable is being copied, becomes
         // UNEXPECTED_ERROR.
         logger.error("Encountered error while fetching user defined subnets. Error {}", e);
         throw new SubnetServiceException(
                 SubnetErrorCode.UNEXPECTED_ERROR.getErrorTemplate(),
                 SubnetErrorCode.UNEXPECTED_ERROR);
      }
   }

   /**
    * Checks for overlapping subnet existence constraint.
    * If any overlap exists and the overlap isn't with the input ipaddress, an exception is thrown.
    * If only one exist which is the same has the subnet to check,then that subnet is returned.
    */
   private Subnet checkForSubnetOverlap(int customerId, IpAddress ipAddress, long time)
           throws SubnetServiceException {

      // Each entry pairs a model key with one of its CIDRs, so a count of two can come from two
      // subnets or from one document that holds two CIDR values.
      Set<SubnetOverlapInfo> overlappingSubnets = getOverlappingSubnets(customerId, ipAddress);

      if (overlappingSubnets.size() == 0) {
         //no existing subnet for the ipaddress given
         logger.debug("No overlapping subnets found for subnet {}",
                 ipAddress.getCidr());
         return null;
      } else {

         // With two or more entries, the input overlaps something other than a single identical
         // CIDR, so OVERLAP is thrown and all of the entries are listed.
         if (overlappingSubnets.size() > 1) {
            //multiple subnets overlap without exactly intersecting on the given subnet
            Set<IpAddress> overlappingIps = overlappingSubnets.stream().map(o -> o.getIpAddress()).collect(Collectors.toSet());
            throw getSubnetOverlapException(ipAddress, overlappingIps);
         } else {
            //match the exact intersection
            Iterator<SubnetOverlapInfo> iterator = overlappingSubnets.iterator();
            SubnetOverlapInfo firstOverlap = iterator.next();
            if (!firstOverlap.getIpAddress().equals(ipAddress)) {
               Set<IpAddress> overlaps = overlappingSubnets.stream().map(p -> p.getIpAddress()).collect(Collectors.toSet());
               throw getSubnetOverlapException(ipAddress, overlaps);
            } else {
               logger.debug("Subnet with the given IP address {} already exists.", ipAddress.getCidr());
               // fetch the UserDefinedSubnet for the model key and return
               Optional<UserDefinedSubnet> udsOptional =
                       getUserDefinedSubnetByModelKey(firstOverlap.getModelKey(),
                               time);

               // An index hit whose canonical object is missing is treated as no overlap, so
               // creation goes ahead.
               if (!udsOptional.isPresent()) {
                  logger.error("Retrieved model key {} with no corresponding user defined subnet entity",
                          firstOverlap.getModelKey());
                  return null;
               }

               return udsOptional.get();
            }
         }
      }
   }


   /**
    * Gets all existing overlapping subnets for a given subnet
    */
   Set<SubnetOverlapInfo> getOverlappingSubnets(int customerId, IpAddress subnetForOverlapCheck)
           throws SubnetServiceException {

      Pair<Long, Long> rangeToCheck = IpAddressUtils.getRange(subnetForOverlapCheck);

      ObjectInfo objectInfo = dataModel.getTypeInfo(com.pelvanix.model.protobufs.ObjectType.USER_SUBNET);

      // The context is filter-only and in UTC, is marked as a program query and returns model keys
      // only; the CIDR values are read from the doc ids below.
      QueryContext context = QueryContext.createFilterOnlyContext(DateTimeZone.UTC);
      context.setQuerySource(QueryContext.QuerySource.PROGRAM);
      context.setIncludeModelKeyOnly(true);

      String searchQuery = String.format(OVERLAP_SUBNET_CHECK_QUERY,
              objectInfo.getSingularName(),
              rangeToCheck.getRight(),
              rangeToCheck.getLeft());

      SearchUtils.QueryResult queryResult;

      try {
         // Blocks on the search future; any failure, including interruption, becomes
         // UNEXPECTED_ERROR.
         queryResult = searchUtils.runSearch(customerId,
                 searchQuery,
                 Collections.emptySet(),
                 context).get();

      } catch (Exception e) {
         String errorMessage = String.format("Unexpected error when validating subnet %s",
                 subnetForOverlapCheck.getCidr());
         logger.error(errorMessage);
         throw new SubnetServiceException(
                 SubnetErrorCode.UNEXPECTED_ERROR.getErrorTemplate(),
                 SubnetErrorCode.UNEXPECTED_ERROR);
      }

      Set<SubnetOverlapInfo> searchResult = getSubnetsFromSearchResult(queryResult.getDocIds());

      // The IP set and the joined string are built only when debug logging is on.
      if (logger.isDebugEnabled()) {
         Set<IpAddress> ipsToLog = searchResult.stream()
                 .map(o -> o.getIpAddress())
                 .collect(Collectors.toSet());
         StringBuilder logMessage = new StringBuilder();
         Joiner.on(",").appendTo(logMessage, ipsToLog);
         logger.debug("Search result for subnet overlap query {}",
                 logMessage);
      }
      return searchResult;
   }

   /**
    * Extracts the subnets from the search results.
    */
   private Set<SubnetOverlapInfo> getSubnetsFromSearchResult(DocIds documents) {

      Set<SubnetOverlapInfo> allOverlaps = new HashSet<>();

      // Only the cidr.cidr field is requested, so values[0] is that field's set for the current
      // document.
      documents.docIdFieldsIter(ImmutableList.of("cidr.cidr"), (idx, cid, ot, oid, ts, name, values) -> {

         // Rebuilds the document's model key from its customer id, object type and object id.
         ModelKey mk = new ModelKey(cid,
                 ot,
                 oid,
                 false);

         Set<Object> vals = values[0];

         // A document with a missing or empty cidr.cidr value adds nothing.
         if (NullOrEmpty.isFalse(vals)) {

            for (Object val : vals) {

               // Each stored value is parsed back into a subnet address and paired with the
               // document's key.
               IpAddress addr = IpAddress.createFromCidr((String) val, IPAddressType.SUBNET);
               allOverlaps.add(new SubnetOverlapInfo(mk, addr));
            }
         }

         return true;
      });

      return allOverlaps;
   }


   /**
    * Indexes the entity for search.
    */
   private void indexSubnetEntity(Subnet subnet,
                                  long time)
           throws SubnetServiceException {

      try {
         // Reindexes the _denorm property that was just written; a failure here becomes
         // STORE_ERROR naming the CIDR, and the refresh below is then skipped.
         indexOpsHelper.indexObject(subnet.getModelKey(),
                 PropertyName._denorm,
                 time);
      } catch (Exception e) {
         logger.error("Error when indexing user defined subnet {}", e);
         String errorMsg = String.format(SubnetErrorCode.STORE_ERROR.getErrorTemplate(),
                 subnet.getCidr().getCidr());
         throw new SubnetServiceException(
                 errorMsg,
                 SubnetErrorCode.STORE_ERROR);
      }
      // refresh index for the property
      refreshIndexForProperty(subnet.getModelKey().getCustomerId(),
              PropertyName._denorm.name());
   }

   /**
    * Persists the subnet in config store.
    */
   private void persistSubnetEntity(int customerId,
                                    Subnet subnet,
                                    long time,
                                    ModelKey ipDomain)
           throws SubnetServiceException {
      try {
         // The canonical object is stored first, so if a later step fails, that write stays in
         // place and the method reports STORE_ERROR.
         ConfigStoreUtils.store(customerId,
                 configStore,
                 subnet,
                 PropertyName._canonical.name(),
                 time,
                 false,
                 changeEventQueue);

         // The denormalized record copies the model key, CIDR, backing id and domain reference,
         // uses the CIDR text as its name, and is tagged USER_DEFINED as its source.
         SubnetDO.Builder builder = SubnetDO.newBuilder();
         builder.setModelKey(subnet.getModelKey().toString());
         IpAddress ipAddress = subnet.getCidr();
         com.pelvanix.model.protobufs.IpAddress ipAddressDO =
                 IpAddressUtils.createIpAddress(ipAddress.getIpAddress(),
                         ipAddress.getPrefixLength(), IPAddressType.SUBNET);
         builder.setCidr(ipAddressDO);
         builder.setBackingNetworkId(subnet.getBackingNetworkId());
         builder.setSource(NetworkEntityDiscoverySource.USER_DEFINED);
         builder.setLayer3Domain(Reference.createReferenceDO(Reference.createRef(ipDomain, null)));
         builder.setName(ipAddress.getCidr());
         Reference l2Network = subnet.getL2Network();
         // Protobuf builder setters reject null, so the L2 field is set only when a link exists
         // and is otherwise left unset.
         if (l2Network != null) {
            builder.setL2Network(Reference.createReferenceDO(l2Network));
         }

         SubnetDO userDefinedSubnetDO = builder.build();

         ConfigStoreUtils.storeDenormObject(configStore,
                 subnet.getModelKey(),
                 userDefinedSubnetDO,
                 PropertyName._denorm.name(),
                 time,
                 true);

         // index the entity for search
         indexSubnetEntity(subnet, time);
      } catch (Exception ex) {
         // Every exception, including a SubnetServiceException from indexing, is rewrapped as
         // STORE_ERROR.
         logger.error("Error while persisting subnet entity {}", ex);
         String errorMessage = String.format(SubnetErrorCode.STORE_ERROR.getErrorTemplate(),
                 subnet.getCidr().getCidr());
         throw new SubnetServiceException(
                 errorMessage,
                 SubnetErrorCode.STORE_ERROR);
      }

   }

   /**
    * Deletes a user defined subnet with the model key specified.  Also deletes the denormalized
    * view for this entity.
    */
   private void deleteSubnetEntity(int customerId,
                                   ModelKey modelKey,
                                   long time) throws SubnetServiceException {

      // Runs the canonical delete, the denormalized delete, the reindex and the refresh in that
      // order; a failure at any step stops the rest and becomes UNEXPECTED_ERROR without logging.
      try {

         // delete from the canonical property
         ConfigStoreUtils.delete(customerId,
                 configStore,
                 modelKey,
                 PropertyName._canonical.name(),
                 time,
                 true);

         // delete from the denormalized property
         ConfigStoreUtils.delete(customerId,
                 configStore,
                 modelKey,
                 PropertyName._denorm.name(),
                 time, true);

         // reindex the entity and refresh
         indexOpsHelper.indexObject(modelKey,
                 PropertyName._denorm,
                 time);
         refreshIndexForProperty(customerId, PropertyName._denorm.name());
      } catch (Exception e) {
         throw new SubnetServiceException(
                 SubnetErrorCode.UNEXPECTED_ERROR.getErrorTemplate(),
                 SubnetErrorCode.UNEXPECTED_ERROR);
      }

   }

   /**
    * Gets the subnet entity for the given customer id and subnet guid.  This call will create
    * the object and return it if one did not exist already.
    */
   private Subnet getSubnetEntity(int customerId,
                                  String subnetGuid,
                                  long time) throws SubnetServiceException {

      try {
         // The same GUID gives back the stored entity, and otherwise a new UserDefinedSubnet is
         // created; the result is cast to Subnet.
         Subnet subnet = (Subnet) ConfigStoreUtils.getOrCreateCanonicalObject(configStore,
                 subnetGuid,
                 customerId,
                 UserDefinedSubnet.ENTITY_TYPE,
                 UserDefinedSubnet.class,
                 time);

         return subnet;
      } catch (Exception e) {
         logger.error("Error when retrieving subnet entity from config store ", e);
         throw new SubnetServiceException(
                 SubnetErrorCode.UNEXPECTED_ERROR.getErrorTemplate(),
                 SubnetErrorCode.UNEXPECTED_ERROR);
      }
   }

   /**
    * Checks if the vlan id is valid.
    */
   private boolean isVlanIdValid(int vlanId) {
      // Accepts 0 through 4095 inclusive; 0 passes and means no VLAN, for which getL2Reference
      // returns null.
      return vlanId >= 0 && vlanId <= 4095;
   }

   private SubnetServiceException getSubnetOverlapException(
           IpAddress ipAddress,
           Set<IpAddress> overlappingSubnets) {

      // The overlaps are joined with commas for the log and with newlines for the OVERLAP message,
      // whose template takes the input CIDR followed by that list.
      StringBuilder overlapsToLog = new StringBuilder();
      Joiner joiner = Joiner.on(",");
      joiner.appendTo(overlapsToLog, overlappingSubnets);
      logger.error("Multiple overlap subnets found for subnet {}. Overlapping subnets : {}",
              ipAddress.getCidr(),
              overlapsToLog);
      SubnetOverlap overlapErrorDetail =
              new SubnetOverlap(ipAddress, overlappingSubnets);
      StringBuilder msg = new StringBuilder();
      Joiner.on("\n").appendTo(msg, overlappingSubnets);

      String errorMessage = String.format(
              SubnetErrorCode.OVERLAP.getErrorTemplate(),
              ipAddress.getCidr(),
              msg.toString());
      SubnetServiceException ex =
              new SubnetServiceException(errorMessage, SubnetErrorCode.OVERLAP);
      // The structured SubnetOverlap detail travels on the exception for callers that need the
      // list rather than the text.
      ex.setOverlapError(overlapErrorDetail);
      return ex;
   }

   /**
    * Fetches the {@link UserDefinedSubnet} corresponding to the model key.
    */
   private Optional<UserDefinedSubnet> getUserDefinedSubnetByModelKey(ModelKey modelKey, long time) throws
           SubnetServiceException {

      try {
         // The Optional is absent when no canonical object exists for the key as of time; store
         // errors become UNEXPECTED_ERROR.
         return ConfigStoreUtils.retrieveCanonicalObject(configStore,
                 modelKey,
                 UserDefinedSubnet.class,
                 time);
      } catch (Exception e) {
         logger.error("Unexpected error when fetching subnet for model key {}.",
                 modelKey.toString(),
                 e);
         throw new SubnetServiceException(
                 SubnetErrorCode.UNEXPECTED_ERROR.getErrorTemplate(),
                 SubnetErrorCode.UNEXPECTED_ERROR);
      }
   }


   private Lease acquireLease(int customerId) throws SubnetServiceLeaseException {
      // For customer 42, the owner text is 42- followed by the per-load UUID, while the key is the
      // same class name for every customer.
      String leaseOwner = getLeaseOwner(customerId);
      Lease acquiredLease;
      try {
         // Any failure to acquire is wrapped in SubnetServiceLeaseException with its cause
         // attached, and the caller's finally block then has a null lease to skip.
         acquiredLease = leaseManager.acquire(leaseOwner, LEASE_KEY);
         if (logger.isDebugEnabled()) {
            logger.debug("Acquired lock with key {} for owner {}",
                    LEASE_KEY,
                    leaseOwner);
         }

      } catch (Exception e) {
         logger.error("Failed to acquire lease for key {} for owner {}",
                 LEASE_KEY,
                 leaseOwner,
                 e);

         throw new SubnetServiceLeaseException(
                 "Encountered error when acquiring a lease",
                 e);
      }

      return acquiredLease;
   }

   private void releaseLease(Lease acquiredLease) throws SubnetServiceLeaseException {

      // A null lease means acquisition never completed, so there is nothing to release.
      if (acquiredLease == null) {
         // Lease was not acquired.
         return;
      }

      try {

         // This runs from the callers' finally blocks, so an exception thrown here replaces any
         // exception the method body was already throwing.
         leaseManager.release(acquiredLease);
         if (logger.isDebugEnabled()) {
            logger.debug("Released lease for key {} for owner {}",
                    LEASE_KEY,
                    acquiredLease.getOwner());
         }
      } catch (Exception e) {
         logger.error("Failed to release lease for key {} for owner {}",
                 LEASE_KEY,
                 acquiredLease.getOwner(),
                 e);

         throw new SubnetServiceLeaseException(
                 "Encountered error when releasing acquired lease",
                 e);

      } finally {
         //clear out reference
         acquiredLease = null;
      }
   }

   /**
    * Prefixes the customer id to the UUID generated when the class loads, so owners differ by
    * customer and by process.
    */
   private String getLeaseOwner(int customerId) {
      return String.format("%s-%s", customerId, SUBNET_SERVICE_LEASE_OWNER);
   }

   private final void refreshIndexForProperty(int customerId, String propertyName) {
      // Refreshes the customer's index for the named property through the shared client.
      IndexOpsHelper.refreshIndex(customerId, esClient, propertyName, logger);
   }

   /**
    * For a user defined subnet, creates an L2 reference with the forward reference set to any
    * L2 network matching the backing network id in the user defined subnet.
    */
   Reference getL2Reference(int customerId, int vlanId, long time) throws SubnetServiceException {
      logger.debug("Creating L2 reference for subnet with vlanId : {}", vlanId);

      // 0 is the no-VLAN value, so no lookup happens and the subnet gets no L2 link.
      if (vlanId == 0) {
         logger.info("No VLAN id specified. Skipping setting of L2 forward reference for customer id {}.",
                 customerId);
         return null;
      }

      Layer2Utils.getLayer2NetworkGuid("default-layer2-fabric",
              ILayer2Network.BackingNetworkType.VLAN,
              Integer.toString(vlanId));
      try {
         // Reads as of time, so the VLAN network found matches the moment of the write.
         IReadSession readSession = SessionFactory.getInstance().getReadSession(
                 configStore, time);
         VlanLayer2Network l2Network = Layer2Utils.getVlanLayer2NetworkForId(customerId,
                 vlanId,
                 readSession);
         // A missing VLAN network is not an error; the subnet is stored without a link.
         if (l2Network == null) {
            logger.info("VLAN with backing network id {} does not exist for customer id {}",
                    vlanId, customerId);
            // no matching VLAN network, so the forward reference is not set
            return null;
         }

         // The reference holds only the VLAN network's model key.
         return new Reference(l2Network.getModelKey());

      } catch (Exception e) {
         // Session or lookup failures become UNEXPECTED_ERROR.
         logger.error("Could not get user defined L2 forward reference. Error encountered {}", e);
         throw new SubnetServiceException(
                 SubnetErrorCode.UNEXPECTED_ERROR.getErrorTemplate(),
                 SubnetErrorCode.UNEXPECTED_ERROR);
      }
   }

   /**
    * Simple model class for holding overlap info.
    */
   @VisibleForTesting
   static class SubnetOverlapInfo {
      /**
       * Both fields are final and both take part in equality, so an instance keeps a stable hash
       * while it sits in the overlap sets.
       */
      private final ModelKey modelKey;

      private final IpAddress ipAddress;

      /**
       * Either argument may be null; Objects.equals and Objects.hash below handle null values.
       */
      public SubnetOverlapInfo(ModelKey modelKey, IpAddress ipAddress) {
         this.modelKey = modelKey;
         this.ipAddress = ipAddress;
      }

      public ModelKey getModelKey() {
         return modelKey;
      }

      public IpAddress getIpAddress() {
         return ipAddress;
      }

      @Override
      public boolean equals(Object o) {
         if (this == o) {
            return true;
         }
         if (o == null || getClass() != o.getClass()) {
            return false;
         }
         SubnetOverlapInfo that = (SubnetOverlapInfo) o;
         return Objects.equals(getModelKey(), that.getModelKey()) &&
                 Objects.equals(getIpAddress(), that.getIpAddress());
      }

      @Override
      public int hashCode() {
         return Objects.hash(getModelKey(), getIpAddress());
      }
   }

}
