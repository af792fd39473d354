/*
 * Pairs a page number and a flag with the IndexCache that produced them.
 */
package com.fenlerel.audio.cache;

class IndexResult {
	final IndexCache owner;
	int page;
	boolean exact;

	IndexResult(IndexCache owner, int page, boolean exact) {
		this.owner = owner;
		this.page = page;
		this.exact = exact;
	}
}
