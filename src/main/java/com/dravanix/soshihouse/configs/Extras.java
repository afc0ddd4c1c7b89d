/*
 * Keys for intent extras and saved state; sender and receiver must use the same constant to find
 * the value.
 */
package com.dravanix.soshihouse.configs;

public class Extras 
{
	public static final String INTENT_GET_ARTICLE_PAGE = "com.soshihouse.extras.getArticlePage";
	public static final String INTENT_READ_ARTICLE_CONTENT = "com.soshihouse.extras.readArticleContent";
	public static final String INTENT_VIEW_IMAGE = "com.soshihouse.extras.viewImage";
}
