package com.pelvanix.events.firewall.mask;

import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.pelvanix.model.denormalized.ProtocolPortRange;
import com.pelvanix.model.denormalized.Range;
import com.pelvanix.model.denormalized.RuleDataDO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceMaskingStage extends BooleanMaskingStage {

	private static final Logger logger = LoggerFactory.getLogger(ServiceMaskingStage.class);

	/**
	 * Collects services from every added rule. removeRule does not shrink it, so postAddRules
	 * still indexes ranges of removed rules.
	 */
	private Set<ProtocolPortRange> allServices = Sets.newConcurrentHashSet();
	private Map<Integer, Pair<Boolean, Set<ProtocolPortRange>>> fwRuleToServiceMap = new ConcurrentHashMap<>();
	/**
	 * protocol -> (original port range -> ids of the elementary non-overlapping pieces that range
	 * covers).
	 */
	private Map<String, Map<Range, Set<Integer>>> protocolToRangeIndMapMap = new ConcurrentHashMap<>();

	/**
	 * Source of piece ids. It only grows, so ids stay unique across protocols and across
	 * postAddRules calls.
	 */
	private AtomicInteger allUniqueServiceCount = new AtomicInteger();
	
	//This is used in case of empty service list.
	private AtomicInteger dummyInd = new AtomicInteger();
	
	@Override
	public boolean addRule(Integer ruleIndex, RuleDataDO ruleDataDO) {
		
		boolean isAnyService = ruleDataDO.getAnyService();
		List<ProtocolPortRange> protocolPortRange = ruleDataDO.getProtocolPortRangeList();
		
		// A rule with no services keeps an empty list if it is any-service. Otherwise it gets its
		// own DUMMY port, distinct from every other rule's. An any-service rule can therefore mask
		// it, but no other service-less rule can.
		if (protocolPortRange == null || protocolPortRange.isEmpty()) {
			protocolPortRange = new ArrayList<>();
			if(!isAnyService) {
				addDummyPortocolPortRange(protocolPortRange);
			}
		}
		
		//Needed for checking masking in case of empty list.
		protocolPortRange = getDummyPortRangeAddedToEmptyList(protocolPortRange);
		
		// Services go into the index before an any-service rule's list is cleared, so their ranges
		// are still indexed.
		allServices.addAll(Sets.newHashSet(protocolPortRange));
		// Any-service rules are stored with an empty set; only the flag decides for them.
		if(isAnyService) {
			protocolPortRange = new ArrayList<>();
		}
		Set<ProtocolPortRange> rangeSet = Sets.newHashSet(protocolPortRange);
		fwRuleToServiceMap.put(ruleIndex, Pair.of(isAnyService, rangeSet));
		return true;
	}
	
	@Override
	public void removeRule(Integer ruleIndex) {
		fwRuleToServiceMap.remove(ruleIndex);
	}
	
	@Override
	public void postAddRules() {
		
		// isMasked looks up every range of both rules in this index. Run this after the last
		// addRule and before any isMasked call.
		Multimap<String, Range> protocolToPortRangeMap = HashMultimap.create();
		
		for(ProtocolPortRange protocolPortRange : allServices) {
			protocolToPortRangeMap.putAll(protocolPortRange.getProtocol(), protocolPortRange.getPortRangeList());
		}
		
		// HashMultimap already drops duplicate ranges per protocol, and the set copy keeps each
		// range once as the index build requires.
		for(Map.Entry<String, Collection<Range>> protocolEntry : protocolToPortRangeMap.asMap().entrySet()) {
			protocolToRangeIndMapMap.put(protocolEntry.getKey(),
					getNonOverlappingPortRangeIndices(Sets.newHashSet(protocolEntry.getValue())));
		}
	}

	@Override
	public boolean isMasked(Integer maskedRuleIndex, Integer maskingRuleIndex) {
		
		Pair<Boolean, Set<ProtocolPortRange>> maskedPortRangePair = fwRuleToServiceMap.get(maskedRuleIndex);
		Pair<Boolean, Set<ProtocolPortRange>> maskingPortRangePair = fwRuleToServiceMap.get(maskingRuleIndex);
		
		if (maskedPortRangePair == null || maskingPortRangePair == null) {
			logger.warn("[SVC] Invalid rule id - {} or {}", maskedRuleIndex, maskingRuleIndex);
			return false;
		}
		
		boolean maskingFwRuleContainAnySvc = maskingPortRangePair.getKey();
		boolean maskedFwRuleContainAnySvc = maskedPortRangePair.getKey();
		
		// A masking rule with any service masks everything. An any-service rule is masked only by
		// another any-service rule.
		boolean isMasked = maskingFwRuleContainAnySvc ||
				//If masking rule does not contain any svc but masked rule does, then masked is not possible
				//because there won't be any any,any.
				(!maskedFwRuleContainAnySvc && checkIsMasked(maskedPortRangePair.getValue(), maskingPortRangePair.getValue()));
		logger.debug("[SVC] result for maskedRule - {}, maskingRule - {} is {}",
				maskedRuleIndex, maskingRuleIndex, isMasked);
		return isMasked;
	}

	/**
	 * Masked when every piece id of the masked ranges is also a piece id of the masking ranges.
	 * With pieces [1,4]=0, [5,9]=1, [10,10]=2, [11,19]=3, [20,20]=4: [1,10] is {0,1,2} and [5,20]
	 * is {1,2,3,4}, so [5,20] does not mask [1,10].
	 */
	private boolean checkIsMasked(ProtocolPortRange maskedProtocolPortRange,
			ProtocolPortRange maskingProtocolPortRange) {
		
		// The protocol and each of its ranges must have been indexed by postAddRules.
		Map<Range, Set<Integer>> rangeMap = protocolToRangeIndMapMap.get(maskedProtocolPortRange.getProtocol());
		
		Set<Integer> maskedRangeMappedInd = new HashSet<>();
		for(Range range : maskedProtocolPortRange.getPortRangeList()) {
			maskedRangeMappedInd.addAll(rangeMap.get(range));
		}
		
		Set<Integer> maskingRangeMappedInd = new HashSet<>();
		for(Range range : maskingProtocolPortRange.getPortRangeList()) {
			maskingRangeMappedInd.addAll(rangeMap.get(range));
		}
		
		return Sets.difference(maskedRangeMappedInd, maskingRangeMappedInd).size() == 0;
	}
	
	/**
	 * This is the main function to calculate if a rule is masked or not.
	 */
	private boolean checkIsMasked(Set<ProtocolPortRange> maskedProtocolPortRange,
			Set<ProtocolPortRange> maskingProtocolPortRange) {
		
		//direct mask.
		boolean isDirectMask = Sets.difference(maskedProtocolPortRange, maskingProtocolPortRange).size() == 0;
		// An empty masked set, or one contained in the masking set, is masked without further
		// checks. Otherwise each masked entry must be covered by one masking entry of the same
		// protocol; coverage is not combined across several masking entries.
		if(!isDirectMask && maskedProtocolPortRange.size() != 0) {
			//for every masked rule, there should be a rule inside maskingprotocolRange list
			//which can mask it (both should have same protocol and all its ranges should be inside
			//the ranges of the masking fw rule).
			for(ProtocolPortRange maskedProtocolRangeVal : maskedProtocolPortRange) {
				boolean isMasked = false;
				for(ProtocolPortRange maskingProtocolRangeVal : maskingProtocolPortRange) {
					if(maskingProtocolRangeVal.getProtocol().equals(maskedProtocolRangeVal.getProtocol())) {
						isMasked = checkIsMasked(maskedProtocolRangeVal, maskingProtocolRangeVal);
					}
					if(isMasked) {
						break;
					}
				}
				if(!isMasked) {
					return false;
				}
			}
		}
		
		return true;
	}


	/**
	 * For putting empty svc list in dummy svc for range masking.
	 */
	private void addDummyPortocolPortRange(List<ProtocolPortRange> protocolPortRange) {
		// Each call takes the next value, so no two service-less rules share a dummy port.
		int dummyVal = dummyInd.getAndIncrement();
		protocolPortRange.add(
				ProtocolPortRange.newBuilder()
				.setProtocol("DUMMY")
				.addPortRange(
						Range.newBuilder()
						.setStart(dummyVal)
						.setEnd(dummyVal)
						.build()
						).build()
				);
	}

	
	
	/**
	 * Sometimes we get list like -
	 * ProtoclPortRange { protocol: 1 }
	 * Here port range is empty. Since this is simply being used for masking, we can substitute an empty range with
	 * a range of value 1 -> 1.
	 */
	private static List<ProtocolPortRange> getDummyPortRangeAddedToEmptyList(List<ProtocolPortRange> protocolPortRange) {
		List<ProtocolPortRange> substitutionList = new ArrayList<>();
		for(ProtocolPortRange ppr : protocolPortRange) {
			if(ppr.getPortRangeList() == null || ppr.getPortRangeList().size() == 0) {
				// mergeFrom keeps the protocol and adds port range [1,1]. A port-less entry is
				// then covered by any range of the same protocol that includes port 1.
				substitutionList.add(ProtocolPortRange.newBuilder()
						.mergeFrom(ppr)
						.addPortRange(Range.newBuilder()
								.setStart(1)
								.setEnd(1)).build());
			} else {
				substitutionList.add(ppr);
			}
		}
		return substitutionList;
	}

	
	

//////////////////////////////////////////////////////////////////////////////////////////////////////////
/////////////////////////////////////////////////////////////////////////////////////////////////////////
//Non overlapping port range indices generation.
//////////////////////////////////////////////////////////////////////////////////////////////////////////
	private static Set<Integer> getRangeSubSets(Range range, Map<Integer, Range> nonOverlappingStepRangeMap) {
		
		Set<Integer> rangeIndices = new HashSet<>();
		
		// Collects the ids of the pieces lying wholly inside the given range.
		com.google.common.collect.Range<Integer> targetRange = com.google.common.collect.Range.closed(range.getStart(), range.getEnd());
		
		for(Map.Entry<Integer, Range> subRangeEntry : nonOverlappingStepRangeMap.entrySet()) {
			if(targetRange.encloses(com.google.common.collect.Range.closed(subRangeEntry.getValue().getStart(), subRangeEntry.getValue().getEnd()))) {
				rangeIndices.add(subRangeEntry.getKey());
			}
		}
		return rangeIndices;
	}
	
	static class PortRangeExt {
		int position;
		Range range;
		PortRangeExt(int position, Range range) {
			this.position = position;
			this.range = range;
		}
	}

	/**
	 * Splits the ranges into elementary pieces and maps each range to its piece ids. [1,10] and
	 * [5,20] give [1,4], [5,9], [10,10], [11,19], [20,20], as in the checkIsMasked example.
	 */
	public Map<Range, Set<Integer>> getNonOverlappingPortRangeIndices(Collection<Range> dedupPortRanges) {

		//step 1: Build a sorted list of start and end positions.
		List<PortRangeExt> portRangeExtList = new ArrayList<>();
		for (Range range : dedupPortRanges) {
			portRangeExtList.add(new PortRangeExt(range.getStart(), range));
			portRangeExtList.add(new PortRangeExt(range.getEnd(), range));
		}

		//Note - diff conditions are very important as they help the algorithm.
		//It in effect ensures the range already enclose the current position is pushed first in
		//the list.
		Collections.sort(portRangeExtList, (r1, r2) -> {
			int diff = r1.position - r2.position;
			if (diff == 0) {
				//First all positions with equal position comparison are aligned near each other.
				//Among equal positions, the range whose start appears later is put first.
				diff = r2.range.getStart() - r1.range.getStart();
			}
			if (diff == 0) {
				//In case two ranges have the same start, push the range with the larger end first.
				diff = r2.range.getEnd() - r1.range.getEnd();
			}
			return diff;
		});


		//Step 2: merge these ranges to form consecutive unique ranges 
		//accounting for omission or inclusion.
		Map<Range, Set<Integer>> rangeToNonOverlappingMap = new HashMap<>();

		//map keeping the index as key and the consecutive range as value.
		Map<Integer, Range> nonOverlappingStepRangeMap = new HashMap<>();

		
		//These are range which already started but not closed.
		Set<Range> incompleteRanges = new HashSet<>();
		
		Range.Builder rangeToAdd = Range.newBuilder();
		for (PortRangeExt portRangeExt : portRangeExtList) {
			
			boolean isAddedInThisIteration = false;
			// A range's first occurrence in the sorted list is its start and its second is its
			// end. The input must therefore hold each range only once.
			if (!incompleteRanges.contains(portRangeExt.range)) {
				isAddedInThisIteration = true;
				incompleteRanges.add(portRangeExt.range);
			}

			int currentEndAdded = 0;

			if (!rangeToAdd.hasStart()) {
				rangeToAdd = rangeToAdd.setStart(portRangeExt.position);
				continue;
			} else {
				// The pending start is already past this position because a piece was just closed
				// here. Nothing new is emitted.
				if (rangeToAdd.getStart() > portRangeExt.position) {
					currentEndAdded = rangeToAdd.getStart() - 1;
				} else if (rangeToAdd.getStart() < portRangeExt.position) {
					// The piece stops just before this point so that the point begins the next
					// piece.
					rangeToAdd = rangeToAdd.setEnd(portRangeExt.position - 1);
					currentEndAdded = portRangeExt.position - 1;
				} else {
					rangeToAdd = rangeToAdd.setEnd(portRangeExt.position);
					currentEndAdded = portRangeExt.position;
				}
			}

			if (rangeToAdd.hasEnd()) {
				addNextRangeStep(nonOverlappingStepRangeMap, rangeToAdd.build());
			}

			if (!isAddedInThisIteration) {
				if (incompleteRanges.contains(portRangeExt.range)) {
					// At a range's end point, emit the remainder up to the point inclusive, then
					// record which pieces the range covers.
					if (currentEndAdded < portRangeExt.position) {
						//add the range step from currentAddedEnd + 1 to portRangeExt.position.
						addNextRangeStep(nonOverlappingStepRangeMap, rangeToAdd.setStart(currentEndAdded + 1)
								.setEnd(portRangeExt.position).build());
						currentEndAdded = portRangeExt.position;
					}

					rangeToNonOverlappingMap.put(portRangeExt.range, getRangeSubSets(portRangeExt.range, nonOverlappingStepRangeMap));
					incompleteRanges.remove(portRangeExt.range);
				}
			}
			
			//clear previous
			rangeToAdd.clear();

			if (!incompleteRanges.isEmpty()) {
				//prepare new start.
				rangeToAdd.setStart(currentEndAdded + 1);
			} else {
				// With no range open, later ranges cannot enclose these pieces. The ids stay
				// unique because the counter is never reset.
				nonOverlappingStepRangeMap.clear();
			}
		}

		Preconditions.checkArgument(incompleteRanges.size() == 0, "Incomplete range is not empty... Something wrong with algo.");
		Preconditions.checkArgument(!rangeToAdd.hasStart() && !rangeToAdd.hasEnd(), "rangeToAdd is not empty... Something wrong with algo.");

		return rangeToNonOverlappingMap;
	}

	private void addNextRangeStep(Map<Integer, Range> nonOverlappingStepRangeMap, Range builtRange) {
		// Skips a piece that is already present so that it does not get a second id.
		if (!nonOverlappingStepRangeMap.values().contains(builtRange)) {
			nonOverlappingStepRangeMap.put(allUniqueServiceCount.getAndIncrement(), builtRange);
		}
	}
}
