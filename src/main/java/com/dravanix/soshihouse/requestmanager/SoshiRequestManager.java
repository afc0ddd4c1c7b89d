/*
 * Tracks article-list requests sent to the background service and hands their results back to
 * registered listeners. getArticleList either reuses a pending article-list request or starts the
 * service with a random id, a callback receiver and the page, records the intent under that id,
 * and clears the shared cached list. When the service answers, EvalReceiver passes the result to
 * handleResult, which on result code 0 stores the parcelled list in MemoryProvider, drops the id
 * from the pending map and notifies each live listener. Listeners are held weakly, and entries
 * whose listener has been collected are pruned during notification.
 */
package com.dravanix.soshihouse.requestmanager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.SparseArray;

import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.dravanix.soshihouse.configs.Extras;
import com.dravanix.soshihouse.memprovider.MemoryProvider;
import com.dravanix.soshihouse.services.SoshiService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.Random;

public class SoshiRequestManager extends RequestManager {

	/**
	 * Created by the first from call; later calls return it and ignore their context.
	 */
	private static SoshiRequestManager sInstance;
	
	private Context mContext;
	/**
	 * A no-argument Handler binds to the looper of the thread that builds the manager, so results
	 * are delivered on that thread.
	 */
	private Handler mHandler;
	private EvalReceiver mEvalReceiver;

	/**
	 * Pending requests keyed by request id; an id stays here from getArticleList until
	 * handleResult removes it.
	 */
	private SparseArray<Intent> mRequestSparseArray;
	private ArrayList<WeakReference<OnRequestFinishedListener>> mListenerList;

	public static final String RECEIVER_EXTRA_ARTICLE_LIST = "com.carousell.extras.articleList";
	private static final int MAX_RANDOM_REQUEST_ID = 1000000;

	public static SoshiRequestManager from(Context context) {
		if (sInstance == null) {
			sInstance = new SoshiRequestManager(context);
		}

		return sInstance;
	}
	
	private static Random sRandom = new Random();
	
	private MemoryProvider mMemoryProvider;
	private SoshiRequestManager(Context context) {
		
		mHandler = new Handler();
		mEvalReceiver = new EvalReceiver(mHandler);
		// The application context is kept so the singleton does not hold on to an activity.
		mContext = context.getApplicationContext();
		mRequestSparseArray = new SparseArray<Intent>();
		mListenerList = new ArrayList<WeakReference<OnRequestFinishedListener>>();
		mMemoryProvider = MemoryProvider.getInstance();
	}
	
	public void addOnRequestFinishedListener(OnRequestFinishedListener listener) {

		// An equal listener already registered is not added again, so each listener is notified
		// once per result.
		synchronized (mListenerList) {
			if (!mListenerList.isEmpty()) {
				for (WeakReference<OnRequestFinishedListener> weakRef : mListenerList) {
					OnRequestFinishedListener requestFinishedListener = weakRef
							.get();

					if (requestFinishedListener != null && requestFinishedListener.equals(listener)) {
						return;
					}
				}
			}

			mListenerList.add(new WeakReference<OnRequestFinishedListener>(
					listener));
		}
	}
	
	/**
	 * Stops at the first equal entry; add keeps entries unique, so one removal is enough.
	 */
	public void removeOnRequestFinishedListener(OnRequestFinishedListener listener) {
		synchronized (mListenerList) {

			int listenerListSize = mListenerList.size();

			for (int i = 0; i < listenerListSize; i++) {
				WeakReference<OnRequestFinishedListener> requestFinishedListener = mListenerList
						.get(i);

				OnRequestFinishedListener registeredListener = requestFinishedListener.get();
				if (registeredListener != null && registeredListener.equals(listener)) {
					mListenerList.remove(i);
					break;
				}
			}
		}
	}
	
	public boolean isRequestInProgress(int requestId) {
		// If it's a request in progress, we have a mapping of its requestId
		return mRequestSparseArray.indexOfKey(requestId) >= 0;
	}
	
	/**
	 * Result code 0 is treated as success; the worker type comes from the stored intent and
	 * defaults to -1, which stores nothing.
	 */
	protected void handleResult(int resultCode, Bundle resultData) {
		int requestId = resultData
				.getInt("com.foxykeep.datadroid.extras.requestId");
		
		if (resultCode == 0) {
			
			Intent intent = mRequestSparseArray.get(requestId);
			int workerType = intent.getIntExtra("com.foxykeep.datadroid.extras.workerType", -1);
			
			switch(workerType) {
				case SoshiService.WORKER_TYPE_ARTICLE_LIST:
					mMemoryProvider.articleList = resultData.
							getParcelableArrayList(RECEIVER_EXTRA_ARTICLE_LIST);
					break;
				default:
					break;
			}
		}
		
		// We remove the value in the Sparse Array 
        mRequestSparseArray.remove(requestId);
		
		// We propagate the event to the listeners
		synchronized (mListenerList) {

			int listenerListSize = mListenerList.size();

			for (int i = 0; i < listenerListSize; i++) {
				WeakReference<OnRequestFinishedListener> weakRef = mListenerList
						.get(i);

				OnRequestFinishedListener requestFinishedListener = weakRef
						.get();

				if (requestFinishedListener != null) {
					requestFinishedListener.onRequestFinished(requestId,
							resultCode, resultData);
				} else {
					// Stepping i and the size back keeps the next entry from being skipped: with
					// three entries and index 1 cleared, index 1 is checked again and now holds
					// the former third entry.
					mListenerList.remove(i);
					i--;
					listenerListSize--;
				}
			}
		}
	}
	
	/**
	 * Any pending article-list request is returned as is, whatever page it was started for, so a
	 * second call during a fetch starts nothing new.
	 */
	public int getArticleList(int page) {

		int requestSparseArrayLength = mRequestSparseArray.size();

		for (int i = 0; i < requestSparseArrayLength; i++) {
			Intent intent = mRequestSparseArray.valueAt(i);
			int workerType = intent.getIntExtra("com.foxykeep.datadroid.extras.workerType", -1);

			if (workerType == SoshiService.WORKER_TYPE_ARTICLE_LIST) {
				return mRequestSparseArray.keyAt(i);
			}
		}

		// Ids are drawn from 0 to 999999.
		int requestId = sRandom.nextInt(MAX_RANDOM_REQUEST_ID);
		Intent intent = new Intent(mContext, SoshiService.class);

		intent.putExtra("com.foxykeep.datadroid.extras.workerType", SoshiService.WORKER_TYPE_ARTICLE_LIST);
		intent.putExtra(Extras.INTENT_GET_ARTICLE_PAGE, page);
		intent.putExtra("com.foxykeep.datadroid.extras.receiver", mEvalReceiver);
		intent.putExtra("com.foxykeep.datadroid.extras.requestId", requestId);

		mContext.startService(intent);

		mRequestSparseArray.append(requestId, intent);
		
		// Cleared so callers see no stale list until the new result arrives.
		mMemoryProvider.articleList = null;

		return requestId;
	}
	
	
	
	/**
	 * Built with mHandler, so onReceiveResult runs on that handler's thread.
	 */
	private class EvalReceiver extends ResultReceiver {

		EvalReceiver(Handler handler) {
			super(handler);
		}

		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
			handleResult(resultCode, resultData);
		}

	}
	
	public interface OnRequestFinishedListener extends EventListener {

		void onRequestFinished(int requestId, int resultCode, Bundle resultData);
	}
}
