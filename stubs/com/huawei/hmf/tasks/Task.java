// Stand-in for the Huawei HMF tasks library (not served): the outcome of an SDK call. Stand-in tasks are made
// already succeeded (see Tasks); each success listener is still called later on the main thread, never from inside
// addOnSuccessListener, and failure listeners are never called.
package com.huawei.hmf.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {

    private final TResult result;

    Task(TResult result) {
        this.result = result;
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(result);
            }
        });
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        return this;
    }
}
