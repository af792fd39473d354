/*
 * Builds request URLs for a service endpoint from a base URL and fixed query parameters for
 * publisher, product, site, bundle, version and language. All three URLs use the same parameters
 * in the same order. They differ in the path segment added to the base and, for play, in the
 * output format and encoded word at the end. The base URL is used as it is, so any separator
 * before the path segment must already be part of it.
 */
package com.fenlerel.audio.cache;

import com.fenlerel.msdict.query.QueryBuilder;

public class ServiceUrlBuilder implements UrlBuilder {
	protected String baseUrl;

	protected short publisherId;
	protected short productId;
	protected short siteId;
	protected short bundleId;
	protected int version;
	
	protected String languageId;

	public ServiceUrlBuilder(String baseUrl, String languageId,
			short publisherId, short productId, short siteId, short bundleId, int version) {
		super();
		this.baseUrl = baseUrl;
		
		this.languageId = languageId;
		
		this.publisherId = publisherId;
		this.productId = productId;
		this.siteId = siteId;
		this.bundleId = bundleId;
		this.version = version;
	}

	@Override
	public String getAudioListUrl() {
		return 
			baseUrl + "audiolist?" +
			"publisherId=" + publisherId + "&" +
			"productId=" + productId + "&" +
			"siteId=" + siteId + "&" +
			"bundleId=" + bundleId + "&" +
			"version=" + version + "&" +
			"languageId=" + languageId;
	}

	@Override
	public String getPlayUrl(String outFmt, String utf8word) {
		StringBuffer urlWord = new StringBuffer();
		QueryBuilder.appendUtf8Encoded(utf8word, urlWord);
		
		// outFmt is inserted as it is between "outFmt" and "wordId=", so it must carry its own "="
		// and trailing "&". AudioPlayer passes "=wav&", which gives "...&outFmt=wav&wordId="
		// followed by the encoded word.
		return 
			baseUrl + "play?" +
			"publisherId=" + publisherId + "&" +
			"productId=" + productId + "&" +
			"siteId=" + siteId + "&" +
			"bundleId=" + bundleId + "&" +
			"version=" + version + "&" +
			"languageId=" + languageId + "&" +
			"outFmt" + outFmt + "wordId=" + urlWord.toString();
	}

	@Override
	public String getStrcmpUrl() {
		return 
			baseUrl + "strcmp?" +
			"publisherId=" + publisherId + "&" +
			"productId=" + productId + "&" +
			"siteId=" + siteId + "&" +
			"bundleId=" + bundleId + "&" +
			"version=" + version + "&" +
			"languageId=" + languageId;
	}

}
