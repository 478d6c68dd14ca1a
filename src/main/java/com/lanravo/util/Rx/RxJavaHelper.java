package com.lanravo.util.Rx;

import android.os.Looper;

import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.Scheduler;

import java.util.concurrent.Executor;

/**
 * Shared RxJava helpers: a scheduler abstraction so callers can swap threads, and a placeholder
 * source.
 */
public class RxJavaHelper {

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
     * @return source that emits a single null value to each subscriber
     */
    public static ObservableSource<String> getNullObservable() {
        // The source calls onNext(null) and never onComplete or onError, so subscribers wait for a
        // terminal event that never comes.
        return new ObservableSource<String>() {
            @Override
            public void subscribe(Observer<? super String> observer) {
                observer.onNext(null);
            }
        };
    }
}
