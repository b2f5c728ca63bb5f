/*
 * Chooses which network interface of a virtual machine becomes one end of a computed path, and
 * builds a NetworkEndpoint for it with a /32 address and a NAT domain. With no peer endpoint it
 * takes the first interface that passes validation. With a peer, it consults the VM's routing
 * table, or one synthesized from its gateway and interfaces, and decides between switching on a
 * shared layer 2 network and routing through a next hop. AWS instances and VMs accepted by isVMCVm
 * get their own handling. Each get call first copies the session and helpers from the facade into
 * fields that the later private methods read. Failures surface as PathComputationException with
 * numeric codes, and several paths collect per-interface errors before choosing which one to
 * raise.
 */
package com.pelvanix.programs.topology.path;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.pelvanix.common.ErrorCodes;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.features.FeatureManager;
import com.pelvanix.model.aws.core.AWSInstanceData;
import com.pelvanix.model.aws.core.AWSSubnet;
import com.pelvanix.model.aws.core.AWSVPC;
import com.pelvanix.model.aws.core.AwsInterface;
import com.pelvanix.model.core.AgentConfigStatus;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BridgedLayer2Network;
import com.pelvanix.model.core.ILayer2Network;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.IpRouteEntry;
import com.pelvanix.model.core.IpRouteTable;
import com.pelvanix.model.core.IpV4Address;
import com.pelvanix.model.core.L2Bridge;
import com.pelvanix.model.core.Layer2Network;
import com.pelvanix.model.core.NumberedNetworkInterface;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.AgentInfo;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.core.utils.NSXTModelUtils;
import com.pelvanix.model.protobufs.ObjectInfo;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsxt.core.NSXTLayer2Network;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.programs.layer2.L2BridgeUtils;
import com.pelvanix.programs.routing.VMRouteSelector;
import com.pelvanix.programs.topology.ComputeVMToVMTopology;
import com.pelvanix.programs.topology.PathComputationException;
import com.pelvanix.programs.topology.VMToVMTopologyUtils;
import com.pelvanix.programs.topology.nsxt.NSXTPathUtils;
import com.pelvanix.storage.config.PolicyManager;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper fields are reassigned on every get call, so calls running at once on one instance share
 * and overwrite them.
 */
public class VMEndpointSelector implements IEndpointSelector {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());
	/**
	 * Supplies the session, route selector, topology utilities, search utilities, policy manager
	 * and model graph. It is kept for the life of the instance, while the fields below are
	 * refreshed from it.
	 */
	private final EPSelectorFacade selectorFacade;

	/**
	 * Helpers that are acquired in the beginning of function.
	 * This are cached here to be used later
	 */
	private IReadSession session;
	/**
	 * Set by populateHelpers and null until the first get call, so private helpers that read these
	 * fields must not run before it.
	 */
	private VMRouteSelector vmRouteSelector;
	private VMToVMTopologyUtils vmToVMTopologyUtils;

	/**
	 * Package-private constructor that only stores the facade; nothing is fetched until get runs.
	 */
	VMEndpointSelector(EPSelectorFacade facade) {
		this.selectorFacade = facade;
	}

	/**
	 * Loads the VM behind the endpoint's model key and returns an endpoint whose address is one
	 * interface's IPv4 address as a /32. With no otherEndpoint, selectVnic picks the interface and
	 * the third constructor argument is null. Otherwise getVnicFromRoutingTable picks the
	 * interface toward the peer and also supplies a next hop, a VRF key or null as that argument.
	 * Both branches take the NAT domain from NetworkEndpointUtils for the chosen interface.
	 */
	@Override
	public NetworkEndpoint get(PathEndpointV2 pe, ComputeVMToVMTopology.PathDirection pathDirection,
							   NetworkEndpoint otherEndpoint) throws Exception {
		// Must run first, because every session and selector access below reads the fields it
		// fills.
		populateHelpers();
		VirtualMachineData vm = (VirtualMachineData) session
				.get(pe.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
		// With no peer there is no destination to look up, so no routing-table work is done on
		// this branch.
		if (otherEndpoint == null) {
			NumberedNetworkInterface vnic = selectVnic(vm);
			NetworkEndpoint vmEp = new NetworkEndpoint(
					IpAddress.create(vnic.getIPv4Address().getIpAddress(), 32),
					vnic.getModelKey(), null);
			NetworkEndpointUtils utils = new NetworkEndpointUtils();
			vmEp.setNatDomain(utils.getNatDomain(vnic, selectorFacade));
			return vmEp;
		}
		Pair<NumberedNetworkInterface, String> result = getVnicFromRoutingTable(vm, otherEndpoint);
		NumberedNetworkInterface selectedVnic = result.getLeft();
		validateVnic(selectedVnic);

		NetworkEndpoint vmEp = new NetworkEndpoint(
				IpAddress.create(result.getLeft().getIPv4Address().getIpAddress(), 32),
				result.getLeft().getModelKey(), result.getRight());
		NetworkEndpointUtils utils = new NetworkEndpointUtils();
		vmEp.setNatDomain(utils.getNatDomain(selectedVnic, selectorFacade));
		return vmEp;
	}

	/**
	 * Copies the three helpers from the facade on every call, so a facade that hands out a
	 * different session between calls is picked up by the next get.
	 */
	@VisibleForTesting
	void populateHelpers() {
		this.session = selectorFacade.getSession();
		this.vmRouteSelector = selectorFacade.getVmRouteSelector();
		this.vmToVMTopologyUtils = selectorFacade.getVmToVMTopologyUtils();
	}

	/**
	 * Picks the source interface and a companion string for reaching endPoint. A longest-prefix
	 * match on the route table leads either to a switching result (vnic, null) or to
	 * getSourceVnicRouting for a route with a next hop. When neither yields an answer, it tries a
	 * policy-segment or single-interface lookup. It then runs the tools diagnostics and finally
	 * throws code 5000.
	 */
	@VisibleForTesting
	protected final Pair<NumberedNetworkInterface, String> getVnicFromRoutingTable(
			@Nonnull VirtualMachineData srcVm, @Nonnull NetworkEndpoint endPoint) throws Exception {
		String destinationIpAddress = endPoint.getIpAddress().getIpAddress();
		// AWS instances skip the route-table logic entirely; their interface is chosen from the
		// instance's primary IP.
		if (srcVm.getModelKey().getObjectType() == ObjectType.AWS_INSTANCE_VALUE) {
			return getPrimaryAWSInterface(srcVm, endPoint);
		}
		logger.info("Select vnic from routing table for source vm [{}] and endpoint [{}]",
				srcVm.getModelKey(), endPoint);
		IpRouteTable routeTable = null;
		// A stored table is used only when it has at least one route. A present but empty table is
		// replaced by the synthesized one, exactly as a missing one would be.
		if (srcVm.getRouteConfig() != null && srcVm.getRouteConfig().getRouteTable() != null
				&& !NullOrEmpty.isTrue(srcVm.getRouteConfig().getRouteTable().getIpRoutes())) {
			routeTable = srcVm.getRouteConfig().getRouteTable();
			logger.info("Got route table [{}] from Source VM [{}]", routeTable, srcVm.getModelKey());
		} else {
			// create dummy routetable for VM if not found
			routeTable = createVMDefaultRouteTable(srcVm.getModelKey(),
					srcVm.getRouteConfig() == null ? null : srcVm.getRouteConfig().getDefaultGateway());
			logger.info("Source VM [{}] doesn't have route table. Created dummy route table [{}]",
					srcVm.getModelKey(), routeTable);
		}

		// The synthesized table can itself be empty when there is no gateway and no valid
		// interface; this block is then skipped and the fallbacks below run.
		if (NullOrEmpty.isFalse(destinationIpAddress) && routeTable != null && NullOrEmpty.isFalse(routeTable.getIpRoutes())) {
			// The endpoint address is cast to IPv4 for the lookup, and the result is a set that
			// can hold several routes.
			Set<IpRouteEntry> ipRoutes = this.vmRouteSelector.findLongestPrefixMatchRoute(routeTable.getIpRoutes(),
					(IpV4Address) endPoint.getIpAddress());
			if (NullOrEmpty.isFalse(ipRoutes)) {
				logger.info("Found ipRoutes [{}] for source vm [{}] and destination ip [{}]",
						ipRoutes, srcVm.getModelKey(), destinationIpAddress);
				// One route is picked at random, and only that route decides switching versus
				// routing. With several matches the choice can therefore differ between calls,
				// although getSourceVnicRouting still scans the whole set.
				IpRouteEntry ipRouteEntry = (IpRouteEntry) CollectionUtils.getRandomElement(ipRoutes);

				String srcVMdefaultGateway = null;
				// The lookup continues with a null gateway, which is handed to isSwitching as is.
				if (srcVm.getRouteConfig() != null) {
					srcVMdefaultGateway = srcVm.getRouteConfig().getDefaultGateway();
				} else {
					logger.error("Default gateway information is not available for VM {}, continuing with null", srcVm);
				}
				// Switching applies only when isSwitching agrees and checkSameSubnetAndDiffL2
				// returns false. A peer that is not an interface never blocks switching here. A
				// peer interface with no layer 2 always blocks it, sending control to the next-hop
				// test.
				if ((vmRouteSelector.isSwitching(srcVMdefaultGateway, ipRouteEntry))
						&& !checkSameSubnetAndDiffL2(endPoint, srcVm)) {
					logger.info("In switching for {}, {}", srcVMdefaultGateway, ipRouteEntry);
					// A known peer interface lets the match be made by layer 2 network; an
					// address-only peer is matched by subnet instead.
					if (ModelUtils.isVnic(endPoint.getModelKey())) {
						logger.info("endPoint vnic is not null");
						NumberedNetworkInterface endPointVnic = (NumberedNetworkInterface) this.session
								.get(endPoint.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
						logger.info("Src vm [{}] has routeEntry which is in subnet with dest vnic [{}] for dest ip [{}]",
								srcVm.getModelKey(), endPointVnic.getModelKey(), destinationIpAddress);
						if (endPointVnic.getLayer2Network() == null) {
							logger.error("Vnic [{}] is not connected to any layer2network",
									endPointVnic.getModelKey());
							String errorMsg = ErrorCodes.getPathErrorMsg(
									String.format("Unable to determine layer2 for Vnic %s", endPointVnic.getName()));
							throw new PathComputationException(6002, errorMsg);
						}
						// Returns the source interface that shares, bridges or stretches to the
						// peer's layer 2 network, and throws 6016 when none does.
						NumberedNetworkInterface srcVnic = getSourceVnicSwitchinDestinationVnic(srcVm,
								endPointVnic.getLayer2Network().getModelKey());
						return Pair.of(srcVnic, null);
					} else {
						logger.info("endPoint vnic is null");
						// Returns the source interface whose layer 2 network addresses contain the
						// destination, and throws 5000 when none does.
						NumberedNetworkInterface srcVnic = getSourceVnicSwitchingDestinationUnknownIp(srcVm,
								destinationIpAddress);
						return Pair.of(srcVnic, null);
					}
				} else if (NullOrEmpty.isFalse(ipRouteEntry.getNextHop())) {
					logger.info("getNextHop is not null");
					return getSourceVnicRouting(srcVm, destinationIpAddress, ipRoutes);
				} else {
					logger.info("Nexthop address not found in routing table of VM [{}] for destination ip address [{}]",
							srcVm.getModelKey(), destinationIpAddress);
				}
			} else {
				logger.info("Unable to find route entry for destination ip [{}] and source vm [{}]",
						destinationIpAddress, srcVm.getModelKey());
			}
		}
		// we reach here that means we werent able to find a valid source vnic for given destination ip
		// we will now apply the policy managed logic if src vm is vmc wm
		Map<Integer, String> errorMessages = new HashMap<>();
		// The map collects the code and message from the fallback attempt for appending to a tools
		// failure below. It never holds more than one entry, because the try block throws at most
		// once.
		logger.info("we reach here that means we werent able to find a valid source vnic");
		try {
			logger.info("computing nextHop without routeTable with number of vnics {}", CollectionUtils.safeSize(srcVm.getVnics()));
			// In this branch the interface comes from a policy segment and the next hop from
			// getNextHopForPolicyManagedVnics. PathComputationExceptions thrown here are caught
			// below and recorded rather than propagated.
			if (vmToVMTopologyUtils.isVMCVm(session, srcVm)) {
				// policyManaged VM get the right T1 router for this
				NumberedNetworkInterface selectedVnic  = getPolicyManagerVnicForVm(srcVm);
				if (selectedVnic == null) {
					throw new PathComputationException(6077,
							String.format("No Vnics connected to Segment for VM %s", srcVm.getName()));
				}
				// A failing validation rethrows its own code and message, which the catch then
				// records.
				Pair<Boolean, Pair<Integer, String>> validatedVNIC = validateVnic(selectedVnic);
				if (validatedVNIC.getLeft()) {
					String nextHop = vmToVMTopologyUtils.getNextHopForPolicyManagedVnics(session, selectedVnic);
					if (NullOrEmpty.isFalse(nextHop)) {
						logger.info("Found next hop router {} for source VMC vm {}", nextHop, srcVm.getModelKey());
						return Pair.of(selectedVnic, nextHop);
					}
					throw new PathComputationException(6064, "No T1 router found for segment");
				} else {
					throw new PathComputationException(validatedVNIC.getRight().getKey(), validatedVNIC.getRight().getValue());
				}
			} else if (CollectionUtils.safeSize(srcVm.getVnics()) == 1) {
				NumberedNetworkInterface numberedNetworkInterface = (NumberedNetworkInterface)this.session
						.get(srcVm.getVnics().iterator().next().getModelKey(),
								BaseCoreEntity.PropertyName._canonical.name())
						.get();
				Pair<Boolean, Pair<Integer, String>> validatedVNIC = validateVnic(numberedNetworkInterface);
				if (validatedVNIC.getLeft()) {
					String nextRouterIpAddress = vmToVMTopologyUtils.getNextRouterIPAddress(
							session, selectorFacade.getSearchUtils(), (Vnic) numberedNetworkInterface,
							selectorFacade.getPolicyManager(), vmRouteSelector, endPoint);
					// A null router address or a failing validation falls through without
					// recording an error, so the 5000 message below can be the outcome.
					if (nextRouterIpAddress != null) {
						logger.info("Using {} as defaultGateway for source vm {}",
								nextRouterIpAddress, srcVm.getModelKey().getKey());
						return Pair.of(numberedNetworkInterface, nextRouterIpAddress);
					} else {
						logger.warn("Could not locate next router for source vm {}", srcVm.getModelKey());
					}
				}
			}
		} catch (PathComputationException ex) {
			errorMessages.put(ex.getErrorCode(), ex.getMessage());
		}
		// validateVMTools throws only when the route config or default gateway is missing, or when
		// the tools status is bad. Its message is then extended with any recorded fallback error.
		// Example: tools fine, route config null, and the earlier lookup failed with 6064. The
		// result is code 6074 with the 6019 message, a newline, and the 6064 message.
		try {
			validateVMTools(srcVm);
		} catch (PathComputationException ex) {
			StringBuilder errorMessageBuilder = new StringBuilder(ex.getMessage());
			errorMessages.entrySet().stream().forEach(errorMessage -> errorMessageBuilder.append("\n").append(errorMessage.getValue()));
			throw new PathComputationException(errorMessages.entrySet().isEmpty()? ex.getErrorCode(): 6074, errorMessageBuilder.toString());
		}

		throw new PathComputationException(5000,
				ErrorCodes.getPathErrorMsg(String.format("Unable to find Vnic in VM %s for Destination %s",
						srcVm.getName(), destinationIpAddress != null && destinationIpAddress.equals("0.0.0.0") ? "INTERNET" : destinationIpAddress)));
	}

	/**
	 * Returns the first vnic that has a layer2 network connected to a policy segment. Returns null
	 * when no vnic of the VM is connected to one.
	 */
	private NumberedNetworkInterface getPolicyManagerVnicForVm(@Nonnull VirtualMachineData srcVm) throws Exception {
		NumberedNetworkInterface selectedVnic = null;
		// Iteration follows the VM's vnic order, so with several qualifying interfaces the first
		// listed wins. Interfaces that cannot be loaded or that lack layer 2 are skipped without
		// an error.
		for (Reference vnicRef : srcVm.getVnics()) {
			selectedVnic = (NumberedNetworkInterface)session.get(vnicRef.getModelKey(),
					BaseCoreEntity.PropertyName._canonical.name()).get();
			if (selectedVnic == null || selectedVnic.getLayer2Network() == null) {
				continue;
			}
			if (!ModelUtils.isConnectedToPolicySegment(selectedVnic)) {
				continue;
			}
			logger.info("Found Vnic {} connected to segment {}", selectedVnic.getModelKey(), selectedVnic.getLayer2Network().getModelKey());
			return selectedVnic;
		}
		return null;
	}

	private Pair<NumberedNetworkInterface, String> getPrimaryAWSInterface(@Nonnull VirtualMachineData srcVm, NetworkEndpoint endPoint) throws Exception {
		String destinationIpAddress = endPoint.getIpAddress().getIpAddress();
		String primaryIpAddress = srcVm.getPrimaryIpAddress();
		for (Reference intRef : srcVm.getVnics()) {
			AwsInterface awsInterface = (AwsInterface)session.get(intRef.getModelKey(),
					BaseCoreEntity.PropertyName._canonical.name()).get();
			Set<String> ipAddresses = awsInterface.getIpAddresses().stream().map(IpAddress::getIpAddress)
					.collect(Collectors.toSet());
			// Only the first interface carrying the primary address is used. If no interface
			// carries it, the loop ends and code 5000 is thrown.
			if (ipAddresses.contains(primaryIpAddress)) {
				logger.info("Returning primary AWS Interface {} for AWS Instance {}", awsInterface.getModelKey().getKey(), srcVm.getModelKey().getKey());
				Reference subnetRef = awsInterface.getLayer2Network();
				AWSSubnet subnet = (AWSSubnet) session.get(subnetRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
				if (IpAddressUtils.isInRange(endPoint.getIpAddress().getIpAddress(), subnet.getCidr())) {
					//Check this is for another VM in same VPC
					Set<VirtualMachineData> otherVms = selectorFacade.getVmToVMTopologyUtils()
							.traverseRelation(endPoint.getModelKey(),
									"virtualMachine", selectorFacade.getModelGraph());
					// The peer VM comes from walking the virtualMachine relation of the endpoint's
					// model key in the model graph. With several results, an arbitrary member of
					// the set is used.
					VirtualMachineData otherVM = null;
					if (NullOrEmpty.isFalse(otherVms)) {
						otherVM = otherVms.iterator().next();
					}
					if (otherVM != null) {
						//Check if destination is another AWS instance
						if (otherVM instanceof AWSInstanceData) {
							// Compares the VPC model keys of the peer instance and the source
							// subnet. A non-AWS peer, a missing peer or a different VPC falls
							// through to the errors below.
							if (((AWSInstanceData) otherVM).getVpc().getModelKey().equals(subnet.getVpc().getModelKey())) {
								return Pair.of(awsInterface, null);
							}
						}
					}
					// either failed to find endpoint VM or is not in the same VPC.
					logger.info("Destination Interface {}, is in same network as source Subnet({}) CIDR{} but is outside VPC",
							endPoint.getModelKey(), subnet.getModelKey(), subnet.getCidr());
					// The VPC is loaded only to name it in the 6075 message; if it cannot be
					// loaded, the error becomes 6059 instead.
					AWSVPC awsVpc = (AWSVPC)session.get(subnet.getVpc().getModelKey(),
							BaseCoreEntity.PropertyName._canonical.name()).get();
					if (awsVpc == null) {
						logger.info("Could not fetch AWS VPC {}", subnet.getVpc().getModelKey());
						String error = "Unable to find AWS VPC";
						throw new PathComputationException(6059, error);
					}
					String error = String.format(
							"Destination VM %s, is outside source VPC %s", otherVM == null? null: otherVM.getName(), awsVpc.getName());
					throw new PathComputationException(6075, error);
				} else {
					Reference vpcRef = awsInterface.getVpc();
					AWSVPC awsvpc = (AWSVPC) session.get(vpcRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
					return Pair.of(awsInterface, awsvpc.getVrf().getModelKey().getKey());
				}
			}
		}
		logger.info("Could not get primary interface for aws instance {}", srcVm.getModelKey().getKey());
		throw new PathComputationException(5000,
				ErrorCodes.getPathErrorMsg(String.format("Unable to find Vnic in VM %s for Destination %s",
						srcVm.getName(), destinationIpAddress != null && destinationIpAddress.equals("0.0.0.0") ? "INTERNET" : destinationIpAddress)));
	}

	/**
	 * Checks the route config before the default gateway and throws for the first one missing.
	 * Before each throw it runs the tools status check, so a tools problem (6017 or 6009) is
	 * reported in place of 6019 or 6020. It returns normally when both are present.
	 */
	private void validateVMTools(@Nonnull VirtualMachineData srcVm) {
		if (srcVm.getRouteConfig() == null) {
			validateVMToolsStatus(srcVm);
			String errorMsg = ErrorCodes
					.getPathErrorMsg(String.format("Routing table not found on vm %s", srcVm.getName()));
			throw new PathComputationException(6019, errorMsg);
		}
		if (NullOrEmpty.isTrue(srcVm.getRouteConfig().getDefaultGateway())) {
			validateVMToolsStatus(srcVm);
			String errorMsg = ErrorCodes
					.getPathErrorMsg(String.format("Default Gateway not found for VM %s", srcVm.getName()));
			throw new PathComputationException(6020, errorMsg);
		}
	}

	/**
	 * Only the first AgentInfo is examined, and an empty list passes. The guestToolsNotRunning
	 * status, compared ignoring case, is checked first and throws 6017. A config status passes
	 * when null or one of the four listed values, and any other value throws 6009.
	 */
	private final void validateVMToolsStatus(@Nonnull VirtualMachineData srcVm) {
		if (!srcVm.getAgentInfos().isEmpty()) {
			AgentInfo agentInfo = (AgentInfo) srcVm.getAgentInfos().iterator().next();
			if ("guestToolsNotRunning".equalsIgnoreCase(agentInfo.getStatus())) {
				String errorMsg = ErrorCodes
						.getPathErrorMsg(String.format("VMTools not running on VM %s", srcVm.getName()));
				throw new PathComputationException(6017, errorMsg);
			}
			if (agentInfo.getConfigStatus() != null
					&& (!agentInfo.getConfigStatus().equals(AgentConfigStatus.OK))
					&& (!agentInfo.getConfigStatus().equals(AgentConfigStatus.GuestToolsCurrent))
					&& (!agentInfo.getConfigStatus().equals(AgentConfigStatus.GuestToolsSupportedNew))
					&& (!agentInfo.getConfigStatus().equals(AgentConfigStatus.GuestToolsSupportedOld))) {
				String errorMsg = ErrorCodes.getPathErrorMsg(String.format(
						"VMTools status shows %s for VM %s. Please ensure proper vmtools version is installed",
						agentInfo.getConfigStatus().getAgentConfigStatus(), srcVm.getName()));
				logger.error(errorMsg);
				throw new PathComputationException(6009, errorMsg);
			}
		}
	}

	/**
	 * Used when the peer is known only by address. getAllVnicsForVM supplies the interfaces that
	 * pass validation, and the subnet match picks among them.
	 */
	private NumberedNetworkInterface getSourceVnicSwitchingDestinationUnknownIp(@Nonnull VirtualMachineData srcVm,
			@Nonnull String destinationIpAddress) throws Exception {
		Set<NumberedNetworkInterface> vnics = getAllVnicsForVM(srcVm.getModelKey());
		NumberedNetworkInterface retVnic = getVnicInSubnetWithDestinationIp(vnics, destinationIpAddress);
		if (retVnic != null) {
			logger.info("Found src vnic [{}] for src VM [{}] and unknown dest ip [{}]", retVnic, srcVm.getModelKey(),
					destinationIpAddress);
			return retVnic;
		}
		throw new PathComputationException(5000,
				ErrorCodes.getPathErrorMsg(String.format("Unable to find Vnic in VM %s for Destination %s",
						srcVm.getName(), destinationIpAddress != null && destinationIpAddress.equals("0.0.0.0") ? "INTERNET" : destinationIpAddress)));
	}

	/**
	 * Makes two passes. First, for each matched route with a next hop, it looks for a valid
	 * interface whose layer 2 network addresses contain that next hop, and returns it with the
	 * next hop. Otherwise it collects interfaces whose own IPv4 subnet contains a next hop and
	 * picks the pair with the longest bit match between interface IP and next hop. It throws 5000
	 * when both passes find nothing.
	 */
	private Pair<NumberedNetworkInterface, String> getSourceVnicRouting(@Nonnull VirtualMachineData srcVm,
			@Nonnull String destinationIpAddress, @Nonnull Set<IpRouteEntry> routes) throws Exception {
		logger.info("Select src vnic for routing for src vm [{}], dest ip [{}] and matching routes [{}]",
				srcVm.getModelKey(), destinationIpAddress, routes);
		// First try to find a vnic that is adjacent to next hop
		for (IpRouteEntry routeEntry : CollectionUtils.emptyIfNull(routes)) {

			String nextHop = routeEntry.getNextHop();

			if (NullOrEmpty.isTrue(nextHop)) {
				logger.info("Not using route {}, as nexthop is null. srcVM {}", routeEntry, srcVm.getModelKey());
				continue;
			}
			// Interfaces are refetched and revalidated for each route; the set does not change
			// between iterations, only the next hop being tested.
			Set<NumberedNetworkInterface> vnics = getAllVnicsForVM(srcVm.getModelKey());
			NumberedNetworkInterface retVnic = getVnicInSubnetWithDestinationIp(vnics, nextHop);
			if (retVnic != null) {
				logger.info("Selected VNIC [{}] for source vm [{}] , dest ip [{}] and next hop [{}] for routing",
						retVnic.getModelKey(), srcVm.getModelKey(), destinationIpAddress, nextHop);
				return Pair.of(retVnic, nextHop);
			}
		}

		/**
		 * If we were not able to find a vnic, that is adjacent to the nexthop, we try to find the best vnic that
		 * has the nexthop ip in its subnet, i.e the network with the lowest CIDR, and has next hop in its range
		 * Here we can be adjacent to multiple network. For example. we can adjacent to next hop in first NTN..
		 * But all the vnics for the VM will be in IP range of the IP address present in the route entry,
		 * but not necessarily adjacent. So we need to add the best match route.
		 */
		Multimap<String, NumberedNetworkInterface> matchingVnicsForNextHop = getMatchingVnicsForNextHopIPs(routes, srcVm);
		Pair<NumberedNetworkInterface, String> matchedVnicAndNextHopPair
				= getLongestMatchedVnicNextHopPairForRoutes(matchingVnicsForNextHop);
		if (matchedVnicAndNextHopPair != null) {
			logger.info("Using fallback logic for vnics in vm matching dest ip {}",
					matchedVnicAndNextHopPair.getKey().getModelKey());
			return matchedVnicAndNextHopPair;
		}
		throw new PathComputationException(5000,
				ErrorCodes.getPathErrorMsg(String.format("Unable to find Vnic in VM %s for Destination %s",
						srcVm.getName(), destinationIpAddress != null && destinationIpAddress.equals("0.0.0.0") ? "INTERNET" : destinationIpAddress)));
	}

	/**
	 * Keeps the pair with the greatest match length across next hops, and only interfaces with a
	 * layer 2 network are chosen. A strictly greater length is needed to replace the current best,
	 * so ties keep whichever next hop the HashMultimap iterated first, an order it leaves
	 * undefined. Example: next hop A matching 24 bits and B matching 26 returns B's interface
	 * paired with B.
	 */
	private Pair<NumberedNetworkInterface, String> getLongestMatchedVnicNextHopPairForRoutes(
			Multimap<String, NumberedNetworkInterface> matchingVnicsForNextHop) {
		Pair<NumberedNetworkInterface, String> matchedVnicAndNextHopPair = null;
		int longestMatched = Integer.MIN_VALUE;
		for (String nextHop : matchingVnicsForNextHop.keySet()) {
			Pair<NumberedNetworkInterface, Integer> vnicMatchlengthPair = getPossibleVnicForDestinationIp(nextHop,
					Lists.newArrayList(matchingVnicsForNextHop.get(nextHop)));
			if (vnicMatchlengthPair != null && isL2Set(vnicMatchlengthPair.getKey())
					&& longestMatched < vnicMatchlengthPair.getValue()) {
				matchedVnicAndNextHopPair = Pair.of(vnicMatchlengthPair.getKey(), nextHop);
				longestMatched = vnicMatchlengthPair.getValue();
			}
		}
		return matchedVnicAndNextHopPair;
	}

	private boolean isL2Set(NumberedNetworkInterface nic) {
		return nic != null && nic.getLayer2Network() != null;
	}

    /**
     * Maps each next hop to interfaces whose IPv4 subnet contains it. The prefix threshold is
     * shared across all routes and interfaces, so an interface is added only when its prefix is
     * shorter than every prefix added before it. Example: a /24 followed by a /16, both matching,
     * adds both; a /16 followed by a /24 adds only the /16.
     */
    private Multimap<String, NumberedNetworkInterface> getMatchingVnicsForNextHopIPs(
    		Set<IpRouteEntry> routes, VirtualMachineData srcVM) {
    	Multimap<String, NumberedNetworkInterface> matchingVnicsForNextHop = HashMultimap.create();
    	int lowestMatchingNetworkPrefix = Integer.MAX_VALUE;
    	for (IpRouteEntry routeEntry : CollectionUtils.emptyIfNull(routes)) {
    		String nextHop = routeEntry.getNextHop();
    		for (Reference srcVnicRef : srcVM.getVnics()) {
    			try {
    				// Each interface is cast to Vnic. A fetch or cast failure is logged and that
    				// interface skipped, and the scan continues.
    				Vnic srcVnic = (Vnic) this.session.get(srcVnicRef.getModelKey(),
                            BaseCoreEntity.PropertyName._canonical.getName()).get();
    				IpAddress vnicIp = srcVnic.getIPv4Address();
    				if (IpAddressUtils.isInRange(nextHop, vnicIp)
							&& vnicIp.getPrefixLength() < lowestMatchingNetworkPrefix) {
    					lowestMatchingNetworkPrefix = vnicIp.getPrefixLength();
    					matchingVnicsForNextHop.put(nextHop, srcVnic);
    				}
				} catch (Exception e) {
					logger.error("Error fetching vnic {} in vm {}", srcVnicRef.getModelKey(),
							srcVM.getModelKey(), e);
				}
			}
		}
    	return matchingVnicsForNextHop;
	}

	/**
	 * Collects interfaces whose layer 2 network addresses contain the destination. When more than
	 * one qualifies, getPossibleVnicForDestinationIp breaks the tie on the interface's own IP. The
	 * prefix threshold restarts for each interface, so an interface is added once per strictly
	 * shorter matching network. Example: a /24 then a /16, both containing the destination, add it
	 * twice.
	 */
	private NumberedNetworkInterface getVnicInSubnetWithDestinationIp(
			@Nonnull Set<NumberedNetworkInterface> vnics, @Nonnull String destinationIp) throws Exception {

		List<NumberedNetworkInterface> nicNNIs = Lists.newArrayList();
		for (NumberedNetworkInterface srcVnic : vnics) {
			int lowestMatchingNetworkPrefix = Integer.MAX_VALUE;
			ILayer2Network l2n = (ILayer2Network) this.session
					.get(srcVnic.getLayer2Network().getModelKey(), BaseCoreEntity.PropertyName._canonical.name())
					.get();
			// A standalone VLAN network is replaced by its linked VLAN layer 2 network, whose
			// addresses are then matched instead.
			if (NSXTModelUtils.isStandaloneVlan(l2n)) {
				l2n = (ILayer2Network) this.session
						.get(((NSXTLayer2Network) l2n).getVlanLayer2Network().getModelKey(),
								BaseCoreEntity.PropertyName._canonical.name())
						.get();
				logger.info("Using vlan l2 {} for vnic {}", l2n.getModelKey(), srcVnic.getModelKey());
			}
			// A layer 2 network that the session cannot load adds no candidates.
			if (l2n != null) {
				for (IpAddress netAddr : l2n.getNetworkAddresses()) {
                    logger.info("IP address of l2 :{}", netAddr);
					if (IpAddressUtils.isInRange(destinationIp, netAddr)) {
						logger.info("Vnic {}: destination {} lies in network {}",
								srcVnic.getModelKey(), destinationIp, netAddr);
						if (netAddr.getPrefixLength() < lowestMatchingNetworkPrefix) {
							lowestMatchingNetworkPrefix = netAddr.getPrefixLength();
							nicNNIs.add(srcVnic);
						}

					}
				}
			}
		}
		if (NullOrEmpty.isTrue(nicNNIs.isEmpty())) {
			return null;
		}
		// A single entry is returned without comparing bits. With several entries, which may
		// include the same interface twice, the longest bit match between interface IP and
		// destination decides.
		if (nicNNIs.size() == 1) {
			return nicNNIs.get(0);
		}
		Pair<NumberedNetworkInterface, Integer> vnicAndMatchLengthPair =
				getPossibleVnicForDestinationIp(destinationIp, nicNNIs);
		if (vnicAndMatchLengthPair == null) {
			return null;
		}
		return vnicAndMatchLengthPair.getKey();
	}

	/**
	 * Returns Longest possible prefix associated with the possible vnic
	 * @param destinationIp Destination IpAddress
	 * @param nicNNIs list of nics whose subnet contain this destinationIp
	 * @return A pair of NNI of length of prefix matching
	 */
	@VisibleForTesting
	public Pair<NumberedNetworkInterface, Integer> getPossibleVnicForDestinationIp(@Nonnull String destinationIp,
			List<NumberedNetworkInterface> nicNNIs) {
		// Ties keep the earlier interface, because only a strictly longer match replaces it.
		NumberedNetworkInterface vnic = null;
		int longest = Integer.MIN_VALUE;
		// A malformed address stops the scan, but the best interface found before the failure is
		// still returned.
		try {
			for (NumberedNetworkInterface nni: nicNNIs) {
				logger.info("Checking longest prefix for {} against {}", nni.getIPv4Address().getCidr(), destinationIp);
				int currentLongest = longestPrefixMatchLength(nni.getIPv4Address().getIpAddress(), destinationIp);
				if (currentLongest > longest) {
					longest = currentLongest;
					vnic = nni;
				}
			}
		} catch (Exception e) {
			logger.error("Problem finding longest prefix", e);
		}
		// When no interface was chosen, an empty list yields null. Otherwise the last listed
		// interface is returned with match length 0.
		int matchedPrefixLength = 0;
		return vnic == null? NullOrEmpty.isTrue(nicNNIs)? null: Pair.of(nicNNIs.get(nicNNIs.size()-1), matchedPrefixLength):
				Pair.of(vnic, longest);
	}

	private int longestPrefixMatchLength(String ipAddress, String matchingIp) {
		String ip1 = convertTo32LengthIp(ipAddress);
		String ip2 = convertTo32LengthIp(matchingIp);

		int i = 0;
		while (i < ip1.length() && i < ip2.length() && ip1.charAt(i) == ip2.charAt(i)) {
			i++;
		}
		return i;
	}

	private String convertTo32LengthIp(String ipAddress) throws IllegalArgumentException {
		StringBuilder binaryIp = new StringBuilder();
		String[] hex = ipAddress.split("\\.");
		if (hex.length != 4) {
			throw new IllegalArgumentException(String.format("Invalid Ip address %s", ipAddress));
		}
		for (String h : hex) {
			binaryIp.append(StringUtils.leftPad(Integer.toBinaryString(Integer.parseInt(h)), 8, '0'));
		}
		logger.info("Returning binary ip {} for {}", binaryIp, ipAddress);
		return binaryIp.toString();
	}

	/**
	 * Returns true when the peer is an interface that none of the source's valid interfaces
	 * reaches at layer 2, which vetoes switching in the caller. A source interface reaches it by
	 * sharing the same layer 2 key, by compareNSXTWithPhysicalL2, or by isStretchedL2AcrossSites.
	 * A non-interface peer returns false, and a peer interface with no layer 2 returns true.
	 */
	private boolean checkSameSubnetAndDiffL2(NetworkEndpoint endPoint, VirtualMachineData srcVm) throws Exception {
		Set<NumberedNetworkInterface> vnics = getAllVnicsForVM(srcVm.getModelKey());
		if (!ModelUtils.isVnic(endPoint.getModelKey())) {
			return false;
		}
		NumberedNetworkInterface vnic = (NumberedNetworkInterface) this.session
				.get(endPoint.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
		if (vnic.getLayer2Network() == null) {
			return true;
		}
		Layer2Network endL2n = (Layer2Network) this.session
				.get(vnic.getLayer2Network().getModelKey(), BaseCoreEntity.PropertyName._canonical.name())
				.get();
		for (NumberedNetworkInterface srcVnic : vnics) {
			if (endL2n.getModelKey().equals(srcVnic.getLayer2Network().getModelKey())) {
				logger.info("Found source vnic [{}] which is in same layer2  [{}]", srcVnic.getModelKey(),
						endL2n.getModelKey());
				return false;
			} else if (NSXTPathUtils.compareNSXTWithPhysicalL2(srcVnic.getLayer2Network().getModelKey(),
					endL2n.getModelKey(), this.session)) {
				logger.info("Endpoints are on a vlan which is common between nsx-t and physical"
						+ ". src vnic {} src l2 {} dest vnic {} dest l2 {}",
						srcVnic.getModelKey(), srcVnic.getLayer2Network().getModelKey(), endPoint.getModelKey(),
						endL2n.getModelKey());
				return false;
			} else if (NSXTPathUtils.isStretchedL2AcrossSites(srcVnic.getLayer2Network().getModelKey(),
					endL2n.getModelKey(), this.session)) {
				logger.info("Endpoints are on stretched l2"
						+ ". src vnic {} src l2 {} dest vnic {} dest l2 {}",
						srcVnic.getModelKey(), srcVnic.getLayer2Network().getModelKey(), endPoint.getModelKey(),
						endL2n.getModelKey());
				return false;
			}
		}
		return true;
	}

	/**
	 * Looks for a valid source interface that reaches the peer's layer 2 network, trying ever more
	 * indirect tests. The first loop tests each interface, in undefined set order, for the same
	 * key, a compareNSXTWithPhysicalL2 match or a stretched network before moving on. Next come L2
	 * bridges when that feature is on, then bridged-network constituents. It throws 6016 when none
	 * matches.
	 */
	private NumberedNetworkInterface getSourceVnicSwitchinDestinationVnic(@Nonnull VirtualMachineData srcVm,
			@Nonnull ModelKey layer2NetworkMK) throws Exception {
		logger.info("Select vnic for switching for src vm [{}] and layer2Network [{}]", srcVm.getModelKey(),
				layer2NetworkMK);
		Set<NumberedNetworkInterface> vnics = getAllVnicsForVM(srcVm.getModelKey());
		for (NumberedNetworkInterface srcVnic : vnics) {
			if (layer2NetworkMK.equals(srcVnic.getLayer2Network().getModelKey())) {
				logger.info("Selected VNIC for switching.Found source vnic [{}] which is in same layer2  [{}]",
						srcVnic.getModelKey(), layer2NetworkMK);
				return srcVnic;
			} else if (NSXTPathUtils.compareNSXTWithPhysicalL2(layer2NetworkMK,
					srcVnic.getLayer2Network().getModelKey(), this.session)) {
				logger.info(
						"Selected VNIC for switching "
						+ "between nsx-t l2 and physical vlan."
						+ " Source vnic l2 {} another endpoint l2 {} ",
						srcVnic.getLayer2Network().getModelKey(), layer2NetworkMK);
				return srcVnic;
			} else if (NSXTPathUtils.isStretchedL2AcrossSites(layer2NetworkMK,
					srcVnic.getLayer2Network().getModelKey(), this.session)) {
				logger.info(
						"Selected VNIC for switching."
						+ " Source vnic {} is connected to stretched l2 {} ",
						srcVnic.getModelKey(), layer2NetworkMK);
				return srcVnic;
			}
		}
		// Check if L2 bridge policy is enabled or not before doing this.
		IPolicyManager policyManager = PolicyManager.loadFromSystemProperties(this.session.getConfigStore());
		boolean isL2BridgeEnabled = false;
		try {
			isL2BridgeEnabled = FeatureManager.createFrom(policyManager).isFeatureEnabled(0,
					ObjectInfo.FeatureType.L2_BRIDGE);
		} catch (Exception polExc) {
			logger.error("Failed to find info about L2 Bridge policy, setting it to false");
		}
		// check if source is bridged l2 to requested l2

		if (isL2BridgeEnabled) {
			logger.info("Source and Destination Layer2Network comparision failed by normal method, now checking L2Bridges");
			for (NumberedNetworkInterface srcVnic : vnics) {
				// Matches when any bridge on the source interface's network lists the peer's layer
				// 2 network among its bridged VLAN networks.
				Set<L2Bridge> l2BridgeSet = L2BridgeUtils.getL2BridgesForL2Network( srcVnic.getLayer2Network().getModelKey(), session);
				if (l2BridgeSet.size() > 0) {
					for (L2Bridge l2Bridge : l2BridgeSet) {
						if(l2Bridge.getBridgedVlanL2NetworkRefs().size() > 0) {
							for (Reference layer2NetworkRef : l2Bridge.getBridgedVlanL2NetworkRefs()) {
								if (layer2NetworkRef.getModelKey().equals(layer2NetworkMK)) {
									logger.info("Selected VNIC for switching.Found source vnic [{}] which is in same layer2  [{}]",
											srcVnic.getModelKey(), layer2NetworkMK);
									return srcVnic;
								}
							}
						}
					}
				}
			}
		} else {
			logger.info("L2Bridge policy is disabled, skipping bridged path evaluation");
		}

		// This pass runs whether or not the bridge feature is on. It checks the constituents of
		// each BridgedLayer2Network that the source interface's network lists.
		for (NumberedNetworkInterface srcVnic : vnics) {
			Layer2Network l2N = (Layer2Network) this.session
					.get(srcVnic.getLayer2Network().getModelKey(), BaseCoreEntity.PropertyName._canonical.name())
					.get();
			for (Reference bridgedNetworkRef : l2N.getBridgedNetworks()) {
				BridgedLayer2Network bridgedNetwork = (BridgedLayer2Network) this.session
						.get(bridgedNetworkRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name())
						.get();
				for (Reference constituentNetworkRef : bridgedNetwork.getConstituentNetworks()) {
					if (constituentNetworkRef.getModelKey().equals(layer2NetworkMK)) {
						logger.info("Selected VNIC for switching.Found source vnic [{}] which is in same layer2  [{}]",
								srcVnic.getModelKey(), layer2NetworkMK);
						return srcVnic;
					}
				}
			}
		}
		logger.error("Unable to determice vnic for source vm [{}] which is same l2network [{}]",srcVm.getModelKey(), layer2NetworkMK);
		throw new PathComputationException(6016,
				ErrorCodes.getPathErrorMsg("Source and destination vnics are on same subnet and different Layer2"));

	}

	/**
	 * Returns the first interface, in the VM's vnic order, that passes validateVnic; interfaces
	 * the session cannot load are skipped without an error. If none passes and no errors were
	 * recorded, it runs validateVMTools and then throws 5000. One error rethrows its own code and
	 * message. Several are deduplicated by message, kept in order, joined with newlines and thrown
	 * as 6011, even when only one distinct message remains.
	 */
	@VisibleForTesting
	protected NumberedNetworkInterface selectVnic(VirtualMachineData vm) throws Exception {
		List<Pair<Integer, String>> errors = Lists.newArrayList();
		for (Reference vnicRef : vm.getVnics()) {
			NumberedNetworkInterface vnic =
					(NumberedNetworkInterface) session.get(vnicRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
			if (vnic == null) {
				logger.warn("VNIC {} not found", vnicRef);
				continue;
			}
			Pair<Boolean, Pair<Integer, String>> vnicStatus = validateVnic(vnic);
			if (vnicStatus.getLeft()) {
				logger.info("Selected vnic {} of vm {}", vnicRef, vm.getModelKey());
				return vnic;
			} else {
				errors.add(vnicStatus.getRight());
			}
		}
		if (NullOrEmpty.isTrue(errors)) {
			validateVMTools(vm);
			throw new PathComputationException(5000,
					"Unable to determine path");
		} else if (errors.size() == 1) {
			Pair<Integer, String> error = errors.get(0);
			throw new PathComputationException(error.getLeft(), error.getRight());
		} else {
			Set<String> errorMsgSet = new LinkedHashSet<>();
			for (Pair<Integer, String> error: errors) {
				errorMsgSet.add(error.getRight());
			}
			StringBuilder errorMsg = new StringBuilder();
			for (String error : errorMsgSet) {
				errorMsg.append(error).append("\n");
			}
			logger.info("Returning final error message: {}", errorMsg.toString());
			throw new PathComputationException(6011, errorMsg.toString());
		}
	}

	/**
	 * Reloads the VM, bulk-fetches its interfaces through SessionUtils and keeps those that pass
	 * validateVnic. Any exception during validation, including the IllegalArgumentException for an
	 * unsupported object type, drops that interface. The set is empty when none qualify.
	 */
	private final Set<NumberedNetworkInterface> getAllVnicsForVM(ModelKey vmMK) throws Exception {
		VirtualMachineData vm = (VirtualMachineData) session
				.get(vmMK, BaseCoreEntity.PropertyName._canonical.name()).get();
		Set<ModelKey> vnics = vm.getVnics().stream().map(Reference::getModelKey).collect(Collectors.toSet());
		Iterable<NumberedNetworkInterface> allVnics = (Iterable<NumberedNetworkInterface>) new SessionUtils(this.session)
				.<NumberedNetworkInterface>getEntities(vnics, BaseCoreEntity.PropertyName._canonical.name()).get();
		return StreamSupport.stream(allVnics.spliterator(), false)
				.filter(vnic -> {
					try {
						return validateVnic(vnic).getLeft();
					} catch (Exception ex) {
						return false;
					}
				})
				.collect(Collectors.toSet());
	}

	/**
	 * Throws on the first interface that fails validation, using its code and message, or 5000
	 * when the failure carries no detail. It returns normally when all pass or none are given.
	 */
	private final void validateVnics(NumberedNetworkInterface... vnics) throws Exception {
		for (NumberedNetworkInterface vnic : vnics) {
			Pair<Boolean, Pair<Integer, String>> pair = validateVnic(vnic);
			if (!pair.getLeft()) {
				if (pair.getRight() != null) {
					throw new PathComputationException(pair.getRight().getLeft(), pair.getRight().getRight());
				}
				throw new PathComputationException(5000,
						"Unable to determine path");
			}
			logger.info("Sucessfully validated the vnic [{}]", vnic.getModelKey());
		}
	}

	/**
	 * Dispatches on the model key's object type to the validator matching its cast. The third
	 * listed type is accepted with no checks at all. Any other type throws
	 * IllegalArgumentException, which getAllVnicsForVM catches and treats as a failed validation.
	 */
	private final Pair<Boolean, Pair<Integer, String>> validateVnic(NumberedNetworkInterface vnic) throws Exception {
		switch (vnic.getModelKey().getObjectType()) {
		case 18:
			return validateVNIC((Vnic) vnic);
		case 615:
			return validateAWSInterface((AwsInterface)vnic);
		case 874:
			return Pair.of(Boolean.TRUE, null);
		default:
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Checks connection, then an IPv4 address, then a non-link-local address, then a layer 2
	 * reference. It returns the first failure as (false, (code, message)) and (true, null) on
	 * success. The order fixes which code an interface with several problems reports.
	 */
	private Pair<Boolean, Pair<Integer, String>> validateAWSInterface(AwsInterface vnic) throws Exception {
		if (!vnic.isConnected()) {
			return Pair.of(Boolean.FALSE, Pair.of(6014,
					ErrorCodes.getPathErrorMsg(String.format("Vnic %s is disconnected", vnic.getName()))));
		} else if (vnic.getIPv4Address() == null || NullOrEmpty.isTrue(vnic.getIPv4Address().getIpAddress())) {
			return Pair.of(Boolean.FALSE, Pair.of(6001,
					ErrorCodes.getPathErrorMsg(String.format("Vnic %s does not have an IP Address", vnic.getName()))));
		} else if (vnic.getIPv4Address().isLinkLocal()) {
			return Pair.of(Boolean.FALSE, Pair.of(6015,
					ErrorCodes.getPathErrorMsg(String.format("Vnic %s has link-local IP Address", vnic.getName()))));
		} else if (vnic.getLayer2Network() == null) {
			return Pair.of(Boolean.FALSE,
					Pair.of(6002, ErrorCodes
					.getPathErrorMsg(String.format("Unable to determine layer2 for Vnic %s", vnic.getName()))));
		}
		return Pair.of(Boolean.TRUE, null);
	}

	/**
	 * Runs the same checks in the same order as validateAWSInterface. When the address is missing,
	 * it first looks up the owning VM and, unless that VM is an AWS instance, reports a tools
	 * problem (6017 or 6009) in place of 6001.
	 */
	private Pair<Boolean, Pair<Integer, String>> validateVNIC(Vnic vnic) throws Exception {
		if (!vnic.isConnected()) {
			return Pair.of(Boolean.FALSE, Pair.of(6014,
					ErrorCodes.getPathErrorMsg(String.format("Vnic %s is disconnected", vnic.getName()))));
		} else if (vnic.getIPv4Address() == null || NullOrEmpty.isTrue(vnic.getIPv4Address().getIpAddress())) {
			VirtualMachineData vm = getVMForNic(vnic);
			if (vm != null && vm.getModelKey().getObjectType() != ObjectType.AWS_INSTANCE_VALUE) {
				// Find location if vmtools are running.
				if (!vm.getAgentInfos().isEmpty()) {
					AgentInfo agentInfo = (AgentInfo) vm.getAgentInfos().iterator().next();
					if ("guestToolsNotRunning".equalsIgnoreCase(agentInfo.getStatus())) {
						String errorMsg = ErrorCodes
								.getPathErrorMsg(String.format("VMTools not running on VM %s", vm.getName()));
						return Pair.of(Boolean.FALSE, Pair.of(6017, errorMsg));
					}
					if (agentInfo.getConfigStatus() != null
							&& (!agentInfo.getConfigStatus().equals(AgentConfigStatus.OK))
							&& (!agentInfo.getConfigStatus().equals(AgentConfigStatus.GuestToolsCurrent))
							&& (!agentInfo.getConfigStatus().equals(AgentConfigStatus.GuestToolsSupportedNew))
							&& (!agentInfo.getConfigStatus().equals(AgentConfigStatus.GuestToolsSupportedOld))) {
						String errorMsg = ErrorCodes.getPathErrorMsg(String.format(
								"VMTools status shows %s for VM %s. Please ensure proper vmtools version is installed",
								agentInfo.getConfigStatus().getAgentConfigStatus(), vm.getName()));
						return Pair.of(Boolean.FALSE,
								Pair.of(6009, errorMsg));
					}
				}
			}
			return Pair.of(Boolean.FALSE, Pair.of(6001,
					ErrorCodes.getPathErrorMsg(String.format("Vnic %s does not have an IP Address", vnic.getName()))));
		}
		if (vnic.getIPv4Address().isLinkLocal()) {
			return Pair.of(Boolean.FALSE, Pair.of(6015,
					ErrorCodes.getPathErrorMsg(String.format("Vnic %s has link-local IP Address", vnic.getName()))));
		}
		if (vnic.getLayer2Network() == null) {
			return Pair.of(Boolean.FALSE,
					Pair.of(6002, ErrorCodes
							.getPathErrorMsg(String.format("Unable to determine layer2 for Vnic %s", vnic.getName()))));
		}
		return Pair.of(Boolean.TRUE, null);
	}

	/**
	 * Resolves the owning VM's key through ModelUtils.getVmForInterface and loads its canonical
	 * form.
	 */
	private VirtualMachineData getVMForNic(NumberedNetworkInterface nic) throws Exception {
		return (VirtualMachineData) session.get(
			ModelUtils.getVmForInterface(nic), BaseCoreEntity.PropertyName._canonical.name()).get();
	}

	private IpRouteTable createVMDefaultRouteTable(@Nonnull ModelKey vmModelKey, String defaultGateway) throws Exception {
		IpRouteTable ipRouteTable = new IpRouteTable();
		if (NullOrEmpty.isFalse(defaultGateway)) {
			ipRouteTable.addIpV4Route(getDefaultIpRouteEntry(defaultGateway));
		}
		int count = 0;
		Set<NumberedNetworkInterface> vnics = getAllVnicsForVM(vmModelKey);
		for (NumberedNetworkInterface vnic : vnics) {
			IpRouteEntry ipRouteEntry = new IpRouteEntry();
			ipRouteEntry.setNetwork(vnic.getIPv4Address().getNetworkAddress());
			ipRouteEntry.setPrefixLength(vnic.getIPv4Address().getPrefixLength());
			ipRouteEntry.setInterfaceName(String.valueOf(count));
			ipRouteTable.addIpV4Route(ipRouteEntry);
			count++;
		}
		return ipRouteTable;
	}

	private final IpRouteEntry getDefaultIpRouteEntry(@Nonnull String defaultGateway) {
		IpRouteEntry  ipRouteEntry = new IpRouteEntry();
		ipRouteEntry.setNetwork("0.0.0.0");
		ipRouteEntry.setNextHop(defaultGateway);
		ipRouteEntry.setPrefixLength(0);
		return ipRouteEntry;
	}

}
