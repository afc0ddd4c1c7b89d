/*
 * Fetches one page of articles from a fixed web-service URL and parses the response into a bundle.
 * Every exception is left to the caller, which decides how to report it.
 */
package com.dravanix.soshihouse.workers;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.RestClientException;
import com.foxykeep.datadroid.network.NetworkConnection;
import com.dravanix.soshihouse.configs.WebServicesURL;
import com.dravanix.soshihouse.factory.ArticleListFactory;

import java.io.IOException;
import java.net.URISyntaxException;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.xml.sax.SAXException;

public class ArticleListWorker {

	public static Bundle start(Context c, int requestedPage) throws IllegalStateException, IOException, URISyntaxException, RestClientException, ParserConfigurationException, SAXException, JSONException {

		NetworkConnection.NetworkConnectionResult wsResult;
		
		String url = WebServicesURL.ARTICLE_JSON_PAGE_1;
		// Only pages 2 and 3 have their own URLs; any other value, such as 5 or 0, uses the page 1
		// URL.
		switch(requestedPage) {
			case 2:
				url = WebServicesURL.ARTICLE_JSON_PAGE_2;
				break;
			case 3:
				url = WebServicesURL.ARTICLE_JSON_PAGE_3;
				break;
			case 1:
				default:
					break;
		}
		
		wsResult = NetworkConnection.retrieveResponseFromService(url, 
				0);

		// The parsed bundle is passed back unchanged to the service, which sends it to the
		// receiver carried in the intent.
		return ArticleListFactory.parseResult(wsResult.wsResponse);
	}

}
