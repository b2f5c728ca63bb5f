/*
 * Builds a tree of NSX-T admin domains (flow contexts) from the tier-0 and tier-1 logical routers
 * in the layer-3 graph, then fills each domain's data and lookup entries and tags the attached
 * layer-2 networks with their layer-3, NAT and stretched domains. buildDomainTree places each
 * router's domain under the domain of the first NSX-T router it reaches through uplinks, or else
 * under its NSX-T manager's flow context or the global root. Along the way
 * getNsxFlowContextMkForVrf fills vrfMkByDomainMk, which every later pass uses to go from a domain
 * back to its router. populateSelfEntries runs processVrfNode per domain and records each router's
 * NAT domain in nodeToNatDomainReferenceMap. populateDelegationLookupEntriesForNonGlobalDomain
 * reads that map through processSRAndDREntities, so the self-entry pass must already have run. The
 * inherited visited map makes sure each layer-2 network is tagged only once, so whichever pass
 * reaches a network first decides its domains.
 */
package com.pelvanix.programs.layer3;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.EipBasedFlowLookupTable;
import com.pelvanix.model.core.LookupEntry;
import com.pelvanix.model.core.NatDomain;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.ScopeType;
import com.pelvanix.model.core.layer3.L3RouterInterfaceNode;
import com.pelvanix.model.core.layer3.L3RouterNode;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.routing.RouterDevice;
import com.pelvanix.model.core.routing.lbprotocols.other.OtherState;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.graph.Edge;
import com.pelvanix.model.graph.Graph;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.hybridity.L2ExtensionAdminDomain;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsx.core.NSXTManagerFlowContext;
import com.pelvanix.model.vmware.nsx.core.NsxFlowContext;
import com.pelvanix.model.vmware.nsxt.core.NSXTLayer2Network;
import com.pelvanix.model.vmware.nsxt.core.NSXTManager;
import com.pelvanix.programs.utils.DomainUniqueIdService;
import com.pelvanix.programs.utils.Layer3DomainHelper;
import com.pelvanix.programs.utils.NsxAdminDomainUtils;
import com.pelvanix.storage.session.ISession;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * NSX-T version of the admin-domain builder. The base class supplies root, l3Graph, session, the
 * shared visited map and the domain and NAT lookup maps. This subclass decides which routers are
 * starting points, how they nest, and which router interfaces and networks belong to each domain.
 */
public class NsxtAdminDomainService extends BaseNsxAdminDomainService {
	/**
	 * Creates the federation (stretched) admin domain for a router whose device is scoped to the
	 * global manager. processVrfNode passes it the global-scope layer-2 networks it collected.
	 */
	private NSXTFederationL2ExtensionAdminDomainService nsxtFederationL2ExtensionAdminDomainService;
	/**
	 * Resolves the flow-context reference of an NSX-T manager and collects the standalone layer-2
	 * networks that hang directly off a manager.
	 */
	private NSXTStandaloneL2Helper nsxtStandaloneL2Helper;

	NsxtAdminDomainService(int cid, Graph l3Graph, ISession session, Layer3Utils l3Utils, Layer3DomainHelper l3DomainHelper, DomainUniqueIdService uniqueIdService,
			Map<ModelKey, Boolean> visited) {
		super(cid, l3Graph, session, l3Utils, l3DomainHelper, uniqueIdService, visited);
		// different type of admin domains
		nsxtFederationL2ExtensionAdminDomainService = new NSXTFederationL2ExtensionAdminDomainService(cid, session, uniqueIdService);
		// Must come after the super call, because the helper receives globalNatDomainRef and
		// globalDomainMk, which the base constructor is expected to have set.
		nsxtStandaloneL2Helper = new NSXTStandaloneL2Helper(cid, session, globalNatDomainRef, globalDomainMk);
	}

	/*
	 * Call self flow context entries population. Overridden by each sub class Only call this method when global domain is
	 * populated
	 */
	@Override
	protected final void populateSelfEntries() throws Exception {
		/*
		 * Check if tree is empty or not. If it is empty that means global lookup entries. This node will be populated because
		 * global domain is added by default
		 */
		if (NullOrEmpty.isTrue(root.children)) {
			// With no children the tree holds only the global root, whose entries the base class
			// handles, so there is nothing to fill.
			return;
		}
		logger.info("Starting process vrf node in Nsxt Admin Domain");
		Queue<DomainNode> inOrder = getInorderTraversalOfDomainMap();
		// to keep track of vrfs which are already processed
		Map<ModelKey, Boolean> visited = new HashMap<>();
		// This local map shadows the inherited visited map. It only stops processVrfNode from
		// handling a router twice. The inherited map, which tracks layer-2 networks, is left
		// untouched here.
		for (DomainNode node : inOrder) {
			// skip population itself
			if (node.isRoot()) {
				continue;
			}
			// get VRF
			ModelKey vrfMk = vrfMkByDomainMk.get(node.flowContext);
			// vrf mk can be null for nsxt standalone l2s as they have nsxt manager mk as parent
			if (vrfMk == null) {
				continue;
			}
			// The domain key was recorded from the router's graph node id, so the key string finds
			// the node again.
			Node vrfNode = l3Graph.getNode(vrfMk.getKey());
			if (vrfNode == null) {
				continue;
			}
			// nsxt standalone l2 entries are handled later
			if (node.flowContext.getObjectType() == ObjectType.NSXT_MANAGER_FLOW_CONTEXT_VALUE) {
				// Manager flow contexts have no router of their own. processStandaloneL2s fills
				// them after delegation.
				continue;
			}
			// process vrf node for populating self entries
			// visited to keep track self entries are visited before or not
			processVrfNode(vrfNode, node.flowContext, visited, node);
		}
	}

	/*
	 * Process vrf to create nsx flow context tree
	 */
	@Override
	protected final void buildDomainTree(List<Node> vrfsToProcess) throws Exception {
		// process all nsxt tier0 and tier1 nodes to create domain tree
		for (Node nsxtVrfNode : vrfsToProcess) {
			// check for null pointers
			if (NullOrEmpty.isTrue(nsxtVrfNode.getId()) || nsxtVrfNode.getData() == null) {
				// Nodes without an id or data cannot be turned into a model key or a router, so
				// they take no part in the tree.
				continue;
			}
			ModelKey nsxVrfMk = ModelKey.create(nsxtVrfNode.getId());
			Reference nsxtManagerRef = null;
			DomainNode nsxtMgrAdminDomainNode = null;
			// get nsxt manager for this vrf if manager is null creates admin domain directly under the root
			LogicalRouter logicalRouter = (LogicalRouter) session
					.get(nsxVrfMk, BaseCoreEntity.PropertyName._canonical.name())
					.get();
			// The canonical router record gives the owning NSX-T manager. If the record or its
			// manager is missing, the domain is placed directly under the global root or under the
			// parent router's domain.
			if (logicalRouter != null && logicalRouter.getManager() != null) {
				nsxtManagerRef = logicalRouter.getManager();
			}
			// When a manager exists, its flow context acts as the container: this router's domain
			// and any parent router domain are created under it.
			if (nsxtManagerRef != null) {
				// get nsxt manager domain reference
				Reference nsxtManagerDomainRef = nsxtStandaloneL2Helper.getOrCreateNSXTManagerFlowContextRef(nsxtManagerRef);

				if (nsxtManagerDomainRef != null) {
					// get DomainNode of nsxt manager
					nsxtMgrAdminDomainNode = root.getOrCreate(nsxtManagerDomainRef.getModelKey());
				}
			}
			// container to process vrf
			Stack<Node> stack = new Stack<>();
			// to guard against visited nodes
			Map<ModelKey, Boolean> localVisited = new HashMap<>();
			// push root node
			stack.push(nsxtVrfNode);
			// get nsx flow context for current vrf
			ModelKey nsxtAdminDomainMk = getNsxFlowContextMkForVrf(nsxVrfMk).orNull();
			// A router whose object id has no GUID in the config store has no flow context and is
			// left out of the tree.
			if (nsxtAdminDomainMk == null) {
				continue;
			}
			DomainNode adminDomainNode;
			// getOrCreate on the chosen container returns the node for this key, so a router that
			// was already reached earlier gets the same DomainNode.
			if (nsxtMgrAdminDomainNode != null) {
				// create admin domain under parent domain node
				adminDomainNode = nsxtMgrAdminDomainNode.getOrCreate(nsxtAdminDomainMk);
			} else {
				// create admin domain under global domain node
				adminDomainNode = root.getOrCreate(nsxtAdminDomainMk);
			}
			// A domain already linked to a parent was placed by an earlier router that maps to the
			// same flow context. Skipping it avoids adding it as a child twice.
			if (adminDomainNode.parentFlowContext != null) {
				logger.warn("For Admin Domain {} parent domain {} already set", adminDomainNode.flowContext,
					adminDomainNode.parentFlowContext);
				continue;
			}
			// to check if parent is null then that means it is root
			ModelKey nsxtParentVrfMk = null;
			// Depth-first walk outward through uplinks, starting at the router itself. It ends at
			// the first NSX-T router found, or when no unvisited node is left to try.
			while (nsxtParentVrfMk == null && !stack.isEmpty()) {
				// pop node from stack
				Node n = stack.pop();
				// check for invalid nodes
				if (NullOrEmpty.isTrue(n.getId()) || n.getData() == null) {
					continue;
				}
				// get VRF mk
				ModelKey vrfMk = ModelKey.create(n.getId());
				// localVisited is rebuilt for each starting router, so routers on different walks
				// may be visited again. Within one walk, uplink cycles cannot loop forever.
				if (localVisited.containsKey(vrfMk)) {
					continue;
				}
				// mark visited
				localVisited.put(vrfMk, true);
				// get all uplink router interfaces sorted by object id
				Set<Reference> uplinkRIs = sortReferencesByObjectId(l3Utils.getUplinkRouterInterfaces(vrfMk));
				// check if vrf has uplink ris
				// this also decides whether this is root node
				if (NullOrEmpty.isTrue(uplinkRIs)) {
					// A router without uplink interfaces cannot lead anywhere higher, so this
					// branch of the walk ends here.
					continue;
				}
				// keep only non standby ris which lead to nsxt routers
				Set<Reference> filteredUplinkRIs = filterUplinksRouterInterfaces(vrfMk, uplinkRIs);
				// get connectivity map between router Interfaces and connected node
				Map<Edge, List<Edge>> connectivityMap = l3Utils.getConnectivityMap(vrfMk, filteredUplinkRIs);
				// find nsxt vrfs connected via uplink ris
				for (List<Edge> v : connectivityMap.values()) {
					// check if parent domain is found
					if (nsxtParentVrfMk != null) {
						break;
					}
					// Each edge's target is the node on the far side of an uplink interface.
					for (Edge e : v) {
						if (NullOrEmpty.isTrue(e.getToNodeId())) {
							continue;
						}
						// get model key of the node
						ModelKey uplinkVrfMk = ModelKey.create(e.getToNodeId());
						// Targets already seen in this walk, including the starting router, cannot
						// be the parent.
						if (localVisited.containsKey(uplinkVrfMk)) {
							// if uplink vrf is visited continue
							continue;
						}
						Node uplinkVrfNode = l3Graph.getNode(e.getToNodeId());
						// the first connected nsxt router is the parent
						if (isNsxtRouter(uplinkVrfNode)) {
							// Example: tier-1 router T1 uplinked to tier-0 router T0 gives T0 as
							// the parent of T1's domain. A non-NSX-T node on the path is pushed
							// instead, so the search goes on beyond it.
							nsxtParentVrfMk = uplinkVrfMk;
							// break if vrf is found
							break;
						}
						// push vrf node into the stack
						stack.push(uplinkVrfNode);
					}
				}
			}
			DomainNode parentDomainNode;
			// No NSX-T router above: the domain becomes top level, under its manager node if it
			// has one, otherwise under the global root.
			if (nsxtParentVrfMk == null) {

				parentDomainNode = nsxtMgrAdminDomainNode != null ? nsxtMgrAdminDomainNode : root;
			} else {

				// The parent router's flow-context key is looked up through the same memoized
				// path, which also records the parent in vrfMkByDomainMk.
				ModelKey parentDomainMk = getNsxFlowContextMkForVrf(nsxtParentVrfMk).orNull();
				if (parentDomainMk != null) {
					if(nsxtMgrAdminDomainNode != null) {
						// The parent domain is created under the same manager node as the child.
						parentDomainNode = nsxtMgrAdminDomainNode.getOrCreate(parentDomainMk);
					} else {
						parentDomainNode = root.getOrCreate(parentDomainMk);
					}
				} else {
					// A parent router without a flow-context GUID cannot hold a domain, so the
					// child falls back to the top-level container.
					parentDomainNode = nsxtMgrAdminDomainNode != null ? nsxtMgrAdminDomainNode : root;
				}
			}
			// add current node as child of parent node
			parentDomainNode.children.add(adminDomainNode);
			// The back-link is what createNatDomainRef and the delegation pass use to find the
			// parent domain.
			adminDomainNode.parentFlowContext = parentDomainNode;
			// attach the nsx manager admin domain to the global domain if it has no parent yet
			if(nsxtMgrAdminDomainNode != null && nsxtMgrAdminDomainNode.parentFlowContext == null) {
				// set global domain as parent node
				nsxtMgrAdminDomainNode.parentFlowContext = root;
				// set as child of global domain
				root.children.add(nsxtMgrAdminDomainNode);
			}
		}
	}

	/**
	 * Returns the NAT domain for a router's domain. A NAT-enabled router gets its own NAT domain,
	 * linked under the parent's NAT domain or the global one. Any other router shares its parent's
	 * NAT domain, or the global one. Example: a non-NAT tier-1 under a NAT-enabled tier-0 gets the
	 * tier-0's NAT domain reference. A NAT-enabled tier-1 under the global root gets a new NAT
	 * domain whose parent is global.
	 */
	private Reference createNatDomainRef(Node nsxtVrfNode, DomainNode domainNode ) {
		if(checkNatEnabled(nsxtVrfNode)) {
			ModelKey nsxtVrfMk = ModelKey.create(nsxtVrfNode.getId());
			// get nat mk by vrf mk
			ModelKey natDomainMk = getOrCreateNatDomainMkByVrf(nsxtVrfMk).orNull();
			// If no key can be derived, the router falls back to the global NAT domain instead of
			// failing.
			if(natDomainMk == null) {
				logger.info("Could not create nat domain model key {}",nsxtVrfMk);
				return globalNatDomainRef;
			}

			// create nat domain
			NatDomain natDomain = getOrCreateNatDomain(natDomainMk).orNull();
			if(natDomain == null) {
				logger.info("Could not create nat domain from nat domain model key {}",natDomainMk);
				return globalNatDomainRef;
			}
			DomainNode parentDomainNode = domainNode.parentFlowContext;
			// A domain directly under the global root or under a manager flow context is top level
			// for NAT purposes, so its NAT domain hangs off the global NAT domain.
			if (parentDomainNode.equals(root) || parentDomainNode.flowContext.getObjectType() == ObjectType.NSXT_MANAGER_FLOW_CONTEXT_VALUE) {
				logger.info("Parent nat domain of vrf {} is root",nsxtVrfMk);
				// globalChildNatDomains collects the NAT domains that sit directly below the
				// global one.
				natDomain.setParentDomain(globalNatDomainRef);
				globalChildNatDomains.add(natDomain.getModelKey());
			} else if(!natDomainByMk.containsKey(getNatDomainMKByAdminDomain(parentDomainNode))) {
				logger.info("Nat Domain of parent is global for vrf{}",nsxtVrfNode.getId());
				natDomain.setParentDomain(globalNatDomainRef);
				globalChildNatDomains.add(natDomain.getModelKey());
			} else {
				// get nat domain of parent admin domain
				NatDomain parentNatDomain = getOrCreateNatDomain(getNatDomainMKByAdminDomain(parentDomainNode)).orNull();
				if(parentNatDomain != null) {
					logger.info("Parent nat domain {}",parentNatDomain.getVrf().getName());
					// The link is stored on both sides: the parent lists the child, and the child
					// points to the parent.
					parentNatDomain.addChildDomain(sessionUtils.createRef(cid,natDomain.getObjectGuid(), ObjectType.NAT_DOMAIN));
					natDomain.setParentDomain(sessionUtils.createRef(cid,parentNatDomain.getObjectGuid(),ObjectType.NAT_DOMAIN));
				}
			}
			ModelKey natVrfMk = vrfMkByDomainMk.get(domainNode.flowContext);
			if(natVrfMk == null) {
				logger.info("Vrf Model Key is not present {}",domainNode.flowContext);
			}
			// set vrf mk
			natDomain.setVrf(new com.pelvanix.model.core.Reference(natVrfMk));
			Node n = l3Graph.getNode(natVrfMk.getKey());
			if(n == null || n.getData() == null) {
				logger.info("{} node is not present in l3 graph",natVrfMk.getKey());
			}
			if(n.getData() instanceof L3RouterNode) {
				String name = ((L3RouterNode)n.getData()).getName();
				if(NullOrEmpty.isTrue(name)) {
					logger.info("Name is not set for node {} in l3 graph {}",n.getId());
				}
			}
			String name = ((L3RouterNode)n.getData()).getName();
			// set name of vrf in nat domain
			natDomain.setName(name);
			return sessionUtils.createRef(cid,natDomain.getObjectGuid(),ObjectType.NAT_DOMAIN);
		} else {
			// Without NAT, the router does not start a NAT domain and inherits its parent's.
			DomainNode parentDomainNode = domainNode.parentFlowContext;
			if(parentDomainNode != null) {
				if (parentDomainNode.equals(root)
					|| parentDomainNode.flowContext.getObjectType() == ObjectType.NSXT_MANAGER_FLOW_CONTEXT_VALUE) {
					// A top-level router without NAT belongs to the global NAT domain.
					return globalNatDomainRef;
				}
				// A parent without a registered NAT domain means that no NAT-enabled router is
				// above, so the global NAT domain applies.
				if(!natDomainByMk.containsKey(getNatDomainMKByAdminDomain(parentDomainNode))) {
					logger.info("Nat Domain of parent is global for vrf{}",nsxtVrfNode.getId());
					return globalNatDomainRef;
				}
				NatDomain parentNatDomain = getOrCreateNatDomain(getNatDomainMKByAdminDomain(parentDomainNode)).orNull();
				if(parentNatDomain != null) {
					return sessionUtils.createRef(cid,parentNatDomain.getObjectGuid(),ObjectType.NAT_DOMAIN);
				}
			}
			// Also reached when the domain has no parent link, or when the parent's NAT domain
			// could not be loaded.
			return globalNatDomainRef;
		}
	}

	/**
	 * Goes from an admin-domain node to its router key through vrfMkByDomainMk, then to the
	 * router's derived NAT domain key.
	 */
	private ModelKey getNatDomainMKByAdminDomain(DomainNode node) {
		ModelKey vrfMk = vrfMkByDomainMk.get(node.flowContext);
		Node vrfNode = l3Graph.getNode(vrfMk.getKey());
		ModelKey nsxtVrfMk = ModelKey.create(vrfNode.getId());
		return getOrCreateNatDomainMkByVrf(nsxtVrfMk).orNull();
	}

	@Override
	protected void populateDelegationLookupEntriesForNonGlobalDomain() throws Exception {
		/*
		 * Post Order will enforce more specific paths will be applied first and then more generic paths will be applied
		 */
		Stack<DomainNode> postOrder = getPostOrderTraversalOfDomainMap();

		// for nat domain
		boolean natEnabled = false;

		// Popping the stack yields children before their parents. A child's table already holds
		// everything merged from its own children when it is copied upward.
		while (!postOrder.isEmpty()) {
			DomainNode node = postOrder.pop();
			if (node != null) {
				// The global domain's entries are built separately by
				// getLookupEntriesForGlobalLookupTableImpl.
				if (node.isRoot() || globalDomainMk.equals(node.flowContext)) {
					// no need to get lookup entries of global domain (already added)
					continue;
				}
				NsxFlowContext currFlowContext;
				// Manager flow contexts also get the manager reference and name here, because they
				// have no router to take them from.
				if (node.flowContext.getObjectType() == ObjectType.NSXT_MANAGER_FLOW_CONTEXT_VALUE) {
					currFlowContext = getOrCreateNsxFlowContext(node.flowContext).orNull();
					setAdditionalInfoForNSXTManagerFlowContext(currFlowContext,nsxtStandaloneL2Helper.getNSXTManagerRefForNSXTDomain(node.flowContext));
				} else {
					currFlowContext = getOrCreateNsxFlowContext(node.flowContext).orNull();
				}
				// Only a domain with a lookup table can receive entries from its children.
				if (currFlowContext != null && ((EipBasedFlowLookupTable) currFlowContext.getFlowLookupTable()) != null) {
					// Children without a table, without a recorded router, or whose router is not
					// an L3 router node add nothing.
					for (DomainNode child : node.children) {
						// check whether child has lookup entry or not
						NsxFlowContext childFlowContext = getOrCreateNsxFlowContext(child.flowContext).orNull();
						if (childFlowContext != null
								&& ((EipBasedFlowLookupTable) childFlowContext.getFlowLookupTable()) != null) {
							// check if vrf is natted or non-natted
							ModelKey vrfMk = vrfMkByDomainMk.get(child.flowContext);
							Node vrfNode = l3Graph.getNode(vrfMk.getKey());
							if (vrfNode == null || vrfNode.getData() == null
									|| !(vrfNode.getData() instanceof L3RouterNode)) {
								continue;
							}
							// if natted then only add hcxl2e entries
							if(!checkNatEnabled(vrfNode)) {
								// entries are added to parent
								((EipBasedFlowLookupTable) currFlowContext.getFlowLookupTable()).getLookupEntries()
								.addAll(NsxAdminDomainUtils.removeDefaultLookupEntry(
										((EipBasedFlowLookupTable) childFlowContext.getFlowLookupTable()).getLookupEntries()));
							} else {
								// A NAT-enabled child hides its internal entries. Only its HCX
								// gateway entries are passed up.
								Set<LookupEntry> hcxL2eGatewayEntries = ((EipBasedFlowLookupTable) childFlowContext.getFlowLookupTable())
										.getLookupEntries()
										.stream()
										.filter(L2ExtensionAdminDomainUtils::isHcxGatewayEntry)
										.collect(Collectors.toSet());
								((EipBasedFlowLookupTable) currFlowContext.getFlowLookupTable()).getLookupEntries().addAll(hcxL2eGatewayEntries);
							}
						}
					}

					// Each non-root domain ends with one default entry referencing its parent's
					// flow context. Because default entries are removed when tables are merged
					// upward, each table keeps only its own default.
					if (node.parentFlowContext != null && node.parentFlowContext.flowContext != null) {
						((EipBasedFlowLookupTable) currFlowContext.getFlowLookupTable()).getLookupEntries()
								.add(NsxAdminDomainUtils.getDefaultLookupEntry(
										new com.pelvanix.model.core.Reference(node.parentFlowContext.flowContext)));
					}
				}
			}
		}
		// process SR and DR
		processSRAndDREntities();
		// process nsxt standalone l2s
		processStandaloneL2s();
	}

	/**
	 * Copies the manager reference and its name onto a manager flow context. The cast expects that
	 * the object loaded for a manager flow-context key is an NSXTManagerFlowContext at runtime.
	 */
	private void setAdditionalInfoForNSXTManagerFlowContext(NsxFlowContext currFlowContext,
															Reference nsxtMgrRef) {
		if(nsxtMgrRef != null) {
			((NSXTManagerFlowContext) (Object) currFlowContext).setNsxtManager(nsxtMgrRef);
			// The name is only overwritten when the reference carries a non-empty one.
			if(NullOrEmpty.isFalse(nsxtMgrRef.getName())) {
				currFlowContext.setName(nsxtMgrRef.getName());
			}
		} else {
			logger.warn("NSX-T Manager Reference is null for flow context {}",currFlowContext.getModelKey().getKey());
		}
	}

	@Override
	protected Set<LookupEntry> getLookupEntriesForGlobalLookupTableImpl() {
		// Only the direct children of the root are read. Deeper entries are already present in
		// them after the post-order merge.
		logger.info("Populate Global lookup entries for global domain {}", root.flowContext);
		/*
		 * Nsx global lookup table will have the union of the non-default lookup entries of the top level nsxt manager
		 * flow contexts and of the top level non-natted flow contexts
		 */
		Set<LookupEntry> nsxLookupEntries = new HashSet<>();
		// union of lookup entries
		for (DomainNode node : root.children) {
			NsxFlowContext nsxtFlowContext = getOrCreateNsxFlowContext(node.flowContext).orNull();
			// Manager flow contexts always contribute their non-default entries, because the NAT
			// check applies only to routers.
			if (node.flowContext.getObjectType() == ObjectType.NSXT_MANAGER_FLOW_CONTEXT_VALUE) {
				if (nsxtFlowContext != null) {
					nsxLookupEntries.addAll(
							NsxAdminDomainUtils.removeDefaultLookupEntry(((EipBasedFlowLookupTable) nsxtFlowContext.getFlowLookupTable())
									.getLookupEntries()));
				}
				continue;
			}
			// A child whose flow context or table is missing adds nothing to the union.
			if (nsxtFlowContext == null || ((EipBasedFlowLookupTable) nsxtFlowContext.getFlowLookupTable()) == null) {

				continue;
			}
			// check if vrf is natted or non-natted
			ModelKey vrfMk = vrfMkByDomainMk.get(node.flowContext);
			Node vrfNode = l3Graph.getNode(vrfMk.getKey());
			if (vrfNode == null || vrfNode.getData() == null || !(vrfNode.getData() instanceof L3RouterNode)) {
				continue;
			}

			// A top-level NAT-enabled router keeps its entries out of the global table, matching
			// how NAT-enabled children are treated in the delegation pass.
			if(!checkNatEnabled(vrfNode)) {
				nsxLookupEntries.addAll(
						NsxAdminDomainUtils.removeDefaultLookupEntry(((EipBasedFlowLookupTable) nsxtFlowContext.getFlowLookupTable())
								.getLookupEntries()));
			}
		}
		return nsxLookupEntries;
	}

	/**
	 * For each NSX-T manager with standalone layer-2 networks, finds or creates the manager's flow
	 * context and has the helper add the entries for those networks to it.
	 */
	private void processStandaloneL2s() throws Exception {
		// The inherited visited map is passed along, so the helper can see which layer-2 networks
		// the router passes have already tagged.
		Map<Reference, Set<LookupEntry>> nsxtStandaloneL2 = nsxtStandaloneL2Helper.getNSXTStandaloneL2(visited);
		// nsxt node with entries
		for(Map.Entry<Reference, Set<LookupEntry>> entry: nsxtStandaloneL2.entrySet()) {
			// The same call used while building the tree, so it yields the manager flow context
			// already placed under the root when a router of that manager was seen.
			Reference nsxtManagerFlowContextRef = nsxtStandaloneL2Helper.getOrCreateNSXTManagerFlowContextRef(entry.getKey());
			if(nsxtManagerFlowContextRef != null) {
				ModelKey nsxtManagerFlowContextMk = nsxtManagerFlowContextRef.getModelKey();
				NsxFlowContext currFlowContext = getOrCreateNsxFlowContext(nsxtManagerFlowContextMk).orNull();
				if(currFlowContext != null) {
					setAdditionalInfoForNSXTManagerFlowContext(currFlowContext,nsxtStandaloneL2Helper.getNSXTManagerRefForNSXTDomain(nsxtManagerFlowContextMk));
					// populate entries for nsx t standalone l2
					nsxtStandaloneL2Helper.populateEntriesForStandaloneL2(entry.getValue(),currFlowContext,nsxtManagerFlowContextMk,root);
				}
			}
		}
	}

	@Override
	protected final List<Node> getStartingVrfsToProcess() {
		// Without a layer-3 graph there are no routers to start from, and the tree stays empty.
		if (l3Graph == null) {
			return Collections.emptyList();
		}
		/*
		 * Only nsxt tier0 and tier1 logical routers are starting points.
		 */
		return l3Graph.getNodes(n -> {
			if (n == null || NullOrEmpty.isTrue(n.getId()) || n.getData() == null) {
				return false;
			}
			// The object type is encoded in the node id, so it can be checked before the node data
			// is cast.
			int ot = ModelKey.create(n.getId()).getObjectType();
			if (ot == ObjectType.LOGICAL_ROUTER_VALUE) {
				Object obj = n.getData();
				if (obj instanceof L3RouterNode) {
					L3RouterNode routerNode = (L3RouterNode) obj;
					// Uses the same test as isNsxtRouter: a logical router whose only subtype is
					// tier-0 or tier-1.
					return isTier0Router(routerNode) || isTier1Router(routerNode);
				}
			}
			return false;
		});
	}

	/**
	 * Node data other than an L3 router node counts as not NAT-enabled, so such nodes take the
	 * non-NAT paths.
	 */
	private boolean checkNatEnabled(Node nsxtVrfNode) {
		Object object = nsxtVrfNode.getData();
		if ( object instanceof L3RouterNode) {
			L3RouterNode routerNode = (L3RouterNode) object;
			return routerNode.isNatEnabled();
		}
		return false;
	}

	@Override
	protected final Result getDefaultResult() {
		// Result is the base class's outcome type; a new, empty one is returned as the default.
		return new Result();
	}

	/**
	 * Memoized in nsxFlowContextMkByVrfMk. computeIfAbsent stores absent results too, so a router
	 * with no GUID, or whose lookup failed, is never queried again.
	 */
	@Override
	protected final Optional<ModelKey> getNsxFlowContextMkForVrf(ModelKey vrfMk) {
		return nsxFlowContextMkByVrfMk.computeIfAbsent(vrfMk, mk -> {
			try {
				// get nsx flow context guid for current vrf
				String nsxtFlowContextGuid = getNsxtFlowContextGuid(vrfMk);
				// check if guid is null or empty
				if (NullOrEmpty.isTrue(nsxtFlowContextGuid)) {
					// return empty optional
					return Optional.absent();
				}
				// create model key for nsx flow context
				ModelKey nsxtAdminDomainMk = sessionUtils.getOrCreateModelKey(cid, nsxtFlowContextGuid,
						ObjectType.NSXT_FLOW_CONTEXT);
				// Fills the reverse map from domain to router, which every later pass relies on.
				// It is filled only when a key is actually produced.
				vrfMkByDomainMk.put(nsxtAdminDomainMk, mk);
				return Optional.of(nsxtAdminDomainMk);
			} catch (Exception e) {
				// Errors are logged and turned into an absent result, so one bad router does not
				// stop the tree build.
				logger.error("Error in fetching aws flow context for vrf {}", vrfMk, e);
			}
			return Optional.absent();
		});
	}

	/**
	 * Returns true only for a logical-router node whose data is an L3 router node with exactly one
	 * subtype, tier-0 or tier-1.
	 */
	private boolean isNsxtRouter(Node vrfNode) {
		if (vrfNode == null || NullOrEmpty.isTrue(vrfNode.getId()) || vrfNode.getData() == null) {
			return false;
		}
		int ot = ModelKey.create(vrfNode.getId()).getObjectType();
		if (ot != ObjectType.LOGICAL_ROUTER_VALUE) {
			return false;

		}
		Object obj = vrfNode.getData();
		if (!(obj instanceof L3RouterNode)) {
			return false;
		}
		L3RouterNode routerNode = (L3RouterNode) obj;
		return isTier0Router(routerNode) || isTier1Router(routerNode);
	}

	/**
	 * Requiring exactly one subtype excludes a node that also carries a service- or
	 * distributed-router subtype. Such SR/DR nodes are reached as child routers through
	 * getSRAndDRForTierRouter instead.
	 */
	private boolean isTier0Router(L3RouterNode routerNode) {
		return routerNode.getSubTypes().size() == 1 && routerNode.getSubTypes().contains(ObjectType.NSXT_TIER0_ROUTER);
	}

	private boolean isTier1Router(L3RouterNode routerNode) {
		return routerNode.getSubTypes().size() == 1 && routerNode.getSubTypes().contains(ObjectType.NSXT_TIER1_ROUTER);
	}

	/**
	 * Looks up the GUIDs stored for the router's object id and derives the flow-context GUID from
	 * the first one. Any further GUIDs are ignored, and null is returned when there are none.
	 */
	private String getNsxtFlowContextGuid(ModelKey vrfMk) throws Exception {
		// get first vrf guid from config store
		Iterable<String> guids = session.getConfigStore().getObjectGUIDForId(cid, vrfMk.getObjectId()).get();
		if (NullOrEmpty.isTrue(guids)) {
			return null;
		}
		return GuidUtils.getNsxtFlowContextGuid(guids.iterator().next());
	}

	/**
	 * Fills one router's domain: sets its router and name, works out its NAT domain, tags the
	 * networks behind its internal interfaces with the flow context, NAT domain and, for
	 * global-manager routers, the stretched domain, and builds its lookup table from those
	 * interfaces.
	 */
	private void processVrfNode(Node vrfNode, ModelKey flowContextMk, Map<ModelKey, Boolean> visited,
			DomainNode domainNode)
			throws Exception {
		// check if vrf is nsxt router or not
		if (!isNsxtRouter(vrfNode)) {
			logger.info("Skip processing: Vrf {} is not nsxt router", vrfNode.getId());
			return;
		}
		ModelKey vrfMk = ModelKey.create(vrfNode.getId());
		// visited here is the caller's per-pass router map, not the inherited layer-2 map.
		if (visited.containsKey(vrfMk)) {
			logger.info("Skip processing: Vrf {} is already visited", vrfMk);
			return;
		}
		// set visited flag
		visited.put(vrfMk, true);
		// create flow context object
		NsxFlowContext nsxtFlowContext = getOrCreateNsxFlowContext(flowContextMk).orNull();
		// return if null
		if (nsxtFlowContext == null) {
			return;
		}
		// set vrf
		nsxtFlowContext.setVrf(new com.pelvanix.model.core.Reference(vrfMk));
		// The name is copied only when the node is an L3 router node with a non-empty name.
		if (vrfNode.getData() != null
				&& vrfNode.getData() instanceof L3RouterNode) {
			String name = ((L3RouterNode)vrfNode.getData()).getName();
			if(NullOrEmpty.isFalse(name)) {
				nsxtFlowContext.setName(name);
			}
		}
		// set nat domain reference
		com.pelvanix.model.core.Reference natDomainReference = createNatDomainRef(vrfNode,domainNode);
		// Recorded per router key, so processSRAndDREntities can give the SR and DR children the
		// same NAT domain.
		nodeToNatDomainReferenceMap.put(vrfMk,natDomainReference);
		logger.info("Nat domain reference for vrf {} is {}", vrfNode.getId(), natDomainReference.getModelKey());
		// reference created from flow context guid and type
		Reference nsxtFlowContextRef = sessionUtils.createRef(cid, nsxtFlowContext.getObjectGuid(),
				ObjectType.NSXT_FLOW_CONTEXT);
		// only internal router interfaces are processed
		Set<Reference> internalRIs = l3Utils.getInternalRouterInterfaces(vrfMk);
		// A router without internal interfaces keeps its NAT domain but gets no lookup table and
		// tags no networks.
		if (NullOrEmpty.isTrue(internalRIs)) {
			return;
		}

		LogicalRouter logicalRouter = (LogicalRouter) session
				.get(vrfMk, BaseCoreEntity.PropertyName._canonical.name())
				.get();
		// The router device's scope decides whether attached networks may belong to a stretched
		// federation domain.
		RouterDevice routerDevice = null;
		if (logicalRouter != null) {
			routerDevice = logicalRouter.getRouterDevice() != null ?
					(RouterDevice) session
							.get(logicalRouter.getRouterDevice().getModelKey(),
									BaseCoreEntity.PropertyName._canonical.name())
							.get() : null;
		}

		Set<ModelKey> extendedL2s = new HashSet<>();
		Map<Edge, List<Edge>> connectivityMap = l3Utils.getConnectivityMap(vrfMk, internalRIs);
		// add router interfaces and connected nodes as children of this domain
		for (Edge e : connectivityMap.keySet()) {
			// The router interface itself is attached to this router's domain.
			addDomainAwareChild(nsxtFlowContextRef, natDomainReference, e.getFromNodeId());
			// On a global-manager router, global-scope NSX-T layer-2 networks are set aside for
			// the stretched domain. Local-scope ones are tagged at once with no stretched domain,
			// and other neighbours are attached as usual.
			if (routerDevice != null && routerDevice.getScopeType().equals(ScopeType.GLOBAL_MANAGER)) {
				ModelKey l2Mk = ModelKey.create(e.getToNodeId());
				if (l2Mk.getObjectType() == ObjectType.NSXT_L2_NETWORK_VALUE) {
					NSXTLayer2Network layer2Network = (NSXTLayer2Network) session
							.get(l2Mk, BaseCoreEntity.PropertyName._canonical.name())
							.get();
					if (layer2Network != null) {
						if (layer2Network.getScopeType().equals(ScopeType.GLOBAL_MANAGER)) {
							extendedL2s.add(l2Mk);
						} else {
							logger.info("Scope type of l2 {} is not global", l2Mk);
							//Local Manager l2 is under the VRF
							addDomainAwareChild(nsxtFlowContextRef, natDomainReference, l2Mk, null);
							//set extended domain null for vrf
							addStretchedAdminDomainVrf(vrfMk, null);
						}
					}
				} else {
					addDomainAwareChild(nsxtFlowContextRef, natDomainReference, e.getToNodeId());
				}
			} else {
				addDomainAwareChild(nsxtFlowContextRef, natDomainReference, e.getToNodeId());
			}
		}

		// The lookup table is built from the internal interfaces only.
		Set<ModelKey> riMksToProcess = Reference.toModelKeys(internalRIs);
		Reference stretchedRef = null;
		// create stretched admin domain
		if (logicalRouter != null && routerDevice != null && logicalRouter.getManager() != null &&
				routerDevice.getVendorId() != null && routerDevice.getScopeType().equals(ScopeType.GLOBAL_MANAGER)) {
			logger.info("Creating stretched Admin domain for vrf {}", logicalRouter.getModelKey());
			stretchedRef = nsxtFederationL2ExtensionAdminDomainService
					.createFedExtendedAdminDomain(logicalRouter.getName(),
							logicalRouter.getModelKey(), logicalRouter.getManager().getModelKey(),
							routerDevice.getVendorId(), extendedL2s);
		}
		//extended l2s under vrf
		if (extendedL2s.size() != 0) {
			for (ModelKey mk : extendedL2s) {
				addDomainAwareChild(nsxtFlowContextRef, natDomainReference, mk, stretchedRef);
			}
			addStretchedAdminDomainVrf(vrfMk, stretchedRef);
		}
		// process children
		for (List<Edge> v : connectivityMap.values()) {
			for (Edge e : v) {
				if (NullOrEmpty.isFalse(e.getToNodeId()) &&
						!visited.containsKey(ModelKey.create(e.getToNodeId()))) {
					addDomainAwareChild(nsxtFlowContextRef, natDomainReference, e.getFromNodeId());
				}
			}
		}
		// get lookup entries for current vrf
		EipBasedFlowLookupTable flowLookupContextTable = getFlowLookupContextTable(nsxtFlowContextRef,
				riMksToProcess);
		// set it in flow context
		nsxtFlowContext.setFlowLookupTable(flowLookupContextTable);
	}

	/**
	 * Loads the router's canonical record, sets or clears its stretched layer-3 domain, and writes
	 * the record back. A missing record is silently skipped.
	 */
	private void addStretchedAdminDomainVrf(ModelKey vrfMk, Reference stretchedRef) throws Exception {
		LogicalRouter logicalRouter = (LogicalRouter) session
				.get(vrfMk, BaseCoreEntity.PropertyName._canonical.name())
				.get();
		if (logicalRouter != null) {
			logicalRouter.setExtendedL3Domain(stretchedRef);
			session.store(cid, BaseCoreEntity.PropertyName._canonical.name(), logicalRouter, ctx);
		}
	}

	/**
	 * Tags one NSX-T layer-2 network with its layer-3, NAT and stretched domains and stores it. It
	 * uses the inherited visited map, so only the first call for a network takes effect. Example:
	 * a global network reached from two routers keeps the first router's flow context.
	 */
	void addDomainAwareChild(Reference nsxtFlowContextRef, Reference natDomainReference, ModelKey l2Mk,
			Reference stretchedRef)
			throws Exception {
		if (visited.containsKey(l2Mk)) {
			logger.info("Returning as already visited {}", l2Mk);
			return;
		}
		// The network is marked before it is loaded, so a network with no stored record is not
		// looked up again either.
		visited.put(l2Mk, true);
		NSXTLayer2Network layer2Network = (NSXTLayer2Network) session.get(l2Mk,
				BaseCoreEntity.PropertyName._canonical.name()).get();
		if (layer2Network == null) {
			logger.info("Returning as layer2 is null {}", l2Mk);
			return;
		}
		logger.info("Setting l3 domain {} nat domain {} stretched domain {} for mk {}", nsxtFlowContextRef.getModelKey(),
				natDomainReference.getModelKey(), stretchedRef == null? null:stretchedRef.getModelKey(), l2Mk);
		// add l3 domain
		layer2Network.setLayer3Domain(nsxtFlowContextRef);
		layer2Network.setNatDomain(natDomainReference);
		// A null stretchedRef clears any stretched domain left from earlier data.
		layer2Network.setExtendedL3Domain(stretchedRef);
		session.store(cid, BaseCoreEntity.PropertyName._canonical.name(), layer2Network, ctx);
	}

	/**
	 * Keeps an uplink interface only if it is not in standby and at least one peer interface
	 * across it is a non-standby, non-uplink interface on a tier-0 or tier-1 router. The TreeSet
	 * orders by object id and merges references with equal object ids.
	 */
	private Set<Reference> filterUplinksRouterInterfaces(ModelKey vrfMk, Set<Reference> uplinkRIs) throws Exception {
		Map<Edge, List<Edge>> connectivityMap = l3Utils.getConnectivityMap(vrfMk, uplinkRIs);
		Set<Reference> filteredUplinkRIs = new TreeSet<>(
				Comparator.comparing(ref -> ref.getModelKey().getObjectId()));
		for (Map.Entry<Edge, List<Edge>> entry : connectivityMap.entrySet()) {
			// current router interface
			if (NullOrEmpty.isFalse(entry.getKey().getFromNodeId())) {
				String currentRouterInterceId = entry.getKey().getFromNodeId();
				Node currentRINode = l3Graph.getNode(currentRouterInterceId);
				// A standby interface, or a node that is not a router interface at all, is dropped
				// before its peers are checked.
				if(isStandBy(currentRINode)) {
					continue;
				}
				for (Edge e : entry.getValue()) {
					if (NullOrEmpty.isFalse(e.getToNodeId())) {
						// Per the connectivity map, each edge runs from the peer interface to the
						// peer's router, so both ends are checked.
						Node riOnOtherVrfNode = l3Graph.getNode(e.getFromNodeId());
						if (!shouldIncludeRI(riOnOtherVrfNode)) {
							continue;
						}
						// check vrf to which this ri belongs
						Node otherVrfNode = l3Graph.getNode(e.getToNodeId());
						if (isNsxtRouter(otherVrfNode)) {
							filteredUplinkRIs.add(new com.pelvanix.model.core.Reference(ModelKey.create(currentRouterInterceId)));
						}
					}
				}
			}
		}
		return filteredUplinkRIs;
	}

	/**
	 * An acceptable peer is an active downlink-side interface. A peer that is also an uplink does
	 * not make this router a child.
	 */
	private boolean shouldIncludeRI(Node riNode) {
		if (riNode == null) {
			return false;
		}
		if (riNode.getData() == null || !(riNode.getData() instanceof L3RouterInterfaceNode)) {
			return false;
		}
		L3RouterInterfaceNode nodeData = (L3RouterInterfaceNode) riNode.getData();
		if (isStandBy(nodeData)) {
			return false;
		}
		if(nodeData.isUplink()) {
			return false;
		}
		return true;
	}

	/**
	 * A missing node, or one that is not a router interface, counts as standby, so the filters
	 * above exclude it.
	 */
	private boolean isStandBy(Node riNode) {
		if(riNode == null) {
			return true;
		}
		if(riNode.getData() == null || !(riNode.getData() instanceof L3RouterInterfaceNode)) {
			return true;
		}
		return isStandBy((L3RouterInterfaceNode) riNode.getData());
	}

	/**
	 * Only an OtherState load-balancer state equal to STANDBY counts. A null or any other state
	 * type is treated as active.
	 */
	private boolean isStandBy(L3RouterInterfaceNode nodeData) {
		if (nodeData.getLbState() != null && nodeData.getLbState() instanceof OtherState) {
			OtherState lbState =
					(OtherState) nodeData.getLbState();
			return OtherState.STANDBY.equals(lbState);
		}
		return false;
	}

	/**
	 * Second pass over the domain tree. It registers each tier router and its SR/DR children with
	 * the domain and tags the interfaces and neighbours of those children.
	 */
	private void processSRAndDREntities() throws Exception {
		logger.info("Start Processing SR and DR for cid {}", cid);
		Queue<DomainNode> inOrder = getInorderTraversalOfDomainMap();
		for (DomainNode node : inOrder) {
			// skip population itself
			if (node.isRoot()) {
				continue;
			}
			// get VRF
			ModelKey tierVrfMk = vrfMkByDomainMk.get(node.flowContext);
			if (tierVrfMk == null) {
				continue;
			}
			Node vrfNode = l3Graph.getNode(tierVrfMk.getKey());
			if (vrfNode == null) {
				continue;
			}
			// get current flow context
			Reference flowContext = new Reference(node.flowContext);
			// sr and dr use the nat domain of their tier router
			com.pelvanix.model.core.Reference natDomainReference = nodeToNatDomainReferenceMap.get(ModelKey.create(vrfNode.getId()));
			logger.info("Nat domain reference for vrf {} is {}", vrfNode.getId(), natDomainReference.getModelKey());
			// The tier router itself is registered first, then its service and distributed
			// routers.
			addVrf(flowContext, natDomainReference, tierVrfMk.getKey());
			addSRAndDREntities(tierVrfMk, flowContext,natDomainReference);
		}
	}

	/**
	 * Registers each SR/DR child of a tier router and tags its interfaces and neighbours with the
	 * tier router's flow context and NAT domain. On a global-manager router, global-scope
	 * neighbours also get the federation domain.
	 */
	private void addSRAndDREntities(ModelKey tierVrfMk, Reference flowContext,
			com.pelvanix.model.core.Reference natDomainReference) throws Exception {
		Set<ModelKey> srAndDrNodes = getSRAndDRForTierRouter(tierVrfMk);
		if (NullOrEmpty.isTrue(srAndDrNodes)) {
			logger.info("No SR and DR found for Tier VRF {}", tierVrfMk);
			return;
		}

		LogicalRouter logicalRouter = (LogicalRouter) session
				.get(tierVrfMk, BaseCoreEntity.PropertyName._canonical.name())
				.get();
		RouterDevice routerDevice = null;
		NSXTManager nsxtManager = null;
		ModelKey stretchedMk = null;
		if (logicalRouter != null && logicalRouter.getRouterDevice() != null) {
			routerDevice = (RouterDevice) session
					.get(logicalRouter.getRouterDevice().getModelKey(),
							BaseCoreEntity.PropertyName._canonical.name())
					.get();
			if (logicalRouter.getManager() != null) {
				nsxtManager = (NSXTManager) session
						.get(logicalRouter.getManager().getModelKey(), BaseCoreEntity.PropertyName._canonical.name())
						.get();
			}
		}

		// The federation domain is looked up from a GUID built from the device vendor id and the
		// manager's federation id. If it is not found, SR/DR neighbours get no stretched domain.
		if (routerDevice != null && nsxtManager != null && routerDevice.getScopeType().equals(ScopeType.GLOBAL_MANAGER)) {
			String stretchedAdminDomainGuid = GuidUtils.getNSXTFederationAdminDomainGuid(routerDevice.getVendorId(),
				nsxtManager.getFederationId());
			L2ExtensionAdminDomain l2ExtensionAdminDomain = (L2ExtensionAdminDomain) sessionUtils.get(
				tierVrfMk.getCustomerId(),
				stretchedAdminDomainGuid,
				ObjectType.NSXT_FEDERATION_ADMIN_DOMAIN,
				BaseCoreEntity.PropertyName._canonical.name()).get();
			if(l2ExtensionAdminDomain == null) {
				logger.warn("L2Extension Admin Domain is null for mk {}", tierVrfMk);
			} else {
				stretchedMk = l2ExtensionAdminDomain.getModelKey();
			}
		}
		// A single child means the tier router has a distributed router without a service router,
		// or the reverse. This decides which interfaces are taken.
		boolean hasNoSibling = srAndDrNodes.size() == 1 ? true : false;
		// add possible child vrfs also
		for (ModelKey srOrDrMk : srAndDrNodes) {
			addVrf(flowContext,natDomainReference, srOrDrMk.getKey());
			// get all ri for each vrf
			Set<Reference> allRIs = getRouterInterfacesOfSRorDR(srOrDrMk, hasNoSibling);
			Map<Edge, List<Edge>> connectivityMap = l3Utils.getConnectivityMap(srOrDrMk, allRIs);
			// When a child has no interfaces, nothing is tagged for it; only the child router
			// itself was registered.
			if (NullOrEmpty.isFalse(allRIs)) {
				for (Reference ri : allRIs) {
					addDomainAwareChild(flowContext, natDomainReference, ri.getModelKey().getKey());
				}
				for (Edge e : connectivityMap.keySet()) {
					// connected nodes are added as children of the same domain
					addDomainAwareChild(flowContext, natDomainReference, e.getToNodeId());
					if (stretchedMk != null) {
						// Neighbours are tagged or cleared depending on their own scope, even if
						// addDomainAwareChild had already seen them.
						setExtendedDomainInL2(ModelKey.create(e.getToNodeId()), stretchedMk);
					}
				}
			}
		}
	}

	/**
	 * The precondition throws IllegalArgumentException for a key that is not a logical router. SR
	 * and DR nodes are the child routers listed on the tier router's graph node.
	 */
	private Set<ModelKey> getSRAndDRForTierRouter(ModelKey tierVrfMk) throws Exception {
		Preconditions.checkArgument(tierVrfMk.getObjectType() == ObjectType.LOGICAL_ROUTER_VALUE,
				"tierVrfMk " + tierVrfMk.getKey() + "should be of LogicalRouter");
		Node node = l3Graph.getNode(tierVrfMk.getKey());
		Set<ModelKey> srAndDrNodeMks = new HashSet<>();
		if (node != null && node.getData() != null && node.getData() instanceof L3RouterNode) {
			Set<Reference> childVrfs = ((L3RouterNode) node.getData()).getChildVrfs();
			for (Reference reference : childVrfs) {
				srAndDrNodeMks.add(reference.getModelKey());
			}
		}
		return srAndDrNodeMks;
	}

	private boolean isSrOrDR(L3RouterNode node) {
		if (node == null) {
			return false;
		}
		return isSR(node) || isDR(node);
	}

	/**
	 * A distributed router carries a tier-0 or tier-1 subtype plus the distributed-router subtype.
	 */
	private boolean isDR(L3RouterNode node) {
		return (node.getSubTypes().contains(ObjectType.NSXT_TIER0_ROUTER) ||
				node.getSubTypes().contains(ObjectType.NSXT_TIER1_ROUTER))
				&& node.getSubTypes().contains(ObjectType.NSXT_DISTRIBUTED_ROUTER);
	}

	/**
	 * A service router carries a tier-0 or tier-1 subtype plus the service-router subtype.
	 */
	private boolean isSR(L3RouterNode node) {
		return (node.getSubTypes().contains(ObjectType.NSXT_TIER0_ROUTER) ||
				node.getSubTypes().contains(ObjectType.NSXT_TIER1_ROUTER))
				&& node.getSubTypes().contains(ObjectType.NSXT_SERVICE_ROUTER);
	}

	/**
	 * Picks which interfaces of an SR or DR child belong to the tier router's domain. Example: a
	 * tier-1 with only a DR uses that DR's internal interfaces. With both an SR and a DR, the SR
	 * uses internal interfaces only, and the DR uses internal plus uplink interfaces.
	 */
	private Set<Reference> getRouterInterfacesOfSRorDR(ModelKey vrfMk, boolean hasNoSibling) throws Exception {
		L3RouterNode vrf = getVRF(vrfMk);
		if (vrf == null) {
			// A key without an L3 router node gives an empty set, so nothing is tagged for it.
			return Collections.emptySet();
		}
		Set<Reference> internalRIs = l3Utils.getInternalRouterInterfaces(vrfMk);
		/*
		 * SR, or DR without sibling: internal router interfaces only; otherwise internal and uplink router interfaces
		 */
		if (isSR(vrf) || (isDR(vrf) && hasNoSibling)) {
			return internalRIs;
		}
		Set<Reference> uplinkRIS = l3Utils.getUplinkRouterInterfaces(vrfMk);
		// A new set is used so that either source may be empty or null without affecting the
		// other.
		Set<Reference> riMks = new HashSet<>();
		if (NullOrEmpty.isFalse(internalRIs)) {
			riMks.addAll(internalRIs);
		}
		if (NullOrEmpty.isFalse(uplinkRIS)) {
			riMks.addAll(uplinkRIS);
		}
		return riMks;
	}

	/**
	 * Returns the router data for a key, or null when the node is missing or holds other data.
	 */
	private L3RouterNode getVRF(ModelKey vrfMk) {
		Node vrfNode = l3Graph.getNode(vrfMk.getKey());
		if (vrfNode != null && vrfNode.getData() != null && vrfNode.getData() instanceof L3RouterNode) {
			return (L3RouterNode) vrfNode.getData();
		}
		return null;
	}

	private Set<ModelKey> getSegmentsForVrf(ModelKey vrf) {
		if (l3Graph.getNode(vrf.getKey()) == null) {
			logger.error("Vrf {} does not exist in l3 graph", vrf.getKey());
			return Collections.emptySet();
		}

		List<Edge> vrfToSegmentEdges = l3Graph.getOutgoingEdges(vrf.getKey(), edge -> {
			if (edge == null || NullOrEmpty.isTrue(edge.getToNodeId())) {
				return false;
			}
			return ModelKey.create(edge.getToNodeId()).getObjectType() == ObjectType.POLICYMANAGER_SEGMENT_VALUE;
		});

		return vrfToSegmentEdges.stream()
				.map(e -> ModelKey.create(e.getToNodeId()))
				.collect(Collectors.toSet());
	}

	/**
	 * Sets the federation domain on a global-scope layer-2 network and clears it on any other,
	 * then stores the network. Errors are logged and swallowed, so one bad neighbour does not stop
	 * the SR/DR pass.
	 */
	private void setExtendedDomainInL2(ModelKey l2Mk, ModelKey stretchedMk) {
		try {
			NSXTLayer2Network layer2Network = (NSXTLayer2Network) session
					.get(l2Mk, BaseCoreEntity.PropertyName._canonical.name())
					.get();
			if (layer2Network != null) {
				if (layer2Network.getScopeType().equals(ScopeType.GLOBAL_MANAGER)) {
					layer2Network.setExtendedL3Domain(new Reference(stretchedMk));
				} else {
					logger.info("Scope type of l2 {} is not global", l2Mk);
					layer2Network.setExtendedL3Domain(null);
				}
				session.store(cid, BaseCoreEntity.PropertyName._canonical.name(), layer2Network, ctx);
			}
		} catch (Exception e) {
			logger.warn("Error while getting l2 network {}", l2Mk, e);
		}
	}

}
