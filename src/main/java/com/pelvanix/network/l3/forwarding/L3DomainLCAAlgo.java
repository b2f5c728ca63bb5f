package com.pelvanix.network.l3.forwarding;

import com.google.common.collect.Lists;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.NatDomain;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.programs.utils.Layer3DomainHelper;
import com.pelvanix.storage.session.IReadSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * As the name suggests, this is a LCA algorithm to find
 * the Lowest common ancestor for a pair of nodes in a tree.
 */
public class L3DomainLCAAlgo {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final IReadSession session;
    private final Layer3DomainHelper l3DomainHelper;

    public L3DomainLCAAlgo(IReadSession session, Layer3DomainHelper l3DomainHelper) {
        this.session = session;
        this.l3DomainHelper = l3DomainHelper;
    }

    /**
     * Returns lowest common ancestor for a given src and dest network domain
     *
     * @param srcL3Domain  source subnet
     * @param destL3Domain dest subnet
     * @return lca between src and dest
     */
    public NatDomain lca(NatDomain srcL3Domain, NatDomain destL3Domain) throws Exception {
        // Equal keys return at once, before any session read, so a domain is its own LCA.
        if (srcL3Domain.getModelKey().equals(destL3Domain.getModelKey())) {
            return srcL3Domain;
        }
        // A global NAT domain counts as the ancestor of every domain. Dest is checked first, so if
        // both are global with different keys, dest is returned.
        if (l3DomainHelper.isGlobalNatDomain(destL3Domain)) {
            return destL3Domain;
        }
        if (l3DomainHelper.isGlobalNatDomain(srcL3Domain)) {
            return srcL3Domain;
        }
        // Both paths are reversed so index 0 is the root end. Each path may also end at a global
        // domain, a cycle, or a parent that could not be loaded.
        List<ModelKey> rootToSrcPath = Lists.reverse(leafToRoot(srcL3Domain));
        List<ModelKey> rootToDestPath = Lists.reverse(leafToRoot(destL3Domain));
        logger.info("Root To src Path {}", rootToSrcPath);
        logger.info("Root To dest Path {}", rootToDestPath);

        if (rootToDestPath.isEmpty() || rootToSrcPath.isEmpty()) {
            return null;
        }

        // k only moves forward, so the dest path is scanned once in total. A src key can match
        // only after the previous match. Example: src root,A,B,S and dest root,A,C,D. Root matches
        // at k=0 and A at k=1, then B uses up C and D, so the LCA is A.
        int k = 0;
        ModelKey lcaMK = null;
        // the last key of the src path that is also found further along the dest path is the lca
        for (ModelKey domainMK : rootToSrcPath) {
            while (k < rootToDestPath.size()) {
                final ModelKey destMK = rootToDestPath.get(k);
                if (destMK.equals(domainMK)) {
                    lcaMK = destMK;
                    k++;
                    break;
                }
                k++;
            }
        }
        logger.info("Found lca domain {} for srcDomain {} and destDomain {}", lcaMK, srcL3Domain.getModelKey(),
                destL3Domain.getModelKey());
        // The LCA is reloaded from the session by its key, not taken from either argument.
        return (NatDomain) session.get(lcaMK, BaseCoreEntity.PropertyName._canonical.name()).get();
    }

    /**
     * Route Path from subnet to the root
     * <p/>
     * <ol>
     * <li>   Start from a leaf node and go all the way up to the root</li>
     * <li>   Add each parent model key to the path</li>
     * <li>   Stop at the root, at the global domain or on a cycle</li>
     * </ol>
     *
     * @param subnet network domain
     * @return path from network domain to its root domain.
     */
    private List<ModelKey> leafToRoot(NatDomain subnet) throws InterruptedException, ExecutionException {
        // The path always starts with the given domain, so it has at least one entry.
        List<ModelKey> srcToRootDomains = new ArrayList<>();
        srcToRootDomains.add(subnet.getModelKey());
        Reference p = subnet.getParentDomain();
        while (p != null) {
            NatDomain parent = (NatDomain) session.get(p.getModelKey(), BaseCoreEntity.PropertyName._canonical.name())
                    .get();
            // A parent reference that does not load ends the path at the last domain that did
            // load.
            if (parent == null) {
                break;
            }
            ModelKey parentMK = parent.getModelKey();
            // The path only grows, so contains() finds any repeat. The cost is quadratic in depth.
            if (srcToRootDomains.contains(parentMK)) {
                logger.error("Found cyclic parent child relationship for domain {}, parent {} already exist in path {}",
                        subnet.getModelKey(), parentMK, srcToRootDomains);
                break;
            }
            srcToRootDomains.add(parentMK);
            p = parent.getParentDomain();
            // The global domain is added to the path before stopping, so it acts as the root even
            // if it has its own parent.
            if (l3DomainHelper.isGlobalNatDomain(parent)) {
                break;
            }
        }
        return srcToRootDomains;
    }

    /**
     * Returns path between domain -> ancestor i.e. Path starting from
     * domain till and including ancestor
     *
     * @param domain   start domain
     * @param ancestor ancestor domain
     * @return list of domains from domain to ancestor, or an empty list if ancestor is not reached
     */
    public List<ModelKey> pathToAncestor(NatDomain domain, NatDomain ancestor) throws Exception {
        List<ModelKey> ret = new ArrayList<>();
        ret.add(domain.getModelKey());
        NatDomain d = domain;
        // The loop stops on the ancestor or on a domain with no parent. Example: X with parent Y,
        // and ancestor Y, gives [X, Y]. If domain equals ancestor, the result is [domain].
        while (d.getParentDomain() != null && !d.getModelKey().equals(ancestor.getModelKey())) {
            ModelKey p = d.getParentDomain().getModelKey();
            if (ret.contains(p)) {
                break;
            }
            ret.add(p);
            d = (NatDomain) session.get(p, BaseCoreEntity.PropertyName._canonical.name()).get();
            if (d == null) {
                break;
            }
            // Reaching a global domain ends the walk. Unless that domain is the ancestor, the
            // result is empty.
            if (l3DomainHelper.isGlobalNatDomain(d)) {
                break;
            }
        }
        // The last list entry is included only when d really is the ancestor, so a path that stops
        // early is never returned.
        if (d != null && d.getModelKey().equals(ancestor.getModelKey())) {
            return ret;
        }
        //didn't find ancestor domain
        return Collections.emptyList();
    }
}
