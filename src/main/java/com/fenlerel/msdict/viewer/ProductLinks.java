/*
 * Holds the product page URLs as a constant array with one entry.
 */
package com.fenlerel.msdict.viewer;

public class ProductLinks
{
	public static final String[] productUrls = new String[] {
        "http://www.vendor.example/mobile/products-mp.html?platform=Android",
		};
}
