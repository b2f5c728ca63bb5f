package com.pelvanix.programs.search;

import com.pelvanix.storage.flowstore.MissingPropertyHandler;

import java.util.Map;

/**
 *
 * Allows a boolean tree to be constructed:
 * 
 * 							And(Doc) = false           
 * 								/			\
 *     true or false - Or(Doc) = false     true or false
 *          /      \
 *   true or false true or false         
 */
public interface BoolFilter<T> extends Filter<T,Boolean> {

	@Override
	Boolean evaluate(T doc, Map<Integer,Boolean> memoizationMap);

	@Override
	Boolean evaluate(T doc, MissingPropertyHandler missingPropertyHandler, Map<Integer,Boolean> memoizationMap);

	/**
	 * Children may be any Filter, so comparator leaves and nested boolean nodes can be mixed in
	 * one tree.
	 */
	Filter<T,Boolean> getLeft();

	Filter<T,Boolean> getRight();

}
