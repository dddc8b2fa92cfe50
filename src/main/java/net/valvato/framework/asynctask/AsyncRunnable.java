/*
 * Runs a subclass's doInBackground on a shared thread pool and hands its result to onPostExecute
 * on the main thread, using a Handler bound to the main looper. Callers start it with execute,
 * which first runs onPreExecute on the calling thread and then submits the background work. Errors
 * reported with handleError from the worker reach onProgressFailed on the main thread in the same
 * way.
 */
package net.valvato.framework.asynctask;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 描述：后台任务，doInBackground在后台线程执行，其余回调在主线程执行
 */
public abstract class AsyncRunnable<Progress, Result> {

    /**
     * Shared by every task instance; a cached pool creates threads on demand and reuses idle ones,
     * so concurrent tasks never queue behind each other.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    /**
     * Bound to the main looper whatever thread builds the task, so every posted callback runs on
     * the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    protected abstract Result doInBackground();

    /** 在调用execute的线程中，后台任务开始前执行 */
    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onProgressUpdate(Progress value) {
    }

    protected void onProgressFailed(String failedMsg) {
    }

    /** 后台线程中报告错误，主线程中回调onProgressFailed */
    protected final void handleError(final String failedMsg) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onProgressFailed(failedMsg);
            }
        });
    }

    /**
     * The result is held in a final local so the posted runnable can read it; if doInBackground
     * throws, nothing is posted and onPostExecute is not called.
     */
    public final void execute() {
        onPreExecute();
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Result result = doInBackground();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        });
    }
}
