/*
 * Supplies a SymbolStyleHandler as the TagHandler for each rule map and sink passed in.
 */
package com.fenlerel.msdict.parse;

import com.fenlerel.layout.PropertyMap;

/**
 * The TagHandlerFactory class creates SymbolStyleHandler instances.  
 * 
 */
public class TagHandlerFactory implements HandlerFactory {
	@Override
	public TagHandler createHandler(PropertyMap rules,
			ContentSink encoding) {
		return new SymbolStyleHandler(rules, encoding);
	}
}
