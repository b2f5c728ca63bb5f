/*
 * Splits a layer-3 route between two endpoints into one segment per NAT domain, each carrying the
 * source and destination IP as seen inside that domain plus neighbouring VRF keys. It finds the
 * lowest common ancestor (LCA) of the two endpoints' domains. It walks up from the source domain
 * applying matching SNAT or reflexive rules from each domain's gateway VRF, and up from the
 * destination domain reversing DNAT or reflexive rules, so both walks end with addresses valid in
 * the LCA. The domain path runs source, LCA, destination, and segment fields depend on whether
 * either end is a global NAT domain. All entities are read through the one shared read session.
 */
package com.pelvanix.network.l3.forwarding;

import com.google.common.collect.Lists;
import com.pelvanix.common.ErrorCodes;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.IpAddressRange;
import com.pelvanix.model.core.IpV4Address;
import com.pelvanix.model.core.NatDomain;
import com.pelvanix.model.core.NatFunction;
import com.pelvanix.model.core.NatRule;
import com.pelvanix.model.core.NatRuleType;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RuleWrapper;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.programs.topology.PathComputationException;
import com.pelvanix.programs.topology.path.NetworkEndpoint;
import com.pelvanix.programs.utils.Layer3DomainHelper;
import com.pelvanix.storage.session.IReadSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class L3DomainRoutingService {
	private final Logger logger = LoggerFactory.getLogger(this.getClass());
	private final IReadSession session;

	/**
	 * Computes the LCA of two domains and the key path from a domain up to an ancestor; it shares
	 * this service's session and helper.
	 */
	private L3DomainLCAAlgo algo;
	private final Layer3DomainHelper l3DomainHelper;

	public L3DomainRoutingService(IReadSession session, Layer3DomainHelper l3DomainHelper) {
		this.session = session;
		this.l3DomainHelper = l3DomainHelper;
		algo = new L3DomainLCAAlgo(session, l3DomainHelper);

	}

	/**
	 * Unpacks the endpoints' NAT domains, IPs and the destination's unknown-IP flag, and passes
	 * them to the private overload.
	 */
	public List<RouteSegment> l3Segments(NetworkEndpoint src, NetworkEndpoint dst) throws Exception {

		return l3Segments(src.getNatDomain(), dst.getNatDomain(), src.getIpAddress(), dst.getIpAddress(),
				dst.isUnknownIpEp());
	}

	/**
	 * Early exits come first. With no domains, or a domain-less source and an unknown destination
	 * IP, one domain-less segment is returned. With exactly one domain missing it throws. With
	 * equal domains it returns one segment for that domain. Otherwise the IP maps and the domain
	 * path drive one segment per path element, so the result never has fewer elements than the
	 * path.
	 */
	private List<RouteSegment> l3Segments(@Nullable Reference srcNatDomain, @Nullable Reference dstNatDomain,
			IpAddress srcIp, IpAddress destIp, boolean isDestUnknownIp) throws Exception {

		List<RouteSegment> segments = new ArrayList<>();
		if (srcNatDomain == null && dstNatDomain == null) {
			logger.info("src and dst domains are null, so returning single segment");
			RouteSegment routeSegment = RouteSegment.create(null, srcIp, destIp, null, null);
			segments.add(routeSegment);
			return segments;
		}

		if (srcNatDomain == null && isDestUnknownIp) {
			RouteSegment routeSegment = RouteSegment.create(null, srcIp, destIp, null, null);
			segments.add(routeSegment);
			return segments;
		}

		// Reached only when exactly one domain is null, since the both-null case returned above;
		// the throw reports this as computation still in progress.
		if (srcNatDomain == null || dstNatDomain == null) {
			logger.error("L3 Computation is in progress, srcDomain [{}], dstDomain = [{}]", srcNatDomain, dstNatDomain);
			throw new PathComputationException(6024,
					ErrorCodes.getPathErrorMsg("Nat computation in progress. Try after some time"));
		}

		// Both domains are loaded in canonical form before the equality check so the same-domain
		// segment can carry the full NatDomain.
		NatDomain srcDomain = session.<NatDomain>get(srcNatDomain.getModelKey(), BaseCoreEntity.PropertyName._canonical.name())
				.get();
		NatDomain dstDomain = session.<NatDomain>get(dstNatDomain.getModelKey(), BaseCoreEntity.PropertyName._canonical.name())
				.get();

		if (srcNatDomain.getModelKey().equals(dstNatDomain.getModelKey())) {
			RouteSegment routeSegment = RouteSegment.create(srcDomain, srcIp, destIp, null, null);
			segments.add(routeSegment);
			return segments;
		}

		/*
		 * Get the LCA and the path between srcDomain and dstDomain: from src up to
		 * the LCA the srcIp is decided for every domain, from the LCA down to dst the
		 * dstIp is decided for every domain.
		 */

		NatDomain lca = algo.lca(srcDomain, dstDomain);
		// A missing LCA is reported with the same in-progress error as a missing domain, not as a
		// different failure.
		if (lca == null) {
			logger.error("LCA not found, L3 Computation is in progress, srcDomain [{}], dstDomain = [{}]", srcNatDomain,
					dstNatDomain);
			throw new PathComputationException(6024,
					ErrorCodes.getPathErrorMsg("Nat computation in progress. Try after some time"));
		}
		logger.info("LCA {} found for srcDomain {} and dstDomain {}", lca.getModelKey(), srcNatDomain.getModelKey(),
				dstNatDomain.getModelKey());

		// forward
		Map<ModelKey, IpAddress> domainToDstIp = populateDstIpInDNATDomains(lca, dstDomain, destIp);
		// The destination walk always ends by writing the LCA key (stopAtDomain), and a
		// destination domain equal to the LCA is keyed directly, so this lookup finds the
		// destination IP in the common domain.
		IpAddress dstIpInCommonDomain = domainToDstIp.get(lca.getModelKey());

		// backward
		Map<ModelKey, IpAddress> domainToSrcIpMap = populateSrcIpInSnatDomains(lca, srcDomain, srcIp);
		// The source IP after all SNAT steps, as the LCA sees it; every segment on the destination
		// side uses it as its source.
		IpAddress srcIpForDnatTree = domainToSrcIpMap.get(lca.getModelKey()); // ip in common domain

		List<ModelKey> path = algo.pathToAncestor(srcDomain, lca);

		// Example: if the source chain is [S, P, L] and the destination chain is [D, L], the
		// reversed list is [L, D]. Skipping its first element keeps the LCA from being added
		// twice, so the path becomes [S, P, L, D].
		List<ModelKey> dstToLCAPath = algo.pathToAncestor(dstDomain, lca);
		List<ModelKey> lcaToDstPath = Lists.reverse(dstToLCAPath);
		if (lcaToDstPath.size() > 1)
			path.addAll(lcaToDstPath.subList(1, lcaToDstPath.size()));
		logger.info("Layer3 Domain Path -- {}", path);

		// check if destination is global

		if (l3DomainHelper.isGlobalNatDomain(dstDomain)) {
			// Destination in a global domain. Each segment pairs that domain's translated source
			// IP with the common-domain destination IP. Its VRF arguments are the previous path
			// domain's VRF (null for the first) and the domain's own VRF.
			for (int j = 0; j < path.size(); j++) {
				ModelKey domainMK = path.get(j);
				NatDomain domain = session.<NatDomain>get(domainMK, BaseCoreEntity.PropertyName._canonical.name()).get();
				IpAddress srcIpInDomain = domainToSrcIpMap.get(domainMK);
				RouteSegment s = RouteSegment.create(domain, srcIpInDomain, dstIpInCommonDomain,
						j == 0 ? null : getDomainVrf(path.get(j - 1)), getDomainVrf(domainMK));
				segments.add(s);
			}
			logger.info("L3Domain segments (Nat-Def) = [{}]", segments);
			return segments;
		}

		// check if source is global

		if (l3DomainHelper.isGlobalNatDomain(srcDomain)) {
			// Source in a global domain. Each segment pairs the common-domain source IP with that
			// domain's destination IP. Its VRF arguments are the domain's own VRF (null for the
			// first) and the next domain's VRF (null for the last).
			for (int j = 0; j < path.size(); j++) {
				ModelKey domainMK = path.get(j);
				NatDomain domain = session.<NatDomain>get(domainMK, BaseCoreEntity.PropertyName._canonical.name()).get();
				IpAddress dstIpInDomain = domainToDstIp.get(domainMK);
				RouteSegment s = RouteSegment.create(domain, srcIpForDnatTree, dstIpInDomain,
						j == 0 ? null : getDomainVrf(domainMK),
						j == path.size() - 1 ? null : getDomainVrf(path.get(j + 1)));
				segments.add(s);
			}
			logger.info("L3Domain segments (Def-Nat) = [{}]", segments);
			return segments;

		}

		// Because path is ordered source side, LCA, destination side, this flag splits the loop
		// into three phases: SNAT-side domains before it, the LCA itself, and DNAT-side domains
		// after it.
		boolean lcaReached = false;
		for (int j = 0; j < path.size(); j++) {
			ModelKey domainMK = path.get(j);
			NatDomain domain = session.<NatDomain>get(domainMK, BaseCoreEntity.PropertyName._canonical.name()).get();
			// At the LCA both common-domain IPs apply, and the VRF arguments are its path
			// neighbours' VRFs, null at either end.
			if (domainMK.equals(lca.getModelKey())) {
				lcaReached = true;
				RouteSegment s = RouteSegment.create(domain, srcIpForDnatTree, dstIpInCommonDomain,
						j == 0 ? null : getDomainVrf(path.get(j - 1)),
						j == path.size() - 1 ? null : getDomainVrf(path.get(j + 1)));
				segments.add(s);
			} else if (!lcaReached) {
				// Source-side domain: uses the source IP translated so far with the common
				// destination IP, following the same VRF pattern as the global-destination branch.
				IpAddress srcIpInDomain = domainToSrcIpMap.get(domainMK);
				RouteSegment s = RouteSegment.create(domain, srcIpInDomain, dstIpInCommonDomain,
						j == 0 ? null : getDomainVrf(path.get(j - 1)), getDomainVrf(domainMK));
				segments.add(s);

			} else {
				// Destination-side domain: uses the common source IP with that domain's un-DNATed
				// destination IP, following the same VRF pattern as the global-source branch.
				IpAddress dstIpInDomain = domainToDstIp.get(domainMK);
				RouteSegment s = RouteSegment.create(domain, srcIpForDnatTree, dstIpInDomain,
						j == 0 ? null : getDomainVrf(domainMK),
						j == path.size() - 1 ? null : getDomainVrf(path.get(j + 1)));
				segments.add(s);
				logger.info("L3Domain segments (Nat-Nat) = [{}]", segments);
			}
		}
		return segments;
	}

	/**
	 * Loads the domain to read its VRF reference; a domain without a VRF yields null, which the
	 * segment builders pass through as a missing VRF.
	 */
	private ModelKey getDomainVrf(ModelKey domainMK) throws Exception {
		NatDomain domain = session.<NatDomain>get(domainMK, BaseCoreEntity.PropertyName._canonical.name()).get();
		Reference vrf = domain.getVrf();
		if (vrf != null)
			return vrf.getModelKey();
		return null;
	}

	/*
	 * This generates a map of domains (involved in srcIp selection) to the
	 * translated source Ip from org src ip Please note that srcIp can be different
	 * for every NatDomain traversed from the srcDomain to the LCA
	 */

	private Map<ModelKey, IpAddress> populateSrcIpInSnatDomains(NatDomain lca, NatDomain srcDomain, IpAddress orgSrcIp)
			throws Exception {

		// The source domain always maps to the untranslated IP; each ancestor up to and including
		// the LCA is added by the recursive walk.
		Map<ModelKey, IpAddress> domainToSrcIpMap = new HashMap<ModelKey, IpAddress>();
		domainToSrcIpMap.put(srcDomain.getModelKey(), orgSrcIp);

		// When the source domain is itself the LCA, its single entry is written again under the
		// LCA key, so the caller's LCA lookup still succeeds.
		if (!srcDomain.getModelKey().equals(lca.getModelKey())) {
			setSrcIpInParentDomain(srcDomain, orgSrcIp, lca.getModelKey(), domainToSrcIpMap);
		} else {
			domainToSrcIpMap.put(lca.getModelKey(), orgSrcIp);
		}
		return domainToSrcIpMap;
	}

	private void setSrcIpInParentDomain(NatDomain srcDomain, IpAddress srcIp, ModelKey stopAtDomain,
			Map<ModelKey, IpAddress> domainToSrcIpMap) throws Exception {
		NatRule rule = matchingSNATRule(srcDomain, srcIp);
		// With no rule and the parent being the stop domain, the IP passes through unchanged and
		// the parent is not loaded.
		if (rule == null) {
			if (srcDomain.getParentDomain().getModelKey().equals(stopAtDomain)) {
				domainToSrcIpMap.put(stopAtDomain, srcIp);
				logger.info("stopAtdomain {} translatedIp {}", stopAtDomain, srcIp);
				return;
			}
			setSrcIpInParentDomainHelper(srcDomain, srcIp, stopAtDomain, domainToSrcIpMap, rule);

		} else {
			setSrcIpInParentDomainHelper(srcDomain, srcIp, stopAtDomain, domainToSrcIpMap, rule);
		}
	}

	/**
	 * Writes the parent's source IP, either the rule's translation or srcIp unchanged. It then
	 * recurses from the parent with that new IP until the parent is the stop domain, so each
	 * step's input is the previous step's output.
	 */
	private void setSrcIpInParentDomainHelper(NatDomain srcDomain, IpAddress srcIp, ModelKey stopAtDomain,
			Map<ModelKey, IpAddress> domainToSrcIpMap, NatRule rule) throws Exception {
		ModelKey parentDomainModelKey = srcDomain.getParentDomain().getModelKey();
		NatDomain parent = session.<NatDomain>get(parentDomainModelKey, BaseCoreEntity.PropertyName._canonical.name()).get();

		if (rule != null) {
			// Only the first address from the rule's translated set is kept as the parent's IP.
			domainToSrcIpMap.put(parentDomainModelKey, getTranslatedAddresses(rule, srcIp).iterator().next());
		} else {
			domainToSrcIpMap.put(parentDomainModelKey, srcIp);
		}

		if (!parentDomainModelKey.equals(stopAtDomain)) {
			logger.info("setSrcIpInParentDomain for parent {} ip {}, stopAtDomain {} ", parent.getModelKey(),
					domainToSrcIpMap.get(parentDomainModelKey), stopAtDomain);
			setSrcIpInParentDomain(parent, domainToSrcIpMap.get(parentDomainModelKey), stopAtDomain, domainToSrcIpMap);
		}
	}

	/**
	 * Gives the /32 addresses an original source IP maps to under a rule. SNAT yields the start of
	 * each translated range. REFLEXIVE keeps the offset from the original base. Other rule types
	 * yield an empty set, which would make the caller's iterator().next() throw.
	 */
	private Set<IpAddress> getTranslatedAddresses(NatRule rule, IpAddress srcIp) {
		Set<IpAddress> addresses = new HashSet<IpAddress>();

		if (rule.getType().equals(NatRuleType.SNAT)) {

			for (IpAddress r : rule.getTranslatedIpAddresses()) {

				Pair<Long, Long> subnetRange = IpAddressUtils.getStartAndEnd(r);
				String ipAddStr = IpAddressUtils.longToIp(subnetRange.getLeft());
				addresses.add(IpV4Address.create(ipAddStr, 32));

			}

		} else if (rule.getType().equals(NatRuleType.REFLEXIVE)) {
			long delta = IpAddressUtils.ipToLong(srcIp.getIpAddress())
					- IpAddressUtils.ipToLong(rule.getOriginalIpAddresses().iterator().next().getIpAddress());
			long transIp = IpAddressUtils.ipToLong(rule.getTranslatedIpAddresses().iterator().next().getIpAddress());
			String ipAddStr = IpAddressUtils.longToIp(transIp + delta);
			addresses.add(IpV4Address.create(ipAddStr, 32));

		}
		return addresses;

	}

	/**
	 * Reverses a destination translation for the parent domain. DNAT returns the start of the
	 * rule's first original range as /32. REFLEXIVE applies the same base-offset shift as the SNAT
	 * side. Any other type returns a default-constructed address.
	 */
	private IpAddress getOriginalAddress(NatRule rule, IpAddress destIp) {

		if (rule.getType().equals(NatRuleType.DNAT)) {
			IpAddress r = rule.getOriginalIpAddresses().iterator().next();

			Pair<Long, Long> subnetRange = IpAddressUtils.getStartAndEnd(r);
			String ipAddStr = IpAddressUtils.longToIp(subnetRange.getLeft());
			return IpV4Address.create(ipAddStr, 32);

		} else if (rule.getType().equals(NatRuleType.REFLEXIVE)) {
			long delta = IpAddressUtils.ipToLong(destIp.getIpAddress())
					- IpAddressUtils.ipToLong(rule.getOriginalIpAddresses().iterator().next().getIpAddress());

			long transIp = IpAddressUtils.ipToLong(rule.getTranslatedIpAddresses().iterator().next().getIpAddress());

			String ipAddStr = IpAddressUtils.longToIp(transIp + delta);
			return IpV4Address.create(ipAddStr, 32);
		}

		return new IpV4Address();
	}

	/*
	 * This generates a map of domains (involved in dstIp selection) to the
	 * translated destination Ip from org dst ip
	 */
	private Map<ModelKey, IpAddress> populateDstIpInDNATDomains(NatDomain lca, NatDomain dstDomain, IpAddress orgDstIp)
			throws Exception {

		// Unlike the source map, no extra LCA entry is written when the destination domain is the
		// LCA, because its own key already is the LCA key.
		Map<ModelKey, IpAddress> domainToDstIpMap = new HashMap<ModelKey, IpAddress>();
		domainToDstIpMap.put(dstDomain.getModelKey(), orgDstIp);

		if (!dstDomain.getModelKey().equals(lca.getModelKey())) {
			setDstIpInParentDomain(dstDomain, orgDstIp, lca.getModelKey(), domainToDstIpMap);
		}
		return domainToDstIpMap;

	}

	/**
	 * One step of the upward DNAT walk from the destination domain. It finds the rule on this
	 * domain's gateway VRF matching the destination IP as seen here, then records the parent's
	 * view of that IP, recursing until stopAtDomain is reached.
	 */
	private void setDstIpInParentDomain(NatDomain domain, IpAddress translatedDstIp, ModelKey stopAtDomain,
			Map<ModelKey, IpAddress> domainToDstIpMap) throws Exception {

		NatRule rule = matchingDNATRule(domain, translatedDstIp);
		if (rule == null) {
			if (domain.getParentDomain().getModelKey().equals(stopAtDomain)) {
				logger.info("stopAtDomain mk {}, translatedDstIp {}", stopAtDomain, translatedDstIp);
				domainToDstIpMap.put(stopAtDomain, translatedDstIp);
				return;
			}
			setDstIpInParentDomainHelper(domain, translatedDstIp, stopAtDomain, domainToDstIpMap, rule);
		} else {
			setDstIpInParentDomainHelper(domain, translatedDstIp, stopAtDomain, domainToDstIpMap, rule);
		}
	}

	/**
	 * Stores either the rule's original address or the unchanged IP for the parent, then recurses
	 * from the parent with that value unless the parent is the stop domain.
	 */
	private void setDstIpInParentDomainHelper(NatDomain domain, IpAddress translatedDstIp, ModelKey stopAtDomain,
			Map<ModelKey, IpAddress> domainToDstIpMap, NatRule rule) throws Exception {
		ModelKey parentDomainModelKey = domain.getParentDomain().getModelKey();
		NatDomain parent = session.<NatDomain>get(parentDomainModelKey, BaseCoreEntity.PropertyName._canonical.name()).get();

		if (rule != null) {
			domainToDstIpMap.put(parentDomainModelKey, getOriginalAddress(rule, translatedDstIp));
		} else {
			domainToDstIpMap.put(parentDomainModelKey, translatedDstIp);
		}

		if (!parentDomainModelKey.equals(stopAtDomain)) {
			logger.info("setDstIpInParentDomain for parent {} ip {}, stopAtDomain {} ", parent.getModelKey(),
					domainToDstIpMap.get(parentDomainModelKey), stopAtDomain);
			setDstIpInParentDomain(parent, domainToDstIpMap.get(parentDomainModelKey), stopAtDomain, domainToDstIpMap);
		}
	}

	/**
	 * DNAT rules are matched on their translated ranges, because the IP here is already
	 * translated. Reflexive rules are matched on their original ranges. Within each type the first
	 * match in sequence order is taken, and when both types match the priority tie-break picks
	 * one. Returns null when neither matches.
	 */
	private NatRule matchingDNATRule(NatDomain domain, IpAddress translatedDstIp) throws Exception {

		Reference borderVrf = getGatewayVRFs(domain);
		// natRulesOfVrf is called once per rule type, so the rules are reloaded and the VRF is
		// validated twice.
		List<Pair<Integer, NatRule>> natRules = this.natRulesOfVrf(borderVrf.getModelKey()).stream()
				.filter(rule -> rule.getRight().getType() == NatRuleType.DNAT && rule.getRight().isEnabled())
				.collect(Collectors.toList());

		List<Pair<Integer, NatRule>> reflexiveRules = this.natRulesOfVrf(borderVrf.getModelKey()).stream()
				.filter(rule -> rule.getRight().getType() == NatRuleType.REFLEXIVE && rule.getRight().isEnabled())
				.collect(Collectors.toList());
		Pair<Integer, NatRule> matchedDnatRuleWithSeq = null;
		Pair<Integer, NatRule> matchedReflexiveRuleWithSeq = null;

		Pair<Integer, NatRule> matchedRule = null;

		for (Pair<Integer, NatRule> r : natRules) {
			if (isInRange(translatedDstIp.getIpAddress(), r.getRight().getTranslatedIpAddresses())) {
				logger.info("DNAT rule match found for translatedIp {}, rule {}", translatedDstIp, r);
				matchedDnatRuleWithSeq = r;
				break;
			}
		}

		for (Pair<Integer, NatRule> r : reflexiveRules) {
			if (isInRange(translatedDstIp.getIpAddress(), r.getRight().getOriginalIpAddresses())) {
				logger.info("DNAT rule match found for ip {}, rule {}", translatedDstIp, r);
				matchedReflexiveRuleWithSeq = r;
				break;
			}
		}

		if ((matchedDnatRuleWithSeq != null && matchedReflexiveRuleWithSeq != null)) {
			matchedRule = selectDnatRuleforProcessing(matchedDnatRuleWithSeq, matchedReflexiveRuleWithSeq);
		} else
			matchedRule = matchedDnatRuleWithSeq != null ? matchedDnatRuleWithSeq : matchedReflexiveRuleWithSeq;

		// The VRF name is read before the null check, so this store read happens even when a rule
		// matched.
		String vrfName = session.retrieve(borderVrf.getModelKey(), BaseCoreEntity.PropertyName._name.name()).get();
		String log = String.format("No matching DNAT rule found for translated IP %s for VRF %s", translatedDstIp,
				vrfName);
		if (matchedRule == null) {
			logger.error(log);
			return null;
		}

		// This check only logs. It reports lower-sequence DNAT rules whose first original address
		// falls inside the matched rule's original ranges; the returned rule is never changed by
		// it.
		int seqId = matchedRule.getLeft();

		// Report DNAT rules with a lower seq id whose original address falls within the matched rule's
		if (NullOrEmpty.isFalse(matchedRule.getRight().getOriginalIpAddresses())) {
			Set<IpAddress> matchedOriginalAddress = matchedRule.getRight().getOriginalIpAddresses();
			logger.info("Original address range={}, for translated ip={}", matchedOriginalAddress,
					translatedDstIp.getIpAddress());

			for (Pair<Integer, NatRule> r : natRules) {
				if (NullOrEmpty.isFalse(r.getRight().getOriginalIpAddresses())) {
					if (isInRange(r.getRight().getOriginalIpAddresses().iterator().next().getIpAddress(),
							matchedOriginalAddress) && r.getLeft() < seqId) {
						logger.error("Found low seq id rule {} than matched rule {} for translated ip {}", r,
								matchedRule, translatedDstIp.getIpAddress());
					}
				}

			}
		}

		logger.info("Found matched DNAT Rule {} for translated Ip {}", matchedRule, translatedDstIp.getIpAddress());
		return matchedRule.getRight();
	}

	/**
	 * The rule with the numerically lower priority wins, and on equal priority the lower rule ID
	 * wins, with DNAT kept on a full tie. Example: DNAT priority 10 against reflexive priority 5
	 * returns the reflexive rule. Non-numeric priority or ID strings make parseInt throw
	 * NumberFormatException.
	 */
	private Pair<Integer, NatRule> selectDnatRuleforProcessing(Pair<Integer, NatRule> matchedDnatRuleWithSeq,
			Pair<Integer, NatRule> matchedReflexiveRuleWithSeq) {
		if (Integer.parseInt(matchedDnatRuleWithSeq.getRight().getRulePriority()) > Integer
				.parseInt(matchedReflexiveRuleWithSeq.getRight().getRulePriority()))
			return matchedReflexiveRuleWithSeq;
		else if (Integer.parseInt(matchedDnatRuleWithSeq.getRight().getRulePriority()) < Integer
				.parseInt(matchedReflexiveRuleWithSeq.getRight().getRulePriority()))
			return matchedDnatRuleWithSeq;
		else if (Integer.parseInt(matchedDnatRuleWithSeq.getRight().getRuleId()) > Integer
				.parseInt(matchedReflexiveRuleWithSeq.getRight().getRuleId()))
			return matchedReflexiveRuleWithSeq;
		else
			return matchedDnatRuleWithSeq;
	}

	/**
	 * SNAT rules match when their original address is marked any or contains srcIp. Reflexive
	 * rules always need a range match. The first match per type in sequence order is kept, and the
	 * two are combined as on the DNAT side. Returns null and logs the VRF name when nothing
	 * matches.
	 */
	private NatRule matchingSNATRule(NatDomain srcDomain, IpAddress srcIp) throws Exception {
		ModelKey vrfMK = getGatewayVRFs(srcDomain).getModelKey();
		NatRule matchingSnatRule = null;
		NatRule matchingReflexiveRule = null;
		List<NatRule> snatRules = this.natRulesOfVrf(vrfMK).stream()
				.filter(r -> r.getRight().getType() == NatRuleType.SNAT && r.getRight().isEnabled()).map(Pair::getRight)
				.collect(Collectors.toList());

		List<NatRule> reflexiveRules = this.natRulesOfVrf(vrfMK).stream()
				.filter(r -> r.getRight().getType() == NatRuleType.REFLEXIVE && r.getRight().isEnabled())
				.map(Pair::getRight).collect(Collectors.toList());

		for (NatRule r : snatRules) {
			if (r.isOriginalAddressAny() || isInRange(srcIp.getIpAddress(), r.getOriginalIpAddresses())) {
				logger.info("SNAT rule match found for ip {}, rule {}", srcIp, r);
				matchingSnatRule = r;
				break;
			}
		}

		for (NatRule r : reflexiveRules) {
			if (isInRange(srcIp.getIpAddress(), r.getOriginalIpAddresses())) {
				logger.info("SNAT rule match found for ip {}, rule {}", srcIp, r);
				matchingReflexiveRule = r;
				break;
			}
		}

		if (matchingSnatRule != null && matchingReflexiveRule != null) {
			return selectSnatRuleforProcessing(matchingSnatRule, matchingReflexiveRule);
		} else if (matchingSnatRule != null || matchingReflexiveRule != null) {
			return matchingSnatRule != null ? matchingSnatRule : matchingReflexiveRule;
		} else {
			String vrfName = session.retrieve(vrfMK, BaseCoreEntity.PropertyName._name.name()).get();
			String log = String.format("No matching SNAT rule found for original IP %s for VRF %s", srcIp, vrfName);
			logger.error(log);
			return null;
		}

	}

	/**
	 * Same ordering as the DNAT selector: lower numeric priority first, then lower rule ID, with
	 * SNAT winning a full tie.
	 */
	private NatRule selectSnatRuleforProcessing(NatRule matchingNatRule, NatRule matchingReflexiveRule) {
		if (Integer.parseInt(matchingNatRule.getRulePriority()) > Integer
				.parseInt(matchingReflexiveRule.getRulePriority()))
			return matchingReflexiveRule;
		else if (Integer.parseInt(matchingNatRule.getRulePriority()) < Integer
				.parseInt(matchingReflexiveRule.getRulePriority()))
			return matchingNatRule;
		else if (Integer.parseInt(matchingNatRule.getRuleId()) > Integer.parseInt(matchingReflexiveRule.getRuleId()))
			return matchingReflexiveRule;
		else
			return matchingNatRule;

	}

	/**
	 * Returns the domain's VRF reference, which this class treats as the gateway VRF holding NAT
	 * rules. A domain without one stops path computation with an error naming the domain.
	 */
	private Reference getGatewayVRFs(NatDomain srcDomain) throws InterruptedException, ExecutionException {
		Reference borderVrfs = srcDomain.getVrf();
		if (borderVrfs == null) {
			logger.error("No border VRFs found for domain {}", srcDomain.getModelKey());
			String domainName = session.retrieve(srcDomain.getModelKey(), BaseCoreEntity.PropertyName._name.name())
					.get();
			throw new PathComputationException(6026,
					ErrorCodes.getPathErrorMsg(String.format("Gateway VRF not set for Nat %s", domainName)));

		}

		return borderVrfs;
	}

	/**
	 * True when the first range lies wholly inside the second, comparing start and end bounds
	 * inclusively.
	 */
	private boolean isInRange(IpAddressRange originalAddresses, IpAddressRange ipAddressRange) {
		return originalAddresses.getStart() >= ipAddressRange.getStart()
				&& originalAddresses.getEnd() <= ipAddressRange.getEnd();
	}

	/**
	 * True if the dotted address falls inside any range, bounds inclusive; an empty collection
	 * gives false.
	 */
	private boolean isInRange(String ipAddress, Collection<IpAddressRange> originalAddresses) {

		for (IpAddressRange r : originalAddresses) {
			long ipLong = IpAddressUtils.ipToLong(ipAddress);
			if (ipLong >= r.getStart() && ipLong <= r.getEnd())
				return true;
		}
		return false;

	}

	private boolean isInRange(String ipAddress, Set<IpAddress> originalAddresses) {

		for (IpAddress r : originalAddresses) {
			long ipLong = IpAddressUtils.ipToLong(ipAddress);
			Pair<Long, Long> subnetRange = IpAddressUtils.getStartAndEnd(r);
			if (ipLong >= subnetRange.getLeft() && ipLong <= subnetRange.getRight())
				return true;
		}
		return false;

	}

	/**
	 * Follows the natFunction relation from the VRF vertex and uses only the first function found.
	 * Its rule wrappers are sorted by ascending sequence ID, and each referenced rule is loaded
	 * and paired with that ID. Wrappers without a rule, and rules that load as null, are skipped.
	 * A VRF with no NAT function gives an empty list, which still passes validation.
	 */
	private List<Pair<Integer, NatRule>> natRulesOfVrf(ModelKey modelKey) throws Exception {

		List<Pair<Integer, NatRule>> rules = new ArrayList<>();
		Processor<Vertex, Vertex> p = new PathProcessorBuilder(new ModelGraph(session, StoreProgramLibrary.schema))
				.start(modelKey.getKey()).rel("natFunction").build();
		if (p.hasNext()) {
			NatFunction f = (NatFunction) p.next().getRawElement();
			ArrayList<RuleWrapper> listRules = Lists.newArrayList(f.getNatRules());
			// Sorting gives both matchers their first-match-by-sequence order.
			listRules.sort((o1, o2) -> o1.getSeqId() - o2.getSeqId());

			for (RuleWrapper ruleWrapper : listRules) {
				if (ruleWrapper.getRule() != null) {
					NatRule r = session.<NatRule>get(ruleWrapper.getRule().getModelKey(),
							BaseCoreEntity.PropertyName._canonical.name()).get();
					if (r != null)
						rules.add(Pair.of(ruleWrapper.getSeqId(), r));
				}
			}
		}

		validate(rules, modelKey);
		return rules;
	}

	private void validate(List<Pair<Integer, NatRule>> rules, ModelKey vrf) throws Exception {

		// Only enabled rules that name a router interface count. Duplicate interface keys collapse
		// in the set, so several rules on one interface pass while two distinct interfaces throw.
		Set<ModelKey> infs = rules.stream().filter(rule -> rule.getRight().getRouterInterface() != null)
				.filter(rule -> rule.getRight().isEnabled())
				.map(rule -> rule.getRight().getRouterInterface().getModelKey()).collect(Collectors.toSet());
		if (infs.size() > 1) {
			logger.error("Nat Rules configured on multiple interfaces on VRF {}. Infs {}", vrf, infs);
			String name = session.retrieve(vrf, BaseCoreEntity.PropertyName._name.name()).get();
			String log = String.format(
					"Unsupported Nat Configuration. Nat rules configured on multiple interfaces for VRF %s", name);
			throw new PathComputationException(6025, log);

		}

	}

}
