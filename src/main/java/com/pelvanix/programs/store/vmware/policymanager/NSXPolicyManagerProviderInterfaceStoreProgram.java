/*
 * Turns one policy-manager interface record into a router interface attached to its Tier0 router,
 * and returns it only when that router already exists in the session. transform reads the JSON
 * through a wrapper and fills in the interface's name, manager, port type and subnet addresses. It
 * derives the owning router's reference from the leading segments of the interface path.
 * REALIZED_ENTITIES associations link the interface to realized logical router ports and append
 * reverse-link messages to sdms. Last, a delete message is queued for a stored interface whose
 * guid comes from the wrapper id when it belongs to the same router.
 */
package com.pelvanix.programs.store.vmware.policymanager;

import com.google.common.base.Joiner;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.vmware.nsx_policy.model.InterfaceSubnet;
import com.pelvanix.collector.config.DPConstants;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.dp.policyManager.PolicyManagerRealizedEntities;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.policymanager.PolicyManagerEntity;
import com.pelvanix.model.vmware.policymanager.core.BasePolicyCoreEntity;
import com.pelvanix.model.vmware.policymanager.core.PolicyManagerGuidCreator;
import com.pelvanix.programs.store.vmware.GenericReferenceUtils;
import com.pelvanix.programs.store.vmware.vcpolicymanagermappings.PolicyManagerRealizedEntityMapper;
import com.pelvanix.storage.session.InventoryUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.net.util.Base64;

/*
 * Policy manager Provider Interfaces => Model Router Interfaces
 */
public class NSXPolicyManagerProviderInterfaceStoreProgram extends BaseNsxPolicyStoreConfigProgram
{

	@Override
	protected List<IEntity> transform(BasePolicyCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms)
	{

		logger.info("Starting transform for {} customerId {}", newObj.getVendorObject().getEntityId(), customerId);

		// This program does not do things generically
		List<IEntity> ret = Lists.newArrayList();

		PolicyManagerEntity entity = newObj.getVendorObject();
		String providerInterfaceJson = entity.getEntityData();
		Stopwatch sw = Stopwatch.createStarted();
		String managerId = CommonUtils.extractHostname(entity.getManagerId());
		Reference managerRef = getManagerRef(newObj, customerId);

		try
		{
			// Map to the wrapper to ensure compatibility with all
			// the Policy Provider Interface Version

			NSXPolicyInterfaceStoreWrapper interfaceStoreWrapper = new NSXPolicyInterfaceStoreWrapper(providerInterfaceJson,
					DPConstants.PolicyManagerDPConstants.INTERFACEJSON_TYPE.getInterfaceType(entity.getEntityId()));

			// The guid comes from the entity id, while the cleanup at the end builds one from the
			// wrapper's id.
			String providerInterfaceGuid = getGuidCreator().createGuid(ObjectType.ROUTER_INTERFACE, managerId,
					entity.getEntityId());

			// The interface is fetched by guid, and the setters below overwrite its fields on each
			// run.
			RouterInterface routerInterface = (RouterInterface) sessionUtils.getOrCreateObject(customerId, providerInterfaceGuid,
					ObjectType.ROUTER_INTERFACE, BaseCoreEntity.PropertyName._canonical.name());

			routerInterface.setName(interfaceStoreWrapper.getDisplayName());
			routerInterface.setManager(managerRef);
			// The display name is used both as the entity name and as the interface name.
			routerInterface.setInterfaceName(interfaceStoreWrapper.getDisplayName());
			// The model key is set explicitly from the same guid and type used to fetch the
			// object.
			routerInterface
					.setModelKey(sessionUtils.getOrCreateModelKey(customerId, providerInterfaceGuid, ObjectType.ROUTER_INTERFACE));
			// A null or empty type leaves any previously stored port type in place.
			if (NullOrEmpty.isFalse(interfaceStoreWrapper.getType()))
			{
				routerInterface.setRouterPortType(interfaceStoreWrapper.getType());
			}

			// Set IP Addresses
			if (!NullOrEmpty.isTrue(interfaceStoreWrapper.getSubnets()))
			{
				// Each address of each subnet is added with that subnet's prefix length, so a
				// subnet with two addresses and prefix 24 adds two /24 entries of type SUBNET.
				for (InterfaceSubnet subnet : interfaceStoreWrapper.getSubnets())
				{
					for (String ipAddress : subnet.getIpAddresses())
					{
						routerInterface.addIpAddress(IpAddress.create(ipAddress, subnet.getPrefixLen(), IPAddressType.SUBNET));
					}
				}
			}

			// The Tier0 reference is typed LOGICAL_ROUTER and built from the first four path
			// tokens, which extractLRId returns.
			Reference providerRef = getReference(customerId, extractLRId(interfaceStoreWrapper.getPath()), managerId,
					ObjectType.LOGICAL_ROUTER);
			// Check if Tier 0 has been onboarded, set interface reference only if Tier 0 is present
			LogicalRouter t0Router = getTier0Router(providerRef);

			// Add logic for association
			entity.getAssociatedEntities().forEach(associatedEntity ->
			{
				// The key match ignores case; any other associated entity is ignored.
				if (associatedEntity.getKey().equalsIgnoreCase("REALIZED_ENTITIES"))
				{
					try
					{
						// The value is Base64 decoded with commons-net and then parsed as a
						// protobuf list of realized entities.
						PolicyManagerRealizedEntities realizedEntities = PolicyManagerRealizedEntities.parseFrom(Base64.decodeBase64(associatedEntity.getValue()));
						if (realizedEntities.getEntitiesCount() > 0)
						{
							realizedEntities.getEntitiesList().forEach(realizedEntity ->
							{
                                // link to the realized logical router port
                                if (realizedEntity.getType().equalsIgnoreCase("RealizedLogicalRouterPort"))
                                {
                                    // A new mapper is created for each matching port, and the
                                    // NSX-T manager id is derived from managerId before looking up
                                    // the realized reference.
                                    PolicyManagerRealizedEntityMapper realizedEntityMapper = new PolicyManagerRealizedEntityMapper(customerId, session);
                                    String nsxtManagerId = PolicyManagerGuidCreator.getHostNameFromPolicyManagerGuid(managerId);
                                    Reference realizedInterfaceRef = realizedEntityMapper.getRealizedEntityReference(realizedEntity, nsxtManagerId);
                                    Set<Reference> realizedInterfaceRefSet = new HashSet<>();
                                    if (realizedInterfaceRef != null) {
                                        realizedInterfaceRefSet.add(realizedInterfaceRef);
                                        // Each non-null match replaces the associated interfaces
                                        // with a one-element set, so when several ports match, the
                                        // last one wins.
                                        routerInterface.setAssociatedInterfaces(realizedInterfaceRefSet);
                                        // The link is also written in reverse, on the realized
                                        // interface, through an extra message in sdms.
                                        generateReverseInterfaceLinkSDM(routerInterface, realizedInterfaceRef, sdms, customerId, realizedEntity.getRealizationSpecificId());
                                    }
                                }
							});
						}
					} catch (Exception e1)
					{
						// A decode or mapping failure is logged and swallowed, so the interface is
						// still processed without the link.
						logger.error("Could not attach the linked interface to the policy interface" + providerInterfaceGuid, e1);
					}

				}
			});

			// A missing Tier0 router only keeps the interface out of ret; any association messages
			// already sit in sdms, and the cleanup below still runs.
			if (t0Router != null)
			{
				routerInterface.setRouter(providerRef);
				ret.add(routerInterface);
			} else
			{
				logger.info("Policy To Router {} does not exist. Skip storage of interface", providerRef.getModelKey());
			}

			// ensure that the Router Interface with the incorrect guid gets removed
			cleanupRIWithIncorrectGuid(customerId, interfaceStoreWrapper.getId(), managerId, providerRef, new InventoryUtils(session), sdms);

		} catch (Exception e)
		{
			logger.error("Could not transform Provider Interface entity {} for customer {}", newObj.getVendorObject().getEntityId(),
					customerId, e);
			// Checked exceptions are wrapped in a RuntimeException, and runtime ones are rethrown
			// unchanged.
			throw Throwables.propagate(e);
		} finally
		{
			sw.stop();
		}

		logger.info("Completed transform for Provider Interface entity {} for customer {} in {} ms",
				newObj.getVendorObject().getEntityId(), customerId, sw.elapsed(TimeUnit.MILLISECONDS));

		return ret;
	}

    /**
     * Builds a generic reference message keyed by the realized interface, listing this interface's
     * key under "associatedInterfaces" and using the realization-specific id as hashkey and
     * currentTime as its time.
     */
    private void generateReverseInterfaceLinkSDM(RouterInterface ri, Reference nsxtRiRef, List<SelfDescribingMessageDO> sdms, int cid, String hashkey) {
		List<String> refsList = new ArrayList<>();
		refsList.add(ri.getModelKey().getKey());
		sdms.add(GenericReferenceUtils.createGenericReferenceSDM(nsxtRiRef.getModelKey().getKey(), refsList,
                "associatedInterfaces", cid, hashkey, currentTime, 1));
    }

	/**
	 * Unlike the network program, the reference is typed with the same type used for the guid.
	 */
	private Reference getReference(int customerId, String entityId, String managerId, ObjectType ot)
	{
		String entityGuid = getGuidCreator().createGuid(ot, managerId, entityId);
		return sessionUtils.createRef(customerId, entityGuid, ot);
	}

	/**
	 * Keeps the first four slash-separated tokens:
	 * "/infra/tier-0s/t0a/locale-services/ls1/interfaces/if1" splits into "", "infra", "tier-0s",
	 * "t0a", … and is joined back to "/infra/tier-0s/t0a".
	 */
	private String extractLRId(String routerInterfacePath)
	{
		String[] tokens = routerInterfacePath.split("/");
		if (tokens.length > 3)
		{
			return Joiner.on("/").join(tokens[0], tokens[1], tokens[2], tokens[3]);
		}
		// A path with four or fewer tokens yields null.
		return null;
	}

	/**
	 * Looks up an interface whose guid comes from the wrapper's id and queues a delete message for
	 * it only when it is stored and points to the given router.
	 */
	private final void cleanupRIWithIncorrectGuid(int customerId, String riId, String managerId, Reference lrRef,
			InventoryUtils inventoryUtils, List<SelfDescribingMessageDO> sdms) throws Exception
	{
		String riGuid = getGuidCreator().createGuid(ObjectType.ROUTER_INTERFACE, managerId, riId);
		Reference riRef = sessionUtils.createRef(customerId, riGuid, ObjectType.ROUTER_INTERFACE);

		// The router may be absent; it is read only to choose the delete message's identifier.
		LogicalRouter lr = (LogicalRouter) session.get(lrRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
		RouterInterface ri = (RouterInterface) session.get(riRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();

		if (ri == null)
		{
			return;
		}

		// An interface attached to a different router, or to none, is left alone.
		if (!lrRef.equals(ri.getRouter()))
		{
			return;
		}

		logger.info("Sending delete SDM for router interface {}", ri.getModelKey());

		sdms.add(
				inventoryUtils.generateDeleteSDM(
						ri.getModelKey(),
						NSXPolicyManagerProviderInterfaceStoreProgram.class.getName(),
						lr != null ? lr.getVendorId() : ri.getModelKey().getKey()));
	}

	/**
	 * A null result means the Tier0 router is not stored in the session, and transform then skips
	 * storing the interface.
	 */
	private final LogicalRouter getTier0Router(Reference tier0Ref) throws Exception
	{
		LogicalRouter t0Router = (LogicalRouter) session.get(tier0Ref.getModelKey(), BaseCoreEntity.PropertyName._canonical.name())
				.get();
		return t0Router;
	}
}
