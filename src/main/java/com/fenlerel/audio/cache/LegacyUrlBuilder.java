/*
 * Builds request URLs by rewriting one base URL. The list and collation URLs replace each "playN?"
 * in it, and the play URL appends the output format and the encoded word.
 */
package com.fenlerel.audio.cache;

import com.fenlerel.msdict.query.QueryBuilder;

public class LegacyUrlBuilder implements UrlBuilder {
	protected String baseUrl;
	
	public LegacyUrlBuilder(String baseUrl) {
		this.baseUrl = baseUrl;
	}
	
	/**
	 * Replaces every non-overlapping match of key from left to right. For example, "a/playN?x"
	 * with key "playN?" and value "strcmpN?" gives "a/strcmpN?x". A source that does not contain
	 * key comes back unchanged.
	 */
	private String replaceToken(String source, String key, String value) {
		StringBuffer newUrl = new StringBuffer();

		int replacementPos = 0;
		int keyLen = key.length();
		int keyPos = source.indexOf(key);
		while (keyPos != -1) {
			newUrl.append(source.substring(replacementPos, keyPos)).append(value);	

			replacementPos = keyPos + keyLen;
			keyPos = source.indexOf(key, replacementPos);			
		}	
		newUrl.append(source.substring(replacementPos, source.length()));

		return newUrl.toString();
	}

	@Override
	public String getAudioListUrl() {
		return replaceToken(baseUrl, "playN?", "audiolistN?");
	}
	
	@Override
	public String getPlayUrl(String outFmt, String utf8word) {
		StringBuffer urlWord = new StringBuffer();
		QueryBuilder.appendUtf8Encoded(utf8word, urlWord);
		return baseUrl + "&outFmt" + outFmt + "wordId=" + urlWord.toString();
	}

	@Override
	public String getStrcmpUrl() {
		return replaceToken(baseUrl, "playN?", "strcmpN?");
	}

}
