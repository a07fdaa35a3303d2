// Stand-in for Cloud Storage's task base: a real play-services Task (from a TaskCompletionSource)
// that upload and download tasks hand their listeners to, so they run on the main looper.
package com.google.firebase.storage;

import android.app.Activity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.Executor;

public abstract class StorageTask<R> extends Task<R> {
    final TaskCompletionSource<R> tcs = new TaskCompletionSource<>();
    private final Task<R> task = tcs.getTask();

    @Override
    public StorageTask<R> addOnSuccessListener(OnSuccessListener<? super R> l) {
        task.addOnSuccessListener(l);
        return this;
    }

    @Override
    public StorageTask<R> addOnSuccessListener(Activity a, OnSuccessListener<? super R> l) {
        task.addOnSuccessListener(a, l);
        return this;
    }

    @Override
    public StorageTask<R> addOnSuccessListener(Executor e, OnSuccessListener<? super R> l) {
        task.addOnSuccessListener(e, l);
        return this;
    }

    @Override
    public StorageTask<R> addOnFailureListener(OnFailureListener l) {
        task.addOnFailureListener(l);
        return this;
    }

    @Override
    public StorageTask<R> addOnFailureListener(Activity a, OnFailureListener l) {
        task.addOnFailureListener(a, l);
        return this;
    }

    @Override
    public StorageTask<R> addOnFailureListener(Executor e, OnFailureListener l) {
        task.addOnFailureListener(e, l);
        return this;
    }

    /**
     * Only this overload is forwarded: the Activity and Executor overloads of
     * addOnCompleteListener, and continueWith, fall to the play-services Task defaults, which
     * throw UnsupportedOperationException, whereas Cloud Storage's StorageTask supports them.
     */
    @Override
    public StorageTask<R> addOnCompleteListener(OnCompleteListener<R> l) {
        task.addOnCompleteListener(l);
        return this;
    }

    @Override
    public boolean isComplete() {
        return task.isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return task.isSuccessful();
    }

    @Override
    public boolean isCanceled() {
        return task.isCanceled();
    }

    @Override
    public R getResult() {
        return task.getResult();
    }

    @Override
    public <X extends Throwable> R getResult(Class<X> c) throws X {
        return task.getResult(c);
    }

    @Override
    public Exception getException() {
        return task.getException();
    }
}
