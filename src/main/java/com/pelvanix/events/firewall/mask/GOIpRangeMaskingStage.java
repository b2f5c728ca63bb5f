/*
 * Decides, for one grouping-object type, whether one firewall rule's IP ranges are covered by
 * another rule's ranges. addRule turns each rule's grouping-object keys into sorted ranges and
 * stores them by rule index in a static map. When SG exclusion is considered and the rule refers
 * to an SG with excluded members, it also stores translated ranges in a second map. isMasked
 * compares static ranges first and rechecks translated ranges only for rules with exclusions.
 * Range lookups go through an IPRangeCache shared on the masking context, which postAddRules
 * clears and detaches once rules are added.
 */
package com.pelvanix.events.firewall.mask;

import static com.google.common.util.concurrent.Futures.getUnchecked;
import static com.pelvanix.model.core.Reference.toModelKeys;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.events.firewall.mask.MaskingTypes.GO;
import com.pelvanix.events.firewall.mask.MaskingTypes.IPRange;
import com.pelvanix.events.firewall.mask.RangeMaskingHelper.Range;
import com.pelvanix.events.firewall.storage.IntRangeMultimap;
import com.pelvanix.events.firewall.storage.SizeHelper;
import com.pelvanix.events.firewall.storage.Sizeable;
import com.pelvanix.model.core.BaseCoreEntity.PropertyName;
import com.pelvanix.model.core.IPSet;
import com.pelvanix.model.core.SecurityGroup;
import com.pelvanix.model.core.events.ProtectionLimitType;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.RuleDataDO;
import com.pelvanix.model.protobufs.GroupingObjectSingletonDO;
import com.pelvanix.programs.security.store.GOIPTranslationStore;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GOIpRangeMaskingStage extends BooleanMaskingStage {

	private static final Logger logger = LoggerFactory.getLogger(GOIpRangeMaskingStage.class);
	private final MaskingContext context;

	private final GO goType;

	/**
	 * Indices of accepted rules whose grouping objects include an SG with excluded members. It is
	 * filled only when considerSGExclusion is true, and it decides which map getRuleIPRanges reads
	 * for translated lookups.
	 */
	private final Set<Integer> rulesWithExcl = Sets.newConcurrentHashSet();
	private final Set<ModelKey> sgsWithExcl;
	private final boolean considerSGExclusion;

	private final IPRangeCache ipRangeCache;
	/**
	 * Maps a rule index to its static ranges. An entry is written only when the range count is
	 * within the per-rule limit.
	 */
	private IntRangeMultimap ruleStaticIPRangeMap = new IntRangeMultimap();
	/**
	 * Filled only for rules in rulesWithExcl. It is otherwise empty, so it is watched only in that
	 * case.
	 */
	private IntRangeMultimap ruleTranslatedIPRangeMap = new IntRangeMultimap();

	public GOIpRangeMaskingStage(GO goType, MaskingContext context) {
		this.context = context;
		this.goType = goType;

		considerSGExclusion = context.getMaskingConfig().isSGExclusionConsidered();
		sgsWithExcl = MaskingUtils.getSGsWithExcludedMembers(context);

		// Reuses a cache already stored on the context, so stages built on the same context share
		// loaded ranges. Otherwise it creates one and stores it there.
		this.ipRangeCache = getOrCreateIPRangeCache(context);
		context.getMemoryWatcher().watch(ipRangeCache, "ipRangeCache");
		context.getMemoryWatcher().watch(ruleStaticIPRangeMap, "ruleRangeMap[" + this.goType + "-STATIC]");
		if (considerSGExclusion && !sgsWithExcl.isEmpty()) {
			context.getMemoryWatcher().watch(ruleTranslatedIPRangeMap,
					"ruleRangeMap[" + this.goType + "-TRANSLATED]");
		}
	}

	@Override
	public boolean addRule(Integer ruleIndex, RuleDataDO ruleDataDO) {
		try {
			ModelKey ruleMk = ModelKey.create(ruleDataDO.getModelKey());
			// Fetch relevant GO MKs per rule for the scope
			Pair<Boolean, Set<ModelKey>> anyOrMembers = MaskingUtils.getRuleGOMembers(ruleDataDO, goType);
			boolean isAny = anyOrMembers.getLeft();
			Set<ModelKey> goMks = anyOrMembers.getRight();

			// True when any grouping-object key of the rule is one of the SGs known to have
			// excluded members.
			boolean ruleContainsExcl = !Sets.intersection(goMks, sgsWithExcl).isEmpty();
			// Without exclusion handling such rules are rejected outright. They never enter either
			// map, so they take no part in masking.
			if (ruleContainsExcl && !considerSGExclusion) {
				logger.warn("[{}] Ignoring rule {} because it contains SG with excluded members", goType,
						ruleIndex);
				return false;
			} else if (ruleContainsExcl) {
				rulesWithExcl.add(ruleIndex);
			}

			// Get IP ranges for the static-ips
			Range[] ipRanges = getGOIPRanges(goMks, isAny, IPRange.STATIC_IPS);
			// The limit applies to the number of ranges left after sorting and combining, not to
			// the number of grouping objects.
			boolean limitExceeded = checkProtectionLimitAndRaiseEvent(ipRanges.length,
					IPRange.STATIC_IPS, ruleIndex, ruleMk);
			if (limitExceeded) {
				return false;
			}
			ruleStaticIPRangeMap.put(ruleIndex, ipRanges);

			// Rules without excluded SG members, or any rule when exclusion is off, need only
			// static ranges.
			if (!considerSGExclusion || !ruleContainsExcl) {
				return true;
			}

			// Get IP ranges for the translated-ips
			ipRanges = getGOIPRanges(goMks, isAny, IPRange.TRANSLATED_IPS);
			limitExceeded = checkProtectionLimitAndRaiseEvent(ipRanges.length, IPRange.TRANSLATED_IPS,
					ruleIndex, ruleMk);
			if (!limitExceeded) {
				ruleTranslatedIPRangeMap.put(ruleIndex, ipRanges);
				return true;
			}
		} catch (Exception e) {
			logger.error("[{}] Error while adding rule {}", goType, ruleIndex, e);
		}
		return false;
	}

	private Range[] getGOIPRanges(Set<ModelKey> goMks, boolean isAny, IPRange ipRangeType) {
		Set<Range> numericRanges = new HashSet<>();
		if (isAny) {
			numericRanges = RangeMaskingHelper.getAnyNumericRanges();
		} else if (NullOrEmpty.isFalse(goMks)) {
			numericRanges = getGONumericRanges(goMks, ipRangeType);
		}
		return RangeMaskingHelper.getSortedNonOverlappingRanges(numericRanges);
	}

	/**
	 * Returns true only when the count is strictly above the limit. With a limit of 100, 101
	 * ranges return true and 100 return false. The protection event is opened only if the context
	 * supplies an event service.
	 */
	private boolean checkProtectionLimitAndRaiseEvent(int ruleIPCount, IPRange ipRangeType, int ruleIndex,
			ModelKey ruleMk) {
		long ipsPerRuleLimit = context.getMaskingConfig().getIpRangesPerRuleLimit();
		if (ruleIPCount > ipsPerRuleLimit) {
			logger.error("[{}-{}] IP range count exceeded [{}] for rule {}. Ignoring", goType, ipRangeType,
					ruleIPCount, ruleIndex);
			if (context.getProtectionEventService() != null) {
				context.getProtectionEventService().openEvent(ProtectionLimitType.FwMaskRuleIpCount, ruleMk,
						context.getManagerMk(), Sets.newHashSet(context.getFwConfigMk()), ipsPerRuleLimit,
						(long) ruleIPCount, context.getSession().getSessionInitTime(),
						MaskingUtils.getProtectionEventBookmark(context.getFwConfigMk()));
			}
			return true;
		}
		return false;
	}

	@Override
	public void removeRule(Integer ruleIndex) {
		ruleStaticIPRangeMap.remove(ruleIndex);
		ruleTranslatedIPRangeMap.remove(ruleIndex);
	}

	// Reset the resources after adding the rules
	@Override
	public void postAddRules() {
		// After this, context.getIPRangeCache() returns null, and a later getOrCreateIPRangeCache
		// call on the same context would build a new cache.
		ipRangeCache.clear();
		context.getMemoryWatcher().unwatch(ipRangeCache);
		context.setIPRangeCache(null);
	}

	@Override
	public boolean isMasked(Integer maskedRuleIndex, Integer maskingRuleIndex) {
		// The static check is done first. A rule masked on static ranges is rechecked on
		// translated ranges only if either rule has exclusions, so both checks must pass.
		boolean isMasked = isMasked(maskedRuleIndex, maskingRuleIndex, IPRange.STATIC_IPS);
		if (isMasked && considerSGExclusion
				&& (rulesWithExcl.contains(maskedRuleIndex) || rulesWithExcl.contains(maskingRuleIndex))) {
			// For example, if masked rule 3 is in rulesWithExcl and masking rule 7 is not, rule
			// 3's translated ranges are compared with rule 7's static ranges, because
			// getRuleIPRanges falls back to static for rule 7.
			isMasked = isMasked(maskedRuleIndex, maskingRuleIndex, IPRange.TRANSLATED_IPS);
		}
		return isMasked;
	}

	public boolean isMasked(Integer maskedRuleIndex, Integer maskingRuleIndex, IPRange ipRangeType) {
		Range[] maskedRuleIPRanges = getRuleIPRanges(maskedRuleIndex, ipRangeType);
		Range[] maskingRuleIPRanges = getRuleIPRanges(maskingRuleIndex, ipRangeType);

		// A rule with no stored ranges, such as one rejected in addRule, can neither mask nor be
		// masked.
		boolean isMasked = maskedRuleIPRanges != null && maskingRuleIPRanges != null
				&& RangeMaskingHelper.isSubset(maskedRuleIPRanges, maskingRuleIPRanges);
		logger.debug("[{}-{}] result for maskedRule - {}, maskingRule - {} is {}", goType, ipRangeType,
				maskedRuleIndex, maskingRuleIndex, isMasked);
		return isMasked;
	}

	public Range[] getRuleIPRanges(Integer ruleIndex, IPRange ipRangeType) {
		// Only static lookups and rules without exclusions read the static map. A translated
		// lookup for a rule in rulesWithExcl reads the translated map.
		IntRangeMultimap ruleIpRangeMap = (ipRangeType == IPRange.STATIC_IPS
				|| !rulesWithExcl.contains(ruleIndex)) ? ruleStaticIPRangeMap : ruleTranslatedIPRangeMap;
		return ruleIpRangeMap.get(ruleIndex);
	}

	private Set<Range> getGONumericRanges(Set<ModelKey> goMks, IPRange ipRangeType) {
		Set<Range> ipRanges = new HashSet<>();
		for (ModelKey goMk : goMks) {
			// Ranges of all grouping objects are joined in one set, so equal ranges from different
			// objects appear once. Overlaps are left for getGOIPRanges to sort out.
			ipRanges.addAll(Sets.newHashSet(ipRangeCache.get(goMk, ipRangeType)));
		}
		return ipRanges;
	}

	/**
	 * Loader used by the cache. Types other than IPSet and security group contribute no ranges.
	 */
	private static Set<Range> getGONumericRanges(ModelKey goMk, IPRange ipRangeType,
			MaskingContext context) {
		int objectType = goMk.getObjectType();
		if (VmwareUtils.isIPSetType(objectType)) {
			return getIPSetNumericRanges(goMk, ipRangeType, context);
		} else if (VmwareUtils.isSecurityGroupType(objectType)) {
			return getSGNumericRanges(goMk, ipRangeType, context);
		}
		return new HashSet<>();
	}

	private static Set<Range> getIPSetNumericRanges(ModelKey ipsetMk, IPRange ipRangeType,
			MaskingContext context) {
		// An IPSet yields the same ranges for both range types; ipRangeType is used here only in
		// the log message.
		IPSet ipSet = (IPSet) getUnchecked(context.getSession().get(ipsetMk,
				PropertyName._canonical.name()));
		if (ipSet != null) {
			return RangeMaskingHelper.convertIPNumericRanges(ipSet.getNumericRanges());
		}
		logger.error("[{}] IPSet {} does not exist", ipRangeType, ipsetMk);
		return new HashSet<>();
	}

	private static Set<Range> getSGNumericRanges(ModelKey sgMk, IPRange ipRangeType,
			MaskingContext context) {
		GOIPTranslationStore goIpTransStore = context.getGoIpTransStore();
		Set<Range> ipRanges = new HashSet<>();

		// Static SG ranges are the union of the ranges of every IPSet the SG lists. These are
		// fetched through the context's cache, so each IPSet is loaded at most once while its
		// entry stays cached.
		switch (ipRangeType) {
		case STATIC_IPS:
			SecurityGroup securityGroup = (SecurityGroup) getUnchecked(context.getSession().get(sgMk,
					PropertyName._canonical.name()));
			if (securityGroup != null) {
				Set<ModelKey> allIpsetMks = toModelKeys(securityGroup.getAllIPSets());
				ipRanges = allIpsetMks.stream()
						.flatMap(mk -> Arrays.stream(context.getIPRangeCache().get(mk, ipRangeType)))
						.collect(Collectors.toSet());
			} else {
				logger.warn("SG {} does not exist", sgMk);
			}
			break;
		// Translated SG ranges come from the translation store. A missing entry or a failure
		// leaves the result empty instead of throwing.
		case TRANSLATED_IPS:
			try {
				GroupingObjectSingletonDO goSingleton = goIpTransStore.get(sgMk);
				if (goSingleton != null) {
					ipRanges.addAll(RangeMaskingHelper.convertIPNumericRanges(goSingleton.getIpRangeList(),
							false));
				} else {
					logger.debug("[{}] Translated IPs not found for SG - {}", ipRangeType, sgMk);
				}
			} catch (Exception e) {
				logger.error("[{}] Error while fetching translated IPs for SG - {}", ipRangeType, sgMk, e);
			}
			break;
		default:
			break;
		}
		return ipRanges;
	}

	private static IPRangeCache getOrCreateIPRangeCache(MaskingContext context) {
		IPRangeCache ipRangeCache = context.getIPRangeCache();
		if (ipRangeCache == null) {
			// The configured size is in megabytes; IPRangeCache turns it into a weight limit in
			// bytes.
			int maxCacheSizeMb = (int) context.getMaskingConfig().getIpRangeCacheSizeMb();
			logger.info("Initializing IPRangeCache of max size {} Mb", maxCacheSizeMb);
			ipRangeCache = new IPRangeCache(maxCacheSizeMb, context);
			context.setIPRangeCache(ipRangeCache);
		}
		return ipRangeCache;
	}

	/**
	 * Cache that stores the GO IP ranges, kept in the masking context.
	 */
	public static class IPRangeCache implements Sizeable {

		/**
		 * Keyed by the grouping object's key string and range type. Entries are weighed by the
		 * estimated size of their range arrays, so eviction is bounded by bytes, not entry count.
		 */
		private final LoadingCache<Pair<String, IPRange>, Range[]> cache;
		/**
		 * Makes clear() act only once, so stats are logged and entries invalidated on the first
		 * call only.
		 */
		private boolean cleared = false;
		/**
		 * getSizeInBytes reports this configured maximum, not the weight currently held.
		 */
		private final int cacheSizeBytes;

		IPRangeCache(int maxCacheSizeMb, final MaskingContext context) {
			cacheSizeBytes = maxCacheSizeMb * SizeHelper.MB_TO_BYTES;
			cache = CacheBuilder.newBuilder()
					.weigher((key, ipRanges) -> SizeHelper
							.estimateObjArraySize((Range[]) ipRanges, 32))
					.maximumWeight(cacheSizeBytes).recordStats().concurrencyLevel(4)
					.build(new CacheLoader<Pair<String, IPRange>, Range[]>() {
						@Override
						public Range[] load(Pair<String, IPRange> key) {
							String goMkStr = key.getLeft();
							IPRange ipRangeType = key.getRight();
							Set<Range> ranges = getGONumericRanges(ModelKey.create(goMkStr), ipRangeType,
									context);
							return ranges.toArray(new Range[ranges.size()]);
						}
					});
		}

		public Range[] get(ModelKey goMk, IPRange ipRangeType) {
			// IPSets are always cached under STATIC_IPS, so static and translated requests for the
			// same IPSet share one entry.
			IPRange keyRangeType = VmwareUtils.isIPSetType(goMk.getObjectType()) ? IPRange.STATIC_IPS
					: ipRangeType;
			return cache.getUnchecked(Pair.of(goMk.getKey(), keyRangeType));
		}

		public void clear() {
			if (!cleared) {
				logger.info("IPRangeCache stats: {}", cache.stats());
				cleared = true;
				cache.invalidateAll();
			}
		}

		@Override
		public int getSizeInBytes() {
			return cacheSizeBytes;
		}
	}
}
