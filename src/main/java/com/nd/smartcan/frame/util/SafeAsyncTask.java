/*
 * Runs a subclass's call() on an executor and brings the outcome back to the main looper. execute
 * wraps call in a FutureTask, and the wrapper posts onSuccess or onException through a main-thread
 * Handler. Each posted callback checks the future again, so a cancel that lands before delivery
 * still suppresses it. executor() has to be called before execute to take effect.
 */
package com.nd.smartcan.frame.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * Runs call() on an executor and hands its result to onSuccess, or what it threw to onException,
 * on the main thread; a cancelled task hands on nothing.
 */
public abstract class SafeAsyncTask<T> implements Callable<T> {

    private static final Executor DEFAULT_EXECUTOR = Executors.newCachedThreadPool();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Executor mExecutor = DEFAULT_EXECUTOR;
    private FutureTask<Void> mFuture;

    public SafeAsyncTask<T> executor(Executor executor) {
        mExecutor = executor;
        return this;
    }

    public void execute() {
        mFuture = new FutureTask<Void>(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    // Only Exception subclasses reach onException; an Error thrown here is left to
                    // the FutureTask.
                    final T result = SafeAsyncTask.this.call();
                    post(new Runnable() {
                        @Override
                        public void run() {
                            onSuccess(result);
                        }
                    });
                } catch (final Exception e) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            onException(e);
                        }
                    });
                }
                return null;
            }
        });
        mExecutor.execute(mFuture);
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        // Before execute there is no future, so cancel returns false.
        return mFuture != null && mFuture.cancel(mayInterruptIfRunning);
    }

    private void post(final Runnable callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked on the main thread at delivery time, not when posting, so a cancel
                // between call finishing and the Handler running still drops the callback.
                if (!mFuture.isCancelled()) {
                    callback.run();
                }
            }
        });
    }

    protected void onSuccess(T t) {
    }

    protected void onException(Exception e) {
    }
}
