/*
 * Stand-in for Play services' Task type (com.google.android.gms.tasks), which no registry here serves.
 * Only what Updater calls.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/** A task that has already finished with a result; its listeners hear later on the main thread. */
public class Task<TResult> {
    private final TResult result;

    /**
     * Unlike the real Task, which is abstract, this one is built directly with its result.
     */
    public Task(TResult result) { this.result = result; }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> l) {
        new Handler(Looper.getMainLooper()).post(() -> l.onSuccess(result));
        return this;
    }

    /** This task never fails. */
    public Task<TResult> addOnFailureListener(OnFailureListener l) { return this; }
}
