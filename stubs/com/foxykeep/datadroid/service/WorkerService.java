/*
 * Stand-in for DataDroid 1.x (not served by any registry): a small replacement written from this
 * app's callers. Runs onHandleIntent on up to maxThreads threads, sends each result back through
 * the intent's ResultReceiver on the main thread and stops the service when no intent is left.
 */
package com.foxykeep.datadroid.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class WorkerService extends Service {

    public static final String LOG_TAG = WorkerService.class.getSimpleName();

    private static final String RECEIVER_EXTRA = "com.foxykeep.datadroid.extras.receiver";
    private static final String REQUEST_ID_EXTRA = "com.foxykeep.datadroid.extras.requestId";
    private static final int SUCCESS_CODE = 0;
    private static final int ERROR_CODE = -1;

    private final ExecutorService mThreadPool;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private int mRunningCount = 0;

    public WorkerService(int maxThreads) {
        mThreadPool = Executors.newFixedThreadPool(maxThreads);
    }

    protected abstract void onHandleIntent(Intent intent);

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        synchronized (this) {
            mRunningCount++;
        }
        mThreadPool.execute(new Runnable() {
            public void run() {
                try {
                    onHandleIntent(intent);
                } finally {
                    synchronized (WorkerService.this) {
                        // stopSelf(startId) leaves the service running if a later start came in.
                        if (--mRunningCount == 0) {
                            stopSelf(startId);
                        }
                    }
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        mThreadPool.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected void sendSuccess(Intent intent, Bundle data) {
        sendResult(intent, data, SUCCESS_CODE);
    }

    protected void sendConnexionFailure(Intent intent, Bundle data) {
        sendResult(intent, data, ERROR_CODE);
    }

    protected void sendDataFailure(Intent intent, Bundle data) {
        sendResult(intent, data, ERROR_CODE);
    }

    private void sendResult(Intent intent, Bundle data, final int code) {
        final ResultReceiver receiver = intent.getParcelableExtra(RECEIVER_EXTRA);
        if (receiver != null) {
            final Bundle result = (data != null) ? data : new Bundle();
            result.putInt(REQUEST_ID_EXTRA, intent.getIntExtra(REQUEST_ID_EXTRA, -1));
            mMainHandler.post(new Runnable() {
                public void run() {
                    receiver.send(code, result);
                }
            });
        }
    }
}
