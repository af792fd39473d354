package com.fenlerel.audio.cache;

/**
 * Builds the three server URLs. outFmt is inserted right after "outFmt", so it must carry the "="
 * and the trailing "&".
 */
public interface UrlBuilder {
	/**
	 * Returns url for obtaining the audio list
	 */
	String getAudioListUrl();
	
	/**
	 * Returns url for downloading a word
	 * 
	 * @param outFmt the output format fragment
	 * @param utf8word the word name
	 */
	String getPlayUrl(String outFmt, String utf8word);
	
	/**
	 * Returns url for obtaining strcmp data
	 */
	String getStrcmpUrl();
}
