package com.braveto.sugartrend.utils;

import android.os.AsyncTask;

/**
 * Runs tasks on the shared thread pool, so they run in parallel rather than one after another.
 */
public class AsyncTaskHelper {

    public static void execute(AsyncTask<Void, ?, ?> task) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @SafeVarargs
    public static <T> void executeWithParams(AsyncTask<T, ?, ?> task, T... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
