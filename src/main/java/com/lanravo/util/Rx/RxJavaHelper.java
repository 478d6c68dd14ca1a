/*
 * Holds small RxJava helpers: an interface that hands out a Scheduler for each kind of work, and a
 * factory for a source that emits one null item and then completes.
 */
package com.lanravo.util.Rx;

import android.os.Looper;

import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposables;

import java.util.concurrent.Executor;

public class RxJavaHelper {

    /**
     * Implementations return one Scheduler per kind of work; the two from overloads wrap an
     * Android Looper or a plain Executor.
     */
    public interface RxSchedulerProvider {
        Scheduler computation();
        Scheduler from(Looper looper);
        Scheduler from(Executor executor);
        Scheduler io();
        Scheduler newThread();
        Scheduler single();
        Scheduler trampoline();
        Scheduler ui();
    }

    /**
     * @return source that emits a single null value to each subscriber, then completes
     */
    public static ObservableSource<String> getNullObservable() {
        return new ObservableSource<String>() {
            @Override
            public void subscribe(Observer<? super String> observer) {
                // An empty Disposable is passed because emission runs synchronously inside
                // subscribe and has finished before the observer could cancel.
                observer.onSubscribe(Disposables.empty());
                observer.onNext(null);
                observer.onComplete();
            }
        };
    }
}
