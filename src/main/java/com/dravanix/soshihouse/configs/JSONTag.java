/*
 * Key names in the article feed JSON: a root "feeds" array whose objects carry these fields, which
 * ArticleListFactory copies one-to-one into Article fields.
 */
package com.dravanix.soshihouse.configs;

public class JSONTag 
{
	public static final String ARTICLE_LIST_ROOT_FEEDS = "feeds";
	public static final String ARTICLE_LIST_ELEM_ARTICLE_ID = "id";
	public static final String ARTICLE_LIST_ELEM_TITLE = "title";
	public static final String ARTICLE_LIST_ELEM_CONTENT = "content";
	public static final String ARTICLE_LIST_ELEM_IMAGE = "image";
	public static final String ARTICLE_LIST_ELEM_DESCRIPTION = "description";
	public static final String ARTICLE_LIST_ELEM_PERMALINK = "permalink";
	public static final String ARTICLE_LIST_ELEM_PUBLISHED_DATE = "pubdate";
	public static final String ARTICLE_LIST_ELEM_YOUTUBE = "youtube";
	public static final String ARTICLE_LIST_ELEM_PUBLISHER = "publisher";
}
