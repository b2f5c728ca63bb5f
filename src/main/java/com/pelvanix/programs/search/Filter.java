/*
 * Evaluates a document to an X result, optionally with a missing-property handler, using an
 * Integer-keyed memoization map.
 */
package com.pelvanix.programs.search;

import com.pelvanix.storage.flowstore.MissingPropertyHandler;

import java.util.Map;

public interface Filter<T,X> {


	
	Integer getIdentity();
	
	void setIdentity(Integer identity);
	
	X evaluate(T doc,Map<Integer,X> memoizationMap);

	X evaluate(T doc, MissingPropertyHandler missingPropertyHandler, Map<Integer,X> memoizationMap);

}
