// Stand-in for Google Play services Tasks (not served here): the result of an asynchronous call.
// The stand-in that starts the work completes it with setResult or setException; listeners are
// called on the main thread once it is complete.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    private final List<OnCompleteListener<TResult>> listeners = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized TResult getResult() {
        return result;
    }

    public synchronized Exception getException() {
        return exception;
    }

    public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
        return addOnCompleteListener(listener);
    }

    public synchronized Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listeners.add(listener);
        if (complete) {
            notifyListeners();
        }
        return this;
    }

    public synchronized void setResult(TResult result) {
        this.result = result;
        finish();
    }

    public synchronized void setException(Exception exception) {
        this.exception = exception;
        finish();
    }

    private void finish() {
        complete = true;
        notifyListeners();
    }

    private void notifyListeners() {
        List<OnCompleteListener<TResult>> waiting = new ArrayList<>(listeners);
        listeners.clear();
        new Handler(Looper.getMainLooper()).post(() -> {
            for (OnCompleteListener<TResult> listener : waiting) {
                listener.onComplete(this);
            }
        });
    }
}
