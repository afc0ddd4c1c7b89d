/*
 * Keeps one lazily created instance whose public articleList any code may read or replace;
 * getInstance builds that instance on its first call and returns the same one afterwards.
 */
package com.dravanix.soshihouse.memprovider;

import com.dravanix.soshihouse.models.Article;

import java.util.ArrayList;

/**
 * Process-wide holder of the last article page that SoshiRequestManager received, so a screen
 * that was paused when it arrived can still show it.
 */
public class MemoryProvider {

	private static MemoryProvider sInstance;

	/**
	 * Null until some caller assigns a list.
	 */
	public ArrayList<Article> articleList;

	public static MemoryProvider getInstance() {
		if (sInstance == null) {
			sInstance = new MemoryProvider();
		}

		return sInstance;
	}
}
