/*
 * Three feed page URLs, each a fixed file name appended directly to ROOT_URL, so the root must end
 * with a slash.
 */
package com.dravanix.soshihouse.configs;

public class WebServicesURL 
{
	// The system property soshihouse.root points the app at another feed server.
	public static final String ROOT_URL = System.getProperty("soshihouse.root", "http://www.feedhost.example/soshihouse/feeds/"); 
	
	public static final String ARTICLE_JSON_PAGE_1 = ROOT_URL + "shfeeds.json";
	
	public static final String ARTICLE_JSON_PAGE_2 = ROOT_URL + "shfeeds2.json";
	
	public static final String ARTICLE_JSON_PAGE_3 = ROOT_URL + "shfeeds3.json";
	
}
