/*
 * Runs article-list fetches in the background, as a worker service constructed with a thread count
 * of three. Each intent's worker type and page are read, ArticleListWorker builds the result
 * bundle, and the outcome is reported through the service's success or failure send methods to the
 * receiver carried in the intent. Network and request errors are reported as connection failures,
 * while parsing and other runtime errors are reported as data failures.
 */
package com.dravanix.soshihouse.services;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.foxykeep.datadroid.exception.RestClientException;
import com.foxykeep.datadroid.network.NetworkConnection;
import com.foxykeep.datadroid.service.WorkerService;
import com.dravanix.soshihouse.configs.Extras;
import com.dravanix.soshihouse.workers.ArticleListWorker;

import java.io.IOException;
import java.net.URISyntaxException;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.xml.sax.SAXException;

public class SoshiService extends WorkerService {

	private static final int MAX_THREADS = 3;

	public static final int WORKER_TYPE_ARTICLE_LIST = 0;
	
	public SoshiService() {
		super(MAX_THREADS);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		// Sets up the default user agent for NetworkConnection before any request is made.
		NetworkConnection.generateDefaultUserAgent(this);
		
		int workerType = intent.getIntExtra("com.foxykeep.datadroid.extras.workerType", -1);
		// An unknown worker type sends no result at all.
		switch (workerType) {
			case WORKER_TYPE_ARTICLE_LIST:
				try {
					int page = intent.getIntExtra(Extras.INTENT_GET_ARTICLE_PAGE, 0);
					// A missing or non-positive page falls back to page 1.
					if (page > 0) {
						Bundle articleList = ArticleListWorker.start(this, page);
						sendSuccess(intent, articleList);
					} else {
						Bundle articleList = ArticleListWorker.start(this, 1);
						sendSuccess(intent, articleList);
					}
				} catch (IllegalStateException e) {
					Log.e(LOG_TAG, "IllegalStateException", e);
					sendConnexionFailure(intent, null);
				} catch (IOException e) {
					Log.e(LOG_TAG, "IOException", e);
					sendConnexionFailure(intent, null);
				} catch (URISyntaxException e) {
					Log.e(LOG_TAG, "URISyntaxException", e);
					sendConnexionFailure(intent, null);
				} catch (RestClientException e) {
					Log.e(LOG_TAG, "RestClientException", e);
					sendConnexionFailure(intent, null);
				} catch (ParserConfigurationException e) {
					Log.e(LOG_TAG, "ParserConfigurationException", e);
					sendDataFailure(intent, null);
				} catch (SAXException e) {
					Log.e(LOG_TAG, "SAXException", e);
					sendDataFailure(intent, null);
				} catch (JSONException e) {
					Log.e(LOG_TAG, "JSONException", e);
					sendDataFailure(intent, null);
				} catch (RuntimeException e) {
					Log.e(LOG_TAG, "RuntimeException", e);
					sendDataFailure(intent, null);
				}
				break;

			default:
				break;
		}
		
	}

}
