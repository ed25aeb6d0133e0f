/*
 * Opens a named private SharedPreferences file on a single background thread and hands back a
 * Future for it. Loads from one loader run one at a time, in call order. An optional listener is
 * given the instance on that thread before the future completes.
 */
package com.rendavo.ioscontrolcenterassistivetouch.helper;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

class PrefsLoader {
     interface PrefsLoadListener {
        void onLoaded(SharedPreferences prefs);
    }

    /**
     * One worker per loader, so every load queued here runs sequentially.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    public Future<SharedPreferences> load(Context context, String prefs,
                                          PrefsLoadListener listener) {
        LoadTask loadTask = new LoadTask(context, prefs, listener);
        FutureTask<SharedPreferences> task = new FutureTask<>(loadTask);
        executor.execute(task);
        return task;
    }

    private static class LoadTask implements Callable<SharedPreferences> {
        private final String prefs;
        private final Context context;
        private final PrefsLoadListener listener;

        LoadTask(Context context, String prefs, PrefsLoadListener listener) {
            this.context = context;
            this.prefs = prefs;
            this.listener = listener;
        }

        /**
         * Runs on the executor's thread. The listener, when given, receives the same instance the
         * future returns.
         */
        @Override
        public SharedPreferences call() {
            SharedPreferences prefs = context.getSharedPreferences(this.prefs, Context
                    .MODE_PRIVATE);
            if (listener != null) {
                listener.onLoaded(prefs);
            }
            return prefs;
        }
    }
}
