/*
 * Turns a feed response string into a Bundle holding an ArrayList of Article under
 * SoshiRequestManager.RECEIVER_EXTRA_ARTICLE_LIST. parseResult reads the root "feeds" array and
 * fills a new Article from each element, in array order. The getters are strict: a missing key or
 * a wrong type throws JSONException, which ends the whole parse, so no partial list is ever
 * returned.
 */
package com.dravanix.soshihouse.factory;

import android.os.Bundle;

import com.dravanix.soshihouse.configs.JSONTag;
import com.dravanix.soshihouse.models.Article;
import com.dravanix.soshihouse.requestmanager.SoshiRequestManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleListFactory 
{
	public static Bundle parseResult(String wsResponse) throws JSONException
	{
		// Create Array object to be returned
		ArrayList<Article> articleList = new ArrayList<Article>();

		// Get root JSONObject
		JSONObject root = new JSONObject(wsResponse);

		// Get array of Article infos from JSON Object
		JSONArray jsonFeeds = root.getJSONArray(JSONTag.ARTICLE_LIST_ROOT_FEEDS);
		// An empty "feeds" array gives a bundle with an empty list rather than an error.
		int size = jsonFeeds.length();

		// Add them to List<Article>
		for(int i=0; i<size; i++) 
		{
			// Get each JSON Object
			JSONObject jsonArticle = jsonFeeds.getJSONObject(i);
			
			Article article = new Article();
			// The id must convert to an int; every other field is read as a string.
			article.article_id = jsonArticle.getInt(JSONTag.ARTICLE_LIST_ELEM_ARTICLE_ID);
			article.title = jsonArticle.getString(JSONTag.ARTICLE_LIST_ELEM_TITLE);
			article.content = jsonArticle.getString(JSONTag.ARTICLE_LIST_ELEM_CONTENT);
			article.image = jsonArticle.getString(JSONTag.ARTICLE_LIST_ELEM_IMAGE);
			article.description = jsonArticle.getString(JSONTag.ARTICLE_LIST_ELEM_DESCRIPTION);
			article.permalink = jsonArticle.getString(JSONTag.ARTICLE_LIST_ELEM_PERMALINK);
			article.pubdate = jsonArticle.getString(JSONTag.ARTICLE_LIST_ELEM_PUBLISHED_DATE);
			article.youtube = jsonArticle.getString(JSONTag.ARTICLE_LIST_ELEM_YOUTUBE);
			article.publisher = jsonArticle.getString(JSONTag.ARTICLE_LIST_ELEM_PUBLISHER);
			articleList.add(article);
		}

		Bundle bundle = new Bundle();
		// Callers read the list back with this same key from the returned bundle.
		bundle.putParcelableArrayList(SoshiRequestManager.RECEIVER_EXTRA_ARTICLE_LIST, articleList);

		return bundle;
	}
}
