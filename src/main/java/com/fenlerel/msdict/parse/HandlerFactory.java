package com.fenlerel.msdict.parse;

import com.fenlerel.layout.PropertyMap;

/**
 * HandlerFactory classes are used to create the handler
 * objects that build the node tree from tagged content.
 * 
 */
public interface HandlerFactory {
  /**
   * Returns a handler that reads styles from rules and decodes text through encoding.
   */
  TagHandler createHandler(PropertyMap rules, ContentSink encoding);
}
