/*
 * Turns one policy-manager Tier1 record into a logical router entity, and also returns an updated
 * provider router when its Tier0 provider already exists in the session. transform starts from the
 * entities the base class produces and parses the record's JSON. It loads the router by a guid
 * built from the Tier1 path and sets the provider as its default gateway.
 * updateDirectGatewaysInProvider adds this network to the provider's directly connected gateways,
 * and the router's directly connected networks are segment references decoded from the "segments"
 * associated value. Any failure is logged and rethrown, so no partial list is returned.
 */
package com.pelvanix.programs.store.vmware.policymanager;

import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.vmware.nsx_policy.model.Tier1;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.dp.policyManager.PolicyManagerParentChildRelation;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.ILayer2Network;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.policymanager.PolicyManagerEntity;
import com.pelvanix.model.vmware.policymanager.core.BasePolicyCoreEntity;
import com.pelvanix.programs.layer2.Layer2Utils;
import com.pelvanix.programs.store.vmware.policymanager.deserializers.PolicyManagerCustomObjectMapper;

import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/*
 * Policy manager network => Model Logical Router
 */
public class NSXPolicyManagerNetworkStoreProgram extends BaseNsxPolicyStoreConfigProgram
{

	@Override
	protected List<IEntity> transform(BasePolicyCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms)
	{

		logger.info("Starting transform for {} customerId {}", newObj.getVendorObject().getEntityId(), customerId);

		// The returned list keeps the base-class entities first, then the provider router if one
		// was found, then this router, in the order of the calls below.
		List<IEntity> ret = super.transform(newObj, customerId, sdms); // Add generic stuff
		PolicyManagerEntity entity = newObj.getVendorObject();
		String networkJson = entity.getEntityData();

		Stopwatch sw = Stopwatch.createStarted();
		// Only the host part of the manager id is kept, and it goes into every guid built in this
		// file.
		String managerId = CommonUtils.extractHostname(entity.getManagerId());
		Reference managerRef = getManagerRef(newObj, customerId);

		try
		{
			// Parse the network and build its guid
			Tier1 network = PolicyManagerCustomObjectMapper.SINGLETON_INSTANCE.readValue(networkJson, Tier1.class);

			// The guid comes from the Tier1 path, as does networkRef below.
			String networkGuid = getGuidCreator().createGuid(ObjectType.LOGICAL_ROUTER, managerId, network.getPath());


			// The router is fetched by guid, and the setters below overwrite its name, manager,
			// subtypes, default gateways and directly connected networks on each run.
			LogicalRouter lr = (LogicalRouter) sessionUtilsProxy.getOrCreateObject(customerId, networkGuid, ObjectType.LOGICAL_ROUTER, BaseCoreEntity.PropertyName._canonical.name());

			lr.setName(network.getDisplayName());
			lr.setManager(managerRef);
			lr.setObjectSubTypesEnum(new ObjectType[]
			{ ObjectType.POLICYMANAGER_NETWORK });

			// Set up the relationship to the provider, the association to the segments, with the provider
			// being the default gateway for this network

			Reference providerRef = getLogicalRouterReference(customerId, network.getTier0Path(), managerId,
					ObjectType.LOGICAL_ROUTER);

			// A singleton set replaces any earlier default gateways with just the Tier0 reference.
			lr.setDefaultGateways(Collections.singleton(providerRef));

			// Reference to this network
			Reference networkRef = getLogicalRouterReference(customerId, network.getPath(), managerId, ObjectType.LOGICAL_ROUTER);

			// Direct connection to Provider
			updateDirectGatewaysInProvider(providerRef, networkRef, ret);

			// Add segments
			String associatedSegmentsData = Strings.nullToEmpty(getAssociatedValue("segments", entity));
			// The "segments" value is Base64 of a parent/child relation. Without it the network has
			// no segments.
			PolicyManagerParentChildRelation relation = PolicyManagerParentChildRelation
					.parseFrom(Base64.getDecoder().decode(associatedSegmentsData));
			// Child strings go into a HashSet, so a segment listed twice yields one equal
			// reference.
			Set<Reference> associatedSegments = getDirectlyConnectedNetworksReference(customerId, relation, managerId);

			lr.setDirectlyConnectedNetworks(associatedSegments);
			// The router is added after updateDirectGatewaysInProvider has run, so a found
			// provider comes before it in the list.
			ret.add(lr);
		} catch (Exception e)
		{
			logger.error("Could not transform Network entity {} for customer {}", newObj.getVendorObject().getEntityId(),
					customerId, e);
			// Throwables.propagate rethrows runtime exceptions unchanged and wraps checked ones,
			// such as JSON or protobuf parse errors, in a RuntimeException.
			throw Throwables.propagate(e);
		} finally
		{
			// The stopwatch stops even on failure, but the elapsed time is logged only when the
			// try block completes.
			sw.stop();
		}

		logger.info("Completed transform of  Network entity {} for customer {} in {} ms", newObj.getVendorObject().getEntityId(),
				customerId, sw.elapsed(TimeUnit.MILLISECONDS));

		return ret;
	}

	private Set<Reference> getDirectlyConnectedNetworksReference(int customerId, PolicyManagerParentChildRelation relation,
			String managerId) throws Exception
	{
		logger.info("Found {} segments connected to this Network instance for customer {}", relation.getChildrenList().size(),
				customerId);

		Set<Reference> directlyConnectedNetworksRef = Sets.newHashSet();
		for (String segment : relation.getChildrenList())
		{
			// Each segment guid uses the POLICYSEGMENT backing type with the child string, and the
			// reference is typed POLICYMANAGER_SEGMENT.
			String segmentGuid = Layer2Utils.getLayer2NetworkGuid(managerId, ILayer2Network.BackingNetworkType.POLICYSEGMENT, segment);
			directlyConnectedNetworksRef
					.add(sessionUtilsProxy.createRef(customerId, segmentGuid, ObjectType.POLICYMANAGER_SEGMENT));

		}

		return directlyConnectedNetworksRef;

	}

	/**
	 * The guid is built with the given type, but the reference is always typed LOGICAL_ROUTER;
	 * called with LOGICAL_ROUTER and the Tier1 path, it yields the same guid as networkGuid.
	 */
	private Reference getLogicalRouterReference(int customerId, String entityId, String managerId, ObjectType ot)
	{
		String entityGuid = getGuidCreator().createGuid(ot, managerId, entityId);
		return sessionUtilsProxy.createRef(customerId, entityGuid, ObjectType.LOGICAL_ROUTER);
	}

	@SuppressWarnings("unchecked")
	private void updateDirectGatewaysInProvider(Reference providerRef, Reference networkRef, List<IEntity> entities) throws Exception
	{
		// Direct connection to Provider - provider may not be added yet
		ModelKey providerMk = providerRef.getModelKey();
		// Reads the provider by its model key and blocks on the result with get().
		Iterable<LogicalRouter> logicalRouters = (Iterable<LogicalRouter>) sessionUtils
				.<LogicalRouter>getEntities(Collections.singleton(providerMk), BaseCoreEntity.PropertyName._canonical.name()).get();
		// When the provider is not stored yet, this run returns without it, and the provider gets
		// no link to this network.
		if (NullOrEmpty.isTrue(logicalRouters))
		{
			logger.warn("There are no Provider instances available for update for key {}", providerMk);
			return;
		}
		// Only the first router returned is updated.
		LogicalRouter providerLR = logicalRouters.iterator().next();
		// A new HashSet is filled from the stored gateways so the add below does not change the
		// getter's collection, and a network already present stays a single entry.
		Set<Reference> directConnectedGwRefs = Sets.newHashSet(providerLR.getDirectlyConnectedGateways());
		directConnectedGwRefs.add(networkRef);
		providerLR.setDirectlyConnectedGateways(directConnectedGwRefs);
		// The updated provider is returned with this batch alongside the network's own router.
		entities.add(providerLR);

	}

}
