/*
 * Static helpers for masking. They read a rule's GO members as an "any" flag paired with a set of
 * model keys, load and cache the SG exclusion set on a MaskingContext, and build one bookmark
 * string per firewall config key.
 */
package com.pelvanix.events.firewall.mask;

import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.denormalized.RuleAppliedTo;
import com.pelvanix.model.denormalized.RuleDataDO;
import com.pelvanix.programs.groups.SGExclusionStore;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

public class MaskingUtils {

	public static Pair<Boolean, Set<ModelKey>> getRuleGOMembers(RuleDataDO ruleDataDO, MaskingTypes.GO goType) {
		// Every GO constant has a case that returns. The throw below runs only for a constant
		// without a case, and a null goType fails first with NullPointerException at the switch.
		switch (goType) {
		case SOURCE:
			return Pair.of(ruleDataDO.getAnySource(), toMks(ruleDataDO.getConfiguredSourcesList()));
		case DESTINATION:
			return Pair.of(ruleDataDO.getAnyDestination(), toMks(ruleDataDO.getConfiguredDestinationsList()));
		case APPLIED_TO:
			Set<ModelKey> appliedToMks = getAppliedToMks(ruleDataDO.getAppliedToList());
			return Pair.of(ruleDataDO.getAnyAppliedTo(), appliedToMks);
		}
		throw new UnsupportedOperationException("Invalid propertyType - " + goType);
	}
	
	public static Set<ModelKey> getAppliedToMks(List<RuleAppliedTo> appliedTo) {
		// A null list gives a null set, not an empty one, so the APPLIED_TO pair can hold null on
		// its right side.
		if (appliedTo == null) {
			return null;
		}
		// Entries without an entity reference are dropped, and duplicate keys collapse in the set.
		return appliedTo.stream().filter(RuleAppliedTo::hasEntityRef).map(T -> ModelKey.create(T.getEntityRef().getModelKey()))
				.collect(Collectors.toSet());
	}

	public static Set<ModelKey> getSGsWithExcludedMembers(MaskingContext context) {
		Set<ModelKey> sgsWithExcludedMembers = context.getSGsWithExcludedMembers();
		// The first call queries the store for the manager key and caches the result on the
		// context. This needs the session and managerMk set. If the store returns null, the query
		// repeats on every call.
		if (sgsWithExcludedMembers == null) {
			SGExclusionStore sgExclStore = new SGExclusionStore(context.getSession().getConfigStore());
			sgsWithExcludedMembers = sgExclStore.getSGsWithExcludedMembers(context.getManagerMk());
			context.setSGsWithExcludedMembers(sgsWithExcludedMembers);
		}
		return sgsWithExcludedMembers;
	}

	public static Set<ModelKey> toMks(Collection<ReferenceDO> refDOs) {
		return refDOs.stream().map(refDO -> ModelKey.create(refDO.getModelKey())).collect(Collectors.toSet());
	}

	/**
	 * The result is guaranteed to be a unique string per fwConfigMk 
	 * 
	 */
	public static String getProtectionEventBookmark(ModelKey fwConfigMk) {
		// Simple class name, a dash, then the key's toString, e.g. "FirewallMaskingProcessor-"
		// followed by the key text.
		return FirewallMaskingProcessor.class.getSimpleName() + "-" + fwConfigMk;
	}
}
