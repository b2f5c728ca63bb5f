package com.pelvanix.programs.search;

import com.pelvanix.storage.flowstore.MissingPropertyHandler;

import java.util.Map;

/**
 * Allows a leaf in a boolean logic to be constructed, e.g. name=my-host
 * 
 * 					   root - Or(Doc) = false
 * 						/		\
 *     name=my-host - Or(Doc)   Or(Doc) = false
 * 				/      \
 *   name=your-host  name=other-host
 */
public interface ComparatorFilter<T> extends Filter<T,Boolean> {

	
	/**
	 * Used by the filter evaluator to determine if the document derived from the host, 
	 * user, or account qualifies for inclusion. 
	 */
	@Override
	Boolean evaluate(T doc, Map<Integer,Boolean> memoizationMap);


	@Override
	Boolean evaluate(T doc, MissingPropertyHandler missingPropertyHandler, Map<Integer,Boolean> memoizationMap);


	/**
	 * Returns the model key of the object the filter belongs to.
	 */
	String getId();
	
	Operator getOp();
	
	/**
	 * Return a value for the object.
	 */
	Object getValue();
	
	/**
	 * AND and OR share this enum with the comparison operators, so code that switches on Operator
	 * has to handle all six.
	 */
	enum Operator {
		EQ,
		NEQ,
		MEMBER_OF,
		NOT_MEMBER_OF,
		AND,
		OR
	}
}
