/*
 * Each provider method hands back the matching RxJava or RxAndroid scheduler and holds no state of
 * its own, so code written against RxSchedulerProvider runs on real threads here. computation(),
 * io() and single() return RxJava's shared schedulers, and from() wraps a given looper or
 * executor.
 */
package com.lanravo.util.Rx;

import android.os.Looper;

import java.util.concurrent.Executor;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The real schedulers: RxJava's own, and RxAndroid's for the main thread and other loopers.
 */
public class RxSchedulerProviderImpl implements RxJavaHelper.RxSchedulerProvider {

    @Override
    public Scheduler computation() {
        return Schedulers.computation();
    }

    @Override
    public Scheduler from(Looper looper) {
        return AndroidSchedulers.from(looper);
    }

    @Override
    public Scheduler from(Executor executor) {
        return Schedulers.from(executor);
    }

    @Override
    public Scheduler io() {
        return Schedulers.io();
    }

    @Override
    public Scheduler newThread() {
        // Each worker of this scheduler runs on a thread of its own.
        return Schedulers.newThread();
    }

    @Override
    public Scheduler single() {
        return Schedulers.single();
    }

    @Override
    public Scheduler trampoline() {
        return Schedulers.trampoline();
    }

    @Override
    public Scheduler ui() {
        return AndroidSchedulers.mainThread();
    }
}
